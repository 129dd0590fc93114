/*
 * Builds, shows and hides the torch dock in the sidebar overlay: a torch body image topped by a
 * beam image whose visible height follows the torch intensity, set by dragging on the beam.
 * showTorchDock refuses while another dock or transition is active, hides competing UI, slides
 * away the expanded panel or edge bar, then calls buildTorchDock and animates the result in.
 * torchDockTransitioning stays true from the start of a show until its entry animation ends, and
 * from the start of a hide until removal. A drag turns touch y into an intensity fraction between
 * 0.12 and 1, passes it to applyTorchIntensity and clips the beam from the top.
 * updateTorchBeamClipUi finds the views again by their tag strings, so those tags must match the
 * ones set in buildTorchDock.
 */
package com.brivotix.app.overlay

import android.graphics.Rect
import android.graphics.RenderEffect
import android.graphics.Shader
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.brivotix.app.R
import com.brivotix.app.SidebarOverlayService
import kotlin.math.abs

/**
 * Sizes in dp, converted with dp(); the CLASSIC values and expandedWidthDp apply only when
 * useOldDock is set.
 */
private const val TORCH_DOCK_WIDTH_DP = 62
private const val TORCH_DOCK_HEIGHT_DP = 240
private const val TORCH_DOCK_CLASSIC_HEIGHT_DP = 172
private const val TORCH_BODY_W_DP = 12
private const val TORCH_BODY_H_DP = 30
private const val TORCH_BEAM_W_DP = 34
private const val TORCH_BEAM_H_DP = 72
private const val TORCH_BEAM_OVERLAP_DP = 4
private const val TORCH_STACK_BOTTOM_DP = 70
private const val TORCH_STACK_X_EDGE_OFFSET_DP = 3
private const val TORCH_STACK_CLASSIC_BOTTOM_DP = 36
/**
 * Blur radius for both axes, used only on API 31 and later.
 */
private const val TORCH_BEAM_BLUR_RADIUS = 9f
private const val TORCH_INTENSITY_LINE_W_DP = 26
private const val TORCH_INTENSITY_LINE_H_DP = 4
/**
 * Minimum change in intensity fraction between two drag haptic ticks; the 0.88 usable range gives
 * about 14 ticks over the whole beam.
 */
private const val TORCH_INTENSITY_HAPTIC_STEP = 0.06f


/**
 * Views nest as root, shell, content, stack, then the beam host and body; the beam host holds the
 * beam and the intensity line.
 */
