/*
 * Checks how the microphone and contacts permission modules route a runtime request through
 * MainActivity. The promise settles only when the activity reports the result. A request needs a
 * host activity resumed with ctx.onHostResume, and only one request may be pending at a time. The
 * answer is delivered by calling onRequestPermissionsResult with the request that Robolectric
 * recorded, as answer does. The last test shows that a pending request is rejected once a
 * recreated activity takes over, so the new request can go ahead.
 */
package com.brivotix.app

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PermissionModulesTest {
  private val app = RuntimeEnvironment.getApplication()
  private val ctx = ReactApplicationContext(app)
  /**
   * Built through setup so it is created, started and resumed like a real foreground activity.
   */
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

  /** Answers the activity's last permission request as the system would. */
  private fun answer(result: Int) {
    val req = shadowOf(activity).lastRequestedPermission
    // Reuses the recorded request code and permissions, so the module can match the answer to its
    // pending request. One result is given, for the single permission requested.
    activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, intArrayOf(result))
  }

  @Test
  fun micPermissionRequestResolvesAfterTheResultThroughMainActivity() {
    val module = SidePlusAudioPermissionModule(ctx)
    // Before any host activity is resumed, the request rejects at once with E_NO_ACTIVITY.
    assertEquals("E_NO_ACTIVITY", RecordingPromise().also(module::requestMicPermission).rejection)
    ctx.onHostResume(activity)
    val p = RecordingPromise().also(module::requestMicPermission)
    // The request stays pending until the result arrives.
    assertFalse(p.settled)
    // A second request while one is pending is refused with E_BUSY rather than replacing the
    // first.
    assertEquals("E_BUSY", RecordingPromise().also(module::requestMicPermission).rejection)
    answer(PackageManager.PERMISSION_GRANTED)
    assertEquals(true, p.value)

    // Once the permission is granted, both hasMicPermission and requestMicPermission resolve true
    // at once.
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    assertEquals(true, RecordingPromise().also(module::hasMicPermission).value)
    assertEquals(true, RecordingPromise().also(module::requestMicPermission).value)
  }

  @Test
  fun contactsPermissionRequestResolvesDeniedAfterTheResult() {
    val module = SidePlusContactsPermissionModule(ctx)
    ctx.onHostResume(activity)
    val p = RecordingPromise().also(module::requestContactsPermission)
    // The contacts module asks for READ_CONTACTS as the first requested permission.
    assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
    answer(PackageManager.PERMISSION_DENIED)
    // A denial resolves false rather than rejecting.
    assertEquals(false, p.value)
    assertEquals(false, RecordingPromise().also(module::hasContactsPermission).value)
  }

  @Test
  fun aRequestLeftOpenByARecreatedActivityDoesNotBlockTheNextOne() {
    val module = SidePlusContactsPermissionModule(ctx)
    ctx.onHostResume(activity)
    val first = RecordingPromise().also(module::requestContactsPermission)
    // The activity is recreated while the dialog is open, so the first result never comes.
    val recreated = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    ctx.onHostResume(recreated)
    val second = RecordingPromise().also(module::requestContactsPermission)
    // Starting a request on the new activity rejects the orphaned first one with E_INTERRUPTED,
    // instead of the second being refused as busy.
    assertEquals("E_INTERRUPTED", first.rejection)
    val req = shadowOf(recreated).lastRequestedPermission
    recreated.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
    assertEquals(true, second.value)
  }
}
