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

// SidebarOverlayServiceHsuiMindfulFeedPill.kt, SidebarOverlayServiceMindfulFeed.kt
fun SidebarOverlayService.isHsuiMindfulFeedPillChrome(): Boolean = false

fun SidebarOverlayService.applyHsuiMindfulFeedPillChrome() = Unit

fun SidebarOverlayService.hsuiMindfulFeedPillWindowWidthPx(): Int = collapsedOverlayWindowWidthPx()

fun SidebarOverlayService.hsuiMindfulFeedPillWindowHeightPx(): Int = collapsedHandleHeightPx()

fun SidebarOverlayService.shouldUseMindfulFeedClassicRectStrip(): Boolean = false

fun SidebarOverlayService.applyMindfulFeedClassicPauseStripBackground(target: View) = Unit

fun SidebarOverlayService.applyCollapsedHandleMorphLayout() {
    showMorphStripChrome()
    collapsedStripVisual?.let { applyCollapsedHandleVisualTransform(it) }
    attachDownloadProgressOverlay()
    attachBluetoothHandleOverlay()
}

fun SidebarOverlayService.usesMindfulFeedDockDrawable(): Boolean = false

fun SidebarOverlayService.mindfulFeedUsesCompactPauseDock(): Boolean = useOldDock

fun SidebarOverlayService.mindfulFeedDockDrawableRes(): Int = com.brivotix.app.R.drawable.ic_dock_expanded_dock_single_element

fun SidebarOverlayService.mindfulFeedHsuiShellScaleX(): Float = 1f

fun SidebarOverlayService.mindfulFeedMorphSizeFactor(): Float = 0f

fun SidebarOverlayService.mindfulFeedTargetWidthPx(): Int = dp(collapsedWidthDp)

fun SidebarOverlayService.mindfulFeedTargetHeightPx(): Int = dp(collapsedHeightDp)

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

fun SidebarOverlayService.hideBrightnessSliderWindowImmediately() = hideBrightnessDock()

fun SidebarOverlayService.hideCompassDockImmediately() = hideCompassDock()

fun SidebarOverlayService.hideAudioFlowDockImmediately() = requestStopAudioFlowFromUi()

internal fun SidebarOverlayService.isAudioFlowDockWindowAttached(): Boolean = audioFlowDockView?.isAttachedToWindow == true

fun SidebarOverlayService.requestStopAudioFlowFromUi() { dropToolDock(audioFlowDockView); audioFlowDockView = null }
