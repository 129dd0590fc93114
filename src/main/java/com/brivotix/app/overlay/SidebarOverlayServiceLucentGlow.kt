package com.brivotix.app.overlay

import android.graphics.Outline
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import com.brivotix.app.SidebarOverlayService

/** Tag of the glow layer so it can be found inside its host. */
internal const val LUCENT_GLOW_HOST_TAG: String = "lucent_glow_host"

private const val YELLOW_MS = 720L
private const val MAROON_MS = 1150L
private const val WAIT_AFTER_YELLOW_MS = 280L
private const val LOOP_PAUSE_MS = 500L

private const val BLOB_HEIGHT_BOOST_FRAC = 0.38f

private const val BLOB_WIDTH_FRAC = 1.55f

/**
 * Inserts a [LucentDockGlowLayer] at index 0 of [host] so later children draw over it,
 * and clips [host] to a rounded outline that is refreshed on every layout change.
 */
internal fun SidebarOverlayService.attachLucentGlowBehind(host: FrameLayout, cornerRadiusDp: Int) {
  if (!useLucentGlass) return
  // Repeated calls add at most one glow layer.
  if (host.findViewWithTag<View>(LUCENT_GLOW_HOST_TAG) != null) return
  val r = dp(cornerRadiusDp).toFloat()
  host.clipChildren = true
  host.clipToOutline = true
  host.outlineProvider = object : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
      if (view.width > 0 && view.height > 0) {
        outline.setRoundRect(0, 0, view.width, view.height, r)
      } else {
        // Empty outline before the first layout, while the size is still zero.
        outline.setEmpty()
      }
    }
  }
  val glow = LucentDockGlowLayer(this, this::dp)
  val lp = FrameLayout.LayoutParams(
    ViewGroup.LayoutParams.MATCH_PARENT,
    ViewGroup.LayoutParams.MATCH_PARENT
  )
  host.addView(glow, 0, lp)
  // The outline depends on size, so it is recomputed after every layout.
  host.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
    v.invalidateOutline()
  }
}

/** Starts or stops the glow animation; a start waits for layout and needs the layer attached. */
internal fun SidebarOverlayService.setLucentGlowRunning(host: View?, running: Boolean) {
  fun kick(layer: LucentDockGlowLayer) {
    // A detached layer is never started.
    if (!layer.isAttachedToWindow) return
    layer.startLoop()
  }

  val glow = host?.findViewWithTag<LucentDockGlowLayer>(LUCENT_GLOW_HOST_TAG) ?: return
  if (!running) {
    glow.stopLoop()
  } else if (glow.width > 0 && glow.height > 0) {
    kick(glow)
  } else {
    // A zero size means not laid out yet, so the start is retried once after the next layout pass.
    glow.post { kick(glow) }
  }
}
