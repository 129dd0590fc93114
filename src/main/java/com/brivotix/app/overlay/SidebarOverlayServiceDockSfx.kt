/*
 * Routes dock sound effects by useLucentGlass. When it is set, open, close and tool tap play the
 * Lucent variants, while scroll tick and volume step play nothing. When it is unset, each call
 * plays its classic HSUI variant.
 */
package com.brivotix.app.overlay

import com.brivotix.app.SidebarOverlayService

fun SidebarOverlayService.playDockOpenSfx() {
    if (useLucentGlass) {
        playLucentDockOpenSfx()
    } else {
        playClassicHsuiDockOpenSfx()
    }
}

fun SidebarOverlayService.playDockCloseSfx() {
    if (useLucentGlass) {
        playLucentDockCloseSfx()
    } else {
        playClassicHsuiDockCloseSfx()
    }
}

fun SidebarOverlayService.playDockScrollTickSfx() {
    if (useLucentGlass) return
    playClassicHsuiDockScrollTickSfx()
}

fun SidebarOverlayService.playDockToolTapSfx() {
    if (useLucentGlass) {
        playLucentToolTapSfx()
    } else {
        playClassicHsuiDockToolTapSfx()
    }
}

fun SidebarOverlayService.playDockVolumeStepSfx(raise: Boolean) {
    if (useLucentGlass) return
    // raise is passed only to the classic player.
    playClassicHsuiDockVolumeStepSfx(raise)
}
