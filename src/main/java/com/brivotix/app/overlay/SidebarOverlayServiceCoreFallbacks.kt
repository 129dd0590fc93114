/*
 * Plainest versions of the members the dock core calls whose own files are not in the build yet:
 * each one stands for the function of the same name in the file named above it and is deleted when
 * that file joins the build (the compiler then reports the two as conflicting). Until then the
 * Mindful Feeds pill, the brightness strip and the tool docks they belong to are never active.
 */
package com.brivotix.app.overlay

import android.view.View
import android.view.ViewGroup
import com.brivotix.app.SidebarOverlayService

// SidebarOverlayServiceBrightness.kt (the pill has no brightness strip without it)
fun SidebarOverlayService.expandedDockPillWidthPxForMorph(): Int = expandedDockPillWidthPx()

fun SidebarOverlayService.expandedDockOverlayHeightPxForMorph(): Int = newDockExpandedOverlayHeightPx()

fun SidebarOverlayService.brightnessDockModeExtraHeightPx(): Int = 0

fun SidebarOverlayService.brightnessDockModeExtraWidthPx(): Int = 0

fun SidebarOverlayService.hsuiRightCollapsedPillWidthPx(): Int = dp(expandedWidthDp)

fun SidebarOverlayService.hsuiRightCollapsedPillHeightPx(): Int = expandedHeightEstimatePx()

fun SidebarOverlayService.syncExpandedDockBrightnessStripVisibility(pill: View? = expandedPanel) = Unit

fun SidebarOverlayService.applyHsuiUnifiedShellBrightnessStripStabilizer(
    pill: View,
    shellScaleX: Float,
    shellScaleY: Float,
    morphT: Float,
    morphActive: Boolean,
) = Unit

fun SidebarOverlayService.resetHsuiUnifiedShellBrightnessStrip(pill: View) = Unit

fun SidebarOverlayService.applyHsuiBrightnessStripSlideFade(pill: View, slideProgress: Float) = Unit

// Tool docks (their files: TimerDock, Counter, ScuttleRun, Brightness, CompassKt, TorchDock,
// CoinFlip, AudioFlowDock): a dock is only ever open once its file is built.
private fun SidebarOverlayService.dropToolDock(dock: View?) {
    (dock?.parent as? ViewGroup)?.removeView(dock)
}

fun SidebarOverlayService.hideTimerDock(animated: Boolean = true) { dropToolDock(timerDockView); timerDockView = null }

fun SidebarOverlayService.hideCounterDock(animated: Boolean = true) { dropToolDock(counterDockView); counterDockView = null }

internal fun SidebarOverlayService.hideScuttleRunDock(animated: Boolean = true) { dropToolDock(scuttleRunDockView); scuttleRunDockView = null }

fun SidebarOverlayService.hideBrightnessDock() { dropToolDock(brightnessDockView); brightnessDockView = null }

fun SidebarOverlayService.hideCompassDock() { dropToolDock(compassDockView); compassDockView = null }

internal fun SidebarOverlayService.hideTorchDock(animated: Boolean = true) { dropToolDock(torchDockView); torchDockView = null }

internal fun SidebarOverlayService.closeCoinFlipOverlay() { dropToolDock(coinFlipOverlayView); coinFlipOverlayView = null }

// For the agent's commands (SidePlusActionExecutor) and the audio flow dock, until their files join:
// SidebarOverlayServiceTimer.kt, SidebarOverlayServiceTorch.kt, SidebarOverlayServiceBrightness.kt,
// SidebarOverlayServiceCaffeineKt.kt, SidebarOverlayServiceVolume.8.kt, SidebarOverlayServiceVolume.5.kt,
// SidebarOverlayServiceMediaKt.kt, SidebarOverlayServiceTimerDock.kt, SidebarOverlayServiceCompassKt.kt,
// SidebarOverlayServiceTorchDock.kt, SidebarOverlayServiceVolume.3.kt. Commands fail or do nothing.
internal fun SidebarOverlayService.startTimerInternal(durationMs: Long = 0L) = Unit

internal fun SidebarOverlayService.pauseTimerInternal() = Unit

internal fun SidebarOverlayService.resumeTimerInternal() = Unit

internal fun SidebarOverlayService.cancelTimerInternal() = Unit

internal fun setTorchEnabled(service: SidebarOverlayService, enabled: Boolean): Boolean = false

fun SidebarOverlayService.setSystemBrightnessFraction(frac: Float): Boolean = false

var SidebarOverlayService.Companion.isCaffeineEnabled: Boolean
    get() = false
    set(value) = Unit

internal fun SidebarOverlayService.stepVolume(raise: Boolean) = Unit

fun android.media.AudioManager.safeSetStreamVolume(stream: Int, volume: Int, allowRingerModes: Boolean): Boolean = false


fun SidebarOverlayService.hideTimerDockImmediately() = hideTimerDock(false)

fun SidebarOverlayService.hideCompassDockImmediately() = hideCompassDock()

internal fun SidebarOverlayService.hideTorchDockImmediately() = hideTorchDock(false)

fun SidebarOverlayService.hideBrightnessSliderWindowImmediately() = Unit

fun hideVolumeSliderWindowImmediately(service: SidebarOverlayService) = Unit
