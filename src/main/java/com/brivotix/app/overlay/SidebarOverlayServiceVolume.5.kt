package com.brivotix.app.overlay

import android.app.KeyguardManager
import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import com.brivotix.app.SidePlusAccessibilityService
import com.brivotix.app.SidebarOverlayService

// On the lock screen the accessibility service's window manager is used so the slider can show above the keyguard.
private fun SidebarOverlayService.resolveVolumeSliderWindow(): Pair<WindowManager, Int>? {
    // A missing KeyguardManager counts as unlocked.
    val locked = (getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager)?.isKeyguardLocked == true
    val ax = SidePlusAccessibilityService.instance
    if (locked && ax != null) {
        (ax.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)?.let { return it to WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY }
    }
    // Falls back to the accessibility service's window manager when the service has none;
    // TYPE_PHONE is used below API 26.
    val wm = windowManager
        ?: ax?.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
        ?: return null
    val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
    } else {
        WindowManager.LayoutParams.TYPE_PHONE
    }
    return wm to type
}

/**
 * File-level, so one pending resync is shared by every service instance; scheduling again replaces
 * the pending one.
 */
private var volumeSliderOrientationResyncRunnable: Runnable? = null

internal fun SidebarOverlayService.resyncVolumeSliderForOrientationChange() {
    // Skipped while the slider is closing or animating out, so a rotation never re-lays out a
    // window that is on its way off screen.
    if (volumeSliderClosing || volumeSliderOutAnimating) return
    if (volumeSliderView?.isAttachedToWindow != true) return
    // Clearing the stored landscape placement before syncing keeps the sync from reusing the
    // placement from before the rotation.
    volumeSliderLastSyncedLandscapePlacement = null
    syncVolumeSliderWindowLayout()
    applyVolumeSliderVisualRefresh()
}

internal fun SidebarOverlayService.scheduleVolumeSliderOrientationResync() {
    volumeSliderOrientationResyncRunnable?.let { mainHandler.removeCallbacks(it) }
    // Resyncs at once and again 120 ms later; the removeCallbacks above leaves only one delayed
    // pass during rapid rotations.
    resyncVolumeSliderForOrientationChange()
    volumeSliderOrientationResyncRunnable = Runnable {
        volumeSliderOrientationResyncRunnable = null
        resyncVolumeSliderForOrientationChange()
    }
    mainHandler.postDelayed(volumeSliderOrientationResyncRunnable!!, 120L)
}

internal fun SidebarOverlayService.scheduleVolumeSliderWindowIn(pill: View, isFirstAttach: Boolean) {
    // A re-attach never replays the pop-in once it has played; only the first attach always
    // schedules one.
    if (!isFirstAttach && volumeSliderPopInPlayed) return
    cancelVolumeSliderInReady()

    val layer = volumeSliderAnimLayer()
    val layoutReady = layer != null &&
        layer.width > 0 && layer.height > 0 &&
        pill.isAttachedToWindow
    // 0 ms when the layer already has a size and the pill is attached, 32 ms on a first attach,
    // otherwise 8 ms.
    val delayMs = when {
        layoutReady -> 0L
        isFirstAttach -> 32L
        else -> 8L
    }
    // Minimal style keeps the pill invisible until the pop-in runs, because runPopIn is what sets
    // alpha back to 1.
    if (isFirstAttach && !layoutReady && volumeSliderMinimalStyle) {
        pill.alpha = 0f
    }

    fun runPopIn(first: Boolean) {
        // Drops a stale run when the slider view was replaced by another pill or is closing.
        if (volumeSliderView !== pill || volumeSliderClosing) return
        if (!first && volumeSliderPopInPlayed) return
        volumeSliderFirstAttachPending = false
        pill.alpha = 1f
        if (volumeSliderMinimalStyle && isFirstAttach) {
            volumeSliderAnimLayer()?.apply {
                scaleX = 1f
                scaleY = 1f
            }
            volumeSliderContentView?.alpha = 0f
            clearVolumeSliderKeyActions()
            // A null held direction starts the intro as a raise.
            startVolumeSliderMinimalIntro(volumeButtonPressHeldRaise ?: true)
            return
        }
        if (volumeSliderMinimalStyle) {
            prepareVolumeSliderInScale(pill)
        } else {
            prepareVolumeSliderInSlide(pill)
        }
        animateVolumeSliderWindowIn(pill)
    }

    volumeSliderInReadyRunnable = Runnable {
        volumeSliderInReadyRunnable = null
        if (volumeSliderView !== pill || volumeSliderClosing) return@Runnable
        val layerNow = volumeSliderAnimLayer() ?: return@Runnable
        // The layer can still be zero-sized when the runnable fires; one layout frame is waited
        // before popping in.
        if (layerNow.width <= 0 || layerNow.height <= 0) {
            waitVolumeSliderLayoutFrames(layerNow, 1) {
                runPopIn(isFirstAttach)
            }
            return@Runnable
        }
        runPopIn(isFirstAttach)
    }
    val readyRunnable = volumeSliderInReadyRunnable ?: return
    if (delayMs <= 0L) mainHandler.post(readyRunnable)
    else mainHandler.postDelayed(readyRunnable, delayMs)
}

