/*
 * Draws a rounded dock panel in three clipped layers: a solid fill, a grain shader taken from
 * LucentGrainShaderCache for the current appearance, and a white top sheen that fades out. All
 * three layers are clipped to the same rounded rectangle.
 */
package com.brivotix.app.overlay

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable

/**
 * Rounded dock panel fill plus a subtle grain layer (slightly stronger in light
 * appearance) and a soft top sheen.
 */
class LucentFrostGlassDrawable(
  private val cornerRadius: Float,
  private val fillColor: Int,
  private val darkAppearance: Boolean,
) : Drawable() {
  private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.FILL
    color = fillColor
  }

  private val grainPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.FILL
    shader = LucentGrainShaderCache.forAppearance(darkAppearance)
    // The grain base alpha is 28 in dark appearance and 36 in light; setAlpha scales from these
    // values.
    alpha = if (darkAppearance) 28 else 36
  }

  private val sheenPaint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val boundsRect = RectF()
  private val clipPath = Path()

  override fun draw(canvas: Canvas) {
    if (bounds.isEmpty) return
    boundsRect.set(bounds)
    clipPath.reset()
    clipPath.addRoundRect(boundsRect, cornerRadius, cornerRadius, Path.Direction.CW)
    canvas.save()
    // The clip keeps the rectangular grain and sheen inside the rounded corners.
    canvas.clipPath(clipPath)
    canvas.drawRoundRect(boundsRect, cornerRadius, cornerRadius, fillPaint)
    canvas.drawRect(boundsRect, grainPaint)
    val h = boundsRect.height()
    if (h > 1f) {
      // A new gradient is built on each draw because it depends on the current bounds; it fades
      // from white to transparent over the top 38% of the height.
      sheenPaint.shader = LinearGradient(
        0f,
        boundsRect.top,
        0f,
        boundsRect.top + h * 0.38f,
        Color.argb(if (darkAppearance) 10 else 18, 255, 255, 255),
        Color.TRANSPARENT,
        Shader.TileMode.CLAMP,
      )
      canvas.drawRect(boundsRect, sheenPaint)
    }
    canvas.restore()
  }

  override fun setAlpha(alpha: Int) {
    fillPaint.alpha = alpha
    // For example, an alpha of 128 in dark appearance gives 28 * 128 / 255 = 14 after integer
    // division.
    grainPaint.alpha = (if (darkAppearance) 28 else 36) * alpha / 255
    invalidateSelf()
  }

  override fun setColorFilter(colorFilter: ColorFilter?) {
    fillPaint.colorFilter = colorFilter
    invalidateSelf()
  }

  @Suppress("DEPRECATION")
  override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
