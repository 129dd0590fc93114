package com.brivotix.app.overlay

import android.graphics.PixelFormat
import android.os.Build
import android.os.SystemClock
import android.view.WindowManager
import android.widget.ImageView
import com.brivotix.app.SidebarOverlayService
import windowcompat.AudioMinVolumeReader

internal fun SidebarOverlayService.showVolumeSliderWindow() {
    clearStaleEdgeBarGestureState()
    if (isEdgeBarGestureBlockingVolume || SidebarOverlayService.shouldBypassVolumeKeys()) return
    hideBrightnessSliderWindowImmediately()
    purgeOrphanedVolumeSliderIfDetached()
    val v = volumeSliderView
    if (v != null && v.isAttachedToWindow) {
        cancelVolumeSliderCollapseHide()
        volumeSliderActive = true
        volumeSliderClosing = false
        volumeSliderOutAnimator?.cancel()
        volumeSliderOutAnimating = false
        stabilizeVolumeSliderForKeyAdjust()
        updateEdgeBarVisibilityForVolumeSlider()
        scheduleVolumeSliderAutoHide()
        // While a key repeat runs, only the level is refreshed. The layout resync and
        // touchable-region pass are skipped on every 90 ms step.
        if (volumeSliderRepeatActive) {
            updateVolumeSlider(animate = true)
            return
        }
        if (volumeSliderNeedsLayoutResync()) {
            syncVolumeSliderWindowLayout()
        }
        stabilizeVolumeSliderForKeyAdjust()
        updateVolumeSlider(animate = true)
        v.post {
            applyVolumeSliderTouchableRegion()
        }
        return
    }
    if (v != null) purgeOrphanedVolumeSliderIfDetached()
    volumeSliderActive = true
    updateEdgeBarVisibilityForVolumeSlider()
    volumeSliderClosing = false
    volumeSliderBypassUntilMs = 0L
    val w = dp(volumeSliderWidthDp)
    val outerH = volumeSliderWindowHeightPx()
    val pad = volumeSliderInVerticalPadPx(outerH)
    val outerW = volumeSliderOuterWindowWidthPx(w)
    val wrapH = volumeSliderOuterWindowHeightPx(outerH)
    val (wm, type) = resolveVolumeSliderWindow() ?: return
    val layoutFlags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or
        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
    val params = WindowManager.LayoutParams(
        outerW,
        wrapH,
        type,
        layoutFlags,
        PixelFormat.TRANSLUCENT
    ).apply {
        // This is only applied on API 28 (P) and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            AudioMinVolumeReader.applyToParams(this)
        }
        val (gravity, x, yCenterAligned) = volumeSliderWindowPlacement(outerH)
        this.gravity = gravity
        this.x = x
        // Shift up by the vertical pad added around the content.
        y = yCenterAligned - pad
    }
    volumeSliderWindowParams = params
    val content = buildVolumeSlider(w, outerH, pad)
    volumeSliderWm = wm
    volumeSliderPopInPlayed = false
    try {
        // Prepare the entry animation unless a touch is already in progress.
        if (!volumeSliderTouchActive) {
            if (volumeSliderMinimalStyle) {
                prepareVolumeSliderInScale(content)
            } else {
                prepareVolumeSliderInSlide(content)
            }
        }
        wm.addView(content, params)
        volumeSliderView = content
        updateEdgeBarVisibilityForVolumeSlider()
        content.post { applyVolumeSliderTouchableRegion() }
        // A touch is already on the slider, so the entry animation is dropped and every transform
        // is snapped to its resting value.
        if (volumeSliderTouchActive) {
            volumeSliderInAnimator?.cancel()
            volumeSliderInAnimating = false
            content.animate().cancel()
            content.alpha = 1f
            content.translationX = 0f
            content.translationY = 0f
            content.scaleX = 1f
            content.scaleY = 1f
            content.post { updateVolumeSlider(animate = false) }
        } else {
            volumeSliderFirstAttachPending = true
            if (volumeSliderMinimalStyle) {
                content.alpha = 0f
            } else {
                content.alpha = 1f
                applyVolumeSliderTouchableRegion()
            }
            scheduleVolumeSliderWindowIn(content, fresh = true)
        }
        // This records the placement this window was built with, so later calls can compare
        // against it.
        volumeSliderLastSyncedLandscapePlacement = useLandscapeVolumeSliderPlacement()
        scheduleVolumeSliderAutoHide()
    } catch (_: Exception) {
        // A failed addView clears the view and params, so the next call builds a new window
        // instead of reusing a half-added one.
        volumeSliderActive = false
        volumeSliderView = null
        volumeSliderContentView = null
        volumeSliderWindowParams = null
        updateEdgeBarVisibilityForVolumeSlider()
    }
}

