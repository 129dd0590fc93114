/*
 * Runs the React Native overlay module under Robolectric and reads each outcome from a
 * RecordingPromise. Every call goes through call, which drains the main looper so posted work
 * settles first. Tests then check the value or rejection code, or the activity or service the
 * shadow application recorded as started.
 */
package com.brivotix.app

import android.app.Activity
import android.app.AppOpsManager
import android.app.Application
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.provider.Settings
import com.brivotix.app.clipboard.SidePlusClipboardCaptureStore
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SidebarOverlayModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val ctx = ReactApplicationContext(app)
  private val module = SidebarOverlayModule(ctx)

  private fun call(f: (RecordingPromise) -> Unit) = RecordingPromise().also(f).also { shadowOf(Looper.getMainLooper()).idle() }

  @Test
  fun reviewRequestRunsOnTheStandInOnceAnActivityIsShown() {
    assertEquals("E_NO_ACTIVITY", call(module::requestReview).rejection)
    // onHostResume gives the context a current activity, which the second request needs; the first
    // request, made with none, was rejected.
    ctx.onHostResume(Robolectric.buildActivity(Activity::class.java).setup().get())
    assertEquals(true, call(module::requestReview).value)
  }

  @Test
  fun permissionChecksReadTheSystemAndOpenCallsStartTheSettingsScreens() {
    assertEquals(false, call(module::canDrawOverlays).value)
    ShadowSettings.setCanDrawOverlays(true)
    assertEquals(true, call(module::canDrawOverlays).value)

    assertEquals(true, call(module::hasWriteSettingsPermission).value)
    assertEquals(true, call(module::openWriteSettingsPermission).value)
    // With the write-settings app op set to errored, both the check and the open call resolve
    // false, and open starts the manage screen scoped to this package by a package URI.
    shadowOf(app.getSystemService(AppOpsManager::class.java))
      .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED)
    assertEquals(false, call(module::hasWriteSettingsPermission).value)
    assertEquals(false, call(module::openWriteSettingsPermission).value)
    val write = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, write.action)
    assertEquals(Uri.parse("package:${app.packageName}"), write.data)

    // An empty enabled-listeners setting lists no listener, so the check resolves false and open
    // starts the listener settings screen.
    Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", "")
    assertEquals(false, call(module::hasNotificationListenerPermission).value)
    assertEquals(false, call(module::openNotificationListenerSettings).value)
    assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(app).nextStartedActivity.action)
  }

  @Test
  fun clipboardCapturesAreDrainedNewestFirstOnceAndHistoryCanBeTurnedOff() {
    // The spaces around first are expected to be trimmed, and rows come back newest first; the
    // second drain is empty because a drain removes what it returns.
    SidePlusClipboardCaptureStore.appendTextCapture(app, " first ")
    SidePlusClipboardCaptureStore.appendTextCapture(app, "second")
    val rows = (call(module::drainOverlayClipboardCaptures).value as WritableArray).toArrayList()
    assertEquals(listOf("second", "first"), rows.map { (it as ReadableMap).toHashMap()["text"] })
    assertEquals(0, (call(module::drainOverlayClipboardCaptures).value as WritableArray).size())
    module.setClipboardHistoryEnabled(false)
    assertEquals(false, SidePlusClipboardCaptureStore.isEnabled(app))
  }

  @Test
  fun afterAFlaggedPremiumStateTheModuleReadsTheServiceAsDisabled() {
    ShadowSettings.setCanDrawOverlays(true)
    // Overlay permission and the service-enabled flag are both set here, so the test expects the
    // flagged premium state synced next (sixth argument true) to be what keeps previewExpandedDock
    // from starting the service.
    app.getSharedPreferences("sideplus_overlay", 0).edit().putBoolean("sidebar_service_enabled", true).commit()
    PremiumModule(ctx).syncPremiumState(false, "a", "f", 1.0, "t", true, 0.0)
    module.previewExpandedDock(100)
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(null, shadowOf(app).nextStartedService)
  }
}
