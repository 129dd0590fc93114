/*
 * Starts the agent through the sidebar overlay service, dropping triggers that arrive within 800
 * ms of the last accepted one. The return value tells whether this call sent the start request.
 */
package com.brivotix.app

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock

/**
 * Asks [SidebarOverlayService] to start the agent, ignoring repeated triggers within [DEBOUNCE_MS].
 */
object SidePlusAssistantLauncher {

    private const val DEBOUNCE_MS = 800L

    @Volatile
    private var lastTriggerMs = 0L

    fun triggerAgent(context: Context): Boolean {
        val now = SystemClock.elapsedRealtime()
        // The check and the update run under one lock, so two triggers in quick succession cannot
        // both pass.
        synchronized(this) {
            if (now - lastTriggerMs < DEBOUNCE_MS) return false
            lastTriggerMs = now
        }
        val app = context.applicationContext
        val intent = Intent(app, SidebarOverlayService::class.java).apply {
            action = "com.brivotix.app.action.START_AGENT"
        }
        // From API 26 the service must be started as a foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            app.startForegroundService(intent)
        } else {
            app.startService(intent)
        }
        return true
    }
}
