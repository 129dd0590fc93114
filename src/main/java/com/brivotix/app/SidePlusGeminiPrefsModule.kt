/*
 * Stores the AI provider, the model choices, the speech-to-text choices and their API keys in the
 * private "sideplus_gemini" preferences, and passes them to React Native. getConfig returns every
 * field, using a default for any field never saved. setConfig always overwrites every field in a
 * single write. Both directions reduce sttQuality to "standard" or "enhanced", and setConfig
 * clamps audioFlowIntensity to 0–100 before saving it.
 */
package com.brivotix.app

import android.content.Context
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * Exposes the Gemini, on-device model and speech-to-text settings to React Native.
 */
class SidePlusGeminiPrefsModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName() = "SidePlusGeminiPrefs"

    private fun prefs() = reactContext.getSharedPreferences("sideplus_gemini", Context.MODE_PRIVATE)

    @ReactMethod
    fun getConfig(promise: Promise) {
        try {
            val p = prefs()
            promise.resolve(
                Arguments.createMap().apply {
                    // getString's return type is nullable in Kotlin, so the elvis fallback
                    // guarantees the bridge map always receives a non-null string.
                    putString("apiKey", p.getString("apiKey", "") ?: "")
                    putString("modelId", p.getString("modelId", "") ?: "")
                    putString("aiProvider", p.getString("aiProvider", "cloud") ?: "cloud")
                    putString("onDeviceModelPath", p.getString("onDeviceModelPath", "") ?: "")
                    putString("parakeetModelDir", p.getString("parakeetModelDir", "") ?: "")
                    putString("sttProvider", p.getString("sttProvider", "android") ?: "android")
                    putString("speechmaticsApiKey", p.getString("speechmaticsApiKey", "") ?: "")
                    // Any stored value other than "standard", including unknown strings, is
                    // reported as "enhanced".
                    putString(
                        "sttQuality",
                        if ((p.getString("sttQuality", "enhanced") ?: "enhanced") == "standard") "standard" else "enhanced",
                    )
                    // Returns 50 when no intensity has been saved yet.
                    putInt("audioFlowIntensity", p.getInt("audioFlowIntensity", 50))
                },
            )
        } catch (e: Exception) {
            promise.reject("E_GEMINI_PREFS", e.message, e)
        }
    }

    /**
     * Replaces everything rather than merging, so the caller must send the current values for any
     * field it does not mean to change. Empty strings are stored as they are.
     */
    @ReactMethod
    fun setConfig(
        apiKey: String,
        modelId: String,
        aiProvider: String,
        onDeviceModelPath: String,
        parakeetModelDir: String,
        sttProvider: String,
        speechmaticsApiKey: String,
        sttQuality: String,
        audioFlowIntensity: Double,
    ) {
        val quality = if (sttQuality == "standard") "standard" else "enhanced"
        // JavaScript numbers arrive as Double, and toInt truncates toward zero: 49.9 becomes 49,
        // 250 is clamped to 100, and NaN becomes 0.
        val intensity = audioFlowIntensity.toInt().coerceIn(0, 100)
        // One editor holds all nine fields, so they are applied together; apply() writes to disk
        // in the background and returns immediately.
        prefs().edit()
            .putString("apiKey", apiKey)
            .putString("modelId", modelId)
            .putString("aiProvider", aiProvider)
            .putString("onDeviceModelPath", onDeviceModelPath)
            .putString("parakeetModelDir", parakeetModelDir)
            .putString("sttProvider", sttProvider)
            .putString("speechmaticsApiKey", speechmaticsApiKey)
            .putString("sttQuality", quality)
            .putInt("audioFlowIntensity", intensity)
            .apply()
    }
}
