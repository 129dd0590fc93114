/*
 * Adapts onExpandedStripTouch to View.OnTouchListener by fixing every setting at construction and
 * forwarding each touch event along with them. The Ref holders are mutable objects shared with the
 * creator, so the touch start point and dragging state persist from one event to the next and can
 * be seen outside the listener. Whether an event is consumed is decided entirely by
 * onExpandedStripTouch.
 */
package com.brivotix.app.overlay

import android.view.MotionEvent
import android.view.View
import com.brivotix.app.SidebarOverlayService
import kotlin.jvm.internal.Ref

class BrightnessTouchListener(
    val touchStartXRef: Ref.FloatRef,
    val touchStartYRef: Ref.FloatRef,
    val overlayService: SidebarOverlayService,
    val brightnessMin: Int,
    val brightnessMax: Int,
    val dragRange: Int,
    val handleView: View,
    val isDraggingRef: Ref.BooleanRef,
    val sensitivity: Float,
    val startBrightness: Int,
    val touchSlop: Int
) : View.OnTouchListener {
    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean = onExpandedStripTouch(
        touchStartXRef,
        touchStartYRef,
        overlayService,
        brightnessMin,
        brightnessMax,
        dragRange,
        handleView,
        isDraggingRef,
        sensitivity,
        startBrightness,
        touchSlop,
        view,
        motionEvent
    )
}
