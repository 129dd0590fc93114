package com.brivotix.app.overlay

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.Region
import android.media.AudioManager
import android.os.Build
import android.os.SystemClock
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.brivotix.app.SidePlusAccessibilityService
import com.brivotix.app.SidebarOverlayService

/** Repeat fail-safe: ends an active repeat that was never stopped by a key release. */
private fun SidebarOverlayService.startVolumeSliderRepeatLambda() {
    // Cleared first because this runnable is the one now running; if the repeat was already
    // stopped, nothing else needs undoing.
    volumeSliderRepeatFailsafeRunnable = null
    if (!volumeSliderRepeatActive) return
    volumeSliderRepeatActive = false
    volumeSliderRepeatRunnable?.let { mainHandler.removeCallbacks(it) }
    volumeSliderRepeatRunnable = null
    volumeSliderRepeatCount = 0
    hideVolumeButtonPress()
    scheduleVolumeSliderAutoHide()
}
private fun SidebarOverlayService.stepFuntouchMediaVolume(
    am: AudioManager,
    raise: Boolean,
    volBefore: Int,
): Int {
    // Kept at least 1 so the step target always has a nonzero upper bound.
    val maxVol = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
    // getStreamMinVolume exists only from API 28; older releases take 0 as the minimum.
    val minVol =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            am.getStreamMinVolume(AudioManager.STREAM_MUSIC)
        } else {
            0
        }
    val target = volumeTargetForStep(volBefore, raise, minVol, maxVol)
    // Already at the bound, so no write is attempted and the caller sees no change.
    if (target == volBefore) return volBefore

    if (hasWriteSettingsForVolume()) {
        val afterSettings = setFuntouchMediaVolumeViaSettings(am, target, volBefore)
        // An unchanged result from the settings path falls through to the stream-delta and
        // pill-dispatch attempts.
        if (afterSettings != volBefore) return afterSettings
    }

    volumeSliderTouchActive = true
    try {
        if (applyStreamVolumeDelta(raise)) {
            return am.getStreamVolume(AudioManager.STREAM_MUSIC)
        }
    } finally {
        // Cleared in finally so the flag stays true only during the delta call, even if that call
        // throws.
        volumeSliderTouchActive = false
    }
    if (dispatchPillVolumeStep(raise)) {
        return am.getStreamVolume(AudioManager.STREAM_MUSIC)
    }
    return volBefore
}
internal fun SidebarOverlayService.stepVolume(raise: Boolean) {
    // Read before stepping; a press in the same direction as the held one skips the tick haptic
    // below, and a null held value never matches.
    val alreadyHolding = volumeButtonPressHeldRaise == raise
    val am = getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
    if (volumeMixerDockExpandedVisible()) {
        cancelVolumeSliderAutoHide()
        cancelVolumeSliderFailsafeHide()
    }
    val stream = volumeSliderActiveStream()
    val before = am.getStreamVolume(stream)
    val dir = if (raise) AudioManager.ADJUST_RAISE else AudioManager.ADJUST_LOWER
    var after = if (stream == AudioManager.STREAM_MUSIC && isVivoFamilyDevice()) {
        stepFuntouchMediaVolume(am, raise, before)
    } else {
        setStreamVolumeStep(am, stream, raise)
    }
    // Fallbacks when the direct step did not change the volume.
    if (after == before && !(stream == AudioManager.STREAM_MUSIC && isVivoFamilyDevice())) {
        safeAdjustStreamVolume(am, stream, dir, false)
        after = am.getStreamVolume(stream)
    }
    if (after == before && !(stream == AudioManager.STREAM_MUSIC && isVivoFamilyDevice())) {
        safeAdjustVolume(am, dir, false)
        after = am.getStreamVolume(stream)
    }
    if (after == before) {
        if (isVivoFamilyDevice()) {
            SidePlusAccessibilityService.stepVolumeHeldIfNeeded(raise)
        }
        after = am.getStreamVolume(stream)
    }
    volumeUiFraction = null
    val changed = after != before
    if (changed) playDockVolumeStepSfx(raise)
    updateVolumeSlider(changed)
    // Counts as a limit only when nothing changed; the lower bound checked here is 0.
    val atLimit =
        after == before &&
            (after >= am.getStreamMaxVolume(stream) || after <= 0)
    // Boundary feedback fires at most once per 600 ms window: a limit hit at uptime 1000 blocks
    // further feedback until uptime passes 1600.
    val hitLimitFeedback =
        atLimit && SystemClock.uptimeMillis() > volumeBoundaryHapticUntilMs
    if (hitLimitFeedback) {
        volumeBoundaryHapticUntilMs = SystemClock.uptimeMillis() + 600L
        vibrateDevice()
        if (hapticsEnabled) {
            // REJECT exists only from API 30; older releases use LONG_PRESS instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                volumeSliderView?.performHapticFeedback(HapticFeedbackConstants.REJECT)
            } else {
                volumeSliderView?.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            }
        }
        shakeVolumeSlider()
    } else if (!alreadyHolding && hapticsEnabled) {
        volumeSliderView?.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
    }
    scheduleVolumeSliderAutoHide()
    SidePlusAccessibilityService.scheduleDismissSystemVolumePanel()
}
internal fun SidebarOverlayService.stopVolumeSliderPreview() {
    cancelVolumeSliderLandscapePreviewEnd()
    hideVolumeSliderWindow()
}
internal fun SidebarOverlayService.stopVolumeSliderRepeat() {
    volumeSliderRepeatActive = false
    volumeSliderRepeatRunnable?.let { mainHandler.removeCallbacks(it) }
    volumeSliderRepeatRunnable = null
    volumeSliderRepeatFailsafeRunnable?.let { mainHandler.removeCallbacks(it) }
    volumeSliderRepeatFailsafeRunnable = null
    volumeSliderRepeatCount = 0
    if (!volumeSliderMinimalIntroActive) hideVolumeButtonPress()
    scheduleVolumeSliderAutoHide()
}
internal fun SidebarOverlayService.switchVolumeSliderStream(forward: Boolean) {
    if (volumeMixerModeActive()) return
    volumeSliderStreamCyclePosition += if (forward) 1 else -1
    volumeSliderStreamKind =
        if (forward) volumeSliderStreamKind.next() else volumeSliderStreamKind.prev()
    applyVolumeSliderStreamIcon()
    updateVolumeStreamDots()
    updateVolumeSlider(animate = true)
    cancelVolumeSliderAutoHide()
    scheduleVolumeSliderAutoHide()
}
internal fun SidebarOverlayService.syncVolumeSliderFromSystem() {
    volumeUiFraction = null
    // Keeps re-posting every 60 ms until neither the in nor the out animation is running.
    if (volumeSliderInAnimating || volumeSliderOutAnimating) {
        // Retry once the in/out animation has had time to finish.
        mainHandler.postDelayed(
            { syncVolumeSliderFromSystem() },
            60L,
        )
        return
    }
    updateVolumeSlider(animate = true)
    scheduleVolumeSliderAutoHide()
}
internal fun SidebarOverlayService.syncVolumeSliderMediaIconHost(
    trackStack: FrameLayout?,
    fillView: FrameLayout?,
    expandT: Float,
    fillHeightPx: Int,
) {
    if (volumeMixerModeActive()) return
    if (trackStack == null || fillView == null) return
    val icon = findVolumeSliderMediaIcon(trackStack, fillView) ?: return
    // With no visible fill on an expanded slider the icon sits on the track, tinted white.
    val iconOnTrack = fillHeightPx <= 0 && expandT > 0.32f
    val targetHost: FrameLayout = if (iconOnTrack) trackStack else fillView
    // Reparents only on a host change; the icon is removed from its old parent before being added,
    // since a view with a parent cannot be added elsewhere.
    if (icon.parent !== targetHost) {
        (icon.parent as? ViewGroup)?.removeView(icon)
        targetHost.addView(icon, volumeSliderMediaIconLayoutParams())
    }
    if (iconOnTrack) {
        icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
    } else {
        icon.clearColorFilter()
    }
}
internal fun SidebarOverlayService.syncVolumeSliderWindowLayout() {
    val lp = volumeSliderWindowParams ?: return
    val wm = volumeSliderWm ?: return
    val hostView = volumeSliderView as? FrameLayout ?: return
    // The expand animation is stopped so the layout below uses one fixed progress value.
    volumeSliderExpandAnimator?.cancel()
    volumeSliderExpandAnimator = null
    volumeSliderExpandAnimating = false
    val expandT = volumeSliderCurrentExpandProgress()
    volumeSliderExpandProgress = expandT
    val contentH = volumeSliderWindowHeightPx()
    val contentW = volumeSliderWindowWidthPx(expandT)
    val verticalPad = volumeSliderInVerticalPadPx(contentH)
    val winW = volumeSliderOuterWindowWidthPx(contentW)
    val winH = volumeSliderOuterWindowHeightPx(contentH)
    lp.width = winW
    lp.height = winH
    val (gravity, x, y) = volumeSliderWindowPlacement(contentH)
    lp.gravity = gravity
    lp.x = x
    // The window is taller than the content by the pad, and the content sits at topMargin =
    // verticalPad, so shifting y up by the pad keeps the content at the placement y.
    lp.y = y - verticalPad
    val introSettled = !volumeSliderInAnimating && !volumeSliderOutAnimating
    // Transforms are reset only when no in/out animation is running, so a running one is not cut
    // short.
    if (introSettled) {
        hostView.animate().cancel()
        volumeSliderAnimLayer()?.animate()?.cancel()
        hostView.translationX = 0f
        hostView.translationY = 0f
        volumeSliderAnimLayer()?.apply {
            translationX = 0f
            translationY = 0f
            scaleX = 1f
            scaleY = 1f
        }
    }
    hostView.layoutParams = FrameLayout.LayoutParams(winW, winH)
    volumeSliderAnimLayer()?.let { anim ->
        val lpFl = anim.layoutParams as? FrameLayout.LayoutParams
        if (lpFl != null) {
            lpFl.width = contentW
            lpFl.topMargin = verticalPad
            lpFl.gravity = (if (volumeSliderRight) Gravity.END else Gravity.START) or Gravity.TOP
            anim.layoutParams = lpFl
        }
    }
    // If the window update throws, the progress, slider and touch region are left unapplied.
    try {
        wm.updateViewLayout(hostView, lp)
    } catch (_: Exception) {
        return
    }
    applyVolumeSliderExpandProgress(expandT)
    updateVolumeSlider(animate = false)
    applyVolumeSliderTouchableRegion()
    volumeSliderLastSyncedLandscapePlacement = useLandscapeVolumeSliderPlacement()
}
internal fun SidebarOverlayService.tearDownVolumeSliderOnSleep() {
    stopVolumeSliderRepeat()
    cancelVolumeSliderAutoHide()
    cancelVolumeSliderFailsafeHide()
    cancelVolumeSliderCollapseHide()
    volumeSliderExpandAnimator?.cancel()
    volumeSliderExpandAnimator = null
    volumeSliderFillAnimator?.cancel()
    volumeSliderFillAnimator = null
    cancelVolumeButtonPressIndicatorMotion()
    resetVolumeButtonPressPush()
    // Cleared so the first press after waking counts as a fresh press.
    volumeButtonPressHeldRaise = null
    hideVolumeSliderWindowImmediately()
}
/** Adds the visible view's bounds, in [root] coordinates and grown by [slopPx], to [region]. */
private fun unionVolumeViewBoundsToRegion(
    root: ViewGroup,
    view: View,
    region: Region,
    slopPx: Int = 0,
) {
    if (view.visibility != View.VISIBLE) return
    val r = Rect()
    view.getDrawingRect(r)
    // view must be a descendant of root, or this call throws.
    root.offsetDescendantRectToMyCoords(view, r)
    if (slopPx > 0) {
        // A negative inset grows the rect: slop 8 turns a 100×40 rect into 116×56.
        r.inset(-slopPx, -slopPx)
    }
    region.op(r, Region.Op.UNION)
}
