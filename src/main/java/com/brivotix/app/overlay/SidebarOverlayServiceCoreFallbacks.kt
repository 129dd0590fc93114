/*
 * Plainest versions of the members the dock core calls whose own files are not in the build yet:
 * each one stands for the function of the same name in the file named above it and is deleted when
 * that file joins the build (the compiler then reports the two as conflicting). Until then the
 * tool docks they belong to are never active.
 */
package com.brivotix.app.overlay

import android.view.View
import android.view.ViewGroup
import com.brivotix.app.SidebarOverlayService

private fun SidebarOverlayService.dropFallbackDock(dock: View?) {
    (dock?.parent as? ViewGroup)?.removeView(dock)
}

// SidebarOverlayServiceCounter.kt, ...ScuttleRun.kt, ...CompassKt.kt, ...CoinFlip.kt
fun SidebarOverlayService.hideCounterDock(animated: Boolean = true) { dropFallbackDock(counterDockView); counterDockView = null }

fun SidebarOverlayService.hideCounterDockImmediately() = hideCounterDock(false)

internal fun SidebarOverlayService.hideScuttleRunDock(animated: Boolean = true) { dropFallbackDock(scuttleRunDockView); scuttleRunDockView = null }

fun SidebarOverlayService.hideCompassDock() { dropFallbackDock(compassDockView); compassDockView = null }

fun SidebarOverlayService.hideCompassDockImmediately() = hideCompassDock()

internal fun SidebarOverlayService.closeCoinFlipOverlay() { dropFallbackDock(coinFlipOverlayView); coinFlipOverlayView = null }

// SidebarOverlayServiceVolume.kt (the slider and its companion members)
fun hideVolumeSliderWindowImmediately(service: SidebarOverlayService) = Unit

// SidebarOverlayServiceCompassKt.kt (called by the volume slider)
fun SidebarOverlayService.prepareCompassForOemHide() = Unit
