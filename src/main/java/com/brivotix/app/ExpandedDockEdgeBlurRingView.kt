/*
 * Paints the image only inside a frame-shaped clip whose width follows ringBlurRadiusPx, with a
 * blur render effect set around the superclass draw. Changing the radius redraws; at 0.5 px or
 * less, below API 31 or at zero size, even the image is skipped.
 */
package com.brivotix.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RenderEffect
import android.graphics.Shader
import android.os.Build
import android.widget.ImageView

/** [ImageView] that draws only a blurred ring along its edges (API 31+). */
class ExpandedDockEdgeBlurRingView(context: Context) : ImageView(context), EdgeBlurRingHost {
    override var ringBlurRadiusPx: Float = 0f
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        if (ringBlurRadiusPx <= 0.5f) return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        if (width <= 0 || height <= 0) return
        val w = width.toFloat()
        val h = height.toFloat()
        val blurOvershootPx = ringBlurRadiusPx * 1.05f
        // Band width is 1.05 times the radius, capped at 20% of the shorter side and kept at least
        // 1: a 100x60 view with radius 20 gets 12.
        val cutInset = blurOvershootPx.coerceAtMost(minOf(w, h) * 0.2f).coerceAtLeast(1f)
        val path = Path().apply {
            // Even-odd fill turns the inner rectangle into a hole, so only the border band is
            // clipped in.
            fillType = Path.FillType.EVEN_ODD
            addRect(0f, 0f, w, h, Path.Direction.CW)
            addRect(cutInset, cutInset, w - cutInset, h - cutInset, Path.Direction.CW)
        }
        canvas.save()
        canvas.clipPath(path)
        setRenderEffect(RenderEffect.createBlurEffect(ringBlurRadiusPx, ringBlurRadiusPx, Shader.TileMode.CLAMP))
        super.onDraw(canvas)
        setRenderEffect(null)
        canvas.restore()
    }
}
