/*
 * Plays short sounds for the classic dock: open, close, scroll tick, tool tap and volume step,
 * each through UiSonificationPlayer at a fixed volume. Every entry point first checks
 * classicHsuiDockSoundsAllowed, so nothing plays while useLucentGlass is set or the setting is
 * off. Scroll ticks are rate-limited through one file-level timestamp.
 */
package com.brivotix.app.overlay

import android.os.SystemClock
import com.brivotix.app.R
import com.brivotix.app.SidebarOverlayService
import com.brivotix.app.UiSonificationPlayer

/**
 * A top-level value, so it is shared across all service instances; starting at 0 lets the first
 * tick play.
 */
private var lastClassicHsuiScrollTickMs: Long = 0L

fun SidebarOverlayService.playClassicHsuiDockOpenSfx() {
    if (!classicHsuiDockSoundsAllowed()) return
    UiSonificationPlayer.preload(this, R.raw.sd_scroll_tick)
    UiSonificationPlayer.playOneShot(this, R.raw.sd_dock_open, VOL_OPEN)
}

fun SidebarOverlayService.playClassicHsuiDockCloseSfx() {
    if (!classicHsuiDockSoundsAllowed()) return
    UiSonificationPlayer.playOneShot(this, R.raw.sd_dock_close, VOL_CLOSE)
}

fun SidebarOverlayService.playClassicHsuiDockScrollTickSfx() {
    if (!classicHsuiDockSoundsAllowed()) return
    val now = SystemClock.uptimeMillis()
    // Drops ticks that come less than 40 ms apart. For example, ticks at 1000, 1030 and 1045 ms
    // play only the first and the third.
    if (now - lastClassicHsuiScrollTickMs < 40L) return
    lastClassicHsuiScrollTickMs = now
    UiSonificationPlayer.playRaw(this, R.raw.sd_scroll_tick, VOL_SCROLL)
}

fun SidebarOverlayService.playClassicHsuiDockToolTapSfx() {
    if (!classicHsuiDockSoundsAllowed()) return
    UiSonificationPlayer.playOneShot(this, R.raw.sd_tap, VOL_TAP)
}

fun SidebarOverlayService.playClassicHsuiDockVolumeStepSfx(raise: Boolean) {
    if (!classicHsuiDockSoundsAllowed()) return
    if (raise) {
        UiSonificationPlayer.playOneShot(this, R.raw.sd_volume_up, VOL_UP)
    } else {
        UiSonificationPlayer.playOneShot(this, R.raw.sd_volume_down, VOL_DOWN)
    }
}

private fun SidebarOverlayService.classicHsuiDockSoundsAllowed(): Boolean {
    // Any true useLucentGlass turns these sounds off, regardless of classicHsuiDockSoundsEnabled.
    return !useLucentGlass && classicHsuiDockSoundsEnabled
}

private const val VOL_TAP = 1.00f
private const val VOL_CLOSE = 0.95f
private const val VOL_OPEN = 1.00f
private const val VOL_SCROLL = 0.88f
private const val VOL_UP = 0.92f
private const val VOL_DOWN = 0.92f
