/*
 * Screen broadcast receiver for the overlay: screen-off hides it at once, while screen-on and
 * user-present work is posted to the service's main handler. Both recheck trial expiry; screen-on
 * reveals the edge bar only when unlocked, and unlock first syncs the overlay with the access
 * state.
 */
package com.brivotix.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

internal class KeyguardStateReceiver(private val service: SidebarOverlayService) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        when (intent?.action) {
            Intent.ACTION_SCREEN_OFF -> service.hideOverlayForScreenOff()
            Intent.ACTION_SCREEN_ON -> service.mainHandler.post { handleScreenOn(service) }
            Intent.ACTION_USER_PRESENT -> service.mainHandler.post { handleUserPresent(service) }
        }
    }

    private companion object {
        fun handleScreenOn(service: SidebarOverlayService) {
            service.scheduleTrialExpiryCheck()
            if (service.isDeviceLocked()) {
                // While locked, the overlay stays attached but invisible.
                service.overlayRoot?.alpha = 0f
                return
            }
            service.revealEdgeBarOnScreenWake()
        }

        fun handleUserPresent(service: SidebarOverlayService) {
            service.scheduleTrialExpiryCheck()
            service.syncOverlayWithAccessState()
            service.revealEdgeBarOnScreenWake(true)
        }
    }
}
