/*
 * Hue strip of the colour picker: a touch maps x to a hue from 0 to 360 stored on the service,
 * then redraws this slider and the saturation canvas and syncs the picker UI. Drawing reads the
 * same hue back to place the thumb.
 */
package com.brivotix.app

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.view.MotionEvent
import android.view.View
import com.brivotix.app.overlay.syncCpUi

internal class HueSliderView(
    private val service: SidebarOverlayService,
    saturationCanvas: SaturationCanvasView
) : View(service) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        setOnTouchListener { view, event -> onHueTouch(service, this, saturationCanvas, view, event) }
    }

    private companion object {
        fun onHueTouch(
            service: SidebarOverlayService,
            hueSlider: HueSliderView,
            saturationCanvas: SaturationCanvasView,
            view: View,
            event: MotionEvent
        ): Boolean {
            if (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_MOVE) {
                // x is taken as a fraction of the width and clamped, so drags past either end pin
                // to hue 0 or 360; x = 150 on a 300 px strip gives 0.5, hue 180.
                val x = (event.x / hueSlider.width).coerceIn(0f, 1f)
                service.cpHue = x * 360f
                // The saturation canvas's gradient uses the hue, so it must redraw as well.
                saturationCanvas.invalidate()
                hueSlider.invalidate()
                service.syncCpUi()
            }
            // Every event is consumed, up and cancel included, so the view keeps getting the moves
            // of a drag.
            return true
        }
    }

    public override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        val cornerRadius = h / 2f
        // Seven stops at 0, 60, …, 360 degrees; the last repeats red, so both ends match.
        val colors = IntArray(7) { i -> Color.HSVToColor(floatArrayOf(i * 60f, 1f, 1f)) }
        val pos = FloatArray(7) { i -> i / 6f }
        paint.shader = LinearGradient(0f, 0f, w, 0f, colors, pos, Shader.TileMode.CLAMP)
        canvas.drawRoundRect(0f, 0f, w, h, cornerRadius, cornerRadius, paint)
        val thumbX = (service.cpHue / 360f) * w
        // The thumb sits 4 dp inside the half-height but never shrinks below 5 dp.
        var thumbRadius = cornerRadius - service.dp(4)
        thumbRadius = thumbRadius.coerceAtLeast(service.dp(5).toFloat())
        // The centre is clamped so the thumb stays inside the strip at either end; hue 0 draws at
        // x = thumbRadius.
        val cx = thumbX.coerceIn(thumbRadius, w - thumbRadius)
        thumbPaint.color = Color.parseColor("#44000000")
        canvas.drawCircle(cx, cornerRadius, thumbRadius + service.dp(1), thumbPaint)
        thumbPaint.color = Color.WHITE
        canvas.drawCircle(cx, cornerRadius, thumbRadius, thumbPaint)
    }
}
