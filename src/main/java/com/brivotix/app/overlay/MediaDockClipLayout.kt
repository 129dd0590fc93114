/*
 * A FrameLayout that clips both its own drawing and its children to a curved bezel path. The path
 * is drawn in a 34×146 design viewport and scaled to the view size; when dockRight is set it is
 * mirrored so the bulge faces left. The path is rebuilt when the size or dockRight changes, and
 * again during drawing if it is still empty. onDraw paints either the album art, center-cropped
 * and then dimmed, or a solid fill. dispatchDraw then clips children to the same path, and the
 * outline provider reuses that path so clipToOutline matches it.
 */
package com.brivotix.app.overlay

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Path
import android.os.Build
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout

/** Media dock root: clips children and album art to the dock bezel shape. */
class MediaDockClipLayout(context: Context) : FrameLayout(context) {

    private val viewportPath = Path()
    private val scaledPath = Path()
    private val scaleMatrix = Matrix()
    private val artMatrix = Matrix()
    private val artPaint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
    private val dimPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // Darken artwork inside the bezel shape.
        color = Color.argb(120, 0, 0, 0)
    }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.BLACK
    }

    /**
     * This layout owns the bitmap: replacing it recycles the old one.
     */
    private var artBitmap: Bitmap? = null

    /**
     * Mirrors the path horizontally; setting the same value again does nothing.
     */
    var dockRight: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            rebuildPath()
            invalidate()
            invalidateOutline()
        }

    init {
        setWillNotDraw(false)
        setClipChildren(true)
        setClipToPadding(true)
        setBackgroundColor(Color.TRANSPARENT)
        // The setLayerType override below keeps this layer software even if something requests
        // another type later.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        clipToOutline = true
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                // Before the first layout, or while the size is zero, the outline falls back to a
                // rectangle the size of the view.
                if (scaledPath.isEmpty || view.width <= 0 || view.height <= 0) {
                    outline.setRect(0, 0, view.width.coerceAtLeast(0), view.height.coerceAtLeast(0))
                    return
                }
                applyPathOutline(outline, scaledPath, view)
            }
        }
    }

    /** Replaces the artwork; the previous bitmap is recycled. */
    fun setAlbumArt(bitmap: Bitmap?) {
        if (artBitmap === bitmap) return
        // The previous bitmap is recycled even when the new value is null, so a caller must not
        // draw a bitmap after it has been replaced here.
        if (artBitmap != null && artBitmap !== bitmap && !artBitmap!!.isRecycled) {
            artBitmap!!.recycle()
        }
        artBitmap = bitmap
        invalidate()
    }

    fun setFillColor(color: Int) {
        if (fillPaint.color == color) return
        fillPaint.color = color
        invalidate()
    }

    public override fun dispatchDraw(canvas: Canvas) {
        // rebuildPath leaves the path empty while width or height is 0, and clipping to an empty
        // path hides all children.
        if (scaledPath.isEmpty) rebuildPath()
        val save = canvas.save()
        canvas.clipPath(scaledPath)
        super.dispatchDraw(canvas)
        canvas.restoreToCount(save)
    }

    public override fun onDraw(canvas: Canvas) {
        if (scaledPath.isEmpty) rebuildPath()
        val save = canvas.save()
        canvas.clipPath(scaledPath)
        val bmp = artBitmap
        if (bmp != null && !bmp.isRecycled) {
            val matrix = centerCropMatrix(bmp)
            canvas.drawBitmap(bmp, matrix, artPaint)
            // The dim layer is drawn only over artwork; with no usable bitmap, the fill color is
            // shown instead.
            canvas.drawPath(scaledPath, dimPaint)
        } else {
            canvas.drawPath(scaledPath, fillPaint)
        }
        canvas.restoreToCount(save)
    }

    public override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        rebuildPath()
        invalidateOutline()
    }

    override fun setLayerType(layerType: Int, paint: Paint?) {
        super.setLayerType(LAYER_TYPE_SOFTWARE, paint)
    }

    private fun rebuildPath() {
        viewportPath.reset()
        // In viewport units the outline starts at the top-left corner, curves out to x=34, runs
        // straight from y≈41.8 to y≈100.8, curves back to x=0 at y=146, and then closes along the
        // x=0 edge.
        viewportPath.moveTo(mirrorX(0f), 0f)
        viewportPath.cubicTo(mirrorX(0.00246709f), 0.0117251f, mirrorX(2.10793f), 15.6920f, mirrorX(7.51699f), 21.0f)
        viewportPath.cubicTo(mirrorX(9.90429f), 23.3426f, mirrorX(14.1254f), 24.5914f, mirrorX(18.0980f), 25.2556f)
        viewportPath.cubicTo(mirrorX(23.9615f), 26.2359f, mirrorX(29.5018f), 29.3404f, mirrorX(32.2422f), 34.6160f)
        viewportPath.cubicTo(mirrorX(33.3971f), 36.8393f, mirrorX(34.0f), 39.3079f, mirrorX(34.0f), 41.8133f)
        viewportPath.lineTo(mirrorX(34.0f), 100.814f)
        viewportPath.cubicTo(mirrorX(34.0f), 104.027f, mirrorX(33.1444f), 107.183f, mirrorX(31.5211f), 109.956f)
        viewportPath.cubicTo(mirrorX(27.9084f), 116.127f, mirrorX(20.8323f), 119.074f, mirrorX(13.8915f), 120.795f)
        viewportPath.cubicTo(mirrorX(11.4705f), 121.395f, mirrorX(9.16015f), 122.388f, mirrorX(7.51699f), 124.0f)
        viewportPath.cubicTo(mirrorX(2.10780f), 129.308f, mirrorX(0.0023685f), 145.989f, mirrorX(0.0f), 146.0f)
        viewportPath.lineTo(mirrorX(0f), 0f)
        viewportPath.close()

        scaledPath.reset()
        if (width > 0 && height > 0) {
            scaleMatrix.reset()
            // Width and height are scaled separately: a 68×292 view gives a factor of 2 on each
            // axis, so x=34 maps to 68.
            scaleMatrix.setScale(width / VIEWPORT_W, height / VIEWPORT_H)
            viewportPath.transform(scaleMatrix, scaledPath)
        }
    }

    /**
     * For example, with dockRight, 7.51699 becomes 26.48301 and 0 becomes 34.
     */
    private fun mirrorX(leftX: Float): Float = if (dockRight) VIEWPORT_W - leftX else leftX

    /** Scales the bitmap to cover the whole view, centered. */
    private fun centerCropMatrix(src: Bitmap): Matrix {
        // Sizes are clamped to at least 1 so the divisions below never divide by zero.
        val srcW = src.width.toFloat().coerceAtLeast(1f)
        val srcH = src.height.toFloat().coerceAtLeast(1f)
        val dstW = width.toFloat().coerceAtLeast(1f)
        val dstH = height.toFloat().coerceAtLeast(1f)
        // The larger ratio makes the art cover both axes. A 100×100 bitmap in a 68×292 view scales
        // by 2.92 to 292×292, then shifts x by -112 and y by 0.
        val scale = maxOf(dstW / srcW, dstH / srcH)
        artMatrix.reset()
        artMatrix.setScale(scale, scale)
        artMatrix.postTranslate((dstW - srcW * scale) * 0.5f, (dstH - srcH * scale) * 0.5f)
        // The same artMatrix instance is returned on every call, so the result is only valid until
        // the next call.
        return artMatrix
    }

    companion object {
        /** Design viewport of the bezel outline path. */
        private const val VIEWPORT_W = 34f
        private const val VIEWPORT_H = 146f

        fun applyPathOutline(outline: Outline, path: Path, view: View) {
            // From API 30, setPath accepts any shape; earlier levels use setConvexPath, and if
            // that throws, the outline becomes the full view bounds.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                outline.setPath(path)
            } else {
                try {
                    outline.setConvexPath(path)
                } catch (_: Exception) {
                    outline.setRect(0, 0, view.width, view.height)
                }
            }
        }
    }
}
