/*
 * Plainest versions of the members the dock core calls whose own files are not in the build yet:
 * each one stands for the function of the same name in the file named above it and is deleted when
 * that file joins the build (the compiler then reports the two as conflicting). Until then the
 * handle morphs, the brightness strip and the tool docks they belong to are never active.
 */
package com.brivotix.app.overlay

import android.view.View
import android.view.ViewGroup
import com.brivotix.app.SidebarOverlayService

// SidebarOverlayServiceDownloadProgress.kt
internal fun SidebarOverlayService.collapsedHandleWidthPx(): Int = dp(collapsedWidthDp).coerceAtLeast(1)

internal fun SidebarOverlayService.collapsedHandleHeightPx(): Int = dp(collapsedHeightDp).coerceAtLeast(1)

internal fun SidebarOverlayService.collapsedHandleWindowYpx(): Int =
    if (isLandscapeBrivoTixAllowed()) landscapeBrivoTixWindowTopYpx(collapsedHandleHeightPx()) else dp(offsetYDp)

internal fun SidebarOverlayService.collapsedHandleDrawableRes(): Int =
    if (useOldDock) {
        if (dockRight) com.brivotix.app.R.drawable.ic_overlay_edgebar_right else com.brivotix.app.R.drawable.ic_overlay_edgebar
    } else {
        0
    }

internal fun SidebarOverlayService.applyCollapsedHandleVisualTransform(visual: View) {
    visual.pivotX = if (dockRight) collapsedHandleWidthPx().toFloat() else 0f
    visual.pivotY = collapsedHandleHeightPx() / 2f
    visual.scaleX = 1f
    visual.scaleY = 1f
}

internal fun SidebarOverlayService.scheduleSnapCollapsedStripVisualToScreenEdge() {
    overlayRoot?.post { snapCollapsedStripVisualToScreenEdge() }
}

internal fun SidebarOverlayService.snapCollapsedStripVisualToScreenEdge() {
    if (expanded || expandedTransitioning) return
    collapsedStripVisual?.translationX = 0f
}

internal fun SidebarOverlayService.pauseDownloadProgressChrome() {
    downloadProgressMorphAnimator?.cancel()
    downloadProgressMorphAnimator = null
}

internal fun SidebarOverlayService.detachDownloadProgressOverlay() {
    downloadProgressHandleShowing = false
}

// SidebarOverlayServiceBluetoothHandle.kt
internal fun SidebarOverlayService.usesBluetoothHandleDrawable(): Boolean = bluetoothHandleShowing

internal fun SidebarOverlayService.detachBluetoothHandleOverlay() {
    (bluetoothHandleHost?.parent as? ViewGroup)?.removeView(bluetoothHandleHost)
    bluetoothHandleHost = null
}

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

fun SidebarOverlayService.applyCollapsedHandleMorphLayout() = showMorphStripChrome()

// Tool docks (their files: TimerDock, Counter, ScuttleRun, Brightness, CompassKt, TorchDock,
// CoinFlip, MediaKt, AudioFlowDock): a dock is only ever open once its file is built.
private fun SidebarOverlayService.dropToolDock(dock: View?) {
    (dock?.parent as? ViewGroup)?.removeView(dock)
}

fun SidebarOverlayService.hideTimerDock(animated: Boolean = true) { dropToolDock(timerDockView); timerDockView = null }

fun SidebarOverlayService.hideBrightnessDock() { dropToolDock(brightnessDockView); brightnessDockView = null }

internal fun SidebarOverlayService.hideTorchDock(animated: Boolean = true) { dropToolDock(torchDockView); torchDockView = null }

fun SidebarOverlayService.hideMediaControllerDock() { dropToolDock(mediaControllerDockView); mediaControllerDockView = null }

fun SidebarOverlayService.hideTimerDockImmediately() { dropToolDock(timerDockView); timerDockView = null }

fun SidebarOverlayService.hideBrightnessSliderWindowImmediately() { dropToolDock(brightnessDockView); brightnessDockView = null }

fun SidebarOverlayService.hideAudioFlowDockImmediately() { dropToolDock(audioFlowDockView); audioFlowDockView = null }

// SidebarOverlayServiceVolume.3.kt (no volume slider is shown without it)
fun SidebarOverlayService.hideVolumeSliderWindowImmediately() = Unit

internal fun SidebarOverlayService.isAudioFlowDockWindowAttached(): Boolean = audioFlowDockView?.isAttachedToWindow == true

fun SidebarOverlayService.requestStopAudioFlowFromUi() { dropToolDock(audioFlowDockView); audioFlowDockView = null }
