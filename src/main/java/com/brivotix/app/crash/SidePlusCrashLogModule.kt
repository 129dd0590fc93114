/*
 * Exposes the native crash-log queue to React Native. Each drain empties the store and resolves
 * the promise with the entries as an array of maps.
 */
package com.brivotix.app.crash

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableArray
import org.json.JSONArray

class SidePlusCrashLogModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "SidePlusCrashLog"

  @ReactMethod
  fun drainPendingCrashLogs(promise: Promise) {
    try {
      val arr = SidePlusCrashLogStore.drainPending(reactContext)
      promise.resolve(jsonArrayToWritable(arr))
    } catch (e: Exception) {
      // The store has already been emptied by now, so entries that fail conversion are not kept
      // for a later drain.
      promise.reject("E_CRASH_DRAIN", e.message, e)
    }
  }
}

/**
 * Converts each JSON entry into a bridge map. An element that is not a JSON object makes
 * getJSONObject throw, and the caller turns that into a rejection.
 */
private fun jsonArrayToWritable(arr: JSONArray): WritableArray {
  val out = com.facebook.react.bridge.Arguments.createArray()
  for (i in 0 until arr.length()) {
    val o = arr.getJSONObject(i)
    val map = com.facebook.react.bridge.Arguments.createMap()
    map.putString("id", o.optString("id", ""))
    // Bridge maps take numbers only as Int or Double, and epoch milliseconds overflow Int, so the
    // Long is sent as a Double. A missing timestamp becomes 0.
    map.putDouble("timestamp", o.optLong("timestamp", 0L).toDouble())
    map.putString("message", o.optString("message", ""))
    // stack, extra and source are left out of the map when absent or JSON null, rather than being
    // sent as empty strings.
    if (o.has("stack") && !o.isNull("stack")) {
      map.putString("stack", o.optString("stack"))
    }
    map.putBoolean("isFatal", o.optBoolean("isFatal", false))
    if (o.has("extra") && !o.isNull("extra")) {
      map.putString("extra", o.optString("extra"))
    }
    if (o.has("source") && !o.isNull("source")) {
      map.putString("source", o.optString("source"))
    }
    out.pushMap(map)
  }
  return out
}
