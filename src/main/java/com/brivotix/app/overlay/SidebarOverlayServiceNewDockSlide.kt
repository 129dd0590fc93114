/*
 * Runs the slide transitions between the collapsed dock handle and the expanded pill. Expanding
 * cancels any earlier slide, takes the morph lock, resizes the overlay window and fades the handle
 * out while the pill slides in from off the dock edge to rest. Collapsing hides the handle at
 * once, slides the pill off the edge, then finalizeHsuiSlideCollapse hides the pill and
 * revealHsuiCollapsedEdgeBar restores the handle. The shared field newDockSlideAnimator holds the
 * running or pending slide; cancelNewDockSlideTransition cancels it, and posted starts compare
 * against it by identity so stale ones are dropped.
 */
package com.brivotix.app.overlay

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.brivotix.app.SidebarOverlayService
import callback.ActionCallback

/** Dock slide-expand: outgoing handle fade + incoming pill slide. */
internal fun SidebarOverlayService.animateNewDockExpandInSlide(
    durationMs: Long,
    strip: View,
    pill: View,
    onEnd: ActionCallback
) {
    // Cancelling first stops an earlier slide's listener from later running its completion steps
    // or hiding the strip in the middle of this transition.
    cancelNewDockSlideTransition(strip, pill)
    beginHsuiDockMorphLock()
    pauseDownloadProgressChrome()
    playDockOpenSfx()
    snapHsuiExpandedOverlayWindowForSlide()
    prepareHsuiExpandedPillForSlide(pill)
    // Icons start fully faded at fraction 0, and the slide's update listener raises them with the
    // animation's progress.
    applyHsuiSlideExpandIconFade(pill, 0f)

    // When collapsedStripVisual is null, strip stands in for it, so each reset below touches the
    // same view twice.
    val stripVisual = collapsedStripVisual ?: strip
    strip.background = null
    stripVisual.background = null
    applyCollapsedStripBackground()
    strip.visibility = View.VISIBLE
    stripVisual.visibility = View.VISIBLE
    strip.translationX = 0f
    stripVisual.translationX = 0f
    strip.alpha = 1f
    stripVisual.alpha = 1f

    // For example, a 200px pill and an 8dp gap of 16px give 216px, so on a right dock the pill
    // starts 216px past its resting place.
    val travel = newDockSlideTravelPx(pill)
    pill.translationX = travel
    pill.bringToFront()
    syncExpandedDockLayerOrder()

    // The fade is 35% of the slide with an 80ms floor: 400ms gives 140ms, while 150ms gives 52ms,
    // which is raised to 80ms.
    val fadeMs = (durationMs * 0.35f).toLong().coerceAtLeast(80L)
    stripVisual.animate()
        .alpha(0f)
        .setDuration(fadeMs)
        .setInterpolator(dockCollapseInterpolator)
        .withEndAction {
            // The handle is set to GONE first and its alpha is then put back to 1, so a later
            // reveal that only changes visibility does not show an invisible view.
            hideCollapsedStripForSlide()
            stripVisual.alpha = 1f
            strip.background = null
            stripVisual.background = null
        }
        .start()

    // A local function lets the immediate branch and the posted branch start the same animator.
    fun runSlide(travelPx: Float, slideDurationMs: Long) {
        val slide = ObjectAnimator.ofFloat(
            pill,
            View.TRANSLATION_X,
            travelPx,
            0f
        ).apply {
            duration = slideDurationMs
            interpolator = dockSlideInterpolator
            addUpdateListener { anim ->
                applyHsuiSlideExpandIconFade(pill, anim.animatedFraction)
            }
            addListener(object : AnimatorListenerAdapter() {
                // Animator calls onAnimationEnd after onAnimationCancel, so this flag keeps a
                // cancelled slide from hiding the strip or calling onEnd.
                private var cancelled = false

                override fun onAnimationEnd(animation: Animator) {
                    if (cancelled) return
                    // The field is cleared before onEnd runs, so onEnd can start another
                    // transition without this finished animator being cancelled.
                    newDockSlideAnimator = null
                    pill.translationX = 0f
                    resetHsuiUnifiedShellIconHost(pill)
                    hideCollapsedStripForSlide()
                    endHsuiDockMorphLock()
                    onEnd()
                }

                override fun onAnimationCancel(animation: Animator) {
                    cancelled = true
                    newDockSlideAnimator = null
                    endHsuiDockMorphLock()
                }
            })
        }
        slide.start()
        // This replaces any placeholder, making the running slide the one that
        // cancelNewDockSlideTransition stops.
        newDockSlideAnimator = slide
    }

    // An unmeasured pill has width 0, so travel came from expandedDockPillWidthPx(). Posting
    // starts the slide after the next layout pass and reuses that travel. A placeholder is stored so
    // a cancel before the posted block runs also skips the slide.
    if (pill.width <= 0) {
        val pending = ObjectAnimator()
        newDockSlideAnimator = pending
        pill.post {
            if (newDockSlideAnimator !== pending) return@post
            runSlide(travel, durationMs)
        }
    } else {
        runSlide(travel, durationMs)
    }
}

