/*
 * Adapts View.OnTouchListener to the function onPlayPauseTouch. Every event is forwarded with the
 * same stored q_2 and p_2 holders, service, threshold, drag scale and views, plus the touched view
 * and event, and that function's result becomes the touch result.
 */
package com.brivotix.app.overlay

import android.view.MotionEvent

import com.brivotix.app.SidebarOverlayService

class TimerDockTouchListener(
    private val downXRef: kotlin.jvm.internal.q_2,
    private val downYRef: kotlin.jvm.internal.q_2,
    private val movedFlag: kotlin.jvm.internal.p_2,
    private val service: SidebarOverlayService,
    private val threshold: Float,
    private val iconView: android.widget.ImageView,
    private val dragScale: Float,
    private val container: android.widget.FrameLayout,
) : android.view.View.OnTouchListener {
    /**
     * The holder instances are the same on every call, so any state kept in them persists across a
     * gesture.
     */
    override fun onTouch(v: android.view.View, ev: MotionEvent): Boolean =
        onPlayPauseTouch(
            downXRef,
            downYRef,
            movedFlag,
            service,
            threshold,
            iconView,
            dragScale,
            container,
            v,
            ev,
        )
}
