/*
 * Exposes PocketStore items to React Native JS as the module "SidePlusPocket". Promise-based
 * methods read, remove, clear, open and share items. A SharedPreferences listener emits
 * "pocketUpdated" whenever the items or their timestamp change. The listener is registered in init
 * and unregistered in invalidate, so those two must stay paired. Each promise method rejects with
 * "E_POCKET" on any exception.
 */
package com.brivotix.app

import android.content.Context
import android.content.SharedPreferences
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.modules.core.DeviceEventManagerModule

class SidePlusPocketModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  private val appContext: Context = reactContext.applicationContext

  // Notifies JS whenever the stored items or their timestamp change.
  private val prefsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
    if (key == "items_json" || key == "last_updated_ms") {
      emitPocketUpdated()
    }
  }

  init {
    appContext
      .getSharedPreferences("sideplus_pocket", Context.MODE_PRIVATE)
      .registerOnSharedPreferenceChangeListener(prefsListener)
  }

  override fun getName(): String = "SidePlusPocket"

  /**
   * No-op methods that React Native's JS event emitter expects a native module to provide.
   */
  @ReactMethod
  fun addListener(eventName: String) {}

  @ReactMethod
  fun removeListeners(count: Int) {}

  /**
   * Failures are swallowed so that super.invalidate still runs.
   */
  override fun invalidate() {
    try {
      appContext
        .getSharedPreferences("sideplus_pocket", Context.MODE_PRIVATE)
        .unregisterOnSharedPreferenceChangeListener(prefsListener)
    } catch (_: Exception) {}
    super.invalidate()
  }

  private fun emitPocketUpdated() {
    // Emitting is skipped when no JS instance is running. The event carries no data, so JS must
    // call getItems to see what changed.
    if (!reactContext.hasActiveReactInstance()) return
    try {
      reactContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(EVENT_POCKET_UPDATED, null)
    } catch (_: Exception) {}
  }

  @ReactMethod
  fun getItems(promise: Promise) {
    try {
      val items = PocketStore.readItemsList(appContext)
      promise.resolve(itemsToWritableArray(items))
    } catch (e: Exception) {
      promise.reject("E_POCKET", e.message, e)
    }
  }

  @ReactMethod
  fun getEnabled(promise: Promise) {
    try {
      promise.resolve(PocketStore.isEnabled(appContext))
    } catch (e: Exception) {
      promise.reject("E_POCKET", e.message, e)
    }
  }

  @ReactMethod
  fun getLastUpdatedMs(promise: Promise) {
    try {
      // Converted to Double because the bridge has no 64-bit integer type; millisecond timestamps
      // still fit exactly.
      promise.resolve(PocketStore.lastUpdatedMs(appContext).toDouble())
    } catch (e: Exception) {
      promise.reject("E_POCKET", e.message, e)
    }
  }

  @ReactMethod
  fun setEnabled(enabled: Boolean) {
    PocketStore.setEnabled(appContext, enabled)
  }

  @ReactMethod
  fun removeItem(id: String, promise: Promise) {
    try {
      promise.resolve(PocketStore.removeItem(appContext, id))
    } catch (e: Exception) {
      promise.reject("E_POCKET", e.message, e)
    }
  }

  @ReactMethod
  fun clearAll(promise: Promise) {
    try {
      PocketStore.clearAll(appContext)
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("E_POCKET", e.message, e)
    }
  }

  @ReactMethod
  fun openItem(id: String, promise: Promise) {
    try {
      // Passes the foreground activity when one exists, otherwise the application context.
      val activity = reactContext.currentActivity
      promise.resolve(PocketStore.openItem(activity ?: appContext, id))
    } catch (e: Exception) {
      promise.reject("E_POCKET", e.message, e)
    }
  }

  @ReactMethod
  fun shareItems(ids: ReadableArray, promise: Promise) {
    try {
      val idList = ArrayList<String>(ids.size())
      for (i in 0 until ids.size()) {
        // Null or blank ids are dropped and the rest trimmed, e.g. [" a ", "", null] → ["a"].
        val id = ids.getString(i)?.trim().orEmpty()
        if (id.isNotEmpty()) idList.add(id)
      }
      val activity = reactContext.currentActivity
      promise.resolve(PocketStore.shareItems(activity ?: appContext, idList))
    } catch (e: Exception) {
      promise.reject("E_POCKET", e.message, e)
    }
  }

  companion object {
    const val EVENT_POCKET_UPDATED = "pocketUpdated"

    private fun itemsToWritableArray(items: List<PocketStore.PocketItem>) = Arguments.createArray().apply {
      for (item in items) pushMap(toWritableMap(item))
    }

    /**
     * Null optional strings become "" so JS always sees string fields; numeric fields travel as
     * doubles.
     */
    private fun toWritableMap(item: PocketStore.PocketItem) = Arguments.createMap().apply {
      putString("id", item.id)
      putString("kind", item.kind)
      putString("mimeType", item.mimeType)
      putString("title", item.title)
      putString("text", item.text ?: "")
      putString("fileName", item.fileName ?: "")
      putString("filePath", item.filePath ?: "")
      putDouble("sizeBytes", item.sizeBytes.toDouble())
      putDouble("createdAt", item.createdAt.toDouble())
    }
  }
}
