/*
 * Shows a coin-flip tool dock in the sidebar overlay. showCoinFlipOverlay hides the expanded panel
 * or edge bar. finishAttachCoinFlipDock then builds the dock, stores it in coinFlipOverlayView and
 * animates it in. The coin spins for one second toward a face picked up front, with a sound at the
 * start. After the dock's entry animation, a 3000 ms timer is scheduled; that timer or a tap calls
 * closeCoinFlipOverlay, which cancels the timer, animates the dock out and resets the shared
 * overlay state.
 */
package com.brivotix.app.overlay

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.brivotix.app.R
import com.brivotix.app.SidebarOverlayService
import com.brivotix.app.UiSonificationPlayer

/**
 * Dock width in dp when useOldDock is off; the old dock uses expandedWidthDp instead.
 */
private const val COIN_FLIP_HSUI_WIDTH_DP = 38

internal fun SidebarOverlayService.beginCoinFlipFromOverlay() {
    // Proceeds when an expanded panel exists or a coin flip view is set; in the second case
    // showCoinFlipOverlay returns at once, so nothing happens.
    if (expandedPanel == null && coinFlipOverlayView == null) return
    showCoinFlipOverlay()
}

internal fun SidebarOverlayService.buildCoinFlipDock(oldLp: FrameLayout.LayoutParams? = null): FrameLayout {
    val w = dp(if (useOldDock) expandedWidthDp else COIN_FLIP_HSUI_WIDTH_DP)
    val h = dp(112)

    val dock = FrameLayout(this).apply {
        layoutParams = FrameLayout.LayoutParams(w, h).apply {
            gravity = toolDockLayoutGravity()
            topMargin = 0
            bottomMargin = 0
            marginEnd = 0
            marginStart = 0
        }
        setPadding(0, 0, 0, 0)
        clipChildren = true
        clipToPadding = true
    }

    val shell = FrameLayout(this).apply {
        tag = "tool_dock_shell"
        layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        clipChildren = true
        clipToPadding = true
        addView(
            this@buildCoinFlipDock.createToolDockShellBackground(R.drawable.ic_overlay_coinflip_dock),
        )
    }
    val inner = FrameLayout(this).apply {
        layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }
    shell.addView(inner)

    val coin = ImageView(this).apply {
        layoutParams = FrameLayout.LayoutParams(dp(28), dp(28)).apply {
            gravity = Gravity.CENTER
        }
        scaleType = ImageView.ScaleType.FIT_CENTER
        setImageResource(R.drawable.ic_overlay_coin)
        setColorFilter(overlayToolIconTint(), PorterDuff.Mode.SRC_IN)
    }
    inner.addView(coin)

    val headDrawable = resources.getDrawable(R.drawable.ic_overlay_head, theme)
    val tailDrawable = resources.getDrawable(R.drawable.ic_overlay_tail, theme)
    // The result is fixed before the spin: even (current millis + random 0..999) means heads, odd
    // means tails.
    val chosenHead = ((System.currentTimeMillis() + (Math.random() * 1000).toLong()) % 2L == 0L)

    coin.rotation = 0f
    coin.scaleX = 1f
    coin.scaleY = 1f
    // A large camera distance keeps the Y-axis spin from looking strongly distorted by
    // perspective.
    coin.cameraDistance = dp(8000).toFloat()

    // 720 degrees is two full turns; the chosen face shows during 90..270 and 450..630, and the
    // plain coin shows elsewhere.
    val rotateY = ObjectAnimator.ofFloat(coin, "rotationY", 0f, 720f)
    // X scale dips to 0.35 at mid-spin while Y grows to 1.1, which narrows the coin as it turns.
    val scaleX = ObjectAnimator.ofFloat(coin, "scaleX", 1f, 0.35f, 1f)
    val scaleY = ObjectAnimator.ofFloat(coin, "scaleY", 1f, 1.1f, 1f)
    val hop = ObjectAnimator.ofFloat(coin, "translationY", 0f, -dp(6).toFloat(), 0f)

    rotateY.duration = 1000
    scaleX.duration = 1000
    scaleY.duration = 1000
    hop.duration = 1000
    rotateY.interpolator = dockExpandInterpolator
    scaleX.interpolator = dockExpandInterpolator
    scaleY.interpolator = dockExpandInterpolator
    hop.interpolator = dockExpandInterpolator

    rotateY.addUpdateListener {
        updateCoinFaceOnRotation(coin, chosenHead, headDrawable, tailDrawable, this@buildCoinFlipDock, it)
    }

    rotateY.addListener(object : AnimatorListenerAdapter() {
        override fun onAnimationStart(animation: Animator) {
            UiSonificationPlayer.playOneShot(this@buildCoinFlipDock, R.raw.coin_flip, 0.8f)
        }

        // Sets the chosen face explicitly because the final rotation of 720 wraps to 0, which the
        // update listener would render as the plain coin.
        override fun onAnimationEnd(animation: Animator) {
            coin.setImageDrawable(if (chosenHead) headDrawable else tailDrawable)
        }
    })

    dock.addView(shell)

    // Posting starts the animators after the dock has been added and laid out rather than during
    // construction.
    dock.post {
        startCoinFlipAnimators(rotateY, scaleX, scaleY, hop)
    }

    dock.setOnClickListener {
        closeCoinFlipOverlay()
    }
    return dock
}

