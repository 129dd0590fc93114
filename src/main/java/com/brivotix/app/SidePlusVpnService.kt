/*
 * A VPN service that publishes its live instance through a volatile companion field and reports
 * revocation to the overlay service. The extension below then stops this service on the overlay's
 * main handler, doing nothing if no overlay instance exists.
 */
package com.brivotix.app

import android.content.Intent
import android.net.VpnService

class SidePlusVpnService : VpnService() {

    companion object {
        @Volatile
        var instance: SidePlusVpnService? = null
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        instance = this
        return START_STICKY
    }

    override fun onRevoke() {
        // The identity check keeps an instance being torn down from clearing a newer one.
        if (instance === this) instance = null
        SidebarOverlayService.onVpnRevoked()
        super.onRevoke()
    }

    override fun onDestroy() {
        if (instance === this) instance = null
        super.onDestroy()
    }

    @Suppress("unused")
    fun newBuilder(): Builder = Builder()
}

/** The system revoked the VPN (another VPN or the user): the overlay service makes sure it is stopped. */
fun SidebarOverlayService.Companion.onVpnRevoked() {
    val svc = instance ?: return
    svc.mainHandler.post { svc.stopService(Intent(svc, SidePlusVpnService::class.java)) }
}
