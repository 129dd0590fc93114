/*
 * One-shot pre-draw hook that, on the root's next frame, reapplies the collapsed strip's gesture
 * exclusion and touch handling, then lets that frame draw.
 */
package com.brivotix.app

import android.view.ViewTreeObserver
import android.widget.FrameLayout

internal class CollapsedGestureExclusionPreDrawListener(
    private val root: FrameLayout,
    private val service: SidebarOverlayService
) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        root.viewTreeObserver.removeOnPreDrawListener(this)
        service.applyCollapsedGestureExclusion()
        service.ensureCollapsedStripTouchHandling()
        return true
    }
}
