package com.brivotix.app.overlay

import android.os.Build
import android.view.Gravity
import android.view.WindowManager
import com.brivotix.app.SidebarOverlayService
import compat.DisplayCutoutCompat

/**
 * No-op on the old dock, so the lock can only ever be set for the new dock.
 */
internal fun SidebarOverlayService.beginHsuiDockMorphLock() {
  if (useOldDock) return
  hsuiDockMorphLocked = true
}

internal fun SidebarOverlayService.endHsuiDockMorphLock() {
  hsuiDockMorphLocked = false
}

/**
 * Reads false on the old dock even if the flag was left set.
 */
internal fun SidebarOverlayService.isHsuiDockMorphLocked(): Boolean =
  !useOldDock && hsuiDockMorphLocked

/** Small negative X offset that pushes the dock strip into the bezel; 0 for the old dock. */
internal fun SidebarOverlayService.hsuiDockWindowBezelXpx(): Int {
  return if (useOldDock) 0 else -dp(1 + 1)
}

/** Horizontal nudge for the overlay content on a right dock; 0 otherwise. */
internal fun SidebarOverlayService.hsuiMorphChromeTranslationX(): Float {
  if (useOldDock) return 0f
  return if (dockRight) dp(2).toFloat() else 0f
}

/** Total-screen X for the dock strip (`FLAG_LAYOUT_NO_LIMITS`); left = bezel offset, right = physical screen width − strip − bezel. */
internal fun SidebarOverlayService.hsuiOverlayWindowXpx(windowWidthPx: Int): Int {
  if (useOldDock) return 0
  // Non-positive widths, such as the negative MATCH_PARENT and WRAP_CONTENT constants, fall back
  // to the left-edge bezel offset even on a right dock.
  return if (dockRight && windowWidthPx > 0) {
    hsuiRightDockWindowXpx(windowWidthPx)
  } else {
    hsuiDockWindowBezelXpx()
  }
}

/** Physical display width (not "overlay-only") for anchoring to the whole-device right edge. */
internal fun SidebarOverlayService.hsuiPhysicalScreenWidthPx(): Int {
  val wm = windowManager
  if (wm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
    val w = wm.currentWindowMetrics.bounds.width()
    if (w > 0) return w
  }
  val displayWidthPx = resources.displayMetrics.widthPixels
  // Uses the larger of the display metrics width and the cached screenWidthPx, and never less than
  // 1.
  return maxOf(displayWidthPx, screenWidthPx).coerceAtLeast(1)
}

internal fun SidebarOverlayService.hsuiRightDockWindowXpx(windowWidthPx: Int): Int {
  val w = windowWidthPx.coerceAtLeast(1)
  // Subtracting the negative bezel offset pushes the strip past the right edge, e.g. 1080 − 40 −
  // (−6) = 1046.
  return hsuiPhysicalScreenWidthPx() - w - hsuiDockWindowBezelXpx()
}

/** Window params for the dock strip: no layout limits, top-start gravity and the edge X offset. */
internal fun SidebarOverlayService.applyHsuiOverlayWindowEdgeChrome(p: WindowManager.LayoutParams) {
  if (useOldDock) {
    p.x = 0
    return
  }
  // Needed so a negative or past-the-edge x is not clamped back onto the screen.
  p.flags = p.flags or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
    DisplayCutoutCompat.applyLayoutInDisplayCutoutMode(p)
  }
  p.gravity = Gravity.TOP or Gravity.START
  val width = p.width
  // p.width must already be set; MATCH_PARENT or WRAP_CONTENT take the left-edge path.
  p.x = if (dockRight && width > 0) hsuiRightDockWindowXpx(width) else hsuiDockWindowBezelXpx()
}
