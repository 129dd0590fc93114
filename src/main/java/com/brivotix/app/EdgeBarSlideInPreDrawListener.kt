/*
 * One-shot pre-draw hook on the anchor that passes its visual, duration, layout gate and end
 * callback to the service's slide once layout has settled.
 */
package com.brivotix.app

import android.view.View
import android.view.ViewTreeObserver
import callback.ActionCallback

internal class EdgeBarSlideInPreDrawListener(
    private val anchor: View,
    private val service: SidebarOverlayService,
    private val visual: View,
    private val durationMs: Long,
    private val layoutGate: SidebarOverlayService.LayoutGate,
    private val onTransitionEnd: ActionCallback
) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        // Removing itself before starting keeps a later frame from starting a second slide.
        anchor.viewTreeObserver.removeOnPreDrawListener(this)
        SidebarOverlayService.startSlide(
            service,
            visual,
            anchor,
            durationMs,
            layoutGate,
            onTransitionEnd
        )
        return true
    }
}
