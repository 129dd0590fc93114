/*
 * Each invocation gets a session that never shows its own UI. Voice UI is disabled both at
 * construction and before onCreate, under a no-display theme. triggerAgent runs at both prepare
 * and show, and then the session hides and finishes itself.
 */
package com.brivotix.app

import android.content.Context
import android.service.voice.VoiceInteractionSession

class SidePlusVoiceInteractionSession(context: Context) : VoiceInteractionSession(context) {

    init {
        SidePlusPlatformHelper.disableVoiceUi(this)
        setTheme(android.R.style.Theme_NoDisplay)
    }

    override fun onCreate() {
        SidePlusPlatformHelper.disableVoiceUi(this)
        super.onCreate()
    }

    override fun onPrepareShow(args: android.os.Bundle?, showFlags: Int) {
        setUiEnabled(false)
        super.onPrepareShow(args, showFlags)
        SidePlusAssistantLauncher.triggerAgent(context.applicationContext)
    }

    override fun onShow(args: android.os.Bundle?, showFlags: Int) {
        super.onShow(args, showFlags)
        SidePlusAssistantLauncher.triggerAgent(context.applicationContext)
        // Errors from hide or finish are ignored, so teardown cannot throw out of onShow.
        try { hide() } catch (_: Exception) {}
        try { finish() } catch (_: Exception) {}
    }
}
