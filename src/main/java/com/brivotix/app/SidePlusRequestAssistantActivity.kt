package com.brivotix.app

import android.content.Intent
import android.os.Bundle

class SidePlusRequestAssistantActivity : h.k_2() {
    private val roleLauncher: e.c_2 =
        registerForActivityResult(androidx.fragment.app.T_2(2)) { result: e.a_2 -> onRoleResult(result) }

    private var launchedExternalSettings = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the request or settings screen was already launched, so it must not launch
        // again.
        if (savedInstanceState != null) return

        val intent = SidePlusDefaultAssistantIntents.roleRequestIntent(this)
        if (intent != null) {
            try {
                roleLauncher.a(intent)
                return
            } catch (_: Exception) {}
        }

        // Settings are tried when there is no role intent or it fails to start. If no settings
        // screen opens either, the activity closes at once.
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

    private fun onRoleResult(result: e.a_2) {
        finish()
    }

    override fun onStop() {
        super.onStop()
        // After handing off to settings, close once hidden, but not when stopping only for a
        // configuration change.
        if (launchedExternalSettings && !isChangingConfigurations) {
            finish()
        }
    }
}
