/*
 * Draws download progress as a half-circle arc whose centre sits on the docked edge, starting at
 * the bottom and sweeping through the inner side to the top. Most setters invalidate only on a
 * real or non-negligible change; setProgress always invalidates. onDraw sizes the circle from
 * width and height and grows it from 82% to 100% with reveal. It then draws an arc proportional to
 * progress, or, when indeterminate, a short segment that travels along the half circle and
 * re-posts frames while shown.
 */
package com.brivotix.app.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.util.TypedValue
import android.view.View

/**
 * Arco de media vuelta que arranca abajo (90°) y gira en sentido horario o
 * antihorario según el lado del dock.
 */
class EdgeBarDownloadProgressView(context: Context) : View(context) {

    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        color = Color.WHITE
    }

    private val oval = RectF()
    private var fraction = 0f
    private var indeterminate = false
    private var dockRight = false
    private var strokeAlpha = 1f
    private var reveal = 1f

    init {
        setWillNotDraw(false)
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        isClickable = false
        isFocusable = false
    }

    fun setDockRight(right: Boolean) {
        if (dockRight == right) return
        dockRight = right
        invalidate()
    }

    fun setStrokeColor(color: Int) {
        if (strokePaint.color == color) return
        strokePaint.color = color
        invalidate()
    }

    fun setStrokeAlpha(alpha: Float) {
        val c = alpha.coerceIn(0f, 1f)
        if (kotlin.math.abs(strokeAlpha - c) < 0.01f) return
        strokeAlpha = c
        invalidate()
    }

    fun setProgress(value: Float, indeterminate: Boolean) {
        this.indeterminate = indeterminate
        this.fraction = value.coerceIn(0f, 1f)
        invalidate()
    }

    fun setReveal(value: Float) {
        val c = value.coerceIn(0f, 1f)
        if (kotlin.math.abs(reveal - c) < 0.005f) return
        reveal = c
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (width <= 0 || height <= 0) return
        if (strokeAlpha <= 0.02f) return

        val metrics = resources.displayMetrics
        val stroke = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            2.6f,
            metrics,
        ).coerceAtLeast(2f)
        strokePaint.strokeWidth = stroke
        strokePaint.alpha = (255f * strokeAlpha).toInt().coerceIn(0, 255)

        // Centro pegado al borde del lado del dock; radio acotado por ancho y alto.
        val cx = if (dockRight) width - stroke * 0.55f else stroke * 0.55f
        val cy = height / 2f
        // Example with a 5px stroke, width 30 and height 200: maxR = 21.6 - 1.75 = 19.85, capR =
        // 44, floor = 16, so the radius is 19.85.
        val maxR = width * 0.72f - stroke * 0.35f
        val capR = height * 0.22f
        val radius = maxR.coerceAtMost(capR).coerceAtLeast(stroke * 3.2f)
        // Reveal 0 gives 82% of the radius, and reveal 1 gives 100%.
        val base = radius * (0.82f + reveal * 0.18f)
        oval.set(cx - base, cy - base, cx + base, cy + base)

        val startDeg = 90f
        val CLOSE_TO_BUMP = 180f
        // From 90°, +180 runs clockwise through 180° (left) for a right dock. -180 runs through 0°
        // (right) for a left dock. Either way the arc bulges into the view.
        val sweepDir = if (dockRight) CLOSE_TO_BUMP else -CLOSE_TO_BUMP

        if (reveal < 0.01f) return

        if (indeterminate) {
            val duration = 1400L
            // Phase goes from 0 to 1 every 1400 ms. At full reveal the segment is 50.4°, and its
            // start moves from 90° to 219.6°, so its end reaches the top (270°) at phase 1.
            val phase = (SystemClock.uptimeMillis() % duration) / duration.toFloat()
            val consume = sweepDir * 0.28f * reveal
            val start = startDeg + (sweepDir - consume) * phase
            canvas.drawArc(oval, start, consume, false, strokePaint)
            // Frames are re-posted only while shown. Once hidden, the loop stops until the next
            // invalidate.
            if (visibility == View.VISIBLE && isShown) {
                postInvalidateOnAnimation()
            }
            return
        }

        // Progress is scaled by reveal. For example, 0.6 at a reveal of 0.5 gives 0.3, which is a
        // 54° arc.
        val consume = (fraction * reveal).coerceIn(0f, 1f)
        if (consume < 0.01f) return
        val sweep = sweepDir * consume
        canvas.drawArc(oval, startDeg, sweep, false, strokePaint)
    }
}
