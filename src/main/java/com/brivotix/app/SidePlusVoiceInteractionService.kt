/*
 * Runs as the device's voice interaction service. Once ready, it stops sessions from receiving
 * assist data or screenshots and, on newer platforms, turns off the invocation effect. It then
 * calls SidePlusAssistantLauncher.triggerAgent each time a session is about to be shown.
 */
package com.brivotix.app

import android.os.Build
import android.os.Bundle
import android.service.voice.VoiceInteractionService
import android.service.voice.VoiceInteractionSession

class SidePlusVoiceInteractionService : VoiceInteractionService() {

    override fun onReady() {
        super.onReady()
        setDisabledShowContext(
            VoiceInteractionSession.SHOW_WITH_ASSIST or
            VoiceInteractionSession.SHOW_WITH_SCREENSHOT
        )
        disableInvocationEffectIfSupported()
    }

    override fun onPrepareToShowSession(args: Bundle, flags: Int) {
        super.onPrepareToShowSession(args, flags)
        SidePlusAssistantLauncher.triggerAgent(this)
    }

    // The method is looked up reflectively since it is only present on newer platform versions.
    private fun disableInvocationEffectIfSupported() {
        // Below SDK 36 the lookup is skipped, and any reflection failure is swallowed so onReady
        // still completes.
        if (Build.VERSION.SDK_INT >= 36) {
            try {
                val method = SidePlusVoiceInteractionService::class.java
                    .getMethod("setInvocationEffectEnabled", Boolean::class.javaPrimitiveType)
                method.invoke(this, false)
            } catch (_: Exception) {
            }
        }
    }
}
