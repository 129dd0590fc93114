package com.brivotix.app.overlay

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.View
import androidx.core.graphics.ColorUtils
import com.brivotix.app.SidebarOverlayService

/** Bar fill alpha (ARGB) — lower = more clear glass; barColor sets hue. */
private const val LUCENT_BAR_ALPHA_DARK = 40
private const val LUCENT_BAR_ALPHA_LIGHT = 88

/** Capsule fill alpha — translucent white fill. */
private const val LUCENT_CAPSULE_ALPHA_DARK = 40
private const val LUCENT_CAPSULE_ALPHA_LIGHT = 88

/** Re-applies the backdrop blur for the expanded panel, if there is one. */
internal fun SidebarOverlayService.applyLucentOverlayWindowChrome() {
  // No-op when there is no expanded panel.
  expandedPanel?.let { syncLucentPillBlurChrome(it) }
}

/** Bar colour blended with translucent white for a frosted-glass look. */
internal fun SidebarOverlayService.lucentBarFillColor(): Int {
  // Color.BLACK is the fallback passed to parseColorSafe.
  val bar = parseColorSafe(barColorHex, Color.BLACK)
  // Any mode other than "light" is treated as dark.
  val light = appearanceMode == "light"
  val overlay =
    if (light) Color.argb(LUCENT_BAR_ALPHA_LIGHT, 255, 255, 255)
    else Color.argb(LUCENT_BAR_ALPHA_DARK, 255, 255, 255)
  // blendARGB also mixes alpha: a black bar in dark mode gives about argb(130, 148, 148, 148), and
  // in light mode about argb(180, 115, 115, 115).
  return ColorUtils.blendARGB(bar, overlay, if (light) 0.45f else 0.58f)
}

internal fun SidebarOverlayService.lucentBarGlassDrawable(cornerRadiusPx: Float): Drawable =
  lucentSimpleGlassDrawable(cornerRadiusPx, lucentBarFillColor())

internal fun SidebarOverlayService.lucentCapsuleFillColor(): Int {
  val light = appearanceMode == "light"
  return if (light) Color.argb(LUCENT_CAPSULE_ALPHA_LIGHT, 255, 255, 255)
  else Color.argb(LUCENT_CAPSULE_ALPHA_DARK, 255, 255, 255)
}

internal fun SidebarOverlayService.lucentCapsuleGlassDrawable(cornerRadiusPx: Float): Drawable =
  lucentSimpleGlassDrawable(cornerRadiusPx, lucentCapsuleFillColor())

/** Rounded glass rect using the bar fill colour. */
internal fun SidebarOverlayService.lucentGlassRectDrawable(cornerRadiusPx: Float): Drawable =
  lucentSimpleGlassDrawable(cornerRadiusPx, lucentBarFillColor())

private fun SidebarOverlayService.lucentSimpleGlassDrawable(cornerRadiusPx: Float, fill: Int): Drawable =
  LucentFrostGlassDrawable(cornerRadiusPx, fill, appearanceMode != "light")

/** Platform blur on the translucent window behind the rounded pill (API 31+). */
internal fun SidebarOverlayService.setLucentPillBackdropBlurPx(_pill: View, radiusPx: Int) {
  if (!useLucentGlass || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
  val wlp = layoutParams ?: return
  val root = overlayRoot ?: return
  // Blur radius is clamped to 0–120 px.
  wlp.blurBehindRadius = radiusPx.coerceIn(0, 120)
  try {
    // Changed params only take effect through updateViewLayout; it throws when the root is not
    // attached, and that is swallowed.
    windowManager?.updateViewLayout(root, wlp)
  } catch (e: Exception) {
    // Best effort: a failed window update is ignored.
  }
}

internal fun SidebarOverlayService.syncLucentPillBlurChrome(pill: View) {
  if (!useLucentGlass || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
  // 32dp blur while expanded or mid-transition, 18dp otherwise.
  val blur = if (expanded || expandedTransitioning) 32 else 18
  setLucentPillBackdropBlurPx(pill, dp(blur))
}
