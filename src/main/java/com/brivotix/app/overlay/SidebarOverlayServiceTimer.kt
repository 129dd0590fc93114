/*
 * A countdown timer for the overlay service, kept as fields on the service, with three states:
 * running, paused with a saved remainder, or idle setup. Starting stores an absolute end time both
 * in memory and in shared preferences, so restoreTimerFromPrefs can pick it up later. A
 * main-thread runnable reposts itself every second and refreshes the tint, dock and notification
 * until the remaining time reaches zero; finishTimer then clears the state. Pausing turns the end
 * time into a remainder and resuming restarts from it; cancel and finish both zero the stored end
 * time.
 */
package com.brivotix.app.overlay

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.view.HapticFeedbackConstants
import android.widget.Toast
import androidx.core.app.NotificationManagerCompat
import com.brivotix.app.R
import com.brivotix.app.SidebarOverlayService
import com.brivotix.app.UiSonificationPlayer
import java.util.Locale

private const val TIMER_TICK_INTERVAL_MS = 1000L
private val TIMER_ACTIVE_ICON_COLOR = Color.parseColor("#E53935")

/**
 * Three cases. If a timer is active and its dock is shown or animating, the timer is cancelled; if
 * the dock is hidden, it is only shown again. If the setup dock is open, it is closed. Otherwise
 * the dock opens in setup mode.
 */
internal fun SidebarOverlayService.toggleTimerFromTool() {
    when {
        timerRunning || timerPaused -> {
            if (timerDockView != null || timerDockTransitioning) {
                cancelTimerInternal()
            } else {
                timerDockManuallyHidden = false
                showTimerDock()
            }
        }
        timerDockView != null && isTimerSetupMode() -> hideTimerDock()
        else -> {
            timerDockManuallyHidden = false
            // Seeds the picker from the saved duration: 1_500_000 ms gives 25, and 0 ms gives 1.
            timerPickerMinutes = (timerDurationMs / 60_000L).toInt().coerceIn(1, 60)
            clampTimerPickerMinutes()
            showTimerDock()
        }
    }
}

internal fun SidebarOverlayService.startTimerFromPicker() {
    if (!prepareTimerFromPickerMinutes()) return
    startTimerInternal(timerDurationMs)
    updateTimerDockDisplay()
}

/**
 * Returns false and changes nothing when the clamped minutes fall below 1. That can only happen
 * when timerPickerRangeBounds().first is below 1. The cap of 60 limits the duration to 3_600_000
 * ms.
 */
internal fun SidebarOverlayService.prepareTimerFromPickerMinutes(): Boolean {
    val minutes = timerPickerMinutes.coerceIn(
        timerPickerRangeBounds().first,
        60
    )
    if (minutes < 1) {
        Toast.makeText(this, "Pick a minute", Toast.LENGTH_SHORT).show()
        return false
    }
    timerDurationMs = minutes * 60_000L
    getSharedPreferences("sideplus_overlay", Context.MODE_PRIVATE)
        .edit()
        .putLong("timer_duration_ms", timerDurationMs)
        .apply()
    return true
}

/**
 * The default clamp applies only when no argument is passed, as from the companion startTimer,
 * where a saved 30_000 ms becomes 60_000. Explicit durations, such as the remainder passed by
 * resume, are only raised to 1 ms.
 */
internal fun SidebarOverlayService.startTimerInternal(durationMs: Long = timerDurationMs.coerceIn(60_000L, 60 * 60_000L)) {
    val now = System.currentTimeMillis()
    val safeDuration = durationMs.coerceAtLeast(1L)
    timerPaused = false
    timerPausedRemainingMs = 0L
    // Each tick recomputes the remaining time from this wall-clock end, so a late tick does not
    // make the display drift.
    timerEndsAtMs = now + safeDuration
    timerRunning = true
    timerDockManuallyHidden = false
    getSharedPreferences("sideplus_overlay", Context.MODE_PRIVATE)
        .edit()
        .putLong("timer_end_at_ms", timerEndsAtMs)
        .apply()
    updateTimerStatusChip()
    updateTimerToolTint()
    scheduleTimerTick()
    showTimerDockIfNeeded()
}

/**
 * Does nothing unless the timer is running. Only the end time is persisted, and it is zeroed here,
 * so a service restart while paused restores no timer.
 */
