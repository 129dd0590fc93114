/*
 * Pushes agent log lines and new speech-session entries to JavaScript as React Native device
 * events. It uses whichever ReactApplicationContext was last given to register. Each emit does
 * nothing if no context is held or its React instance is inactive, and it swallows any error
 * raised while sending.
 */
package com.brivotix.app

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule

/** Emits agent debug lines and speech session events to JS when a React instance is active. */
object SidePlusAgentLogBridge {
  const val EVENT_DEBUG_LOG = "sideAgentDebugLog"
  const val EVENT_SESSION_ADDED = "essentialSpeechSessionAdded"

  /**
   * Volatile so that a context registered on one thread is seen by emitters running on other
   * threads.
   */
  @Volatile
  private var reactContext: ReactApplicationContext? = null

  fun register(context: ReactApplicationContext) {
    reactContext = context
  }

  fun unregister(context: ReactApplicationContext) {
    // The identity check stops a stale context from clearing a newer one registered after it.
    if (reactContext === context) {
      reactContext = null
    }
  }

  fun emit(level: String, message: String) {
    val ctx = reactContext ?: return
    if (!ctx.hasActiveReactInstance()) return
    try {
      val params = Arguments.createMap().apply {
        putString("level", level)
        putString("message", message)
      }
      ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(EVENT_DEBUG_LOG, params)
    } catch (_: Exception) {
    }
  }

  fun emitSessionAdded(entry: SidePlusEssentialSpeechHistory.Entry) {
    val ctx = reactContext ?: return
    if (!ctx.hasActiveReactInstance()) return
    try {
      val params = Arguments.createMap().apply {
        putString("id", entry.id)
        // The React map has no long type, so the timestamp travels as a double; whole milliseconds
        // stay exact up to 2^53.
        putDouble("timestampMs", entry.timestampMs.toDouble())
        putString("rawTranscript", entry.rawTranscript)
        putString("finalText", entry.finalText)
        // When there is no audio path, the key is left out entirely instead of being set to null.
        entry.audioPath?.let { putString("audioPath", it) }
      }
      ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(EVENT_SESSION_ADDED, params)
    } catch (_: Exception) {
    }
  }
}