internal fun SidebarOverlayService.setEdgeBarRevealAlphaForVolumeDismiss(alpha: Float) {
    if (volumeSliderMinimalStyle) return
    val a = alpha.coerceIn(0f, 1f)
    collapsedStrip?.alpha = a
    collapsedStripVisual?.alpha = a
}

internal fun SidebarOverlayService.scheduleVolumeSliderFailsafeHide() {
    cancelVolumeSliderFailsafeHide()
    if (volumeSliderView == null && !volumeSliderActive) return
    if (volumeMixerDockExpandedVisible()) return
    volumeSliderFailsafeHideRunnable = Runnable {
        volumeSliderFailsafeHideRunnable = null
        // Fires after 8 s only if the slider is still up and not being touched; it also stops key
        // repeat so no repeat keeps changing volume after the hide.
        if (volumeSliderView != null && volumeSliderActive && !volumeSliderTouchActive) {
            if (volumeMixerDockExpandedVisible()) return@Runnable
            volumeSliderRepeatActive = false
            volumeSliderRepeatRunnable?.let { mainHandler.removeCallbacks(it) }
            volumeSliderRepeatRunnable = null
            volumeSliderRepeatFailsafeRunnable?.let { mainHandler.removeCallbacks(it) }
            volumeSliderRepeatFailsafeRunnable = null
            volumeSliderRepeatCount = 0
            hideVolumeSliderWindow()
        }
    }
    mainHandler.postDelayed(volumeSliderFailsafeHideRunnable!!, 8_000L)
}

internal fun SidebarOverlayService.scheduleVolumeSliderAutoHide(delayMs: Long = 3_000L) {
    if (volumeSliderTouchActive) return
    if (volumeSliderRepeatActive) {
        // While a volume key is held the repeat continues and no hide is scheduled.
        if (SidebarOverlayService.isVolumeKeyHeld) return
        volumeSliderRepeatActive = false
        volumeSliderRepeatRunnable?.let { mainHandler.removeCallbacks(it) }
        volumeSliderRepeatRunnable = null
        volumeSliderRepeatCount = 0
    }
    val showing = volumeSliderView != null || volumeSliderActive
    if (!showing) return
    // With the mixer dock expanded there is no failsafe; while the mixer is adjusting volume, both
    // hide timers are cancelled.
    if (volumeMixerDockExpandedVisible()) {
        if (volumeMixerAdjustingVolume()) {
            cancelVolumeSliderAutoHide()
            cancelVolumeSliderFailsafeHide()
            return
        }
        ensureVolumeSliderHideRunnable()
        cancelVolumeSliderAutoHide()
        mainHandler.postDelayed(volumeSliderHideRunnable!!, delayMs)
        cancelVolumeSliderFailsafeHide()
        return
    }
    ensureVolumeSliderHideRunnable()
    cancelVolumeSliderAutoHide()
    mainHandler.postDelayed(volumeSliderHideRunnable!!, delayMs)
    scheduleVolumeSliderFailsafeHide()
}

