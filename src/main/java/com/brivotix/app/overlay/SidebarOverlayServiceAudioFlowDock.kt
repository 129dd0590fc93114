/*
 * Shows and removes the audio flow dock, a small edge overlay holding four wave bars for listening
 * and an orbit view for processing. A show request decides whether the dock may open, clears
 * competing sliders and collapses the expanded panel or edge bar; finishAttachAudioFlowDock then
 * builds the view, stores it and attaches and animates it in. buildAudioFlowDock publishes the
 * bar, group and dot references into shared service fields, and both hide paths reset them and
 * restore the edge bar. audioFlowDockTransitioning stays true from the start of a show until its
 * enter animation ends, and from the start of a hide until removal, so overlapping requests are
 * refused.
 */
package com.brivotix.app.overlay

import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.brivotix.app.R
import com.brivotix.app.SidebarOverlayService
import com.brivotix.app.UiSonificationPlayer

/**
 * Sizes are in dp and go through dp(); the CLASSIC values apply when useOldDock is set, the others
 * to the newer dock.
 */
private const val AUDIO_FLOW_CONTENT_X_EDGE_OFFSET_DP = 2
private const val AUDIO_FLOW_DOCK_CLASSIC_HEIGHT_DP = 118
private const val AUDIO_FLOW_DOCK_CLASSIC_WIDTH_DP = 52
private const val AUDIO_FLOW_DOCK_HEIGHT_DP = 210
private const val AUDIO_FLOW_DOCK_WIDTH_DP = 46
private const val WAVE_BAR_CLASSIC_IDLE_H_DP = 20
private const val WAVE_BAR_CLASSIC_W_DP = 4
private const val WAVE_BAR_GAP_DP = 4
private const val WAVE_BAR_IDLE_H_DP = 28
private const val WAVE_BAR_W_DP = 5

/**
 * Does nothing when no dock view is stored.
 */
fun SidebarOverlayService.audioFlowHapticConfirm() {
    audioFlowDockView?.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
}

/**
 * Both cues play as one-shots at 0.85 volume; the off cue is played by both hide paths.
 */
fun SidebarOverlayService.playAudioFlowOnSound() {
    UiSonificationPlayer.playOneShot(
        applicationContext,
        R.raw.audioflow_on,
        0.85f,
    )
}

fun SidebarOverlayService.playAudioFlowOffSound() {
    UiSonificationPlayer.playOneShot(
        applicationContext,
        R.raw.audioflow_off,
        0.85f,
    )
}

/**
 * Clears audioFlowDockView only if it still refers to this layout, so a different dock stored in
 * the field meanwhile is left in place. The RMS flush flag and quiet streak are reset so the next
 * dock starts from a clean meter state.
 */
private fun removeAudioFlowDockWindow(service: SidebarOverlayService, layout: FrameLayout) {
    service.removeToolDockWindow()
    if (service.audioFlowDockView === layout) {
        service.audioFlowDockView = null
    }
    service.audioFlowDockTransitioning = false
    service.audioWaveBars = emptyList()
    service.audioListeningGroup = null
    service.audioProcessingGroup = null
    service.audioProcessingOrbitView = null
    service.audioProcessingDots.clear()
    service.audioRmsFlushPosted = false
    service.audioRmsQuietStreak = 0
    service.clearToolDockVerticalAnchor()
    service.restoreEdgeBarAfterAudioFlowDock()
}

/**
 * Setting audioFlowDockTransitioning before the exit animation keeps isAudioFlowDockUiActive true
 * and blocks showAudioFlowDock until removal clears it. When animated is false, any running dock
 * animation is cancelled and the window is removed at once.
 */
fun SidebarOverlayService.hideAudioFlowDock(animated: Boolean = true) {
    val layout = audioFlowDockView ?: return
    playAudioFlowOffSound()
    stopProcessingWavePulse()
    audioFlowDockTransitioning = true
    audioFlowProcessing = false
    if (!animated) {
        layout.cancelToolDockAnimation()
        removeAudioFlowDockWindow(this, layout)
        return
    }
    animateToolDockOut(layout) {
        removeAudioFlowDockWindow(this, layout)
    }
}

/**
 * Clears the dock fields unconditionally, even when no dock view is stored, while the off cue and
 * window removal happen only when one exists.
 */
fun SidebarOverlayService.hideAudioFlowDockImmediately() {
    stopProcessingWavePulse()
    audioFlowDockView?.let { dock ->
        playAudioFlowOffSound()
        dock.cancelToolDockAnimation()
        removeToolDockWindow()
    }
    audioFlowDockView = null
    audioFlowDockTransitioning = false
    audioFlowProcessing = false
    audioWaveBars = emptyList()
    audioListeningGroup = null
    audioProcessingGroup = null
    audioProcessingOrbitView = null
    audioProcessingDots.clear()
    restoreEdgeBarAfterAudioFlowDock()
}

/**
 * True while the window is attached or an enter or exit transition is still running.
 */
val SidebarOverlayService.isAudioFlowDockUiActive: Boolean
    get() = isAudioFlowDockWindowAttached() || audioFlowDockTransitioning

