/*
 * Plays short UI sounds requested from JS by key. Each key is looked up in a fixed map of raw
 * resources, and playback by UiSonificationPlayer is posted to the main looper.
 */
package com.brivotix.app

import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * Plays UI sounds from res/raw on the main thread via [Handler].
 */
class SidePlusUiSoundsModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * Bound to the main looper, so posted playback always runs on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun getName() = "SidePlusUiSounds"

    @ReactMethod
    fun play(key: String) {
        // Unknown keys are ignored silently. For example, play("foo") does nothing and reports no
        // error.
        val resId = SOUND_RES[key] ?: return
        // play returns as soon as the playback is queued, before the sound starts.
        mainHandler.post {
            UiSonificationPlayer.playRaw(reactApplicationContext, resId)
        }
    }

    companion object {
        /** Sound keys used from JS, mapped to raw resource ids. */
        private val SOUND_RES: Map<String, Int> = mapOf(
            "essentialAdd" to R.raw.ui_essential_add,
            "addingTool" to R.raw.ui_adding_tool,
            "removingTool" to R.raw.ui_removing_tool,
            "buyingPrem" to R.raw.ui_buying_prem,
            "openingApp" to R.raw.ui_opening_app,
            "logoSplash" to R.raw.ui_logo_splash,
            "navigation" to R.raw.ui_navigation,
            "turnOn" to R.raw.ui_turn_on,
            "turnOff" to R.raw.ui_turn_off,
            "noPrem" to R.raw.ui_no_prem,
            "audioflowOn" to R.raw.audioflow_on,
            "audioflowOff" to R.raw.audioflow_off,
        )
    }
}
