/*
 * Runs a voice-capture agent session and the floating audio dock that shows it, as extension
 * functions sharing the service's fields. A start checks mic permission and model setup, falling
 * back to an in-app deep link, then sets agentSessionActive, posts the dock show and starts
 * transcription, whose level and stop callbacks drive the dock and audioManualStopAction. Stop,
 * cancel and finish paths share agentSessionActive, audioFlowProcessing and audioManualStopAction.
 * Dock attach and removal run on mainHandler, with audioFlowDockTransitioning blocking overlap and
 * a 200 ms retry loop capped at 20 attempts.
 */
package com.brivotix.app.overlay

import android.Manifest
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.view.WindowManager
import androidx.core.content.ContextCompat
import com.brivotix.app.SidePlusAgentDebugLog
import com.brivotix.app.SidePlusParakeetStt
import com.brivotix.app.SidebarOverlayService

internal fun SidebarOverlayService.beginAgentFromOverlay() {
    beginVoiceToTextFromOverlay()
}

internal fun SidebarOverlayService.beginVoiceToTextFromOverlay() {
    // A set session flag with the dock neither attached nor transitioning is treated as stale and
    // finished before restarting; an attached or transitioning dock means a live session, so the
    // call is ignored.
    if (agentSessionActive) {
        if (isAudioFlowDockWindowAttached() || audioFlowDockTransitioning) return
        SidePlusAgentDebugLog.d(this, "voice: clearing stale agent session")
        finishAgentSession()
    }
    // Without RECORD_AUDIO the app screen opens with needsMic=1 and nothing is captured.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) !=
        android.content.pm.PackageManager.PERMISSION_GRANTED
    ) {
        openAgentDeepLink("needsMic=1")
        return
    }
    val provider = loadAiProvider(this)
    val geminiConfig = loadGeminiConfig(this)
    val onDeviceModelPath = loadOnDeviceModelPath(this).trim()
    val parakeetDir = loadParakeetModelDir()
    // The Parakeet model must be ready whatever the provider; a missing model and a missing
    // provider setup both open the link with needsGemini=1.
    if (parakeetDir.isBlank() || !SidePlusParakeetStt.isModelDirReady(parakeetDir)) {
        openAgentDeepLink("needsGemini=1")
        return
    }
    // Provider "cloud" needs a Gemini config; any other provider value needs a non-blank on-device
    // model path.
    if (provider == "cloud" && geminiConfig == null) {
        openAgentDeepLink("needsGemini=1")
        return
    } else if (provider != "cloud" && onDeviceModelPath.isBlank()) {
        openAgentDeepLink("needsGemini=1")
        return
    }
    val sessionId = SidePlusAgentDebugLog.newSessionId()
    SidePlusAgentDebugLog.d(
        this,
        "voice:session=$sessionId begin provider=$provider parakeet=$parakeetDir gemma=${onDeviceModelPath.isNotEmpty()}",
    )
    // Set before showAgentAudioDock, because its posted block returns early while
    // agentSessionActive is false.
    agentSessionActive = true
    agentUserCancelled = false
    showAgentAudioDock(playEntrySound = true)
    transcribeWithParakeetAgent(
        parakeetDir,
        { rms ->
            pendingAudioRms = rms
            // Coalesce level updates into a single pending main-thread flush
            if (!audioRmsFlushPosted) {
                audioRmsFlushPosted = true
                // The posted block reads pendingAudioRms when it runs, so levels arriving before
                // then collapse into the latest one.
                mainHandler.post {
                    audioRmsFlushPosted = false
                    applyAudioIndicatorRms(pendingAudioRms)
                }
            }
        },
        { stopFn ->
            audioManualStopAction = {
                try {
                    // The transcriber's stop function is wrapped with a haptic; any exception from
                    // either is swallowed.
                    audioFlowHapticConfirm()
                    stopFn()
                } catch (_: Exception) {}
            }
        },
    ) { transcript ->
        SidePlusAgentDebugLog.d(
            this,
            "voice:session=$sessionId capture done transcript=${transcript?.let { "\"$it\"" } ?: "null"}",
        )
        // The completion lambda ends the session with the default animated dock hide.
        processVoiceToTextTranscript(transcript, true) { finishAgentSession() }
    }
}

