/*
 * Hosts overlay children and claims only touches that begin inside a circle given by hitCx, hitCy
 * and hitRadius, reporting a tap through onCircleTap. onInterceptTouchEvent takes a DOWN away from
 * the children when it lands inside the circle, and onTouchEvent then follows that gesture. A DOWN
 * outside returns false, so the gesture is not consumed here. A tap fires only when the UP is
 * still inside the circle and lies within six touch slops of the DOWN.
 */
package com.brivotix.app.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout

/**
 * Todo el toque que cae dentro del círculo es nuestro; todo lo demás no se
 * consume y sigue de largo.
 */
class CutoutHitCircleHost(context: Context) : FrameLayout(context) {

    /**
     * Center in this view's own coordinates, the same space as MotionEvent x and y. Setting these
     * does not invalidate, so the drawn circle only moves on the next redraw.
     */
    var hitCx = 0f
    var hitCy = 0f
    var hitRadius = 0f

    var onCircleTap: (() -> Unit)? = null

    /**
     * Tap tolerance in pixels, compared squared against the DOWN-to-UP movement. With a system
     * slop of 8px it is 48, so a move of (30, 30) still counts, since 1800 <= 2304.
     */
    private val slop = ViewConfiguration.get(context).scaledTouchSlop * 6
    private var downX = 0f
    private var downY = 0f
    /**
     * True only between a DOWN inside the circle and the next UP or CANCEL. MOVE and other actions
     * return it so the gesture stays claimed.
     */
    private var tracking = false

    private val hitPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = 0x03000000
    }

    init {
        setWillNotDraw(false)
        clipChildren = false
        clipToPadding = false
        clipToOutline = false
        isClickable = true
        isFocusable = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        setBackgroundColor(Color.TRANSPARENT)
    }

    /**
     * Squared distance avoids a square root, and the boundary counts as inside. For center (100,
     * 100) and radius 20, the point (112, 116) gives 144 + 256 = 400, so it is a hit.
     */
    private fun isInsideHit(x: Float, y: Float): Boolean {
        val dx = x - hitCx
        val dy = y - hitCy
        return dx * dx + dy * dy <= hitRadius * hitRadius
    }

    override fun onDraw(canvas: Canvas) {
        if (hitRadius > 0f) {
            canvas.drawCircle(hitCx, hitCy, hitRadius, hitPaint)
        }
    }

    /**
     * Only a DOWN is ever intercepted. Returning true for one inside the circle routes the rest of
     * that gesture to onTouchEvent instead of to the children.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked != MotionEvent.ACTION_DOWN) return false
        return isInsideHit(ev.x, ev.y)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Returning false for a DOWN means the framework sends no further events of this
                // gesture to this view.
                if (!isInsideHit(event.x, event.y)) {
                    tracking = false
                    return false
                }
                tracking = true
                downX = event.x
                downY = event.y
                true
            }
            MotionEvent.ACTION_MOVE -> tracking
            MotionEvent.ACTION_UP -> {
                // A tap needs both conditions: the finger still inside the circle, and
                // displacement within the slop.
                if (tracking && isInsideHit(event.x, event.y)) {
                    val dx = event.x - downX
                    val dy = event.y - downY
                    if (dx * dx + dy * dy <= slop * slop) {
                        onCircleTap?.invoke()
                    }
                }
                tracking = false
                true
            }
            MotionEvent.ACTION_CANCEL -> {
                tracking = false
                true
            }
            else -> tracking
        }
    }
}
