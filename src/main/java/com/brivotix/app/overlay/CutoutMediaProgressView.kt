/*
 * Draws a circular media progress ring: a filled disc, a faint full-circle track and a progress
 * arc running clockwise from the top. setPlayback stores a snapshot of position, duration, speed
 * and an elapsedRealtime timestamp. While playing, currentProgress extrapolates from that
 * snapshot. onDraw keeps requesting animation frames, so the arc advances between calls without
 * new updates.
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
 * Fondo sólido + arco de progreso. Entre actualizaciones el fill avanza con
 * el tiempo transcurrido multiplicado por [playbackSpeed].
 */
class CutoutMediaProgressView(context: Context) : View(context) {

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

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.parseColor("#111111")
    }

    private val oval = RectF()

    private var playing = false
    private var durationMs = 0L
    /**
     * Together with updateElapsedRealtime this is the snapshot that currentProgress extrapolates
     * from. elapsedRealtime is monotonic, so wall-clock changes do not move the arc.
     */
    private var positionAtUpdateMs = 0L
    private var updateElapsedRealtime = 0L
    /**
     * Read only when durationMs is 0. setPlayback stores currentProgress() here, so a ring at 0.4
     * that then gets a zero duration keeps showing 0.4.
     */
    private var fraction = 0f

    private var playbackSpeed = 1.0f

    init {
        setWillNotDraw(false)
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    /**
     * Example: position 30000, duration 120000, speed 1.5 and 2000 ms elapsed give 30000 + 3000 =
     * 33000, which is a progress of 0.275.
     */
    private fun currentProgress(): Float {
        if (durationMs <= 0L) return fraction.coerceIn(0f, 1f)
        var pos = positionAtUpdateMs.toFloat()
        if (playing) {
            // delta real × speed del reproductor; un delta negativo cuenta como 0.
            val elapsed = SystemClock.elapsedRealtime() - updateElapsedRealtime
            pos += (if (elapsed >= 0L) elapsed else 0L) * playbackSpeed
        }
        return (pos / durationMs.toFloat()).coerceIn(0f, 1f)
    }

    override fun onDraw(canvas: Canvas) {
        if (width <= 0 || height <= 0) return
        val density = resources.displayMetrics
        var stroke = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            2.4f,
            density,
        )
        // 2.4dp is 7.2px at density 3. On low densities the width is raised to at least 2px.
        if (stroke < 2f) stroke = 2f
        trackPaint.strokeWidth = stroke
        progressPaint.strokeWidth = stroke
        // Alphas are reapplied on every draw, replacing the alpha of any colors passed to
        // setColors.
        trackPaint.alpha = 70
        progressPaint.alpha = 255

        val cx = width / 2f
        val cy = height / 2f
        // Half the shorter side. For a 48px view with a 7.2px stroke, radius = 24 - 6.12 = 17.88
        // and the fill radius is 15.36, so the disc sits inside the track.
        val minDim = width.coerceAtMost(height) / 2f
        // Margen para que el trazo no se corte en el borde de la vista.
        val radius = minDim - stroke * 0.85f

        val fillRadius = radius - stroke * 0.35f
        canvas.drawCircle(cx, cy, fillRadius, fillPaint)

        oval.set(cx - radius, cy - radius, cx + radius, cy + radius)
        // -90° starts at twelve o'clock, and a positive sweep runs clockwise.
        canvas.drawArc(oval, -90f, 360f, false, trackPaint)

        val p = currentProgress().coerceIn(0f, 1f)
        // Below 1% no progress arc is drawn and only the track shows.
        if (p >= 0.01f) {
            canvas.drawArc(oval, -90f, 360f * p, false, progressPaint)
        }

        // Auto-invalidate mientras avanza en playing.
        if (playing && durationMs > 0L) {
            // Frames are requested only while playing with a known duration. A later
            // setPlayback(false, ...) ends the loop after one more draw.
            postInvalidateOnAnimation()
        }
    }

    fun setColors(fill: Int, track: Int, progress: Int) {
        fillPaint.color = fill
        trackPaint.color = track
        progressPaint.color = progress
        invalidate()
    }

    fun setPlayback(active: Boolean, positionMs: Long, durationMs: Long, speed: Float) {
        this.playing = active
        // Negative inputs clamp to 0. A speed that is not above 0, including NaN, falls back to 1.
        this.durationMs = if (durationMs < 0L) 0L else durationMs
        this.positionAtUpdateMs = if (positionMs < 0L) 0L else positionMs
        this.updateElapsedRealtime = SystemClock.elapsedRealtime()
        this.playbackSpeed = if (speed > 0f) speed else 1f
        this.fraction = currentProgress()
        invalidate()
    }
}
