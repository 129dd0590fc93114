/*
 * Adapts View.OnTouchListener to the function onTorchIntensityTouch. Each event is passed on
 * together with the stored p_2 and q_2 holders, service, gravity, container, icon and anchor
 * views, and that function's return value decides whether the touch is consumed.
 */
package com.brivotix.app.overlay

import android.view.MotionEvent

import com.brivotix.app.SidebarOverlayService

class TorchDockTouchListener(
    private val movedFlag: kotlin.jvm.internal.p_2,
    private val downYRef: kotlin.jvm.internal.q_2,
    private val service: SidebarOverlayService,
    private val gravity: Int,
    private val container: android.widget.FrameLayout,
    private val iconView: android.widget.ImageView,
    private val anchorView: android.view.View,
) : android.view.View.OnTouchListener {
    /**
     * The same holder instances are reused for every event in a gesture.
     */
    override fun onTouch(v: android.view.View, ev: MotionEvent): Boolean =
        onTorchIntensityTouch(
            movedFlag,
            downYRef,
            service,
            gravity,
            container,
            iconView,
            anchorView,
            v,
            ev,
        )
}
