/*
 * Forwards every scroll change, along with the service, mode, state, scroll view and container
 * given at construction, to SidebarOverlayService.onSidebarScroll, which does the work; this
 * listener keeps no state between events.
 */
package com.brivotix.app

import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import kotlin.jvm.internal.r_2

class SidebarScrollListener(
    private val service: SidebarOverlayService,
    private val mode: Int,
    private val state: r_2,
    private val scrollView: ScrollView,
    private val container: LinearLayout,
) : View.OnScrollChangeListener {
  override fun onScrollChange(
      v: View?,
      scrollX: Int,
      scrollY: Int,
      oldScrollX: Int,
      oldScrollY: Int,
  ) {
    SidebarOverlayService.onSidebarScroll(
        service,
        mode,
        state,
        scrollView,
        container,
        v,
        scrollX,
        scrollY,
        oldScrollX,
        oldScrollY,
    )
  }
}
