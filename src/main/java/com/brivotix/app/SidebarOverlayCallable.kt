/*
 * Holds every argument for one add-or-update of an overlay view and passes them unchanged to
 * SidebarOverlayService.applyAddOrUpdateView when invoked, returning that call's result. It is
 * itself an x5.a_2, the same type as the fallback it carries.
 */
package com.brivotix.app

import android.view.WindowManager
import android.widget.FrameLayout

/**
 * Invokes [SidebarOverlayService.applyAddOrUpdateView] with the captured values.
 */
class SidebarOverlayCallable(
    private val ref: kotlin.jvm.internal.r_2,
    private val layoutParams: WindowManager.LayoutParams,
    private val container: FrameLayout,
    private val service: SidebarOverlayService,
    private val touchable: Boolean,
    private val flags: Int,
    private val fallback: x5.a_2
) : x5.a_2 {
    override fun invoke(): Any? {
        return SidebarOverlayService.applyAddOrUpdateView(
            ref,
            layoutParams,
            container,
            service,
            touchable,
            flags,
            fallback
        )
    }
}