/** Requests the active voice capture to stop, unless processing has already begun. */
internal fun SidebarOverlayService.requestStopAgentFromUi() {
    if (!agentSessionActive || audioFlowProcessing) return
    speechmaticsStopRequested = true
    try {
        audioManualStopAction?.invoke()
    } catch (_: Exception) {}
}

/**
 * Unlike a stop request, cancel marks the user cancel, drops the stop action so it cannot fire
 * twice, and ends the session with the dock removed without animation.
 */
internal fun SidebarOverlayService.cancelAgentSessionFromUi() {
    if (!agentSessionActive) return
    agentUserCancelled = true
    speechmaticsStopRequested = true
    try {
        audioManualStopAction?.invoke()
    } catch (_: Exception) {}
    audioManualStopAction = null
    finishAgentSession(immediate = true)
}

/**
 * Can be called when no session is active: the log is skipped but all hold, retry and stop state
 * is still cleared and a dock hide is posted.
 */
internal fun SidebarOverlayService.finishAgentSession(immediate: Boolean = false) {
    if (agentSessionActive) {
        SidePlusAgentDebugLog.d(this, "voice:session end cancelled=$agentUserCancelled")
    }
    cancelAgentDockShowRetry()
    agentSessionActive = false
    agentHoldTriggered = false
    agentHoldRunnable?.let { mainHandler.removeCallbacks(it) }
    agentHoldRunnable = null
    audioManualStopAction = null
    speechmaticsStopRequested = true
    // The hide is posted, so it runs on the main thread after any dock work already queued there.
    mainHandler.post {
        if (immediate) {
            hideAgentAudioDockImmediate()
        } else {
            hideAgentAudioDock(animated = true)
        }
    }
}

internal fun SidebarOverlayService.cancelAgentDockShowRetry() {
    agentDockShowRetryRunnable?.let { mainHandler.removeCallbacks(it) }
    agentDockShowRetryRunnable = null
}

/**
 * True only when the tool dock root is attached and the audio dock is, by identity, its direct
 * parent; a built but unparented dock counts as not attached.
 */
internal fun SidebarOverlayService.isAudioFlowDockWindowAttached(): Boolean {
    val root = toolDockWindowRoot ?: return false
    if (!root.isAttachedToWindow) return false
    val dock = audioFlowDockView ?: return false
    return dock.parent === root
}

/**
 * Each tick is 200 ms. If a transition is running the same attempt number is retried plus one;
 * otherwise the dock is attached (entry sound only on attempt 0) and another tick checks the
 * result. The loop ends once attached, when the session ends, or at attempt 20, leaving the
 * session running.
 */
private fun SidebarOverlayService.scheduleAgentDockShowRetry(playEntrySound: Boolean, attempt: Int) {
    cancelAgentDockShowRetry()
    if (!agentSessionActive || isAudioFlowDockWindowAttached()) return
    if (attempt >= 20) {
        SidePlusAgentDebugLog.w(this, "voice: dock show still pending after retries \u2014 keeping session")
        return
    }
    val runnable = Runnable {
        agentDockShowRetryRunnable = null
        if (!agentSessionActive || isAudioFlowDockWindowAttached()) return@Runnable
        if (audioFlowDockTransitioning) {
            scheduleAgentDockShowRetry(playEntrySound, attempt + 1)
            return@Runnable
        }
        if (playEntrySound && attempt == 0) playAudioFlowOnSound()
        attachAgentAudioDockWithoutOverlay()
        // Attach can return early or finish asynchronously, so the next tick rechecks and plays no
        // sound.
        scheduleAgentDockShowRetry(playEntrySound = false, attempt = attempt + 1)
    }
    agentDockShowRetryRunnable = runnable
    mainHandler.postDelayed(runnable, 200)
}

