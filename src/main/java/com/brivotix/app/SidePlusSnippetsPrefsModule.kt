/*
 * Stores the Snippets settings sent from JS in a private SharedPreferences file and reads them
 * back as a map. setConfig writes all four values in one edit, then tells
 * SidePlusAccessibilityService to reload from those preferences. getConfig returns stored values,
 * or defaults when they are unset.
 */
package com.brivotix.app

import android.content.Context
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap

/**
 * Persists Snippets config (JSON array + flags) for [com.brivotix.app.SidePlusAccessibilityService].
 */
class SidePlusSnippetsPrefsModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    companion object {
        const val PREFS_NAME = "sideplus_snippets"
        const val KEY_ENABLED = "enabled"
        const val KEY_CASE_SENSITIVE = "caseSensitive"
        const val KEY_APPLY_TO_AUDIO_FLOW = "applyToAudioFlow"
        const val KEY_SNIPPETS_JSON = "snippetsJson"
    }

    override fun getName() = "SidePlusSnippetsPrefs"

    private fun prefs() =
        reactContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    @ReactMethod
    fun setConfig(enabled: Boolean, caseSensitive: Boolean, applyToAudioFlow: Boolean, snippetsJson: String) {
        // apply updates the in-memory preferences at once and writes to disk later, so the refresh
        // below already sees the new values in this process.
        prefs().edit()
            .putBoolean(KEY_ENABLED, enabled)
            .putBoolean(KEY_CASE_SENSITIVE, caseSensitive)
            .putBoolean(KEY_APPLY_TO_AUDIO_FLOW, applyToAudioFlow)
            .putString(KEY_SNIPPETS_JSON, snippetsJson)
            .apply()
        // setConfig has no promise, so JS learns of neither success nor failure.
        SidePlusAccessibilityService.refreshSnippetConfigFromPrefs()
    }

    @ReactMethod
    fun getConfig(promise: Promise) {
        try {
            val p = prefs()
            val map: WritableMap = Arguments.createMap()
            // Defaults when unset: enabled is true, caseSensitive and applyToAudioFlow are false,
            // and the snippets JSON is "[]".
            map.putBoolean(KEY_ENABLED, p.getBoolean(KEY_ENABLED, true))
            map.putBoolean(KEY_CASE_SENSITIVE, p.getBoolean(KEY_CASE_SENSITIVE, false))
            map.putBoolean(KEY_APPLY_TO_AUDIO_FLOW, p.getBoolean(KEY_APPLY_TO_AUDIO_FLOW, false))
            // getString is nullable, so the elvis operator also guarantees "[]" here.
            map.putString(KEY_SNIPPETS_JSON, p.getString(KEY_SNIPPETS_JSON, "[]") ?: "[]")
            promise.resolve(map)
        } catch (e: Exception) {
            promise.reject("E_SNIPPETS_PREFS", e.message, e)
        }
    }
}