internal fun SidebarOverlayService.buildTorchDock(oldLp: FrameLayout.LayoutParams? = null): FrameLayout {
    val dockWidth = dp(if (useOldDock) expandedWidthDp else TORCH_DOCK_WIDTH_DP)
    val dockHeight = dp(if (useOldDock) TORCH_DOCK_CLASSIC_HEIGHT_DP else TORCH_DOCK_HEIGHT_DP)
    val bodyW = dp(TORCH_BODY_W_DP)
    val bodyH = dp(TORCH_BODY_H_DP)
    val beamW = dp(TORCH_BEAM_W_DP)
    val beamH = dp(TORCH_BEAM_H_DP)
    val beamOverlap = dp(TORCH_BEAM_OVERLAP_DP)
    val stackBottom = dp(if (useOldDock) TORCH_STACK_CLASSIC_BOTTOM_DP else TORCH_STACK_BOTTOM_DP)
    val indicatorW = dp(TORCH_INTENSITY_LINE_W_DP)
    val indicatorH = dp(TORCH_INTENSITY_LINE_H_DP)
    // The beam sits at the top of the stack and the body at the bottom, overlapping by beamOverlap.
    // In dp that is 30 + 72 − 4 = 98.
    val stackHeight = bodyH + beamH - beamOverlap

    // root does not clip, so its children may draw outside the dock bounds, while shell and
    // content below do clip.
    val root = FrameLayout(this).apply {
        layoutParams = FrameLayout.LayoutParams(dockWidth, dockHeight).apply {
            gravity = toolDockLayoutGravity()
            topMargin = 0
            bottomMargin = 0
            marginStart = 0
            marginEnd = 0
        }
        clipChildren = false
        clipToPadding = false
    }
    val shell = FrameLayout(this).apply {
        tag = "tool_dock_shell"
        layoutParams =
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
        clipChildren = true
        clipToPadding = true
        // The background is added first, so the content added later draws above it.
        addView(createToolDockShellBackground())
    }
    val content = FrameLayout(this).apply {
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        )
        clipChildren = true
        clipToPadding = true
    }
    val stack = FrameLayout(this).apply {
        tag = "torch_stack"
        layoutParams =
            FrameLayout.LayoutParams(beamW, stackHeight).apply {
                gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                bottomMargin = stackBottom
            }
        // Shifts the stack 3dp horizontally toward the screen edge the dock is on; the classic
        // dock is not shifted.
        translationX = torchStackXContentOffsetPx().toFloat()
        clipChildren = true
        clipToPadding = true
    }
    val body =
        ImageView(this).apply {
            tag = "torch_body"
            setImageResource(R.drawable.torch)
            scaleType = ImageView.ScaleType.FIT_CENTER
            layoutParams =
                FrameLayout.LayoutParams(bodyW, bodyH).apply {
                    gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                }
        }
    // The beam host is the drag target; the beam and the line inside it receive no touch listener
    // of their own.
    val beamHost =
        FrameLayout(this).apply {
            tag = "torch_beam_host"
            layoutParams =
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    beamH,
                ).apply {
                    gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                }
            clipChildren = true
            clipToPadding = true
            isClickable = true
        }
    val beam =
        ImageView(this).apply {
            tag = "torch_beam"
            setImageResource(R.drawable.torch_beam)
            scaleType = ImageView.ScaleType.FIT_CENTER
            layoutParams =
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                )
            applyTorchBeamBlurIfSupported()
        }
    // Top gravity places the line at y = 0; positionTorchBeamClip then moves it down with
    // translationY to the clip edge.
    val indicator =
        View(this).apply {
            tag = "torch_intensity_line"
            background = torchIntensityLineDrawable()
            layoutParams =
                FrameLayout.LayoutParams(indicatorW, indicatorH).apply {
                    gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                }
            elevation = dp(2).toFloat()
            isClickable = false
        }
    // The line is added after the beam, so it draws above it; the body is added after the beam
    // host, so it covers the 4dp overlap.
    beamHost.addView(beam)
    beamHost.addView(indicator)
    attachTorchIntensityGestures(beamHost, beam, indicator, beamH)
    // Posted so it runs after layout, when the beam has real bounds and finishAttachTorchDock has
    // already stored this dock in torchDockView.
    beamHost.post { updateTorchBeamClipUi() }
    stack.addView(beamHost)
    stack.addView(body)
    content.addView(stack)
    shell.addView(content)
    root.addView(shell)
    return root
}


private fun SidebarOverlayService.attachTorchIntensityGestures(
    beamHost: FrameLayout,
    beam: ImageView,
    indicator: View,
    beamH: Int,
) {
    // Drag state is local to this dock's listener. The anchor holds the fraction at which the last
    // haptic tick fired.
    var dragging = false
    var dragHapticAnchor = torchIntensityFraction

    // Each touch sample is turned into a fraction, may fire a tick, is applied as intensity and
    // then moves the beam clip.
    fun updateFromY(y: Float) {
        val fraction = intensityFractionFromBeamY(y, beamH)
        // Tick only after the intensity moved far enough from the last tick.
        if (hapticsEnabled && abs(fraction - dragHapticAnchor) >= TORCH_INTENSITY_HAPTIC_STEP) {
            beamHost.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
            dragHapticAnchor = fraction
        }
        applyTorchIntensity(this, fraction)
        positionTorchBeamClip(beam, indicator, beamH, fraction)
    }

    beamHost.setOnTouchListener { v, event ->
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                dragging = true
                // Resetting the anchor on press measures the first tick from the stored intensity,
                // not from the end of an earlier drag.
                dragHapticAnchor = torchIntensityFraction
                updateFromY(event.y)
                // Keeps ancestor views from taking over the vertical drag until the finger lifts
                // or the gesture is cancelled.
                v.parent?.requestDisallowInterceptTouchEvent(true)
                true
            }
            MotionEvent.ACTION_MOVE -> {
                // A move without a press on this view is not consumed.
                if (!dragging) {
                    false
                } else {
                    updateFromY(event.y)
                    true
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragging = false
                v.parent?.requestDisallowInterceptTouchEvent(false)
                true
            }
            else -> false
        }
    }
}


/**
 * Stops any pending handoff and marks the dock as transitioning, then removes it either at once or
 * after the exit animation.
 */
