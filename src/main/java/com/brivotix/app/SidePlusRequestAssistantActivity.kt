/*
 * Asks the system to make the app the default assistant, then closes. It launches the role request
 * and finishes when a result returns. If that intent is missing or fails, it opens the first
 * fallback settings screen that starts.
 */
package com.brivotix.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle

class SidePlusRequestAssistantActivity : Activity() {
    private var launchedExternalSettings = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A restored instance has already made its request, so it does nothing more.
        if (savedInstanceState != null) return

        val intent = SidePlusDefaultAssistantIntents.roleRequestIntent(this)
        if (intent != null) {
            try {
                startActivityForResult(intent, 0)
                return
            } catch (_: Exception) {}
        }

        launchedExternalSettings = openFallbackAssistantSettings()
        if (!launchedExternalSettings) {
            finish()
        }
    }

    private fun openFallbackAssistantSettings(): Boolean {
        for (fallback in SidePlusDefaultAssistantIntents.fallbackSettingsIntents()) {
            try {
                startActivity(Intent(fallback))
                return true
            } catch (_: Exception) {}
        }
        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        finish()
    }

    override fun onStop() {
        super.onStop()
        // Finishes once the settings screen hides it, but not during a configuration change.
        if (launchedExternalSettings && !isChangingConfigurations) {
            finish()
        }
    }
}
