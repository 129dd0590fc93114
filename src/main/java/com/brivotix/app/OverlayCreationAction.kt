/*
 * Wraps the arguments of an overlay-creation request in an a_2 so that a later invoke() passes
 * them unchanged to SidebarOverlayService.runOverlayCreation and returns its result.
 */
package com.brivotix.app

import android.widget.FrameLayout
import kotlin.jvm.internal.r_2
import x5.a_2

internal class OverlayCreationAction(
    private val state: r_2,
    private val mode: Int,
    private val frame: FrameLayout,
    private val callback: a_2,
    private val service: SidebarOverlayService,
) : a_2 {
  override fun invoke(): Any {
    return SidebarOverlayService.runOverlayCreation(
        state,
        mode,
        frame,
        callback,
        service,
    )
  }
}