// Shows the chosen face while the coin's back side faces the viewer, the plain coin otherwise.
private fun updateCoinFaceOnRotation(
    coin: ImageView,
    chosenHead: Boolean,
    headDrawable: Drawable,
    tailDrawable: Drawable,
    service: SidebarOverlayService,
    animation: ValueAnimator,
) {
    // Wraps any angle, negative included, into 0..360; for example, -30 gives -30 + 360 = 330.
    val y = ((coin.rotationY % 360f) + 360f) % 360f
    // Both ends are inclusive, so exactly 90 and 270 already count as the back side.
    if (y in 90f..270f) {
        coin.setImageDrawable(if (chosenHead) headDrawable else tailDrawable)
    } else {
        // Restores the plain coin and its tint on every frame outside the back-side range.
        coin.setImageResource(R.drawable.ic_overlay_coin)
        coin.setColorFilter(service.overlayToolIconTint(), PorterDuff.Mode.SRC_IN)
    }
}

private fun startCoinFlipAnimators(
    rotateY: ObjectAnimator,
    scaleX: ObjectAnimator,
    scaleY: ObjectAnimator,
    hop: ObjectAnimator,
) {
    rotateY.start()
    scaleX.start()
    scaleY.start()
    hop.start()
}

internal fun SidebarOverlayService.showCoinFlipOverlay() {
    val root = overlayRoot ?: return
    if (coinFlipOverlayView != null) return

    // The dock anchors above the panel if the panel is expanded, mid-transition, or attached to
    // root and visible.
    val modalAnchoredAbovePanel = expanded || expandedTransitioning || (
        expandedPanel?.parent == root &&
            expandedPanel?.visibility == View.VISIBLE
    )
    prepareToolDockVerticalAnchor(modalAnchoredAbovePanel)
    expanded = false
    // These two flags record what was showing before the open; closeCoinFlipOverlay clears both.
    mediaControllerHadExpandedBeforeOpen = expandedPanel != null
    mediaControllerHadEdgeBarBeforeOpen = collapsedStrip?.visibility == View.VISIBLE

    // The panel can only be animated out if it is actually attached to root; being merely expanded
    // is not enough.
    val panelLive = modalAnchoredAbovePanel && expandedPanel?.parent == root

    if (panelLive) {
        val panel = expandedPanel!!
        hideEdgeBarForMediaController()
        expandedTransitioning = true
        val oldLp = panel.layoutParams as? FrameLayout.LayoutParams
        // The old dock waits for the slide-out before attaching without an entry animation. The
        // new dock attaches at once and animates in alongside the slide-out.
        if (useOldDock) {
            animateExpandedPanelSlideOutForToolDock(panel) {
                expandedTransitioning = false
                updateOverlayWindowWidth()
                finishAttachCoinFlipDock(oldLp, animateIn = false)
            }
        } else {
            animateExpandedPanelSlideOutForToolDock(panel) {
                expandedTransitioning = false
                updateOverlayWindowWidth()
            }
            finishAttachCoinFlipDock(oldLp, animateIn = true)
        }
    } else {
        // If the panel is not live, it is simply hidden without animation.
        expandedPanel?.visibility = View.GONE
        expandedTransitioning = false
        if (useOldDock) {
            // The old dock attaches only after the edge bar's hide animation ends.
            animateCollapsedEdgeBarHide {
                finishAttachCoinFlipDock(oldLp = null, animateIn = false)
            }
        } else {
            hideEdgeBarForMediaController()
            finishAttachCoinFlipDock(oldLp = null, animateIn = false)
        }
    }
}

private fun SidebarOverlayService.finishAttachCoinFlipDock(
    oldLp: FrameLayout.LayoutParams?,
    animateIn: Boolean,
) {
    captureToolDockVerticalAnchorFromLiveWindow()
    hideEdgeBarForMediaController()
    val view = buildCoinFlipDock(oldLp)
    coinFlipOverlayView = view
    // With animateIn, the window width is left for the slide-out callback to update.
    if (!animateIn) updateOverlayWindowWidth()
    attachToolDockAfterModalWindowReady(view) {
        animateToolDockIn(
            view,
            useWidthExpand = !useOldDock,
            durationOverride = if (useOldDock) null else 480L,
        ) {
            // The auto-close countdown starts only after the entry animation finishes.
            scheduleCoinFlipAutoClose()
        }
    }
}

// Closes the coin flip dock on its own after three seconds.
private fun SidebarOverlayService.scheduleCoinFlipAutoClose() {
    // This is cleared before the width update at the end, which runs only while no transition is
    // flagged.
    expandedTransitioning = false
    applyCollapsedGestureExclusion()
    // The runnable is kept in a field so closeCoinFlipOverlay can cancel it on an early tap.
    coinFlipAutoCloseRunnable = Runnable { closeCoinFlipOverlay() }
    mainHandler.postDelayed(coinFlipAutoCloseRunnable!!, 3000L)
    if (!expandedTransitioning) updateOverlayWindowWidth()
}

internal fun SidebarOverlayService.closeCoinFlipOverlay() {
    overlayRoot ?: return
    val panel = coinFlipOverlayView ?: return
    // Cancels the pending auto-close so it cannot fire during or after this close.
    coinFlipAutoCloseRunnable?.let { mainHandler.removeCallbacks(it) }
    coinFlipAutoCloseRunnable = null
    // coinFlipOverlayView stays set until the exit animation ends, so showCoinFlipOverlay returns
    // early while the dock is still leaving.
    animateToolDockOut(panel) {
        removeToolDockWindow()
        coinFlipOverlayView = null
        expandedTransitioning = false
        mediaControllerHadExpandedBeforeOpen = false
        mediaControllerHadEdgeBarBeforeOpen = false
        clearToolDockVerticalAnchor()
        resetOverlayToCollapsedEdgeBar()
    }
}
