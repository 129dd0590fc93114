/*
 * Returns a new SidePlusVoiceInteractionSession, built on this service's context, for every
 * session request.
 */
package com.brivotix.app

import android.os.Bundle
import android.service.voice.VoiceInteractionSession
import android.service.voice.VoiceInteractionSessionService

class SidePlusVoiceInteractionSessionService : VoiceInteractionSessionService() {
    override fun onNewSession(args: Bundle?): VoiceInteractionSession {
        return SidePlusVoiceInteractionSession(this)
    }
}
