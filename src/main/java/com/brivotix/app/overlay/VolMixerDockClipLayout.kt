/*
 * Clips its children and its outline to a fixed dock-shaped vector path that is stretched to the
 * view's size. The path is parsed once in a 312x700 viewport, and scaledPath is rebuilt whenever
 * the size or dockRight changes. dispatchDraw clips drawing to scaledPath, and the outline
 * provider hands the same path to MediaDockClipLayout.applyPathOutline. This keeps the drawn shape
 * and the view outline matched.
 */
package com.brivotix.app.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Outline
import android.graphics.Path
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import androidx.core.graphics.PathParser

class VolMixerDockClipLayout @JvmOverloads constructor(
    context: Context,
) : FrameLayout(context) {

    /**
     * Stays in viewport units; only scaledPath is resized.
     */
    private val viewportPath: Path = PathParser.createPathFromPathData(VOL_MIXER_DOCK_PATH_DATA)
    private val scaledPath = Path()
    private val scaleMatrix = Matrix()
    private val flipMatrix = Matrix()

    /**
     * Setting the same value does nothing; otherwise the path is rebuilt first, so the outline
     * provider sees the mirrored shape when invalidated.
     */
    var dockRight: Boolean = true
        set(value) {
            if (field == value) return
            field = value
            rebuildPath()
            invalidateOutline()
        }

    init {
        clipChildren = true
        clipToPadding = true
        clipToOutline = true
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                // Falls back to a plain rectangle before the first layout or at zero size;
                // coerceAtLeast keeps the rectangle from having negative bounds.
                if (scaledPath.isEmpty || view.width <= 0 || view.height <= 0) {
                    outline.setRect(0, 0, view.width.coerceAtLeast(0), view.height.coerceAtLeast(0))
                } else {
                    MediaDockClipLayout.applyPathOutline(outline, scaledPath, view)
                }
            }
        }
    }

    /**
     * Scales the viewport to the view, e.g. a 156x350 view gives scale 0.5 on both axes, so the
     * viewport point (312, 700) maps to (156, 350). At zero size, scaledPath is left empty.
     */
    private fun rebuildPath() {
        scaledPath.reset()
        val w = width
        val h = height
        if (w <= 0 || h <= 0) return
        scaleMatrix.reset()
        scaleMatrix.setScale(w / VIEWPORT_W, h / VIEWPORT_H)
        viewportPath.transform(scaleMatrix, scaledPath)
        if (!dockRight) {
            // Mirror horizontally when docked on the left edge
            flipMatrix.reset()
            // A pivot at w/2 maps x to w - x, e.g. with w = 156 the point x = 0 moves to 156. The
            // full-height edge at the viewport's right side therefore ends up on the left.
            flipMatrix.setScale(-1f, 1f, w * 0.5f, 0f)
            scaledPath.transform(flipMatrix)
        }
    }

    public override fun dispatchDraw(canvas: Canvas) {
        // Covers a draw that happens before onSizeChanged has built the path.
        if (scaledPath.isEmpty) rebuildPath()
        // Saving and restoring keeps the clip from affecting anything drawn after the children.
        val save = canvas.save()
        canvas.clipPath(scaledPath)
        super.dispatchDraw(canvas)
        canvas.restoreToCount(save)
    }

    public override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The path must be rescaled before invalidateOutline, so the outline provider reads the
        // new size.
        rebuildPath()
        invalidateOutline()
    }

    companion object {
        /**
         * Width and height of the coordinate space the path data is written in; the scale factors
         * divide by these.
         */
        private const val VIEWPORT_W = 312f
        private const val VIEWPORT_H = 700f

        // Dock outline in a VIEWPORT_W x VIEWPORT_H coordinate space
        private const val VOL_MIXER_DOCK_PATH_DATA =
            "M0 155.694C0 117.718 17.3332 104.386 46.0119 104.386C46.0119 104.386 161.694 101.316 178.565 101.316C195.436 101.316 213.386 100.447 230.484 97.8114C247.583 95.1759 270.588 82.894 283.838 71.6182C297.089 60.342 295.65 59.5472 299.73 53.7278C311.155 37.4323 311.994 0.0418752 312 0V700C311.994 699.958 311.155 662.568 299.73 646.272C295.65 640.453 297.089 639.658 283.838 628.382C270.588 617.106 247.583 604.824 230.484 602.189C213.386 599.553 195.436 598.684 178.565 598.684C161.694 598.684 46.0119 595.614 46.0119 595.614C17.3332 595.614 0 582.282 0 544.306V155.694Z"
    }
}