/** Dock slide-collapse: outgoing pill slides off, then the collapsed handle is revealed. */
internal fun SidebarOverlayService.animateNewDockExpandOutSlide(
    durationMs: Long,
    strip: View,
    pill: View,
    onEnd: ActionCallback
) {
    cancelNewDockSlideTransition(strip, pill)
    beginHsuiDockMorphLock()
    // The flag stays set while the pill slides off; a cancel clears it here, and a normal end
    // clears it through finalizeHsuiSlideCollapse and revealHsuiCollapsedEdgeBar.
    snapCollapsedHandleChromeOnly = true
    pauseDownloadProgressChrome()
    playDockCloseSfx()
    // The handle is hidden at the start, so only the pill is visible while it slides away.
    hideCollapsedStripForSlide()

    prepareHsuiExpandedPillForSlide(pill)
    pill.bringToFront()
    syncExpandedDockLayerOrder()
    pill.translationX = 0f
    pill.translationY = 0f

    val travel = newDockSlideTravelPx(pill)
    // Turning off root clipping keeps the pill drawn while its translation carries it past the
    // root's bounds.
    overlayRoot?.clipChildren = false
    overlayRoot?.clipToPadding = false

    fun runSlide(travelPx: Float, slideDurationMs: Long) {
        val slide = ObjectAnimator.ofFloat(
            pill,
            View.TRANSLATION_X,
            0f,
            travelPx
        ).apply {
            duration = slideDurationMs
            interpolator = dockSlideInterpolator
            addListener(object : AnimatorListenerAdapter() {
                private var cancelled = false

                override fun onAnimationEnd(animation: Animator) {
                    if (cancelled) return
                    newDockSlideAnimator = null
                    pill.translationX = 0f
                    // This hides the pill, restores its own clipping and brings the collapsed
                    // handle back.
                    finalizeHsuiSlideCollapse(strip, pill)
                    endHsuiDockMorphLock()
                    onEnd()
                }

                override fun onAnimationCancel(animation: Animator) {
                    cancelled = true
                    newDockSlideAnimator = null
                    snapCollapsedHandleChromeOnly = false
                    endHsuiDockMorphLock()
                }
            })
        }
        slide.start()
        newDockSlideAnimator = slide
    }

    if (pill.width <= 0) {
        val pending = ObjectAnimator()
        newDockSlideAnimator = pending
        pill.post {
            if (newDockSlideAnimator !== pending) return@post
            runSlide(travel, durationMs)
        }
    } else {
        runSlide(travel, durationMs)
    }
}

/** Stops any running slide and resets pill and strip transforms. */
internal fun SidebarOverlayService.cancelNewDockSlideTransition(strip: View?, pill: View) {
    // Setting the field to null after cancel also invalidates a pending placeholder, whose posted
    // block then sees a different value and returns.
    newDockSlideAnimator?.cancel()
    newDockSlideAnimator = null
    strip?.animate()?.cancel()
    collapsedStripVisual?.animate()?.cancel()
    pill.animate().cancel()
    // Pill and strip transforms go back to rest, but the strip's alpha and visibility are left as
    // they are.
    pill.translationX = 0f
    pill.translationY = 0f
    pill.scaleX = 1f
    pill.scaleY = 1f
    pill.alpha = 1f
    strip?.translationX = 0f
    strip?.translationY = 0f
    collapsedStripVisual?.translationX = 0f
    collapsedStripVisual?.translationY = 0f
    // The lock is ended even when nothing was running, so the caller's following begin starts from
    // a released state.
    endHsuiDockMorphLock()
}

/**
 * Cancels both views' animations, clears their translations and sets them to GONE; it does nothing
 * when collapsedStrip is null.
 */
private fun SidebarOverlayService.hideCollapsedStripForSlide() {
    val host = collapsedStrip ?: return
    val stripVisual = collapsedStripVisual
    host.animate().cancel()
    stripVisual?.animate()?.cancel()
    host.translationX = 0f
    host.translationY = 0f
    stripVisual?.translationX = 0f
    stripVisual?.translationY = 0f
    host.visibility = View.GONE
    stripVisual?.visibility = View.GONE
}

private fun SidebarOverlayService.newDockSlideTravelPx(pill: View): Float {
    // An unmeasured pill reports width 0, so the width it is laid out with is used instead.
    val pillWidthPx = if (pill.width > 0) pill.width else expandedDockPillWidthPx()
    val gapPx = dp(8)
    val baseTravel = pillWidthPx.toFloat() + gapPx
    // Slide off-screen from the dock edge.
    // Right dock: pill slides right (positive translation).
    // Left dock: pill slides left (negative translation).
    return if (dockRight) baseTravel else -baseTravel
}