/**
 * Edges count as inside: with the dock at screen x 1000 and width 120, rawX 1120 is inside and
 * 1121 is outside. Returns false when no dock exists.
 */
fun SidebarOverlayService.isTouchOutsideAudioFlowDock(ev: MotionEvent): Boolean {
    val dock = audioFlowDockView ?: return false
    val loc = IntArray(2)
    dock.getLocationOnScreen(loc)
    return ev.rawX < loc[0] || ev.rawX > loc[0] + dock.width ||
        ev.rawY < loc[1] || ev.rawY > loc[1] + dock.height
}

/**
 * Stop order is agent session first, then the manual stop callback, and only when no callback is
 * set is the dock hidden.
 */
fun SidebarOverlayService.requestStopAudioFlowFromUi() {
    if (agentSessionActive) {
        requestStopAgentFromUi()
        return
    }
    audioManualStopAction?.invoke()
        ?: hideAudioFlowDock()
}

/**
 * Closes each competing dock or overlay that currently has a view; absent ones are skipped.
 */
fun SidebarOverlayService.dismissCompetingToolDocksForAgent() {
    coinFlipOverlayView?.let { closeCoinFlipOverlay() }
    brightnessDockView?.let { hideBrightnessDock() }
    mediaControllerDockView?.let { hideMediaControllerDock() }
    timerDockView?.let { hideTimerDockImmediately() }
    compassDockView?.let { hideCompassDockImmediately() }
    torchDockView?.let { hideTorchDockImmediately() }
}

fun SidebarOverlayService.showAudioFlowDock(playEntrySound: Boolean = true, agentPriority: Boolean = false) {
    val priorityAgent = agentPriority || agentSessionActive
    // A repeat request while attached or mid-transition is ignored.
    if (isAudioFlowDockWindowAttached() || audioFlowDockTransitioning) {
        return
    }
    // A stored view without an attached window is detached before a new one is built.
    if (audioFlowDockView != null && !isAudioFlowDockWindowAttached()) {
        detachAgentAudioDockUiOnly()
    }
    // Without an overlay root only an agent request can still show the dock, through the
    // window-less attachment; other requests are dropped.
    val root = overlayRoot ?: run {
        if (priorityAgent) {
            attachAgentAudioDockWithoutOverlay()
        }
        return
    }
    // Agent priority closes the other docks and skips the panel and edge-bar choreography below.
    if (priorityAgent) {
        dismissCompetingToolDocksForAgent()
        if (playEntrySound) {
            playAudioFlowOnSound()
        }
        attachAgentAudioDockWithoutOverlay()
        return
    }
    // A non-agent request yields to any tool dock already open.
    if (coinFlipOverlayView != null || brightnessDockView != null || mediaControllerDockView != null || timerDockView != null || compassDockView != null || torchDockView != null) {
        return
    }
    if (playEntrySound) {
        playAudioFlowOnSound()
    }
    hideVolumeSliderWindowImmediately()
    hideBrightnessSliderWindowImmediately()
    hideCompassDockImmediately()

    val panel = expandedPanel
    // Counts as expanded only if the panel is attached to this root and visible.
    val wasExpanded = panel != null && panel.parent == root && panel.visibility == View.VISIBLE
    // Skip while the panel is mid-transition and no longer shown.
    if (expandedTransitioning && !wasExpanded && !priorityAgent) {
        return
    }

    // The vertical anchor is prepared from whether the panel is, is becoming, or was expanded.
    prepareToolDockVerticalAnchor(expanded || expandedTransitioning || wasExpanded)
    expanded = false
    audioFlowDockTransitioning = true
    audioFlowProcessing = false

    if (wasExpanded) {
        hideEdgeBarForMediaController()
        expandedTransitioning = true

        // The old dock waits for the slide-out to finish before attaching; the new dock attaches
        // at once with skipWidthUpdate, and the slide-out callback updates the width when it ends.
        if (useOldDock) {
            val panelRef = panel!!
            animateExpandedPanelSlideOutForToolDock(panelRef) {
                expandedTransitioning = false
                updateOverlayWindowWidth()
                finishAttachAudioFlowDock()
            }
        } else {
            val panelRef = panel!!
            animateExpandedPanelSlideOutForToolDock(panelRef) {
                expandedTransitioning = false
                updateOverlayWindowWidth()
            }
            finishAttachAudioFlowDock(skipWidthUpdate = true)
        }
        return
    }

    // Collapsed case: the panel is hidden and only the edge bar is animated away, again waited on
    // only by the old dock.
    expandedPanel?.visibility = View.GONE
    expandedTransitioning = false
    if (useOldDock) {
        animateCollapsedEdgeBarHide {
            finishAttachAudioFlowDock()
        }
    } else {
        animateCollapsedEdgeBarHide()
        finishAttachAudioFlowDock()
    }
}