/**
 * Attaches the audio dock only; the agent session stays on. Does nothing while another tool dock is shown.
 */
internal fun SidebarOverlayService.attachAgentAudioDockWithoutOverlay() {
    if (!agentSessionActive) return
    if (isAudioFlowDockWindowAttached()) return
    if (audioFlowDockTransitioning) return
    // Any other tool dock being shown blocks the audio dock.
    if (coinFlipOverlayView != null) return
    if (brightnessDockView != null) return
    if (mediaControllerDockView != null) return
    if (timerDockView != null) return
    if (compassDockView != null) return
    if (torchDockView != null) return
    // Set before the asynchronous attach and cleared only in the entry animation's completion, so
    // repeated calls return at the check above in the meantime.
    audioFlowDockTransitioning = true
    audioFlowProcessing = false
    val dock = buildAudioFlowDock()
    audioFlowDockView = dock
    val dockH = dock.layoutParams.height
    attachToolDockAfterModalWindowReady(
        this,
        dock,
        if (useOldDock) dockTopScreenYpx(dockH) else null,
    ) {
        animateToolDockIn(
            this,
            dock,
            !useOldDock,
            false,
            if (useOldDock) null else 480L,
        ) {
            audioFlowDockTransitioning = false
            setIdleListeningWaveHeights()
        }
    }
}

internal fun SidebarOverlayService.openAgentDeepLink(query: String = "") {
    try {
        val uri = if (query.isBlank()) {
            "sideplus://open-agent"
        } else {
            "sideplus://open-agent?$query"
        }
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).apply {
            // setPackage keeps the link inside this app, and NEW_TASK is needed to start an
            // activity from a service; any failure is swallowed.
            setPackage(packageName)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        startActivity(intent)
    } catch (_: Exception) {}
}

internal fun SidebarOverlayService.showAgentAudioDock(playEntrySound: Boolean = true) {
    cancelAgentDockShowRetry()
    mainHandler.post {
        if (!agentSessionActive) return@post
        if (windowManager == null) windowManager = getSystemService(WindowManager::class.java)
        // Other tool docks are dismissed first, since attach refuses while any of them exists.
        dismissCompetingToolDocksForAgent()
        if (isAudioFlowDockWindowAttached()) {
            setIdleListeningWaveHeights()
            return@post
        }
        // A dock view left without its window is torn down before a new one is built.
        if (audioFlowDockView != null && !isAudioFlowDockWindowAttached()) {
            detachAgentAudioDockUiOnly()
        }
        if (audioFlowDockTransitioning) {
            scheduleAgentDockShowRetry(playEntrySound, attempt = 0)
            return@post
        }
        if (playEntrySound) playAudioFlowOnSound()
        attachAgentAudioDockWithoutOverlay()
        // Attach may have been refused or still be pending, so a silent retry loop starts.
        if (!isAudioFlowDockWindowAttached()) {
            scheduleAgentDockShowRetry(playEntrySound = false, attempt = 0)
        }
    }
}

internal fun SidebarOverlayService.hideAgentAudioDock(animated: Boolean = true) {
    // With no dock only the transition flag is cleared.
    val dock = audioFlowDockView ?: run {
        audioFlowDockTransitioning = false
        return
    }
    stopProcessingWavePulse()
    // Kept true through the exit animation so attach calls are refused until removeDock runs.
    audioFlowDockTransitioning = true
    audioFlowProcessing = false
    fun removeDock() {
        dock.cancelToolDockAnimation()
        removeToolDockWindow(this)
        // The identity check keeps a newer dock built during the animation from being cleared.
        if (audioFlowDockView === dock) {
            audioFlowDockView = null
        }
        audioFlowDockTransitioning = false
        audioWaveBars = emptyList()
        audioListeningGroup = null
        audioProcessingGroup = null
        audioProcessingOrbitView = null
        audioProcessingDots.clear()
        audioRmsFlushPosted = false
        audioRmsQuietStreak = 0
        clearToolDockVerticalAnchor()
    }
    if (!animated) {
        playAudioFlowOffSound()
        removeDock()
        return
    }
    playAudioFlowOffSound()
    animateAudioDockContentExit {
        animateToolDockOut(this, dock) {
            removeDock()
        }
    }
}

