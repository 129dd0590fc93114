/*
 * Draws media playback progress as a stroke along a curved edge outline that grows as playback
 * advances. setPlayback records a position together with a clock reading. Each onDraw works out
 * the current position from the time elapsed since then and the playback speed. It scales the
 * viewport outline to the view size and draws only the share of the path matching that progress.
 * While playback runs with a known duration, every frame schedules the next one, so the stroke
 * animates without further calls. setDockRight mirrors the outline so it faces the other side.
 */
package com.brivotix.app.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.os.SystemClock
import android.util.TypedValue
import android.view.View

/**
 * Progress stroke along the dock-facing edge during active playback.
 * The path is defined in a 7 x 89 viewport and scaled to the view size.
 */
class EdgeBarMediaProgressView(
    context: Context,
) : View(context) {

  private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE
    strokeCap = Paint.Cap.ROUND
    strokeJoin = Paint.Join.ROUND
    color = Color.WHITE
  }

  private val viewportPath = Path()
  private val scaledPath = Path()
  private val progressPath = Path()
  private val pathMeasure = PathMeasure()
  private val scaleMatrix = Matrix()

  private var dockRight = false
  private var durationMs = 0L
  private var positionAtUpdateMs = 0L
  /**
   * Elapsed-realtime reading taken in setPlayback; currentProgress adds the time since then,
   * multiplied by playbackSpeed, to positionAtUpdateMs.
   */
  private var updateElapsedRealtime = 0L
  private var playbackSpeed = 1f
  private var playing = false
  /**
   * True when playback is active but the duration is unknown (zero after clamping); the whole
   * outline is then drawn and no frames are rescheduled.
   */
  private var fallbackFullStroke = false

  init {
    setWillNotDraw(false)
    importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    isClickable = false
    isFocusable = false
  }

  fun setDockRight(right: Boolean) {
    if (dockRight == right) return
    dockRight = right
    rebuildViewportPath()
    invalidate()
  }

  fun setPlayback(active: Boolean, positionMs: Long, durationMs: Long, speed: Float) {
    playing = active
    // Negative durations and positions are clamped to zero, so a negative duration ends up on the
    // full-stroke fallback path.
    this.durationMs = if (durationMs < 0L) 0L else durationMs
    positionAtUpdateMs = if (positionMs < 0L) 0L else positionMs
    updateElapsedRealtime = SystemClock.elapsedRealtime()
    // A zero or negative speed is replaced by 1, so the extrapolated position never stands still
    // or runs backwards.
    playbackSpeed = if (speed > 0f) speed else 1f
    fallbackFullStroke = active && this.durationMs <= 0L
    invalidate()
  }

  fun setStrokeColor(color: Int) {
    if (strokePaint.color == color) return
    strokePaint.color = color
    invalidate()
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    rebuildViewportPath()
  }

  override fun onDraw(canvas: Canvas) {
    if (!playing || width <= 0 || height <= 0) return
    // Builds the outline if neither setDockRight nor onSizeChanged has built it yet.
    if (viewportPath.isEmpty) rebuildViewportPath()

    val progress = currentProgress()
    // Progress at or below 0.1% draws nothing, and in that case no next frame is requested from
    // here.
    if (progress <= 0.001f) return

    // Width is 1.65dp converted to pixels, with a floor of 1.25px on low-density screens.
    strokePaint.strokeWidth = TypedValue.applyDimension(
      TypedValue.COMPLEX_UNIT_DIP,
      1.65f,
      resources.displayMetrics,
    ).coerceAtLeast(1.25f)

    scaleMatrix.reset()
    // Maps the viewport onto the view; for example, a 14 x 178 px view gives a scale of 2 on both
    // axes.
    scaleMatrix.setScale(width.toFloat() / VIEWPORT_W, height.toFloat() / VIEWPORT_H)
    scaledPath.reset()
    viewportPath.transform(scaleMatrix, scaledPath)
    pathMeasure.setPath(scaledPath, false)
    val length = pathMeasure.length
    if (length <= 0f) return

    progressPath.reset()
    // The drawn segment runs from start to the path end, which is the bottom of the outline, so
    // the stroke grows upward. For example, with length 200 and progress 0.25, start is 150 and
    // the last 50 px are drawn.
    val start = length * (1f - progress.coerceIn(0f, 1f))
    pathMeasure.getSegment(start, length, progressPath, true)
    canvas.drawPath(progressPath, strokePaint)

    // Redraws every frame so the extrapolated position keeps moving; the fallback full stroke
    // stays static.
    if (playing && durationMs > 0L) {
      postInvalidateOnAnimation()
    }
  }

  private fun currentProgress(): Float {
    if (fallbackFullStroke) return 1f
    val duration = durationMs
    if (duration <= 0L) return 0f
    var positionMs = positionAtUpdateMs.toFloat()
    if (playing) {
      // The elapsed time is clamped to be non-negative. For example, a position of 30000 ms, 2000
      // ms elapsed and speed 1.5 give 33000 ms, which is 0.55 of a 60000 ms duration.
      val elapsedMs = (SystemClock.elapsedRealtime() - updateElapsedRealtime).coerceAtLeast(0L)
      positionMs += elapsedMs * playbackSpeed
    }
    return (positionMs / duration.toFloat()).coerceIn(0f, 1f)
  }

  private fun rebuildViewportPath() {
    viewportPath.reset()
    // Starts at the top edge and curves out to x = 7, runs straight from y 25.7 to 61.9, then
    // curves back to the edge at the bottom; x() flips every x value for right docking.
    viewportPath.moveTo(x(0f), 0f)
    viewportPath.cubicTo(
      x(0.000586185f),
      0.0068205f,
      x(0.500747f),
      5.82405f,
      x(1.78569f),
      8.91172f,
    )
    viewportPath.cubicTo(
      x(2.22043f),
      9.95637f,
      x(2.72867f),
      11.001f,
      x(3.211f),
      11.9263f,
    )
    viewportPath.cubicTo(
      x(4.3261f),
      14.0654f,
      x(5.3367f),
      16.2674f,
      x(6.0006f),
      18.5865f,
    )
    viewportPath.cubicTo(
      x(6.66362f),
      20.9025f,
      x(7f),
      23.2997f,
      x(7f),
      25.7088f,
    )
    viewportPath.lineTo(x(7f), 61.9338f)
    viewportPath.cubicTo(
      x(7f),
      64.3314f,
      x(6.71837f),
      66.7207f,
      x(6.16091f),
      69.0526f,
    )
    viewportPath.cubicTo(
      x(5.39195f),
      72.2691f,
      x(4.04295f),
      75.3101f,
      x(2.60062f),
      78.2862f,
    )
    viewportPath.cubicTo(
      x(2.31714f),
      78.8712f,
      x(2.03894f),
      79.4797f,
      x(1.78569f),
      80.0883f,
    )
    viewportPath.cubicTo(
      x(0.500716f),
      83.176f,
      x(0.000562763f),
      88.9935f,
      x(0f),
      89f,
    )
  }

  /** Mirrors the viewport x coordinate horizontally for right-docked bars. */
  private fun x(leftDocked: Float): Float =
    if (dockRight) VIEWPORT_W - leftDocked else leftDocked

  companion object {
    private const val VIEWPORT_W = 7f
    private const val VIEWPORT_H = 89f
  }
}
