/*
 * Runs SidebarOverlayService under Robolectric and checks the volume slider overlay: preview
 * timing, showing on a volume key, the four-stream mixer, step size and fill height. The @Before
 * step grants overlay permission, writes a non-premium account whose trial ends a day later
 * (86,400,000 ms), and turns the slider on. Each test then starts the service, advances the paused
 * main looper so posted and delayed work runs, and reads the added windows from the shadow
 * WindowManager.
 */
package com.brivotix.app.overlay

import android.app.Application
import android.content.Context
import android.media.AudioManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.brivotix.app.SidebarOverlayService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VolumeSliderTest {
  private val app: Application get() = RuntimeEnvironment.getApplication()
  private val audio get() = app.getSystemService(AudioManager::class.java)!!

  @Before
  fun grantOverlayTrialAndSlider() {
    ShadowSettings.setCanDrawOverlays(true)
    // commit() writes synchronously, so these values are stored before the service is created and
    // reads them.
    app.getSharedPreferences("sideplus_premium", Context.MODE_PRIVATE).edit().putBoolean("isPremium", false)
      .putBoolean("flagged", false).putLong("trialEndsAt", System.currentTimeMillis() + 86_400_000L).commit()
    // The keys SidebarOverlayModule.applyAppearance writes.
    overlayPrefs().edit().putBoolean("volume_slider_enabled", true).commit()
  }

  private fun overlayPrefs() = app.getSharedPreferences("sideplus_overlay", Context.MODE_PRIVATE)

  private fun startService(): SidebarOverlayService {
    // The service is created and given one start command; idling 100 ms then runs the work it
    // posts to the main looper.
    val svc = Robolectric.buildService(SidebarOverlayService::class.java).create().startCommand(0, 0).get()
    idle(100)
    return svc
  }

  /**
   * idleFor moves the main looper's clock forward and runs every message that falls due within
   * that span.
   */
  private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  private fun windows(): List<View> =
    (shadowOf(app.getSystemService(WindowManager::class.java)) as ShadowWindowManagerImpl).views

  /**
   * Reads the height set in layoutParams, the value the service assigns, not a measured height.
   */
  private fun fillHeight(svc: SidebarOverlayService): Int =
    svc.volumeSliderContentView!!.findViewWithTag<FrameLayout>("volume_slider_fill").layoutParams.height

  @Test
  fun previewAddsTheSliderWindowAndRemovesItAfterTheTime() {
    val svc = startService()
    // The 1500 ms preview is started through the static entry point on the running service.
    SidebarOverlayService.previewVolumeSlider(1500)
    idle(500)
    val slider = svc.volumeSliderView!!
    // The two windows are the sidebar's overlayRoot and the slider.
    assertEquals(2, windows().size)
    assertTrue(windows().contains(slider))
    idle(1_500)
    // By 2000 ms after the call the 1500 ms preview is over: only overlayRoot remains, and
    // volumeSliderView is cleared.
    assertEquals(listOf<View>(svc.overlayRoot!!), windows())
    assertEquals(null, svc.volumeSliderView)
  }

  @Test
  fun aVolumeUpKeyShowsTheSliderAndRaisesMediaByOneStepWithTheFill() {
    audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
    val svc = startService()
    // The key reaches the slider through the accessibility service, which consumes it.
    val connected = com.brivotix.app.connectAccessibilityService()
    val a11y = connected.get()
    // onKeyEvent is protected in AccessibilityService, so reflection with isAccessible is used to
    // call it from the test.
    val onKey = android.accessibilityservice.AccessibilityService::class.java
      .getDeclaredMethod("onKeyEvent", android.view.KeyEvent::class.java).apply { isAccessible = true }
    // A true return means the accessibility service consumed the key down.
    assertTrue(onKey.invoke(a11y, android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_VOLUME_UP)) as Boolean)
    onKey.invoke(a11y, android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_VOLUME_UP))
    idle(300)
    assertTrue(windows().contains(svc.volumeSliderView))
    assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    val track = svc.volumeSliderContentView!!.findViewWithTag<FrameLayout>("volume_slider_track_stack").height
    assertTrue(track > 0)
    // The fill is the track height times level over max, truncated; for example, a 300 px track at
    // 6 of 15 gives 120.
    assertEquals((track * 6f / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)).toInt(), fillHeight(svc))
    connected.destroy()
  }

  /**
   * Dispatches a MotionEvent to view at the centre of `at` in screen coordinates, moved up by dy
   * pixels.
   */
  private fun touch(view: View, action: Int, at: View, dy: Float = 0f) {
    val loc = IntArray(2)
    at.getLocationOnScreen(loc)
    val t = SystemClock.uptimeMillis()
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, loc[0] + at.width / 2f, loc[1] + at.height / 2f - dy, 0))
  }

  @Test
  fun withTheMixerOnATapExpandsTheSliderToFourStreamsAndADragOnOneSetsThatStream() {
    // The mixer is turned on before startService, alongside the slider flag from setup.
    overlayPrefs().edit().putBoolean("volume_mixer_enabled", true).commit()
    audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
    audio.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0)
    val svc = startService()
    SidebarOverlayService.previewVolumeSlider(10_000)
    idle(500)
    val slider = svc.volumeSliderView!!
    val content = svc.volumeSliderContentView!!
    // A down and an up with no move in between is a tap on the single track, which expands the
    // slider.
    touch(slider, MotionEvent.ACTION_DOWN, content.findViewWithTag("volume_slider_track_stack"))
    touch(slider, MotionEvent.ACTION_UP, content.findViewWithTag("volume_slider_track_stack"))
    idle(500)
    assertTrue(svc.volumeSliderExpanded)
    val row = content.findViewWithTag<LinearLayout>("volume_mixer_row")
    // One column per VolumeSliderStreamKind entry, each tagged with the entry's name; isShown and
    // a positive width prove that each one is laid out.
    val columns = VolumeSliderStreamKind.entries.map { row.findViewWithTag<View>("volume_mixer_column_${it.name}") }
    assertTrue(columns.all { it.isShown && it.width > 0 })

    val alarm = row.findViewWithTag<View>("volume_mixer_track_stack_ALARM")
    touch(slider, MotionEvent.ACTION_DOWN, alarm)
    // The first move past the slop only commits the drag; the next one moves the level.
    touch(slider, MotionEvent.ACTION_MOVE, alarm, dy = 30f)
    touch(slider, MotionEvent.ACTION_MOVE, alarm, dy = 30f + alarm.height * 0.6f)
    touch(slider, MotionEvent.ACTION_UP, alarm, dy = 30f + alarm.height * 0.6f)
    idle(300)
    // 1 of 7 is 0.14; a drag over 60% of the track sets 0.74, level 5.
    assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_ALARM))
    // The drag on the alarm column leaves media at its starting 5.
    assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
  }

  @Test
  fun aStepMovesByTheRangeOverTheStepLevelsAndStopsAtTheBounds() {
    overlayPrefs().edit().putInt("volume_slider_step_levels", 5).commit()
    val svc = startService()
    val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
    // 15 levels over 5 steps: 3 a step.
    audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
    svc.stepVolume(true)
    assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    audio.setStreamVolume(AudioManager.STREAM_MUSIC, max - 1, 0)
    // From max - 1 a step of 3 is clamped to max; the level still changed, so no boundary feedback
    // is set.
    svc.stepVolume(true)
    assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    assertEquals(0L, svc.volumeBoundaryHapticUntilMs)
    // A step at the bound changes nothing and gives the boundary feedback.
    svc.stepVolume(true)
    assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    assertTrue(svc.volumeBoundaryHapticUntilMs > 0L)
    audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0)
    svc.stepVolume(false)
    // From 2 a step of 3 down is clamped at 0.
    assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
  }

  @Test
  fun theFillIsEmptyAtZeroFullAtMaxAndNeverBelowTheCapOnceExpanded() {
    val svc = startService()
    SidebarOverlayService.previewVolumeSlider(10_000)
    idle(500)
    val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
    val track = svc.volumeSliderContentView!!.findViewWithTag<FrameLayout>("volume_slider_track_stack").height
    audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
    // With animate = false the fill's layoutParams take the new height at once, so it can be read
    // right away.
    svc.updateVolumeSlider(animate = false)
    assertEquals(0, fillHeight(svc))
    audio.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0)
    svc.updateVolumeSlider(animate = false)
    // At the maximum level the fill equals the whole track height.
    assertEquals(track, fillHeight(svc))
    svc.setVolumeSliderExpanded(true, animate = false)
    audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0)
    svc.updateVolumeSlider(animate = false)
    // The expanded minimum holds the media icon: a 24 dp cap with 7 dp above and below.
    assertEquals(svc.dp(38), fillHeight(svc))
  }
}