/**
 * A SecurityException with FLAG_ALLOW_RINGER_MODES is retried once without the flag; any other
 * exception, or one from the retry, returns false.
 */
fun AudioManager.safeAdjustVolume(direction: Int, allowRingerModes: Boolean): Boolean {
    val flags = if (allowRingerModes) AudioManager.FLAG_ALLOW_RINGER_MODES else 0
    return try {
        try {
            adjustVolume(direction, flags)
            true
        } catch (e: SecurityException) {
            if (flags != 0) {
                adjustVolume(direction, 0)
                true
            } else false
        }
    } catch (e: Exception) {
        false
    }
}

fun AudioManager.safeAdjustStreamVolume(
    stream: Int,
    direction: Int,
    allowRingerModes: Boolean,
): Boolean {
    val flags = if (allowRingerModes) AudioManager.FLAG_ALLOW_RINGER_MODES else 0
    return try {
        try {
            adjustStreamVolume(stream, direction, flags)
            true
        } catch (e: SecurityException) {
            if (flags != 0) {
                adjustStreamVolume(stream, direction, 0)
                true
            } else false
        }
    } catch (e: Exception) {
        false
    }
}

fun AudioManager.safeSetStreamVolume(
    stream: Int,
    volume: Int,
    allowRingerModes: Boolean,
): Boolean {
    val flags = if (allowRingerModes) AudioManager.FLAG_ALLOW_RINGER_MODES else 0
    return try {
        try {
            setStreamVolume(stream, volume, flags)
            true
        } catch (e: SecurityException) {
            if (flags != 0) {
                setStreamVolume(stream, volume, 0)
                true
            } else false
        }
    } catch (e: Exception) {
        false
    }
}

private fun SidebarOverlayService.setFuntouchMediaVolumeViaSettings(
    audio: AudioManager,
    target: Int,
    volBefore: Int,
): Int {
    // Without settings write access nothing is changed and volBefore is returned.
    if (!hasWriteSettingsForVolume()) return volBefore
    try {
        Settings.System.putInt(contentResolver, "volume_music", target)
    } catch (e: Exception) {
    }
    val allowRingerModes = false
    try {
        audio.safeSetStreamVolume(AudioManager.STREAM_MUSIC, target, allowRingerModes)
    } catch (e: Exception) {
    }
    // If the stream level is unchanged, one adjust step is tried instead, e.g. before 5 and target
    // 8 gives a single raise.
    val settled = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
    if (settled != volBefore) return settled

    // The absolute set was ignored; nudge the stream one step towards the target instead.
    val direction = when {
        target > volBefore -> AudioManager.ADJUST_RAISE
        target < volBefore -> AudioManager.ADJUST_LOWER
        else -> return volBefore
    }
    try {
        audio.safeAdjustStreamVolume(AudioManager.STREAM_MUSIC, direction, false)
    } catch (e: Exception) {
    }
    return audio.getStreamVolume(AudioManager.STREAM_MUSIC)
}

private fun SidebarOverlayService.setStreamVolumeStep(
    audio: AudioManager,
    stream: Int,
    raise: Boolean,
): Int {
    val volBefore = audio.getStreamVolume(stream)
    // Max is at least 1 so the step target always has a nonzero range.
    val max = audio.getStreamMaxVolume(stream).coerceAtLeast(1)
    // getStreamMinVolume needs API 28; earlier versions use 0.
    val minForStream = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        audio.getStreamMinVolume(stream)
    } else {
        0
    }
    val target = volumeTargetForStep(volBefore, raise, minForStream, max)
    // At a bound the target equals volBefore and no set call is made.
    if (target == volBefore) return volBefore
    audio.safeSetStreamVolume(stream, target, false)
    return audio.getStreamVolume(stream)
}

private fun SidebarOverlayService.scheduleVolumeButtonPressBob(raise: Boolean) {
    cancelVolumeButtonPressBob()
}
