/*
 * Cleans up after the dock's expand-in morph animation, using the views, the root group's clip
 * flags saved before the animation and a completion callback. A normal end pins the service's
 * morph progress at 1, hides the collapsed strip and removes its backgrounds. It then undoes the
 * animation-time hardware layer, elevations and clipping before recomputing layer order and window
 * width. Cancellation does the same view and clip restoration without hiding the strip.
 */
package com.brivotix.app.overlay

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.view.ViewGroup
import com.brivotix.app.SidebarOverlayService

/** Restores views, clipping and dock state once the expand-in morph animation ends or is cancelled. */
class NewDockExpandInMorphListener(
    private val service: SidebarOverlayService,
    private val strip: View,
    private val pill: View,
    private val rootGroup: ViewGroup?,
    private val restoreClipChildren: Boolean,
    private val restoreClipToPadding: Boolean,
    private val onEnd: () -> Unit
) : AnimatorListenerAdapter() {

    override fun onAnimationEnd(animation: Animator) {
        service.newDockExpandMorph = 1f
        service.newDockExpandMorphAnimator = null
        // The shell is applied at progress 1 while newDockExpandMorphActive is still true; the
        // flag is cleared only afterwards.
        applyNewDockCollapseMorphWindowShell(service, 1f)
        service.newDockExpandMorphActive = false
        strip.visibility = View.GONE
        strip.background = null
        service.collapsedStripVisual?.background = null
        resetNewDockExpandMorphVisuals(service, strip, pill)
        pill.setLayerType(View.LAYER_TYPE_NONE, null)
        pill.elevation = 0f
        strip.elevation = 0f
        service.collapsedStripVisual?.elevation = 0f
        rootGroup?.clipChildren = restoreClipChildren
        rootGroup?.clipToPadding = restoreClipToPadding
        service.overlayRoot?.clipBounds = null
        service.syncExpandedDockLayerOrder()
        // Shell extents are cleared before updateOverlayWindowWidth recomputes the window width.
        clearNewDockMorphShellExtents(service)
        service.updateOverlayWindowWidth()
        endHsuiDockMorphLock(service)
        // Runs last, once every flag, view and window change above is in place.
        onEnd()
    }

    /**
     * Leaves newDockExpandMorph at its mid-animation value, releases the lock first and skips
     * onEnd; Animator.cancel() also invokes onAnimationEnd afterwards.
     */
    override fun onAnimationCancel(animation: Animator) {
        service.newDockExpandMorphAnimator = null
        service.newDockExpandMorphActive = false
        endHsuiDockMorphLock(service)
        clearNewDockMorphShellExtents(service)
        resetNewDockExpandMorphVisuals(service, strip, pill)
        pill.setLayerType(View.LAYER_TYPE_NONE, null)
        pill.elevation = 0f
        strip.elevation = 0f
        service.collapsedStripVisual?.elevation = 0f
        rootGroup?.clipChildren = restoreClipChildren
        rootGroup?.clipToPadding = restoreClipToPadding
        service.overlayRoot?.clipBounds = null
        service.syncExpandedDockLayerOrder()
        service.updateOverlayWindowWidth()
    }
}
