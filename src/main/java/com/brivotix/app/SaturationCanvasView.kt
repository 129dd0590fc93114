/*
 * Saturation and value square of the colour picker: a touch sets saturation from x and value from
 * y on the service, and drawing stacks a white-to-hue gradient under a transparent-to-black one,
 * with a thumb filled with the current colour. The hue comes from the service, so the hue slider
 * redraws this view whenever the hue changes.
 */
package com.brivotix.app

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.view.MotionEvent
import android.view.View
import com.brivotix.app.overlay.cpCurrentColor
import com.brivotix.app.overlay.cpHueColor
import com.brivotix.app.overlay.syncCpUi

internal class SaturationCanvasView(private val service: SidebarOverlayService) : View(service) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val thumbInnerPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        setOnTouchListener { view, event -> onSaturationTouch(service, this, view, event) }
    }

    private companion object {
        fun onSaturationTouch(
            service: SidebarOverlayService,
            saturationView: SaturationCanvasView,
            view: View,
            event: MotionEvent
        ): Boolean {
            if (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_MOVE) {
                // x as a fraction of the width gives saturation from 0 to 1, clamped at the edges.
                service.cpSat = (event.x / saturationView.width).coerceIn(0f, 1f)
                // y is inverted so the top is full value and the bottom is black; y = 75 on a 100
                // px view gives value 0.25.
                service.cpVal = 1f - (event.y / saturationView.height).coerceIn(0f, 1f)
                saturationView.invalidate()
                service.syncCpUi()
            }
            // Every event is consumed, so a drag keeps getting its moves.
            return true
        }
    }

    public override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        // Nothing is drawn until the view has a size.
        if (w == 0f || h == 0f) return
        val hueColor = service.cpHueColor()
        paint.shader = LinearGradient(0f, 0f, w, 0f, Color.WHITE, hueColor, Shader.TileMode.CLAMP)
        val r = service.dp(18).toFloat()
        canvas.drawRoundRect(0f, 0f, w, h, r, r, paint)
        // This second pass darkens downward over the first, so saturation changes across the
        // square and value changes down it.
        paint.shader = LinearGradient(0f, 0f, 0f, h, Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP)
        canvas.drawRoundRect(0f, 0f, w, h, r, r, paint)
        val thumbX = service.cpSat * w
        // The inverse of the touch mapping, so the thumb sits where the finger last was.
        val thumbY = (1f - service.cpVal) * h
        val thumbRadius = service.dp(11).toFloat()
        thumbPaint.color = Color.parseColor("#55000000")
        canvas.drawCircle(thumbX, thumbY, thumbRadius + service.dp(2), thumbPaint)
        thumbPaint.color = Color.WHITE
        canvas.drawCircle(thumbX, thumbY, thumbRadius, thumbPaint)
        // The inner dot shows the picked colour, 3 dp inside the white ring.
        thumbInnerPaint.color = service.cpCurrentColor()
        canvas.drawCircle(thumbX, thumbY, thumbRadius - service.dp(3), thumbInnerPaint)
    }
}
