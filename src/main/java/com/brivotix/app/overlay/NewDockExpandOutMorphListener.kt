/*
 * Completes or abandons the dock's expand-out morph. On end it sets morph progress to 0, drops the
 * pill's hardware layer, hands strip and pill to finalizeNewDockCollapseMorph, restores the saved
 * clipping and queues the collapsed gesture exclusion before onEnd. On cancel it clears the
 * animator, the active flag and every collapse-stage flag and releases the morph lock, without
 * finalizing.
 */
package com.brivotix.app.overlay

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.view.ViewGroup
import com.brivotix.app.SidebarOverlayService

/** Finalizes the collapse once the expand-out morph ends, or resets the collapse flags when it is cancelled. */
class NewDockExpandOutMorphListener(
    private val service: SidebarOverlayService,
    private val pill: View,
    private val strip: View,
    private val rootGroup: ViewGroup?,
    private val restoreClipChildren: Boolean,
    private val restoreClipToPadding: Boolean,
    private val onEnd: () -> Unit
) : AnimatorListenerAdapter() {

    override fun onAnimationEnd(animation: Animator) {
        service.newDockExpandMorph = 0f
        pill.setLayerType(View.LAYER_TYPE_NONE, null)
        finalizeNewDockCollapseMorph(service, strip, pill)
        rootGroup?.clipChildren = restoreClipChildren
        rootGroup?.clipToPadding = restoreClipToPadding
        service.overlayRoot?.clipBounds = null
        // Posted rather than called directly, so the exclusion runs after this callback and the
        // finalize step return.
        service.overlayRoot?.post { service.applyCollapsedGestureExclusion() }
        onEnd()
    }

    /**
     * Resets every collapse-stage flag to false, so a later collapse does not start partly
     * advanced.
     */
    override fun onAnimationCancel(animation: Animator) {
        service.newDockExpandMorphAnimator = null
        service.newDockExpandMorphActive = false
        service.newDockCollapseMorphOut = false
        service.newDockCollapseIconsGone = false
        service.newDockCollapseRestStripLayoutApplied = false
        service.newDockCollapseSettled = false
        service.snapCollapsedHandleChromeOnly = false
        endHsuiDockMorphLock(service)
        pill.setLayerType(View.LAYER_TYPE_NONE, null)
        strip.elevation = 0f
        service.collapsedStripVisual?.elevation = 0f
        rootGroup?.clipChildren = restoreClipChildren
        rootGroup?.clipToPadding = restoreClipToPadding
        service.overlayRoot?.clipBounds = null
    }
}
