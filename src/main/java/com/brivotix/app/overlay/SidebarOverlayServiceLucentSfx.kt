/*
 * Plays the lucent dock's open, close and tool-tap sounds through UiSonificationPlayer, each at
 * its own volume, only when lucent glass and dock sounds are both on.
 */
package com.brivotix.app.overlay

import com.brivotix.app.R
import com.brivotix.app.SidebarOverlayService
import com.brivotix.app.UiSonificationPlayer

private const val VOL_OPEN = 0.34f
private const val VOL_CLOSE = 0.30f
private const val VOL_TOOL_TAP = 0.28f

/**
 * Both flags must be true; either one off silences all three sounds.
 */
private fun SidebarOverlayService.lucentDockSoundsAllowed(): Boolean =
  useLucentGlass && lucentDockSoundsEnabled

internal fun SidebarOverlayService.playLucentDockCloseSfx() {
  if (!lucentDockSoundsAllowed()) return
  UiSonificationPlayer.playRaw(
    this,
    R.raw.lucent_dock_close_01,
    VOL_CLOSE,
  )
}

internal fun SidebarOverlayService.playLucentDockOpenSfx() {
  if (!lucentDockSoundsAllowed()) return
  UiSonificationPlayer.playRaw(
    this,
    R.raw.lucent_dock_open_01,
    VOL_OPEN,
  )
}

internal fun SidebarOverlayService.playLucentToolTapSfx() {
  if (!lucentDockSoundsAllowed()) return
  UiSonificationPlayer.playRaw(
    this,
    R.raw.lucent_tool_tap_01,
    VOL_TOOL_TAP,
  )
}
