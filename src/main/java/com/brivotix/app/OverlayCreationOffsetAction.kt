/*
 * Holds a position, frame, offset, callback and service so that a later invoke() hands them, in
 * this fixed order, to SidebarOverlayService.runOffsetOverlayCreation and returns whatever that
 * call returns.
 */
package com.brivotix.app

import android.widget.FrameLayout
import kotlin.jvm.internal.r_2
import x5.a_2

internal class OverlayCreationOffsetAction(
    private val state: r_2,
    private val position: Int,
    private val frame: FrameLayout,
    private val offset: Int,
    private val callback: a_2,
    private val service: SidebarOverlayService,
) : a_2 {
  override fun invoke(): Any {
    return SidebarOverlayService.runOffsetOverlayCreation(
        state,
        position,
        frame,
        offset,
        callback,
        service,
    )
  }
}
