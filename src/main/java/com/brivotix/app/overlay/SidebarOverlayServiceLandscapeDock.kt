/*
 * Chooses which edge the side dock uses and where its window sits vertically in landscape. Outside
 * landscape, or when landscape is disabled, the saved preference decides the side. In landscape
 * the edge-bar anchor is cleared, the side is picked away from the display cutout, and the volume
 * slider follows the dock. The cutout comes from the overlay root's insets, or else from window
 * metrics on API 30+. Vertical placement centres the window within the shorter display dimension.
 */
package com.brivotix.app.overlay

import android.content.res.Configuration
import android.os.Build
import android.view.DisplayCutout
import android.view.WindowManager
import com.brivotix.app.SidebarOverlayService
import kotlin.math.min
import kotlin.math.roundToInt

/** Picks [dockRight]: away from the display cutout in landscape, the saved preference otherwise. */
internal fun SidebarOverlayService.applyDockSideForOrientation() {
  val landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
  if (!landscape || disableInLandscape) {
    dockRight = dockRightPrefInternal
  } else {
    clearNewDockEdgeBarAnchorCenterYpx()
    dockRight = landscapeDockRightAwayFromCutout()
    volumeSliderRight = dockRight
  }
}

internal fun SidebarOverlayService.isLandscapeBrivoTixAllowed(): Boolean {
  if (disableInLandscape) return false
  return resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
}

/** Landscape cutout: dock on the side with **no** reported cutout obstruction. */
internal fun SidebarOverlayService.landscapeDockRightAwayFromCutout(): Boolean {
  // Cutout centres are compared against this width: screenWidthPx if positive, else the display
  // width, at least 1.
  val dockFrameW = screenWidthPx.takeIf { it > 0 } ?: resources.displayMetrics.widthPixels.coerceAtLeast(1)
  val cutout = resolveDisplayCutoutForDockLayout()
  if (cutout != null) {
    val rects = cutout.boundingRects
    if (rects.isNotEmpty()) {
      // With several cutout rects, the largest by area decides the side.
      val primary =
        rects.maxByOrNull { it.width() * it.height() }
          ?: rects.first()
      val centerX = (primary.left + primary.right) / 2f
      // A cutout centred left of the middle puts the dock on the right, e.g. width 2400 and rect
      // 0..100 gives centre 50 < 1200, so true.
      return centerX < dockFrameW / 2f
    }
    val left = cutout.safeInsetLeft
    val right = cutout.safeInsetRight
    // Without rects, the larger safe inset marks the cutout side, e.g. left 80 and right 0 gives
    // true; equal insets fall back to the preference.
    if (left != right) return left > right
  }
  return dockRightPrefInternal
}

/** Height of the side-dock landscape viewport (shorter screen dimension). */
internal fun SidebarOverlayService.brivoTixLandscapeViewportHeightPx(): Int {
  val dm = resources.displayMetrics
  val h = min(dm.widthPixels, dm.heightPixels).takeIf { it > 0 } ?: 1
  return h.coerceAtLeast(1)
}

/** Top Y that vertically centres the side-dock window in the landscape viewport. */
internal fun SidebarOverlayService.landscapeBrivoTixWindowTopYpx(windowHeightPx: Int): Int {
  val h = brivoTixLandscapeViewportHeightPx()
  val ht = windowHeightPx.coerceAtLeast(1)
  val maxY = (h - ht).coerceAtLeast(0)
  // Example: viewport 1080 and window 600 give maxY 480 and top 240; a window taller than the
  // viewport gets top 0.
  return (maxY / 2f).roundToInt().coerceIn(0, maxY)
}

private fun SidebarOverlayService.resolveDisplayCutoutForDockLayout(): DisplayCutout? {
  // The overlay's own insets are preferred; window metrics are only a fallback when those are
  // absent.
  overlayRoot?.rootWindowInsets?.displayCutout?.let { return it }
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
    getSystemService(WindowManager::class.java)
      ?.currentWindowMetrics
      ?.windowInsets
      ?.displayCutout
      ?.let { return it }
  }
  return null
}