/** Starts repeating volume steps while a volume key is held. */
internal fun SidebarOverlayService.startVolumeSliderRepeat(raise: Boolean) {
    // Earlier failsafe and step runnables are removed so a second start never runs two chains at
    // once.
    volumeSliderRepeatFailsafeRunnable?.let { mainHandler.removeCallbacks(it) }
    volumeSliderRepeatActive = true
    volumeSliderRepeatCount = 0
    cancelVolumeSliderAutoHide()
    volumeSliderRepeatRunnable?.let { mainHandler.removeCallbacks(it) }
    // Failsafe in case the key release is never seen.
    val failsafe = Runnable { stopVolumeSliderRepeat() }
    volumeSliderRepeatFailsafeRunnable = failsafe
    // The failsafe counts from the start of the hold, not from the last step. With the first step
    // at 420 ms and then one every 90 ms, at most 46 steps run (420 + 45 × 90 = 4470 ms) before it
    // stops the repeat, even if the key is still held.
    mainHandler.postDelayed(failsafe, 4500L)
    val runnable = object : Runnable {
        override fun run() {
            // Returning without reposting ends the chain, so stopping the repeat or disabling the
            // slider is enough to halt it.
            if (!volumeSliderRepeatActive || !volumeSliderEnabled) return
            if (
                volumeSliderMinimalStyle &&
                volumeSliderMinimalIntroActive &&
                (!volumeSliderExpanded || volumeSliderExpandAnimating)
            ) {
                // While the minimal intro has not finished expanding, this polls every 35 ms
                // without stepping, so no volume change happens before the slider is visible.
                mainHandler.postDelayed(this, 35L)
                return
            }
            stepVolume(raise)
            volumeSliderRepeatCount++
            mainHandler.postDelayed(this, 90L)
        }
    }
    volumeSliderRepeatRunnable = runnable
    mainHandler.postDelayed(runnable, 420L)
}

/** Settles the slider into a static, fully visible state for a key-driven volume change. */
internal fun SidebarOverlayService.stabilizeVolumeSliderForKeyAdjust() {
    cancelVolumeSliderInReady()
    volumeSliderInAnimator?.cancel()
    volumeSliderInAnimator = null
    volumeSliderInAnimating = false

    if (volumeSliderMinimalIntroActive || volumeSliderMinimalIntroCollapseRunnable != null) {
        // Any progress above 0.02 counts as already expanding. This is read before the intro is
        // cancelled.
        val expandedVisual = volumeSliderExpanded ||
            volumeSliderExpandAnimating ||
            volumeSliderExpandProgress > 0.02f
        cancelVolumeSliderMinimalIntroCollapse()
        volumeSliderMinimalIntroActive = false
        volumeButtonPressPopInAnimator?.cancel()
        volumeButtonPressPopInAnimator = null
        // Collapse only if the intro has not started expanding and no touch is active.
        if (!volumeSliderTouchActive && !expandedVisual) {
            volumeSliderExpanded = false
            volumeSliderExpandAnimating = false
            volumeSliderExpandAnimator?.cancel()
            volumeSliderExpandAnimator = null
            volumeSliderExpandProgress = 0f
            applyVolumeSliderExpandProgress(0f)
        }
    }

    volumeSliderPopInPlayed = true
    volumeSliderAnimLayer()?.apply {
        animate().cancel()
        scaleX = 1f
        scaleY = 1f
        translationX = 0f
        translationY = 0f
        alpha = 1f
    }
    volumeSliderView?.apply {
        animate().cancel()
        alpha = 1f
        translationX = 0f
        translationY = 0f
    }
    volumeSliderContentView?.alpha = 1f
}

private fun SidebarOverlayService.startVolumeButtonPressBob(raise: Boolean) {
    cancelVolumeButtonPressBob()
}