internal fun SidebarOverlayService.pauseTimerInternal() {
    if (!timerRunning) return
    val remaining = timerRemainingMs()
    timerPausedRemainingMs = remaining.coerceAtLeast(0L)
    timerRunning = false
    timerPaused = true
    cancelTimerTick()
    getSharedPreferences("sideplus_overlay", Context.MODE_PRIVATE)
        .edit()
        .putLong("timer_end_at_ms", 0L)
        .apply()
    updateTimerStatusChip()
    updateTimerToolTint()
    updateTimerDockDisplay()
    refreshTimerNotification()
}

internal fun SidebarOverlayService.resumeTimerInternal() {
    // A pause that captured zero remaining time cannot be resumed; the timer stays paused until it
    // is cancelled.
    if (!timerPaused || timerPausedRemainingMs <= 0L) return
    val remaining = timerPausedRemainingMs
    timerPaused = false
    timerPausedRemainingMs = 0L
    // startTimerInternal resets the pause fields again and persists a new end time. For example,
    // 90_000 ms left at pause ends 90 s after resume.
    startTimerInternal(remaining)
}

internal fun SidebarOverlayService.cancelTimerInternal() {
    cancelTimerTick()
    timerRunning = false
    timerPaused = false
    timerPausedRemainingMs = 0L
    timerEndsAtMs = 0L
    timerDockManuallyHidden = false
    getSharedPreferences("sideplus_overlay", Context.MODE_PRIVATE)
        .edit()
        .putLong("timer_end_at_ms", 0L)
        .apply()
    hideTimerDock()
    updateTimerStatusChip()
    updateTimerToolTint()
    refreshTimerNotification()
}

internal fun SidebarOverlayService.cancelTimerTick() {
    timerTickRunnable?.let { mainHandler.removeCallbacks(it) }
    timerTickRunnable = null
}

/**
 * Any pending runnable is removed first, so at most one tick chain exists. When the timer is not
 * running, the views are refreshed once and nothing is posted.
 */
internal fun SidebarOverlayService.scheduleTimerTick() {
    cancelTimerTick()
    if (!timerRunning) {
        updateTimerStatusChip()
        updateTimerToolTint()
        refreshTimerNotification()
        return
    }
    timerTickRunnable = object : Runnable {
        override fun run() {
            val remaining = timerRemainingMs()
            // timerRemainingMs clamps an overdue end to exactly 0, so the chain ends here without
            // reposting.
            if (remaining <= 0L) {
                finishTimer()
                return
            }
            updateTimerStatusChip()
            updateTimerToolTint()
            updateTimerDockDisplay()
            refreshTimerNotification()
            mainHandler.postDelayed(this, TIMER_TICK_INTERVAL_MS)
        }
    }
    updateTimerStatusChip()
    updateTimerToolTint()
    updateTimerDockDisplay()
    showTimerDockIfNeeded()
    refreshTimerNotification()
    mainHandler.postDelayed(timerTickRunnable!!, TIMER_TICK_INTERVAL_MS)
}

/**
 * Clears the same state as cancel, then adds haptic feedback, the optional sound and a toast. When
 * it is called from the tick, nothing is pending any more, and cancelTimerTick only drops the
 * reference.
 */
internal fun SidebarOverlayService.finishTimer() {
    cancelTimerTick()
    timerRunning = false
    timerPaused = false
    timerPausedRemainingMs = 0L
    timerEndsAtMs = 0L
    timerDockManuallyHidden = false
    getSharedPreferences("sideplus_overlay", Context.MODE_PRIVATE)
        .edit()
        .putLong("timer_end_at_ms", 0L)
        .apply()
    hideTimerDock()
    updateTimerStatusChip()
    updateTimerToolTint()
    refreshTimerNotification()
    timerToolView?.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
    playTimerFinishedSound()
    Toast.makeText(this, "Timer finished", Toast.LENGTH_SHORT).show()
}

/**
 * Only delegates to the notification refresh, so a caller that also calls refreshTimerNotification
 * posts the notification twice.
 */
internal fun SidebarOverlayService.updateTimerStatusChip() {
    refreshTimerNotification()
}

/** Hiện icon đỏ khi timer đang chạy hoặc đang tạm dừng. */
internal fun SidebarOverlayService.updateTimerToolTint() {
    val tool = timerToolView ?: return
    if (timerRunning || timerPaused) {
        tool.setColorFilter(TIMER_ACTIVE_ICON_COLOR, PorterDuff.Mode.SRC_IN)
        tool.contentDescription = if (timerPaused) "Timer paused" else "Stop timer"
    } else {
        tool.setColorFilter(overlayToolIconTint(), PorterDuff.Mode.SRC_IN)
        tool.contentDescription = "Timer"
    }
}

