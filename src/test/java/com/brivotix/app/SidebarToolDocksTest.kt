/*
 * Opens each tool dock from the expanded overlay and checks its effect, with overlay permission
 * and a running trial set before each test. Tests seed the shortcut list, start the service, open
 * a tool through tapTool, then read the dock view, windows, prefs, notifications, camera torch
 * mode or system settings. closeDockAndCheckEdgeBar is shared: the dock must sit in its own
 * tool-dock window with the edge bar gone, and an outside touch must remove that window and bring
 * the bar back.
 */
package com.brivotix.app

import android.app.Application
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.MediaPlayer
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.brivotix.app.overlay.cancelTimer
import com.brivotix.app.overlay.startTimer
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
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/** Timer, caffeine, torch and brightness opened from the expanded dock's tool icons. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SidebarToolDocksTest {
  private val app: Application get() = RuntimeEnvironment.getApplication()
  private val windowManager get() = app.getSystemService(WindowManager::class.java)

  @Before
  fun grantOverlayAndTrial() {
    ShadowSettings.setCanDrawOverlays(true)
    app.getSharedPreferences("sideplus_premium", Context.MODE_PRIVATE).edit()
      .putLong("trialEndsAt", System.currentTimeMillis() + 86_400_000L).commit()
  }

  private fun prefs() = app.getSharedPreferences("sideplus_overlay", Context.MODE_PRIVATE)

  private fun startService(): SidebarOverlayService {
    // Written before the service starts, so the expanded dock holds an icon tagged tool: plus each
    // of these five ids.
    prefs().edit().putString(
      "shortcuts_json",
      """[{"tool":"timer"},{"tool":"caffeine"},{"tool":"torch"},{"tool":"brightness"},{"tool":"color"}]""",
    ).commit()
    val svc = Robolectric.buildService(SidebarOverlayService::class.java).create().startCommand(0, 0).get()
    idle(100)
    return svc
  }

  private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  private fun windows(): List<View> = (shadowOf(windowManager) as ShadowWindowManagerImpl).views

  /**
   * Sends one event per call; y comes before x, and both default to 1, just inside the view's
   * top-left corner.
   */
  private fun touch(view: View, action: Int, y: Float = 1f, x: Float = 1f) {
    val t = SystemClock.uptimeMillis()
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
  }

  /** Expands the dock with a tap on the edge bar, then taps the tool's icon (by a finger at its centre). */
  private fun tapTool(svc: SidebarOverlayService, id: String, settle: Boolean = true, finger: Boolean = false) {
    // Expands only when collapsed, so repeated calls, as in the caffeine test, work whether or not
    // the previous tool click closed the dock.
    if (!svc.expanded) {
      val root = svc.overlayRoot!!
      touch(root, MotionEvent.ACTION_DOWN, root.height / 2f)
      touch(root, MotionEvent.ACTION_UP, root.height / 2f)
      idle(1_000)
      assertTrue(svc.expanded)
    }
    val icon = svc.expandedPanel!!.findViewWithTag<View>("tool:$id")
    if (finger) {
      // getLocationInWindow gives the icon's offset within the overlay window, so the centre point
      // sent to the root has to be routed down by the root's own touch handling to reach the icon.
      val at = IntArray(2).also { icon.getLocationInWindow(it) }
      for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
        touch(svc.overlayRoot!!, action, at[1] + icon.height / 2f, at[0] + icon.width / 2f)
      }
    } else icon.performClick()
    if (settle) idle(1_000)
  }

  /** The dock sits in the tool-dock window with the edge bar hidden; a touch outside closes it. */
  private fun closeDockAndCheckEdgeBar(svc: SidebarOverlayService, dock: View) {
    val modal = svc.toolDockWindowRoot!!
    assertTrue(dock.parent === modal && windows().contains(modal))
    assertFalse(svc.expanded)
    assertEquals(View.GONE, svc.collapsedStrip!!.visibility)
    // ACTION_OUTSIDE is the event a window watching outside touches receives; here it is sent
    // straight to the modal root.
    touch(modal, MotionEvent.ACTION_OUTSIDE)
    idle(1_000)
    assertNull(svc.toolDockWindowRoot)
    assertFalse(windows().contains(modal))
    assertEquals(View.VISIBLE, svc.collapsedStrip!!.visibility)
  }

  /**
   * Text extra of notification 7101 from the shadow notification manager, or null once that
   * notification is gone.
   */
  private fun timerNotificationText(): CharSequence? =
    shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(7101)
      ?.extras?.getCharSequence("android.text")

  @Test
  fun timerStartedFromItsDockCountsDownInNotification7101AndFinishesWithItsSound() {
    val players = ArrayList<MediaPlayer>()
    // Collects every created MediaPlayer so the finishing sound can be found, and gives each data
    // source 5000 ms media info so the shadow players can prepare it.
    ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
    ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(5_000, 0) }
    prefs().edit().putLong("timer_duration_ms", 60_000L).commit()
    val svc = startService()
    tapTool(svc, "timer", finger = true)
    val dock = svc.timerDockView!!
    // A tap on the play capsule starts the picker's minute: 1.
    val capsule = dock.findViewWithTag<View>("timer_play_pause").parent as View
    touch(capsule, MotionEvent.ACTION_DOWN)
    touch(capsule, MotionEvent.ACTION_UP)
    idle(1_000)
    assertTrue(svc.timerRunning)
    // The pattern allows either 1:xx or 0:xx, since time passes between the start and the check.
    assertTrue(timerNotificationText()!!.matches(Regex("Timer [01]:[0-5][0-9]")))
    assertTrue(prefs().getLong("timer_end_at_ms", 0L) > System.currentTimeMillis())
    closeDockAndCheckEdgeBar(svc, dock)

    // The minute has passed (the timer reads the wall clock): the next tick finishes it.
    players.clear()
    // Pulling the end time to now makes the next tick find the timer due; it is then expected to
    // write 0 as the saved end time, cancel the notification and start exactly one player.
    svc.timerEndsAtMs = System.currentTimeMillis()
    idle(1_000)
    assertFalse(svc.timerRunning)
    assertEquals(0L, prefs().getLong("timer_end_at_ms", -1L))
    assertNull(timerNotificationText())
    assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.single()).state)
  }

  @Test
  fun timerDurationAndPickerAreClampedToTheirRanges() {
    // A 10 s duration starts as the 1 minute floor.
    prefs().edit().putLong("timer_duration_ms", 10_000L)
      .putInt("timer_picker_range_min", 30).putInt("timer_picker_range_max", 5).commit()
    val svc = startService()
    SidebarOverlayService.startTimer()
    // The end time is checked within 1 s of one minute ahead, allowing for wall-clock time spent
    // before the assertion.
    assertEquals(60_000.0, (svc.timerEndsAtMs - System.currentTimeMillis()).toDouble(), 1_000.0)
    SidebarOverlayService.cancelTimer()
    idle(1_000)
    assertFalse(svc.timerRunning)
    // 90 minutes seeds the picker at 60, and the range 30..5 becomes 5..24 (20 minutes at most).
    svc.timerDurationMs = 90 * 60_000L
    tapTool(svc, "timer", settle = false)
    assertEquals(5 to 24, svc.timerPickerRangeMin to svc.timerPickerRangeMax)
    assertEquals(24, svc.timerPickerMinutes)
  }

  @Test
  fun aRunningTimerIsRestoredFromItsEndTimeAndAPassedOneIsCleared() {
    // An end time two minutes ahead is expected to restart the countdown, its notification and the
    // timer dock when the service starts.
    prefs().edit().putLong("timer_end_at_ms", System.currentTimeMillis() + 120_000L).commit()
    val svc = startService()
    assertTrue(svc.timerRunning)
    assertNotNull(svc.timerDockView)
    assertTrue(timerNotificationText()!!.matches(Regex("Timer [12]:[0-5][0-9]")))
    svc.onDestroy()

    // One millisecond past: the restore is expected to decline and write 0 over the stale end
    // time.
    prefs().edit().putLong("timer_end_at_ms", System.currentTimeMillis() - 1L).commit()
    val again = startService()
    assertFalse(again.timerRunning)
    assertEquals(0L, prefs().getLong("timer_end_at_ms", -1L))
  }

  @Test
  fun caffeineShowsTheStatusDotAndKeepsTheScreenOnUntilTappedOff() {
    val svc = startService()
    val keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
    tapTool(svc, "caffeine")
    assertTrue(svc.caffeineEnabled)
    val dot = svc.caffeineStatusDotView!!
    // The status dot is a window of its own, added when caffeine turns on and removed when it
    // turns off.
    assertTrue(windows().contains(dot))
    assertEquals(keepOn, svc.layoutParams!!.flags and keepOn)

    tapTool(svc, "caffeine")
    assertFalse(svc.caffeineEnabled)
    assertFalse(windows().contains(dot))
    assertEquals(0, svc.layoutParams!!.flags and keepOn)
  }

  @Test
  fun torchDockTurnsTheTorchOnAtTheSavedIntensityAndItsBeamSetsIt() {
    val camera = app.getSystemService(CameraManager::class.java)
    // Registers camera 0 with a flash unit, so the torch dock has a camera to switch.
    shadowOf(camera).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics().also {
      shadowOf(it).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
    })
    // The saved minimum intensity leaves a one-level torch dark.
    prefs().edit().putFloat("torch_intensity_fraction", 0.12f).commit()
    val svc = startService()
    tapTool(svc, "torch")
    assertTrue(svc.torchEnabled)
    // The service reports the torch on while camera 0 stays dark, so dock state and hardware state
    // are checked separately.
    assertFalse(shadowOf(camera).getTorchMode("0"))

    val beam = svc.torchDockView!!.findViewWithTag<View>("torch_beam_host")
    // A touch at y 0, the beam's top, is expected to set full intensity, 1.0, and light the torch.
    touch(beam, MotionEvent.ACTION_DOWN, 0f)
    touch(beam, MotionEvent.ACTION_UP, 0f)
    assertTrue(shadowOf(camera).getTorchMode("0"))
    assertEquals(1f, prefs().getFloat("torch_intensity_fraction", 0f))

    closeDockAndCheckEdgeBar(svc, svc.torchDockView!!)
    assertFalse(svc.torchEnabled)
    assertFalse(shadowOf(camera).getTorchMode("0"))
  }

  @Test
  fun colorDockShowsTheTouchedColourOnItsLabelAndATapCopiesIt() {
    val svc = startService()
    tapTool(svc, "color")
    val dock = svc.colorPickerDockView!!
    // Hue at half the strip's width, then the square's top-right corner: full saturation and value.
    val hue = dock.findViewWithTag<View>("color_picker_hue")
    touch(hue, MotionEvent.ACTION_DOWN, hue.height / 2f, hue.width / 2f)
    val square = dock.findViewWithTag<View>("color_picker_square")
    touch(square, MotionEvent.ACTION_DOWN, 0f, square.width.toFloat())
    val label = dock.findViewWithTag<TextView>("color_picker_label")
    // #00FFFF is HSV hue 180 at full saturation and value, which is what half the strip gives if
    // the strip spans 0 to 360 degrees.
    assertEquals("#00FFFF", label.text.toString())
    label.performClick()
    val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
    assertEquals("#00FFFF", clip.getItemAt(0).text.toString())
    closeDockAndCheckEdgeBar(svc, dock)
  }

  @Test
  fun brightnessDockDragRaisesTheSystemBrightness() {
    val resolver = app.contentResolver
    Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 50)
    val svc = startService()
    tapTool(svc, "brightness")
    val dock = svc.brightnessDockView!!
    val t = SystemClock.uptimeMillis()
    // Drags the finger 100 px up, from y 500 to 400; an upward drag is expected to raise the
    // system value above 50 and switch the mode to manual.
    dock.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1f, 500f, 0))
    dock.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 1f, 400f, 0))
    dock.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 1f, 400f, 0))
    assertTrue(Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS) > 50)
    assertEquals(
      Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
      Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE),
    )
    closeDockAndCheckEdgeBar(svc, dock)
  }
}
