/*
 * Draws a battery gauge as an open arc with no number, faded by a reveal factor. setBattery and
 * setColors store state and invalidate, while setReveal skips changes under 0.01. onDraw derives
 * stroke, alphas and geometry from that state on each frame. Once the view has a size and reveal
 * exceeds 0.02, the track is drawn; the level arc is drawn only when the level is known and at
 * least 1%.
 */
package com.brivotix.app.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.TypedValue
import android.view.View

/**
 * Arco de batería sin valor numérico. Se revela/contrae según [reveal].
 * Si el nivel no es conocido, solo se dibuja el track.
 */
class EdgeBarBluetoothBatteryView(context: Context) : View(context) {

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        color = Color.WHITE
    }
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        color = Color.WHITE
    }

    private var fraction = 0f
    private var known = false
    private var reveal = 1f
    private val oval = RectF()

    init {
        setWillNotDraw(false)
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        isClickable = false
        isFocusable = false
    }

    fun setColors(track: Int, progress: Int) {
        trackPaint.color = track
        progressPaint.color = progress
        invalidate()
    }

    fun setBattery(level01: Float, known: Boolean) {
        this.known = known
        fraction = level01.coerceIn(0f, 1f)
        invalidate()
    }

    fun setReveal(value: Float) {
        val c = value.coerceIn(0f, 1f)
        // A target within 0.01 of the current value is never applied. For example, with reveal at
        // 0.5, a call with 0.505 changes nothing.
        if (kotlin.math.abs(reveal - c) < 0.01f) return
        reveal = c
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (width <= 0 || height <= 0) return
        if (reveal <= 0.02f) return
        val density = resources.displayMetrics
        val stroke = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            2.2f,
            density,
        ).coerceAtLeast(2f)
        trackPaint.strokeWidth = stroke
        progressPaint.strokeWidth = stroke
        // The track alpha scales from 0 to 70 and the progress alpha from 0 to 255. At a reveal of
        // 0.5 they are 35 and 127.
        trackPaint.alpha = (70f * reveal).toInt().coerceIn(0, 255)
        progressPaint.alpha = (255f * reveal).toInt().coerceIn(0, 255)

        val minDim = width.coerceAtMost(height).toFloat()
        // Inset by a full stroke. The floor keeps the radius positive for tiny views. A 40px view
        // with a 6.6px stroke gives 20 - 6.6 = 13.4.
        val radius = ((minDim / 2f) - stroke).coerceAtLeast(stroke)
        val cx = width / 2f
        val cy = height / 2f
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius)

        // Starts at 125° and sweeps 290° to 415° (55°). This leaves a 70° gap centred on 90°,
        // which is the bottom, since y points down.
        val startAngle = 90f + 35f
        val sweepTotal = 290f
        canvas.drawArc(oval, startAngle, sweepTotal, false, trackPaint)

        if (known && fraction >= 0.01f) {
            // At 97% and above the arc snaps to the full sweep. At 0.5 it sweeps 145°.
            val sweep = if (fraction >= 0.97f) sweepTotal else sweepTotal * fraction
            canvas.drawArc(oval, startAngle, sweep, false, progressPaint)
        }
    }
}