private fun SidebarOverlayService.playTimerFinishedSound() {
    if (!timerSoundEnabled) return
    UiSonificationPlayer.playOneShot(this, R.raw.timer, 0.9f)
}

internal fun SidebarOverlayService.timerRemainingMs(nowMs: Long = System.currentTimeMillis()): Long {
    return (timerEndsAtMs - nowMs).coerceAtLeast(0L)
}

internal fun SidebarOverlayService.isTimerSetupMode(): Boolean {
    return !timerRunning && !timerPaused
}

internal fun SidebarOverlayService.timerDurationSubtext(): String {
    // Rounds up to whole minutes: 90_000 ms gives 2 and 0 ms gives 1.
    val minutes = ((timerDurationMs + 59_999L) / 60_000L).coerceAtLeast(1L)
    return if (minutes == 1L) "1 minute countdown" else "$minutes minute countdown"
}

internal fun SidebarOverlayService.timerDockMinutesText(remainingMs: Long): String {
    // Remaining time is rounded up to whole seconds, so 59_001 ms shows as 01:00, and the dock
    // reads 00:00 only at zero. Minutes are not capped at two digits.
    val totalSec = ((remainingMs + 999L) / 1000L).coerceAtLeast(0L)
    return String.format(Locale.US, "%02d", totalSec / 60L)
}

internal fun SidebarOverlayService.timerDockSecondsText(remainingMs: Long): String {
    val totalSec = ((remainingMs + 999L) / 1000L).coerceAtLeast(0L)
    return String.format(Locale.US, "%02d", totalSec % 60L)
}

/**
 * The same id is used every time, so each call replaces the previous notification. Any exception
 * from building or posting it is swallowed.
 */
internal fun SidebarOverlayService.refreshTimerNotification() {
    try {
        NotificationManagerCompat.from(this).notify(
            7101,
            buildNotification()
        )
    } catch (_: Exception) {
    }
}

internal fun SidebarOverlayService.formatTimerRemaining(remainingMs: Long): String {
    val totalSec = ((remainingMs + 999L) / 1000L).coerceAtLeast(0L)
    val minutes = totalSec / 60L
    val seconds = totalSec % 60L
    // Uses the same round-up: 61_500 ms becomes 62 s and prints "1:02", while 3_600_000 ms prints
    // "60:00".
    return String.format(Locale.US, "%d:%02d", minutes, seconds)
}

/**
 * Timer settings from the keys SidebarOverlayModule.setTimerSettings writes, and a running timer
 * from timer_end_at_ms: an end still ahead resumes counting, one that passed meanwhile is cleared.
 */
internal fun SidebarOverlayService.restoreTimerFromPrefs() {
    val sp = getSharedPreferences("sideplus_overlay", Context.MODE_PRIVATE)
    // The current field values serve as defaults, so keys that were never written leave the fields
    // unchanged.
    timerDurationMs = sp.getLong("timer_duration_ms", timerDurationMs)
    timerSoundEnabled = sp.getBoolean("timer_sound_enabled", timerSoundEnabled)
    timerPickerRangeMin = sp.getInt("timer_picker_range_min", timerPickerRangeMin)
    timerPickerRangeMax = sp.getInt("timer_picker_range_max", timerPickerRangeMax)
    val endAt = sp.getLong("timer_end_at_ms", 0L)
    // A value of 0 means no running timer was saved; a paused timer is never restored.
    if (endAt <= 0L) return
    if (endAt <= System.currentTimeMillis()) {
        sp.edit().putLong("timer_end_at_ms", 0L).apply()
        return
    }
    timerEndsAtMs = endAt
    timerRunning = true
    // Resumes through the same tick path as a fresh start, without rewriting the stored end time.
    // The pause fields are not touched here.
    scheduleTimerTick()
}

/**
 * Acts only when a service instance exists and does nothing otherwise. It starts with the saved
 * duration clamped to 1 to 60 minutes.
 */
fun SidebarOverlayService.Companion.startTimer() {
    instance?.startTimerInternal()
}

fun SidebarOverlayService.Companion.cancelTimer() {
    instance?.cancelTimerInternal()
}
