/*
 * Tests the edge handles and docks that the overlay service shows in response to the outside
 * world. These are media sessions, other apps' download notifications, battery broadcasts for
 * Bluetooth devices, screen and keyguard changes, and VPN revocation. Notifications reach the
 * service through SidePlusMediaNotificationListener, which tests start by hand and feed with post;
 * the scan runs on its own thread, so waitFor polls while moving the main looper. Private view
 * state is read by reflection through field, and media keys are read back from the shadow
 * AudioManager. progressReadingRules calls computePostedDownloadProgress and isIgnoredVideoPackage
 * directly, without the overlay.
 */
package com.brivotix.app

import android.Manifest
import android.app.Application
import android.app.KeyguardManager
import android.app.Notification
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.service.notification.StatusBarNotification
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.brivotix.app.overlay.readActiveMediaProgress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowSettings
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MediaHandlesTest {
  private val app: Application get() = RuntimeEnvironment.getApplication()

  @Before
  fun grantOverlayAndTrial() {
    // Overlay permission and a trial ending a day from now let the service show its premium
    // features.
    ShadowSettings.setCanDrawOverlays(true)
    app.getSharedPreferences("sideplus_premium", Context.MODE_PRIVATE).edit()
      .putLong("trialEndsAt", System.currentTimeMillis() + 86_400_000L).commit()
  }

  /**
   * Builds the dock's tool list, e.g. dockTools("progress") stores [{"tool":"progress"}].
   */
  private fun dockTools(vararg ids: String) = app.getSharedPreferences("sideplus_overlay", Context.MODE_PRIVATE).edit()
    .putString("shortcuts_json", ids.joinToString(",", "[", "]") { "{\"tool\":\"$it\"}" }).commit()

  /**
   * Sets each named overlay preference to true, leaving all others as they are.
   */
  private fun prefs(vararg on: String) =
    app.getSharedPreferences("sideplus_overlay", Context.MODE_PRIVATE).edit().apply { on.forEach { putBoolean(it, true) } }.commit()

  private fun startService(): SidebarOverlayService {
    val svc = Robolectric.buildService(SidebarOverlayService::class.java).create().startCommand(0, 0).get()
    idle(100)
    return svc
  }

  /**
   * onListenerConnected is called by hand, since building the service does not bind it as a
   * listener.
   */
  private fun startListener(): SidePlusMediaNotificationListener =
    Robolectric.buildService(SidePlusMediaNotificationListener::class.java).create().get().also { it.onListenerConnected() }

  private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  /** Posts [n] from [pkg] as the listener's active notification (past the 1.5 s scan throttle); the scan runs on its own thread. */
  private fun post(listener: SidePlusMediaNotificationListener, pkg: String, n: Notification): StatusBarNotification {
    idle(1_600)
    // Cancels whatever is active first, so single() below sees only the new notification.
    listener.activeNotifications.forEach { listener.cancelNotification(it.key) }
    shadowOf(listener).addActiveNotification(pkg, 7, n)
    val sbn = listener.activeNotifications.single()
    listener.onNotificationPosted(sbn)
    idle(100)
    return sbn
  }

  /**
   * Polls up to 500 times, sleeping 20 ms and moving the looper 10 ms each time, about 10 s of
   * real time, then fails.
   */
  private fun waitFor(done: () -> Boolean) {
    repeat(500) { if (done()) return; Thread.sleep(20); idle(10) }
    throw AssertionError("timed out")
  }

  /**
   * Reads a private field by reflection, so tests can check view state that has no getter.
   */
  private fun field(target: Any, name: String): Any? =
    target.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(target)

  /**
   * Builds a notification with a progress bar out of 100 and the given title.
   */
  private fun download(text: String, progress: Int, indeterminate: Boolean = false) =
    Notification.Builder(app, "d").setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle(text)
      .setProgress(100, progress, indeterminate).build()

  /** A playing session (40 of 100 s, "Song") the session manager lists, with notification access granted. */
  private fun playingSession(): MediaSession {
    // Listing the listener in enabled_notification_listeners is how the platform records that
    // notification access was granted.
    Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
      ComponentName(app, SidePlusMediaNotificationListener::class.java).flattenToString())
    val session = MediaSession(app, "player")
    val controller = session.controller
    // Playing at 40,000 ms with speed 1, so the edge view has both a position and the playing
    // flag.
    shadowOf(controller).setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 40_000L, 1f).build())
    shadowOf(controller).setMetadata(MediaMetadata.Builder().putLong(MediaMetadata.METADATA_KEY_DURATION, 100_000L)
      .putString(MediaMetadata.METADATA_KEY_TITLE, "Song").build())
    // Adding the controller makes the session manager list this session as active.
    shadowOf(app.getSystemService(MediaSessionManager::class.java)).addController(controller)
    return session
  }

  private fun postMedia(session: MediaSession) = post(startListener(), "com.example.player",
    Notification.Builder(app, "m").setSmallIcon(android.R.drawable.ic_media_play)
      .setStyle(Notification.MediaStyle().setMediaSession(session.sessionToken)).build())

  private fun mediaKeys() = shadowOf(app.getSystemService(AudioManager::class.java)).dispatchedMediaKeyEvents.map { it.keyCode }

  @Test
  fun aPostedMediaSessionShowsEdgeProgressAndASwipeOpensTheDockWhosePlayPauseSendsTheKey() {
    prefs("media_edge_progress_enabled", "media_edge_swipe_opens_controller")
    val session = playingSession()
    val svc = startService()
    // Before any media notification arrives the service reports no active media, even though the
    // session exists.
    assertNull(svc.readActiveMediaProgress())

    postMedia(session)
    val view = svc.edgeBarMediaProgressView!!
    assertEquals(View.VISIBLE, view.visibility)
    assertTrue(field(view, "playing") as Boolean)
    assertEquals(100_000L, field(view, "durationMs"))
    assertEquals("Song", svc.readActiveMediaProgress()!!.title)

    // A swipe inland from the right edge bar opens the controller dock instead of the dock.
    val root = svc.overlayRoot!!
    // The swipe starts 2 px from the right edge at half the root's height.
    val (x, y) = root.width - 2f to root.height / 2f
    fun swipe() {
      val t = SystemClock.uptimeMillis()
      root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
      // The up comes 80 ms later and 200 px further left, a quick move inland from the edge.
      root.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x - 200f, y, 0))
      idle(1_000)
    }
    swipe()
    // The swipe opens the controller dock but does not expand the regular dock.
    assertFalse(svc.expanded)
    val dock = svc.mediaControllerDockView!!
    val playPause = dock.findViewWithTag<ImageView>("media_play_pause")
    // The session is playing, so the toggle offers Pause.
    assertEquals("Pause", playPause.contentDescription)
    playPause.performClick()
    // The single click is expected to show up as two dispatched pause events.
    assertEquals(listOf(KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_PAUSE), mediaKeys())

    // A touch outside hides the dock; the next swipe opens it again.
    val t = SystemClock.uptimeMillis()
    // ACTION_OUTSIDE is what a window receives when a touch lands outside it.
    root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_OUTSIDE, 0f, 0f, 0))
    idle(1_000)
    assertNull(svc.mediaControllerDockView)
    swipe()
    assertNotNull(svc.mediaControllerDockView)
    session.release()
  }

  @Test
  fun theCutoutStyleRingsTheCutoutAndItsTapOpensTheTopDock() {
    // The cutout style replaces the edge-bar controller with a ring around the cutout.
    app.getSharedPreferences("sideplus_overlay", Context.MODE_PRIVATE).edit().putString("media_controller_style", "cutout").commit()
    val session = playingSession()
    val svc = startService()
    postMedia(session)
    val ring = svc.mediaCutoutHost!!
    assertTrue(ring.hitRadius > 0f)

    // The tap handler is invoked directly, skipping hit-testing against hitRadius.
    ring.onCircleTap!!.invoke()
    idle(500)
    val dock = svc.mediaTopDockView!!
    assertEquals("Song", dock.findViewWithTag<TextView>("media_top_title").text.toString())
    dock.findViewWithTag<View>("media_top_next").performClick()
    assertEquals(listOf(KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_NEXT), mediaKeys())
    // A second tap on the ring closes the top dock it opened.
    ring.onCircleTap!!.invoke()
    idle(500)
    assertNull(svc.mediaTopDockView)
    session.release()
  }

  @Test
  fun anotherAppsDownloadAt40PercentShowsTheHandleAndItMorphsBackWhenComplete() {
    dockTools("progress")
    val svc = startService()
    val listener = startListener()
    post(listener, "com.example.browser", download("Downloading file.zip", 40))
    // The reading is done off the main thread, so the test polls for the shared postedDownload
    // value.
    waitFor { SidePlusMediaNotificationListener.postedDownload != null }
    assertEquals(0.4f, SidePlusMediaNotificationListener.postedDownload!!.fraction, 0.001f)
    idle(1_000)
    assertTrue(svc.downloadProgressHandleShowing)
    // A morph of 1 means the handle has fully turned into the progress view.
    assertEquals(1f, svc.downloadProgressMorph)
    assertEquals(0.4f, field(svc.edgeBarDownloadProgressView!!, "fraction") as Float, 0.001f)

    // A completion title at 100 % clears the posted download, and the handle morphs back to 0 and
    // drops its view.
    post(listener, "com.example.browser", download("Download complete", 100))
    waitFor { SidePlusMediaNotificationListener.postedDownload == null }
    idle(1_000)
    assertFalse(svc.downloadProgressHandleShowing)
    assertEquals(0f, svc.downloadProgressMorph)
    assertNull(svc.edgeBarDownloadProgressView)
  }

  @Test
  fun progressReadingRules() {
    val listener = startListener()
    // Adds one notification, reads progress from the active list, then cancels everything so each
    // read starts empty.
    fun read(pkg: String, n: Notification): PostedDownloadProgress? {
      shadowOf(listener).addActiveNotification(pkg, 1, n)
      return computePostedDownloadProgress(listener).also { listener.activeNotifications.forEach { listener.cancelNotification(it.key) } }
    }
    // Extras: only the progress pair counts; a known downloader needs no download word.
    val extrasOnly = Notification.Builder(app, "d").setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle("Update")
      .setExtras(Bundle().apply { putInt("android.progress", 25); putInt("android.progressMax", 100) }).build()
    // 25 of 100 in the extras gives 0.25; this package counts as a downloader without any download
    // word in the text.
    assertEquals(0.25f, read("com.android.vending", extrasOnly)!!.fraction, 0.001f)
    // An unknown app without a download word is not a download.
    assertNull(read("com.example.notes", extrasOnly))
    // Indeterminate progress yields an indeterminate handle.
    assertEquals(PostedDownloadProgress(0f, true), read("com.example.browser", download("Downloading", 0, true)))
    // This app's own notifications and completion phrases are ignored.
    assertNull(read(app.packageName, download("Downloading", 40)))
    assertNull(read("com.example.browser", download("Downloaded", 40)))
    // Ignored video packages: never media, whatever they post.
    assertTrue(isIgnoredVideoPackage(" com.google.android.youtube "))
    assertTrue(isIgnoredVideoPackage("app.revanced.android.youtube.beta"))
    assertFalse(isIgnoredVideoPackage("com.example.player"))
    assertFalse(isIgnoredVideoPackage(null))
  }

  @Test
  fun aBatteryBroadcastForAConnectedDeviceShowsItsLevel() {
    dockTools("bluetooth")
    // The connect permission is needed before the service may read connected devices.
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    shadowOf(adapter).setEnabled(true)
    val device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
    shadowOf(device).setConnected(true)
    // The device is both bonded and connected, so the service can match the broadcast to a device
    // it knows.
    shadowOf(adapter).setBondedDevices(setOf(device))
    val svc = startService()

    // A level of 70 becomes a fraction of 0.7.
    app.sendBroadcast(Intent("android.bluetooth.device.action.BATTERY_LEVEL_CHANGED")
      .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra("android.bluetooth.device.extra.BATTERY_LEVEL", 70))
    idle(700)
    assertTrue(svc.bluetoothDeviceConnected)
    assertTrue(svc.bluetoothBatteryKnown)
    assertEquals(0.7f, svc.bluetoothBatteryFraction, 0.001f)
    assertTrue(svc.bluetoothHandleShowing)
    assertNotNull(svc.bluetoothBatteryView)
    // It hides on its own after a while.
    idle(3_000)
    assertFalse(svc.bluetoothHandleShowing)
  }

  @Test
  fun aLockedScreenOnStaysHiddenUntilUserPresentRestoresTheOverlay() {
    val svc = startService()
    // Screen off, then the keyguard locked, then screen on: the overlay must stay at alpha 0 while
    // locked.
    app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
    idle(50)
    shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
    app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
    idle(1_000)
    assertEquals(0f, svc.overlayRoot!!.alpha)

    shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(false)
    app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
    idle(50)
    // Robolectric does not draw, so pre-draw listeners are run by hand to let the restore proceed.
    svc.overlayRoot!!.viewTreeObserver.dispatchOnPreDraw()
    idle(1_000)
    assertEquals(1f, svc.overlayRoot!!.alpha)
  }

  @Test
  fun vpnRevokeReachesTheOverlayServiceWhichStopsTheVpn() {
    startService()
    val vpn = Robolectric.buildService(SidePlusVpnService::class.java).create().get()
    // Revoking clears the VPN's static instance and makes the overlay service stop the VPN
    // service, which the shadow records as a stopped service.
    vpn.onRevoke()
    idle(50)
    assertNull(SidePlusVpnService.instance)
    assertEquals(SidePlusVpnService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
  }
}
