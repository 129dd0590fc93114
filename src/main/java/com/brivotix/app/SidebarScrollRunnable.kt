/*
 * Wraps one call to SidebarOverlayService.runScrollAnimationStep, using the values it was
 * constructed with, so that a scroll step can be posted to a Handler as a Runnable.
 */
package com.brivotix.app

import android.os.Handler
import android.widget.ScrollView

class SidebarScrollRunnable(
  val firstRef: kotlin.jvm.internal.r_2,
  val startY: Int,
  val endY: Int,
  val secondRef: kotlin.jvm.internal.r_2,
  val scrollView: ScrollView,
  val duration: Int,
  val steps: Int,
  val service: SidebarOverlayService,
  val ticker: kotlin.jvm.internal.t_2,
  val handler: Handler,
  val delayMillis: Long,
) : Runnable {
  override fun run() = SidebarOverlayService.runScrollAnimationStep(firstRef, startY, endY, secondRef, scrollView, duration, steps, service, ticker, handler, delayMillis)
}
