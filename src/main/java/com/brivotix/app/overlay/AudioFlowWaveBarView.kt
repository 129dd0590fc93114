/*
 * Paints a white pill that fills the view: a rounded rectangle whose corner radius is half the
 * width, so a narrow view gets fully round ends.
 */
package com.brivotix.app.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class AudioFlowWaveBarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {
    private val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.WHITE
    }

    public override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        // Skips drawing while the view has no size, such as before layout.
        if (w <= 0f || h <= 0f) return
        // Width 4 and height 20 give a radius of 2, which makes semicircular caps at the top and
        // bottom.
        val radius = w / 2f
        canvas.drawRoundRect(0f, 0f, w, h, radius, radius, paint)
    }
}