/**
 * Sizing is applied only for FrameLayout parameters; any other parent gets only the transform,
 * alpha and visibility resets.
 */
private fun SidebarOverlayService.prepareHsuiExpandedPillForSlide(pill: View) {
    (pill.layoutParams as? FrameLayout.LayoutParams)?.let { lp ->
        lp.width = expandedDockPillWidthPx()
        lp.height = newDockExpandedOverlayHeightPx()
        lp.gravity = expandedDockPillGravity()
        lp.topMargin = 0
        lp.bottomMargin = 0
        pill.layoutParams = lp
    }
    pill.scaleX = 1f
    pill.scaleY = 1f
    pill.alpha = 1f
    pill.translationY = 0f
    pill.visibility = View.VISIBLE
    applyHsuiExpandedDockBackgroundBezelPivot(pill)
}

/** HSUI: restore floating collapsed handle. */
internal fun SidebarOverlayService.revealHsuiCollapsedEdgeBar() {
    // With no host or no root it returns before any expanded state is cleared.
    val host = collapsedStrip ?: return
    val visual = collapsedStripVisual ?: host
    val root = overlayRoot ?: return

    host.animate().cancel()
    visual.animate().cancel()
    expandedPanel?.visibility = View.GONE
    expandedPanel?.translationX = 0f
    // The panel state is marked fully collapsed before the handle is laid out again.
    expanded = false
    expandedTransitioning = false
    snapCollapsedHandleChromeOnly = false
    clearNewDockEdgeBarAnchorCenterYpx()

    host.translationX = 0f
    host.translationY = 0f
    visual.translationX = 0f
    visual.translationY = 0f
    host.alpha = 1f
    visual.alpha = 1f
    // Both views stay GONE until the posted block picks how the handle should appear.
    host.visibility = View.GONE
    visual.visibility = View.GONE

    updateOverlayWindowWidth()
    applyCollapsedStripHostInlandTouchPadding(host)
    applyCollapsedStripLayout(true, true, true, true)

    applyCollapsedStripBackground()
    visual.scaleY = 1f
    applyCollapsedHandleVisualTransform(visual)
    // The Bluetooth handle drawable is mirrored on a right dock; this comes after the visual
    // transform so this scaleX takes effect.
    if (usesBluetoothHandleDrawable() && dockRight) {
        visual.scaleX = -1f
    }

    root.requestLayout()
    // The post runs after the requested layout, and it is skipped if the root has left the window
    // by then.
    root.post {
        if (!root.isAttachedToWindow) return@post
        // Morph chrome, if active, presents the handle; otherwise the unified shell only reapplies
        // the background; otherwise host and visual are simply made visible.
        if (isCollapsedHandleMorphChromeActive()) {
            presentCollapsedHandleMorphChromeIfNeeded()
        } else if (shouldUseHsuiUnifiedShell()) {
            applyCollapsedStripBackground()
        } else {
            host.visibility = View.VISIBLE
            visual.visibility = View.VISIBLE
        }
        newDockCollapseSettled = false
    }
}

internal fun SidebarOverlayService.finalizeHsuiSlideCollapse(strip: View, pill: View) {
    hideCollapsedStripForSlide()

    pill.visibility = View.GONE
    pill.translationX = 0f
    pill.translationY = 0f
    pill.scaleX = 1f
    pill.scaleY = 1f
    pill.alpha = 1f
    (pill as? ViewGroup)?.let { group ->
        group.clipChildren = true
        group.clipToPadding = true
    }
    revealHsuiCollapsedEdgeBar()
}

/**
 * Sizes and anchors the overlay window for the expanded pill at the dock edge before the slide
 * starts.
 */
private fun SidebarOverlayService.snapHsuiExpandedOverlayWindowForSlide() {
    val lp = layoutParams ?: return
    val root = overlayRoot ?: return
    val w = newDockExpandedOverlayWindowWidthPx()
    val h = newDockExpandedOverlayHeightPx()
    lp.width = w
    lp.height = h
    // The window's y comes from the expanded height, so it must be worked out after h.
    lp.y = newDockEdgeAlignedWindowYpx(h)
    lp.gravity = if (dockRight) {
        Gravity.END or Gravity.TOP
    } else {
        Gravity.START or Gravity.TOP
    }
    applyHsuiOverlayWindowEdgeChrome(lp)
    lp.flags = activeOverlayWindowFlags()
    // If the window manager rejects the update, the error is dropped and a layout is still
    // requested on the root.
    try {
        windowManager?.updateViewLayout(root, lp)
    } catch (_: Exception) {
    }
    root.requestLayout()
}
