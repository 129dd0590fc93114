/*
 * Answers every recognition request with an error: starting reports the language as unavailable,
 * while stopping or cancelling reports a client error, so nothing is ever recognized.
 */
package com.brivotix.app

import android.content.Intent
import android.speech.RecognitionService
import android.speech.SpeechRecognizer

/** Minimal system-voice provider that rejects every request. */
class SidePlusRecognitionService : RecognitionService() {
    override fun onStartListening(recognizerIntent: Intent, listener: Callback) {
        listener.error(SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE)
    }

    override fun onStopListening(listener: Callback) {
        listener.error(SpeechRecognizer.ERROR_CLIENT)
    }

    override fun onCancel(listener: Callback) {
        listener.error(SpeechRecognizer.ERROR_CLIENT)
    }
}
