/*
 * Animator listener for the old dock's expand slide. On end it clears the service's animator
 * reference, resets the root and pill transforms and layers, hides and clears the panel, reapplies
 * gesture exclusion and then calls the caller's callback. On cancel it clears only the reference
 * and the layers, leaving the other views as the cancel found them.
 */
package com.brivotix.app

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.widget.FrameLayout
import callback.ActionCallback

internal class OldDockExpandListener(
    private val service: SidebarOverlayService,
    private val root: FrameLayout,
    private val pill: View,
    private val panel: View,
    private val onEnd: ActionCallback
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        // Cleared in both paths, so the service can tell that no slide is running.
        service.expandedDockSlideAnimator = null
        root.translationX = 0f
        root.setLayerType(View.LAYER_TYPE_NONE, null)
        pill.setLayerType(View.LAYER_TYPE_NONE, null)
        service.syncDockSideVisuals()
        pill.alpha = 1f
        pill.translationX = 0f
        service.syncExpandedPillTouchListener()
        panel.visibility = View.GONE
        panel.background = null
        service.collapsedStripVisual?.background = null
        service.applyCollapsedGestureExclusion()
        onEnd()
    }

    override fun onAnimationCancel(animation: Animator) {
        service.expandedDockSlideAnimator = null
        root.setLayerType(View.LAYER_TYPE_NONE, null)
        pill.setLayerType(View.LAYER_TYPE_NONE, null)
    }
}
