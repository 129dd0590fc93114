/*
 * Forwards touches to one of two touch handlers on the sidebar overlay service, chosen by mode,
 * after casting the two stored objects to the types that handler expects.
 */
package com.brivotix.app.overlay

import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import com.brivotix.app.SidebarOverlayService
import kotlin.jvm.internal.q_2

internal class DockTouchListener(
  private val service: SidebarOverlayService,
  private val primary: Any,
  private val secondary: Any,
  private val index: Int,
  private val mode: Int,
) : View.OnTouchListener {
  /**
   * Mode 0 picks the brightness dock handler and any other mode picks the picker handler, so
   * stored objects of the wrong type fail with a cast exception on the first touch.
   */
  override fun onTouch(v: View, event: MotionEvent): Boolean = when (mode) {
    0 -> with(service) { onBrightnessDockTouch(primary as q_2, secondary as q_2, index, v, event) }
    else -> with(service) { handlePickerTouch(primary as ScrollView, secondary as LinearLayout, index, v, event) }
  }
}
