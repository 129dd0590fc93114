/*
 * Exposes to JavaScript a check and a request for the contacts-read permission, each settling a
 * promise with a boolean. The check asks ContextCompat for the current grant state. The request
 * returns early when there is no current activity or the permission is already held; otherwise it
 * shows the system prompt through the activity's PermissionAwareActivity interface. The open
 * promise and weak references to the requesting activity and context sit in companion-object
 * fields, so every instance of the module shares one pending request, and the result callback
 * empties that slot before resolving.
 */
package com.brivotix.app

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.PermissionAwareActivity
import java.lang.ref.WeakReference

/**
 * Requests {@code READ_CONTACTS} via the current PermissionAwareActivity.
 */
class SidePlusContactsPermissionModule(
  private val reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "SidePlusContactsPermission"

  @ReactMethod
  fun hasContactsPermission(promise: Promise) {
    val granted =
        ContextCompat.checkSelfPermission(
            reactContext,
            Manifest.permission.READ_CONTACTS
        ) == PackageManager.PERMISSION_GRANTED
    promise.resolve(granted)
  }

  @ReactMethod
  fun requestContactsPermission(promise: Promise) {
    // With no activity there is nowhere to show the prompt, so the promise is rejected at once
    // instead of being left pending.
    val activity = reactContext.currentActivity
    if (activity == null) {
      promise.reject("E_NO_ACTIVITY", "No activity")
      return
    }
    // An already granted permission resolves true without showing a prompt or touching the shared
    // pending slot.
    if (ContextCompat.checkSelfPermission(
            reactContext,
            Manifest.permission.READ_CONTACTS
        ) == PackageManager.PERMISSION_GRANTED
    ) {
      promise.resolve(true)
      return
    }
    // The pending promise lives in one shared slot, so a second request while one is open from the
    // same activity and context is rejected; a flow left by an earlier activity or context is settled.
    if (permissionPromise != null) {
      if (permissionActivity?.get() === activity && permissionContext?.get() === reactContext) {
        promise.reject("E_BUSY", "Permission flow already active")
        return
      }
      permissionPromise?.reject("E_INTERRUPTED", "Permission flow was interrupted")
      permissionPromise = null
    }
    val aware = activity as? PermissionAwareActivity
    if (aware == null) {
      promise.reject("E_NO_PERMISSION_AWARE_ACTIVITY", "Activity is not PermissionAwareActivity")
      return
    }
    // The slot is filled only after every rejection path above, so it holds a promise only once a
    // system prompt is actually being requested.
    permissionPromise = promise
    permissionActivity = WeakReference(activity)
    permissionContext = WeakReference(reactContext)
    aware.requestPermissions(
        arrayOf(Manifest.permission.READ_CONTACTS),
        REQ_CONTACTS
    ) { requestCode, _, grantResults ->
      if (requestCode != REQ_CONTACTS) {
        false
      } else {
        // Taking the promise and clearing the slot before resolving frees the slot for the next
        // request.
        val p = permissionPromise
        permissionPromise = null
        // An empty result array counts as denied, and only the first entry is read because a
        // single permission was requested.
        val ok =
            grantResults.isNotEmpty() &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED
        p?.resolve(ok)
        true
      }
    }
  }

  companion object {
    /**
     * Request code that ties the callback's result to this module's request.
     */
    private const val REQ_CONTACTS = 9922

    /**
     * These live in the companion object, so they are shared by every module instance; the weak
     * references let the activity and context be collected while a request is still open.
     */
    @Volatile private var permissionPromise: Promise? = null
    @Volatile private var permissionActivity: WeakReference<Activity>? = null
    @Volatile private var permissionContext: WeakReference<ReactApplicationContext>? = null
  }
}