internal fun SidebarOverlayService.hideTorchDock(animated: Boolean = true) {
    fun removeDock(dock: FrameLayout) {
        releaseTorch(this)
        removeToolDockWindow()
        // The identity check means a removal that runs late does not clear a dock assigned after
        // this one.
        if (torchDockView === dock) torchDockView = null
        torchDockTransitioning = false
        clearToolDockVerticalAnchor()
        restoreEdgeBarAfterTorchDock()
    }

    val dock = torchDockView ?: return
    torchDockHandoffRunnable?.let { mainHandler.removeCallbacks(it) }
    torchDockHandoffRunnable = null
    // While the dock animates out, isTorchDockUiActive stays true, so showTorchDock refuses to
    // start.
    torchDockTransitioning = true
    if (!animated) {
        dock.cancelToolDockAnimation()
        removeDock(dock)
        return
    }
    animateToolDockOut(dock) { removeDock(dock) }
}


/**
 * Unlike hideTorchDock, this removes the window without animation and clears the state even if
 * torchDockView is already null; it does not clear the vertical anchor.
 */
internal fun SidebarOverlayService.hideTorchDockImmediately() {
    torchDockView?.let { dock ->
        dock.cancelToolDockAnimation()
        removeToolDockWindow()
    }
    torchDockView = null
    torchDockTransitioning = false
    torchDockHandoffRunnable?.let { mainHandler.removeCallbacks(it) }
    torchDockHandoffRunnable = null
    releaseTorch(this)
    restoreEdgeBarAfterTorchDock()
}


// The top of the beam maps to full intensity, the bottom to the 0.12 minimum.
private fun SidebarOverlayService.intensityFractionFromBeamY(
    y: Float,
    beamH: Int,
): Float {
    // beamH is at least 1 to avoid dividing by zero. For a 216px beam, y = 108 gives 0.5 × 0.88 +
    // 0.12 = 0.56, y ≤ 0 gives 1 and y ≥ 216 gives 0.12.
    val rel = y / beamH.coerceAtLeast(1)
    return ((1f - rel).coerceIn(0f, 1f) * 0.88f + 0.12f).coerceIn(0.12f, 1f)
}


/**
 * True while a dock exists or an enter or exit transition is under way.
 */
internal fun SidebarOverlayService.isTorchDockUiActive(): Boolean = torchDockView != null || torchDockTransitioning


/**
 * Compares raw screen coordinates with the dock's on-screen bounds; with no dock it reports false.
 */
internal fun SidebarOverlayService.isTouchOutsideTorchDock(ev: MotionEvent): Boolean {
    val dock = torchDockView ?: return false
    val loc = IntArray(2)
    dock.getLocationOnScreen(loc)
    return ev.rawX < loc[0] ||
        ev.rawY < loc[1] ||
        ev.rawX > loc[0] + dock.width ||
        ev.rawY > loc[1] + dock.height
}


internal fun SidebarOverlayService.prepareTorchForOemHide() {
    // The immediate hide runs only when no dock exists and none is transitioning.
    if (isTorchDockUiActive()) return
    hideTorchDockImmediately()
}


/**
 * Returns without change when there is no overlay root, a torch dock or transition exists, the
 * expanded panel is animating, or any other tool dock or coin flip view is shown.
 */
internal fun SidebarOverlayService.showTorchDock() {
    val root = overlayRoot ?: return
    if (torchDockView != null || torchDockTransitioning) return
    if (expandedTransitioning) return
    if (coinFlipOverlayView != null || mediaControllerDockView != null) return
    if (compassDockView != null || audioFlowDockView != null || timerDockView != null) return

    fun finishAttachTorchDock(
        oldLp: FrameLayout.LayoutParams?,
        fromExpandedPanel: Boolean,
    ) {
        // The vertical anchor is captured from the live window before the dock is built and
        // attached.
        captureToolDockVerticalAnchorFromLiveWindow()
        val dock = buildTorchDock(oldLp)
        torchDockView = dock
        // When coming from the expanded panel, the panel's slide-out callback updates the width
        // instead.
        if (!fromExpandedPanel) updateOverlayWindowWidth()
        attachToolDockAfterModalWindowReady(dock) {
            // 480L is passed only for the new dock style; null for the classic one.
            animateToolDockIn(dock, !useOldDock, false, if (useOldDock) null else 480L) {
                torchDockTransitioning = false
                hideEdgeBarForMediaController()
                applyCollapsedGestureExclusion()
                updateTorchBeamClipUi()
                if (!expandedTransitioning) updateOverlayWindowWidth()
            }
        }
    }

    hideBrightnessSliderWindowImmediately()
    hideCompassDockImmediately()
    val expandedView = expandedPanel
    // The anchor is prepared from whether the expanded panel is open, opening, or attached and
    // visible.
    prepareToolDockVerticalAnchor(
        expanded ||
            expandedTransitioning ||
            expandedView != null && expandedView.parent == root && expandedView.visibility == View.VISIBLE,
    )
    expanded = false
    torchDockTransitioning = true
    torchDockHandoffRunnable?.let { mainHandler.removeCallbacks(it) }
    torchDockHandoffRunnable = null
    // The classic dock attaches only after the panel has slid out; the new dock attaches at once
    // while the panel slides out.
    if (expandedView != null && expandedView.parent == root && expandedView.visibility == View.VISIBLE) {
        hideEdgeBarForMediaController()
        expandedTransitioning = true
        val oldLp = expandedView.layoutParams as? FrameLayout.LayoutParams
        if (useOldDock) {
            animateExpandedPanelSlideOutForToolDock(expandedView) {
                expandedTransitioning = false
                updateOverlayWindowWidth()
                finishAttachTorchDock(oldLp, fromExpandedPanel = false)
            }
        } else {
            animateExpandedPanelSlideOutForToolDock(expandedView) {
                expandedTransitioning = false
                updateOverlayWindowWidth()
            }
            finishAttachTorchDock(oldLp, fromExpandedPanel = true)
        }
        return
    }
    // Collapsed path: the edge bar hides, and the dock attaches either after that animation
    // (classic) or at the same time.
    expandedPanel?.visibility = View.GONE
    expandedTransitioning = false
    if (useOldDock) {
        animateCollapsedEdgeBarHide { finishAttachTorchDock(null, fromExpandedPanel = false) }
    } else {
        animateCollapsedEdgeBarHide()
        finishAttachTorchDock(null, fromExpandedPanel = false)
    }
}


