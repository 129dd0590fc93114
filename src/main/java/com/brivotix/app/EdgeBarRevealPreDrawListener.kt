/*
 * One-shot pre-draw hook that starts the edge bar reveal for the given strip once the root is laid
 * out, then lets the frame draw.
 */
package com.brivotix.app

import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout

internal class EdgeBarRevealPreDrawListener(
    private val root: FrameLayout,
    private val service: SidebarOverlayService,
    private val strip: View
) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        root.viewTreeObserver.removeOnPreDrawListener(this)
        SidebarOverlayService.startReveal(service, root, strip)
        return true
    }
}
