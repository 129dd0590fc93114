/*
 * Lets JavaScript check and request the RECORD_AUDIO permission. A request goes through the
 * current activity, which must be a PermissionAwareActivity. Its listener resolves the stored
 * promise with whether the first result was granted. The pending promise sits in the companion
 * object, along with weak references to the activity and context that started it, so only one
 * request is pending across all instances.
 */
package com.brivotix.app

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.content.PermissionChecker
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener
import java.lang.ref.WeakReference

class SidePlusAudioPermissionModule(
  private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {

  override fun getName() = "SidePlusAudioPermission"

  @ReactMethod
  fun hasMicPermission(promise: Promise) {
    // Checks without prompting; anything other than granted resolves false.
    val granted = PermissionChecker.checkSelfPermission(
      reactContext,
      Manifest.permission.RECORD_AUDIO,
    ) == PermissionChecker.PERMISSION_GRANTED
    promise.resolve(granted)
  }

  @ReactMethod
  fun requestMicPermission(promise: Promise) {
    val act = reactContext.currentActivity
    if (act == null) {
      promise.reject("E_NO_ACTIVITY", "No activity")
      return
    }

    // If the permission is already granted, the promise resolves true without showing a dialog.
    if (PermissionChecker.checkSelfPermission(
        reactContext,
        Manifest.permission.RECORD_AUDIO,
      ) == PermissionChecker.PERMISSION_GRANTED) {
      promise.resolve(true)
      return
    }

    // Only one request can be pending. The promise lives in the companion object, so every module
    // instance shares it. A flow left by an earlier activity or context is settled instead.
    if (permissionPromise != null) {
      // Origin is compared by identity, so only the same activity and context count as a
      // duplicate.
      if (permissionActivity?.get() === act && permissionContext?.get() === reactContext) {
        promise.reject("E_BUSY", "Permission flow already active")
        return
      }
      permissionPromise?.reject("E_INTERRUPTED", "Permission flow was interrupted")
      permissionPromise = null
    }

    val aware = act as? PermissionAwareActivity
    if (aware == null) {
      promise.reject(
        "E_NO_PERMISSION_AWARE_ACTIVITY",
        "Activity is not PermissionAwareActivity",
      )
      return
    }

    // State is stored before requestPermissions so the listener can find the promise; the weak
    // references do not keep the activity or context alive.
    permissionPromise = promise
    permissionActivity = WeakReference(act)
    permissionContext = WeakReference(reactContext)
    aware.requestPermissions(
      arrayOf(Manifest.permission.RECORD_AUDIO),
      REQ_MIC,
      PermissionListener { requestCode, _, grantResults ->
        if (requestCode != REQ_MIC) return@PermissionListener false
        // The field is cleared before the promise is settled, so the next request is not rejected
        // as busy.
        val p = permissionPromise
        permissionPromise = null
        // An empty result array, as when the dialog is cancelled, counts as denied.
        val granted =
          grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED
        p?.resolve(granted)
        true
      },
    )
  }

  companion object {
    /**
     * This request code lets the listener pick out this module's result.
     */
    private const val REQ_MIC = 9921

    /**
     * Volatile makes writes from one thread visible to reads on another.
     */
    @Volatile
    private var permissionPromise: Promise? = null
    @Volatile
    private var permissionActivity: WeakReference<Activity>? = null
    @Volatile
    private var permissionContext: WeakReference<ReactApplicationContext>? = null
  }
}