private fun SidebarOverlayService.positionTorchBeamClip(
    beam: ImageView,
    indicator: View,
    beamH: Int,
    displayFraction: Float,
) {
    val displayNorm = displayFraction.coerceIn(0.12f, 1f)
    // clipH is the number of beam rows hidden from the top. For a 216px beam at fraction 0.56,
    // clipH = 0.44 × 216 = 95, so rows 95 and below stay visible.
    val clipH = ((1f - displayNorm) * beamH).toInt().coerceIn(0, beamH)
    beam.clipBounds =
        Rect(0, clipH, beam.width.coerceAtLeast(1), beam.height.coerceAtLeast(1))
    // Before layout the line height is 0, so the 4dp constant is used.
    val lineH = indicator.height.takeIf { it > 0 } ?: dp(TORCH_INTENSITY_LINE_H_DP)
    // Centres the line on the clip edge, kept inside the beam: with a 12px line, 95 − 6 gives 89,
    // limited to between 0 and 204.
    indicator.translationY = (clipH - lineH / 2f).coerceIn(0f, (beamH - lineH).toFloat())
}


private fun SidebarOverlayService.torchStackXContentOffsetPx(): Int =
    if (useOldDock) {
        0
    } else {
        val inset = dp(TORCH_STACK_X_EDGE_OFFSET_DP)
        // dockRight gives a positive shift (right), otherwise negative (left).
        if (dockRight) inset else -inset
    }


private fun ImageView.applyTorchBeamBlurIfSupported() {
    // RenderEffect exists only from API 31; older devices show the beam without blur.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        setRenderEffect(
            RenderEffect.createBlurEffect(
                TORCH_BEAM_BLUR_RADIUS,
                TORCH_BEAM_BLUR_RADIUS,
                Shader.TileMode.CLAMP,
            ),
        )
    }
}


private fun SidebarOverlayService.torchIntensityLineDrawable(): GradientDrawable =
    GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        // A corner radius of half the 4dp height rounds both ends into a pill.
        cornerRadius = dp(TORCH_INTENSITY_LINE_H_DP) / 2f
        setColor(overlayToolIconTint())
    }


/**
 * Looks up the beam views by tag and redraws the clip from the stored torchIntensityFraction; it
 * returns quietly if the dock or any view is missing.
 */
internal fun SidebarOverlayService.updateTorchBeamClipUi() {
    val dock = torchDockView ?: return
    val beamHost = dock.findViewWithTag<FrameLayout>("torch_beam_host") ?: return
    val beam = beamHost.findViewWithTag<ImageView>("torch_beam") ?: return
    val indicator = beamHost.findViewWithTag<View>("torch_intensity_line") ?: return
    // Uses the measured host height, then the layout height, then the 72dp constant.
    val beamH =
        beamHost.height.takeIf { it > 0 }
            ?: (beamHost.layoutParams as? FrameLayout.LayoutParams)?.height
            ?: dp(TORCH_BEAM_H_DP)
    positionTorchBeamClip(beam, indicator, beamH, torchIntensityFraction)
}
