/*
 * Routes a sidebar click to one of two static handlers on SidebarOverlayService, chosen by the
 * mode fixed at construction.
 */
package com.brivotix.app

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.t_2

class SidebarClickListener(
    private val service: SidebarOverlayService,
    private val view: View,
    private val firstArg: Any,
    private val secondArg: Any,
    private val mode: Int,
) : View.OnClickListener {
  override fun onClick(v: View?) {
    // Mode 0 needs view to be a TextView and both extra arguments to be t_2; any other mode needs
    // a LinearLayout, a GradCanvasTouchListener and a HueSliderTouchListener, and a mismatch
    // throws ClassCastException when the click arrives.
    when (mode) {
      0 -> SidebarOverlayService.onLabelClick(
          service,
          view as TextView,
          firstArg as t_2,
          secondArg as t_2,
          v,
      )

      else -> SidebarOverlayService.onColorPickerClick(
          service,
          view as LinearLayout,
          firstArg as GradCanvasTouchListener,
          secondArg as HueSliderTouchListener,
          v,
      )
    }
  }
}