/** Removes the dock window right away, without the exit animation. */
internal fun SidebarOverlayService.hideAgentAudioDockImmediate() {
    stopProcessingWavePulse()
    audioWaveBars = emptyList()
    audioListeningGroup = null
    audioProcessingGroup = null
    audioProcessingOrbitView = null
    audioProcessingDots.clear()
    audioRmsFlushPosted = false
    audioRmsQuietStreak = 0
    audioFlowProcessing = false
    audioFlowDockView?.let { it.cancelToolDockAnimation() }
    // The off sound plays only when there is something to remove.
    if (audioFlowDockView != null || toolDockWindowRoot != null) {
        playAudioFlowOffSound()
    }
    removeToolDockWindow(this)
    audioFlowDockView = null
    audioFlowDockTransitioning = false
    clearToolDockVerticalAnchor()
}

/**
 * Remove the audio dock window without touching agent session, microphone, or processing state.
 */
internal fun SidebarOverlayService.detachAgentAudioDockUiOnly() {
    // Unlike the hide paths this plays no sound and keeps the vertical anchor, so it suits an
    // immediate rebuild.
    stopProcessingWavePulse()
    val dock = audioFlowDockView
    if (dock != null) {
        dock.cancelToolDockAnimation()
    }
    removeToolDockWindow(this)
    audioFlowDockView = null
    audioFlowDockTransitioning = false
    audioWaveBars = emptyList()
    audioListeningGroup = null
    audioProcessingGroup = null
    audioProcessingOrbitView = null
    audioProcessingDots.clear()
    audioRmsFlushPosted = false
    audioRmsQuietStreak = 0
}

internal fun SidebarOverlayService.isAgentEssentialSpeechDockWindowed(): Boolean {
    // Counts a built dock view even when its window is not attached.
    if (!agentSessionActive) return false
    return audioFlowDockView != null
}

/** In landscape, centers the dock vertically on screen; otherwise uses the regular dock position. */
internal fun SidebarOverlayService.agentEssentialSpeechDockTopScreenYpx(dockHeightPx: Int): Int {
    if (resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) {
        return dockTopScreenYpx(dockHeightPx)
    }
    val dm = resources.displayMetrics
    // With heightPixels 1080 and a 200 px dock the top is (1080 - 200) / 2 = 440; a screen shorter
    // than the dock is raised to the dock height, giving 0.
    val screenPx = dm.heightPixels.let { if (it < dockHeightPx) dockHeightPx else it }
    val anchor = (screenPx - dockHeightPx) / 2
    return if (anchor < 0) 0 else anchor
}

/** Reposition dock after configuration change while agent capture/processing continues. */
internal fun SidebarOverlayService.resyncAgentAudioDockForOrientation() {
    if (!agentSessionActive) return
    if (windowManager == null) {
        // Returns without resyncing if the window service is unavailable.
        windowManager = getSystemService(WindowManager::class.java) ?: return
    }
    updateOverlayWindowWidth()
    // While a transition runs, the resync retries every 120 ms until it ends or the session stops.
    if (audioFlowDockTransitioning) {
        mainHandler.postDelayed(
            { resyncAgentAudioDockForOrientation() },
            120,
        )
        return
    }
    if (!isAudioFlowDockWindowAttached()) {
        attachAgentAudioDockWithoutOverlay()
        return
    }
    // The rebuild resets audioFlowProcessing to false inside attach, so the earlier value is saved
    // and restored with the "Refining" label.
    val wasProcessing = audioFlowProcessing
    detachAgentAudioDockUiOnly()
    attachAgentAudioDockWithoutOverlay()
    if (wasProcessing) {
        audioFlowProcessing = true
        mainHandler.post { updateAudioIndicatorLabel("Refining") }
    }
}
