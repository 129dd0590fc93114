/*
 * Bridges assistant-related native state to JavaScript under the name SidePlusAssistant. It
 * reports whether the app holds the default assistant role and whether it may ask for it, and
 * opens a screen that asks for it. It also keeps an edge voice toggle in shared preferences, and
 * reads or clears speech history through SidePlusEssentialSpeechHistory. Each method that takes a
 * promise settles it once, resolving a value or rejecting with its own error code on any
 * exception. The log bridge registered at construction is unregistered in invalidate, so the
 * registration lasts exactly as long as this module.
 */
package com.brivotix.app

import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil

class SidePlusAssistantModule(
    private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {

    init {
        SidePlusAgentLogBridge.register(reactContext)
    }

    override fun getName() = "SidePlusAssistant"

    override fun invalidate() {
        SidePlusAgentLogBridge.unregister(reactContext)
        super.invalidate()
    }

    /**
     * Subscription calls from the JavaScript event emitter are accepted but not counted or stored.
     */
    @ReactMethod
    fun addListener(eventName: String) {
        // Intentionally empty.
    }

    @ReactMethod
    fun removeListeners(count: Int) {
        // Intentionally empty.
    }

    @ReactMethod
    fun isDefaultAssistant(promise: Promise) {
        try {
            // On Q and later the RoleManager decides; if the service is unavailable the app is
            // reported as not default.
            val isDefault = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val rm = reactContext.getSystemService(RoleManager::class.java)
                rm != null && rm.isRoleHeld(RoleManager.ROLE_ASSISTANT)
            } else {
                // Older releases compare the start of the "assistant" secure setting with this
                // package name; an unset setting is treated as not default.
                val assistant = Settings.Secure.getString(reactContext.contentResolver, "assistant") ?: ""
                assistant.startsWith(reactContext.packageName)
            }
            promise.resolve(isDefault)
        } catch (e: Exception) {
            promise.reject("E_ASSISTANT_CHECK", e.message, e)
        }
    }

    @ReactMethod
    fun canRequestAssistantRole(promise: Promise) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val rm = reactContext.getSystemService(RoleManager::class.java)
                promise.resolve(rm != null && rm.isRoleAvailable(RoleManager.ROLE_ASSISTANT))
            } else {
                // Before Q there is no assistant role to query, so this branch always answers
                // true.
                promise.resolve(true)
            }
        } catch (e: Exception) {
            promise.reject("E_ASSISTANT_ROLE", e.message, e)
        }
    }

    @ReactMethod
    fun openDefaultAssistantSettings(promise: Promise) {
        // The activity is started from the UI thread, and the promise settles inside that callback
        // rather than when this method returns.
        UiThreadUtil.runOnUiThread {
            try {
                val act = reactContext.currentActivity
                val base = act ?: reactContext
                val intent = Intent(base, SidePlusRequestAssistantActivity::class.java)
                // With no current activity the start falls back to the application context, and
                // Android requires FLAG_ACTIVITY_NEW_TASK for that.
                if (act == null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                base.startActivity(intent)
                promise.resolve(true)
            } catch (e: Exception) {
                promise.reject("E_ASSISTANT_SETTINGS", e.message, e)
            }
        }
    }

    @ReactMethod
    fun isEdgeVoiceEnabled(promise: Promise) {
        try {
            val prefs = reactContext.getSharedPreferences("sideplus_overlay", Context.MODE_PRIVATE)
            // Uses the same file and key as setEdgeVoiceEnabled; with no stored value the feature
            // reads as enabled.
            promise.resolve(prefs.getBoolean("agent_hold_enabled", true))
        } catch (e: Exception) {
            promise.reject("E_EDGE_VOICE", e.message, e)
        }
    }

    @ReactMethod
    fun setEdgeVoiceEnabled(enabled: Boolean, promise: Promise) {
        try {
            // apply writes to disk asynchronously, so the promise resolves before the write
            // finishes, though later reads in this process already see the new value.
            reactContext.getSharedPreferences("sideplus_overlay", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("agent_hold_enabled", enabled)
                .apply()
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("E_EDGE_VOICE", e.message, e)
        }
    }

    @ReactMethod
    fun clearEssentialSpeechHistory(promise: Promise) {
        try {
            SidePlusEssentialSpeechHistory.clear(reactContext)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("E_ESSENTIAL_SPEECH", e.message, e)
        }
    }

    @ReactMethod
    fun getEssentialSpeechHistory(promise: Promise) {
        try {
            val entries = SidePlusEssentialSpeechHistory.read(reactContext)
            val arr = Arguments.createArray()
            for (entry in entries) {
                val map = Arguments.createMap()
                map.putString("id", entry.id)
                // The bridge map has no long type, so the timestamp is sent as a double; whole
                // numbers up to 2^53 convert exactly.
                map.putDouble("timestampMs", entry.timestampMs.toDouble())
                map.putString("rawTranscript", entry.rawTranscript)
                map.putString("finalText", entry.finalText)
                // When there is no audio path the key is left out, so JavaScript sees it as
                // missing rather than null.
                if (entry.audioPath != null) {
                    map.putString("audioPath", entry.audioPath)
                }
                arr.pushMap(map)
            }
            promise.resolve(arr)
        } catch (e: Exception) {
            promise.reject("E_ESSENTIAL_SPEECH", e.message, e)
        }
    }
}
