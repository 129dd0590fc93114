package com.brivotix.app

import android.content.Context
import android.content.Intent

/**
 * Host-side capture bridge for the Speechmatics path.
 *
 * Launches [SpeechmaticsCaptureActivity], which records PCM16 to a temporary WAV file
 * and delivers its path (or null) to the registered callback.
 */
object SpeechmaticsCaptureBridge {

    @Volatile private var callback: ((String?) -> Unit)? = null
    @Volatile private var rmsCallback: ((Float) -> Unit)? = null
    @Volatile private var stopRequested: Boolean = false

    /**
     * Replaces any pending callback, and the replaced one is never invoked. Resetting
     * stopRequested keeps an old stop from ending the new capture.
     */
    fun requestCapture(context: Context, cb: (String?) -> Unit, onRms: ((Float) -> Unit)? = null) {
        callback = cb
        rmsCallback = onRms
        stopRequested = false
        val intent = Intent(context, SpeechmaticsCaptureActivity::class.java).apply {
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
            )
        }
        context.startActivity(intent)
    }

    /**
     * The capture loop checks this after each read. A stopped capture still delivers its file.
     */
    fun requestStopCapture() {
        stopRequested = true
    }

    fun isStopRequested(): Boolean = stopRequested

    /**
     * Callbacks are cleared before invoking, so each request gets at most one result and later
     * level updates are dropped.
     */
    fun deliverResult(pathOrNull: String?) {
        val cb = callback
        callback = null
        rmsCallback = null
        stopRequested = false
        try {
            cb?.invoke(pathOrNull)
        } catch (_: Exception) {
            // callback delivery must never crash host side
        }
    }

    fun deliverRms(rms: Float) {
        val cb = rmsCallback
        try {
            cb?.invoke(rms)
        } catch (_: Exception) {
        }
    }
}
