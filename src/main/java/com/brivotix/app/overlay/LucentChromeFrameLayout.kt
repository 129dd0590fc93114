/*
 * Measures a dock chrome container in two passes when its height wraps its content. The first pass
 * sizes the container from its ordinary children and ignores children tagged as glow hosts. The
 * second pass forces each glow host to exactly the padded content area that results. Any other
 * height setting falls back to normal FrameLayout measuring.
 */
package com.brivotix.app.overlay

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import kotlin.math.max

/**
 * Dock chrome wrapper: sized by its panel content; glow host children are then
 * measured to exactly fill that content area.
 */
class LucentChromeFrameLayout(
  ctx: Context,
) : FrameLayout(ctx) {
  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    val heightMode = MeasureSpec.getMode(heightMeasureSpec)
    // The custom pass applies only to a wrap_content height that the parent does not fix; an
    // EXACTLY height goes to the default measurement.
    if (layoutParams?.height == ViewGroup.LayoutParams.WRAP_CONTENT &&
      heightMode != MeasureSpec.EXACTLY
    ) {
      var maxW = 0
      var maxH = 0
      for (i in 0 until childCount) {
        val child = getChildAt(i)
        // Glow hosts are skipped here so their oversized blobs cannot enlarge the container.
        if (isChromeChild(child)) continue
        measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)
        val lp = child.layoutParams as MarginLayoutParams
        maxW = max(maxW, child.measuredWidth + lp.leftMargin + lp.rightMargin)
        maxH = max(maxH, child.measuredHeight + lp.topMargin + lp.bottomMargin)
      }
      // resolveSize respects the parent's AT_MOST or EXACTLY limits on the content-derived size.
      val measuredW = resolveSize(
        paddingLeft + maxW + paddingRight,
        widthMeasureSpec,
      )
      val measuredH = resolveSize(
        paddingTop + maxH + paddingBottom,
        heightMeasureSpec,
      )
      // For example, a measured width of 200 with 8px padding on each side gives a 184px content
      // width; the result never goes below zero.
      val contentW = (measuredW - paddingLeft - paddingRight).coerceAtLeast(0)
      val contentH = (measuredH - paddingTop - paddingBottom).coerceAtLeast(0)
      val childWSpec = MeasureSpec.makeMeasureSpec(contentW, MeasureSpec.EXACTLY)
      val childHSpec = MeasureSpec.makeMeasureSpec(contentH, MeasureSpec.EXACTLY)
      for (i in 0 until childCount) {
        val child = getChildAt(i)
        if (isChromeChild(child)) {
          // measureChild ignores child margins, so a glow host fills the content area exactly.
          measureChild(child, childWSpec, childHSpec)
        }
      }
      setMeasuredDimension(measuredW, measuredH)
      return
    }
    super.onMeasure(widthMeasureSpec, heightMeasureSpec)
  }

  /**
   * LucentDockGlowLayer sets this tag on itself during init.
   */
  private fun isChromeChild(child: View): Boolean =
    child.tag == "lucent_glow_host"
}
