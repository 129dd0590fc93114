package com.brivotix.app

/** Runnable that forwards its captured arguments to [SidebarOverlayModule]. */
class DeferredModuleCall(
    val timestampMillis: Long,
    val enabled: Boolean,
    val requestCode: Int,
    val callback: kotlin.jvm.internal.r_2
) : Runnable {
    /**
     * Arguments are fixed at construction, so each run repeats the same call.
     */
    override fun run() {
        SidebarOverlayModule.runDeferredCall(timestampMillis, enabled, requestCode, callback)
    }
}