private fun SidebarOverlayService.finishAttachAudioFlowDock(skipWidthUpdate: Boolean = false) {
    // The anchor is captured from the live window before the dock view replaces it.
    captureToolDockVerticalAnchorFromLiveWindow()
    val layout = buildAudioFlowDock()
    audioFlowDockView = layout
    if (!skipWidthUpdate) {
        updateOverlayWindowWidth()
    }
    // The old dock positions itself from its layout height via dockTopScreenYpx; the new dock
    // passes null instead.
    val h = layout.layoutParams.height
    attachToolDockAfterModalWindowReady(
        layout,
        if (useOldDock) dockTopScreenYpx(h) else null,
    ) {
        // The new dock passes true and a 480L value, the old dock false and null.
        animateToolDockIn(
            layout,
            !useOldDock,
            false,
            if (useOldDock) null else 480L,
        ) {
            // Width is updated here only when no panel slide-out is still running, since that
            // callback updates it itself.
            audioFlowDockTransitioning = false
            hideEdgeBarForMediaController()
            applyCollapsedGestureExclusion()
            if (!expandedTransitioning) {
                updateOverlayWindowWidth()
            }
        }
    }
}

fun SidebarOverlayService.buildAudioFlowDock(): FrameLayout {
    val dockW = dp(if (useOldDock) AUDIO_FLOW_DOCK_CLASSIC_WIDTH_DP else AUDIO_FLOW_DOCK_WIDTH_DP)
    val dockH = dp(if (useOldDock) AUDIO_FLOW_DOCK_CLASSIC_HEIGHT_DP else AUDIO_FLOW_DOCK_HEIGHT_DP)
    // Margins are all zero, so the dock sits flush against its gravity edge.
    val edge = 0
    val contentXEdgeOffset = if (useOldDock) 0 else AUDIO_FLOW_CONTENT_X_EDGE_OFFSET_DP
    val waveW = dp(if (useOldDock) WAVE_BAR_CLASSIC_W_DP else WAVE_BAR_W_DP)
    val waveGap = dp(WAVE_BAR_GAP_DP)
    val idleWaveH = dp(if (useOldDock) WAVE_BAR_CLASSIC_IDLE_H_DP else WAVE_BAR_IDLE_H_DP)

    val container = FrameLayout(this).apply {
        layoutParams = FrameLayout.LayoutParams(dockW, dockH).apply {
            gravity = toolDockLayoutGravity()
            topMargin = edge
            bottomMargin = edge
            marginEnd = edge
            marginStart = edge
        }
        clipChildren = false
        clipToPadding = false
        isClickable = true
        contentDescription = if (agentSessionActive) "Voice input" else "Audio Flow"
    }

    val shell = FrameLayout(this).apply {
        tag = "tool_dock_shell"
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        )
        clipChildren = true
        clipToPadding = true
        addView(createToolDockShellBackground(R.drawable.ic_overlay_audioflow_drawable))
    }

    val waveHost = FrameLayout(this).apply {
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        )
        // Shifts the content toward the screen edge: positive on the right side, negative on the
        // left; 2 dp for the new dock, none for the old one.
        translationX = if (dockRight) dp(contentXEdgeOffset).toFloat() else -dp(contentXEdgeOffset).toFloat()
        clipChildren = true
        clipToPadding = true
    }

    val wavesRow = LinearLayout(this).apply {
        tag = "audio_flow_waves"
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER,
        )
        clipChildren = false
        clipToPadding = false
    }

    // Only bars after the first get a start margin, so the new row is 4×5 + 3×4 = 32 dp inside the
    // 46 dp dock, and the classic row 4×4 + 3×4 = 28 dp inside 52 dp.
    val bars = ArrayList<View>(4)
    repeat(4) { index ->
        val bar = AudioFlowWaveBarView(this)
        bar.layoutParams = LinearLayout.LayoutParams(waveW, idleWaveH).apply {
            gravity = Gravity.CENTER_VERTICAL
            if (index > 0) {
                marginStart = waveGap
            }
        }
        bars.add(bar)
        wavesRow.addView(bar)
    }

    // The orbit starts hidden, so the dock opens in the listening state.
    val orbit = AudioFlowProcessingOrbitView(this).apply {
        tag = "audio_flow_processing"
        visibility = View.GONE
    }

    waveHost.addView(wavesRow)
    waveHost.addView(orbit)

    shell.addView(waveHost)
    container.addView(shell)

    // These references let other service code animate bars and dots; the dot list is refilled from
    // this orbit so no dots from an earlier dock remain.
    audioWaveBars = bars
    audioListeningGroup = wavesRow
    audioProcessingGroup = orbit
    audioProcessingOrbitView = orbit
    audioProcessingDots.clear()
    audioProcessingDots.addAll(orbit.dots)
    setIdleListeningWaveHeights()

    // Same order as requestStopAudioFlowFromUi, except that with no callback the dock closes only
    // while processing; a tap while listening without a callback does nothing.
    container.setOnClickListener {
        if (agentSessionActive) {
            requestStopAgentFromUi()
            return@setOnClickListener
        }
        val stopAction = audioManualStopAction
        if (stopAction != null) {
            stopAction.invoke()
            return@setOnClickListener
        }
        if (audioFlowProcessing) {
            hideAudioFlowDock()
        }
    }

    return container
}