/** Plays the minimal-style intro: pops in the pressed button glyph, then expands the slider. */
internal fun SidebarOverlayService.startVolumeSliderMinimalIntro(raise: Boolean) {
    if (!volumeSliderMinimalStyle || volumeSliderView == null) return
    cancelVolumeSliderMinimalIntro()
    volumeSliderMinimalIntroActive = true
    volumeButtonPressHeldRaise = raise
    volumeSliderContentView?.alpha = 0f
    volumeSliderAnimLayer()?.apply {
        scaleX = 1f
        scaleY = 1f
    }
    val root = volumeButtonPressRoot()
    val activeTag = if (raise) {
        "volume_button_press_up"
    } else {
        "volume_button_press_down"
    }
    val idleTag = if (raise) {
        "volume_button_press_down"
    } else {
        "volume_button_press_up"
    }
    // If either the press root or the active glyph is missing, the intro is abandoned with the
    // content left at alpha 0.
    val activeGlyph = root?.findViewWithTag<ImageView>(activeTag) ?: return
    val idleGlyph = root.findViewWithTag<ImageView?>(idleTag)
    val slidePx = volumeButtonPressSlideOffsetPx()
    idleGlyph?.animate()?.cancel()
    idleGlyph?.translationY = 0f
    // Reset the idle glyph and offset it horizontally by the slide distance.
    idleGlyph?.translationX = slidePx
    animateVolumeButtonPressPopIn(activeGlyph) {
        // This runs after the pop-in animation, so the slider may have closed or the intro been
        // cancelled meanwhile.
        if (!volumeSliderMinimalIntroActive || volumeSliderView == null || volumeSliderClosing) return@animateVolumeButtonPressPopIn
        val content = volumeSliderContentView ?: return@animateVolumeButtonPressPopIn
        // Content is revealed and expanded only after one layout frame, so the expansion starts
        // from a measured view.
        waitVolumeSliderLayoutFrames(content, 1) {
            if (!volumeSliderMinimalIntroActive || volumeSliderView == null || volumeSliderClosing) return@waitVolumeSliderLayoutFrames
            content.alpha = 1f
            setVolumeSliderExpanded(true, true)
        }
    }
}

/** Shows the volume slider for a clamped duration, then hides it. */
internal fun SidebarOverlayService.startVolumeSliderPreview(durationMs: Long) {
    // For example, 500 becomes 1000 and 20000 becomes 15000.
    val hold = durationMs.coerceIn(1000L, 15000L)
    cancelVolumeSliderLandscapePreviewEnd()
    // A zero deadline marks this preview as not a landscape preview.
    volumeSliderLandscapePreviewUntilMs = 0L
    if (!SidebarOverlayService.isVolumeSliderEnabled(applicationContext)) {
        hideVolumeSliderWindow()
        return
    }
    reloadAppearance()
    showVolumeSliderWindow()
    // Auto-hide is cancelled so only the preview's own timer hides the slider.
    cancelVolumeSliderAutoHide()
    val endRunnable = Runnable {
        // The reference is cleared first so a later cancel does not act on a runnable that has
        // already fired.
        volumeSliderLandscapePreviewEndRunnable = null
        hideVolumeSliderWindow()
    }
    volumeSliderLandscapePreviewEndRunnable = endRunnable
    mainHandler.postDelayed(endRunnable, hold)
}

/**
 * Shows the volume slider in landscape-preview mode until the clamped duration elapses,
 * then ends the preview and hides the slider.
 */
internal fun SidebarOverlayService.startVolumeSliderLandscapePreview(durationMs: Long) {
    val hold = durationMs.coerceIn(1000L, 15000L)
    cancelVolumeSliderLandscapePreviewEnd()
    // The deadline uses uptime and is set before the enabled check.
    volumeSliderLandscapePreviewUntilMs = SystemClock.uptimeMillis() + hold
    if (!SidebarOverlayService.isVolumeSliderEnabled(applicationContext)) {
        endVolumeSliderLandscapePreview()
        return
    }
    reloadAppearance()
    showVolumeSliderWindow()
    cancelVolumeSliderAutoHide()
    val endRunnable = Runnable {
        volumeSliderLandscapePreviewEndRunnable = null
        endVolumeSliderLandscapePreview()
        hideVolumeSliderWindow()
    }
    volumeSliderLandscapePreviewEndRunnable = endRunnable
    mainHandler.postDelayed(endRunnable, hold)
}
