/*
 * Tests the game and gadget tool docks of the overlay service: counter, compass, coin flip and the
 * Scuttle Run game. Each test starts the service with these four tools in the dock and opens a
 * tool through tapTool, or through the openScuttleRun launcher for the game. It then checks what
 * the service exposes and that the collapsed strip comes back once the dock closes. Time is moved
 * only with idle, so delays such as the counter's long press and the coin's auto-close are reached
 * on the fake clock.
 */
package com.brivotix.app

import android.app.Application
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.brivotix.app.overlay.ScuttleEntity
import com.brivotix.app.overlay.ScuttleEntityType
import com.brivotix.app.overlay.ScuttleGameState
import com.brivotix.app.overlay.closeScuttleRun
import com.brivotix.app.overlay.openScuttleRun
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
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSettings
import java.time.Duration
import kotlin.math.sqrt

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GameToolDocksTest {
  private val app: Application get() = RuntimeEnvironment.getApplication()

  private fun overlayPrefs() = app.getSharedPreferences("sideplus_overlay", Context.MODE_PRIVATE)

  @Before
  fun grantOverlayAndTrial() {
    ShadowSettings.setCanDrawOverlays(true)
    // isPremium is false and the trial ends one day later, so access to the tools rests on the
    // running trial alone.
    app.getSharedPreferences("sideplus_premium", Context.MODE_PRIVATE).edit().putBoolean("isPremium", false)
      .putLong("trialEndsAt", System.currentTimeMillis() + 86_400_000L).commit()
    overlayPrefs().edit().putString(
      "shortcuts_json",
      """[{"tool":"counter"},{"tool":"compass"},{"tool":"coin_flip"},{"tool":"scuttle_run"}]""",
    ).commit()
  }

  private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  /**
   * Returns the controller rather than the service, so a test can destroy it and start a new
   * instance.
   */
  private fun launch() = Robolectric.buildService(SidebarOverlayService::class.java).create().startCommand(0, 0).also { idle(100) }

  private fun startService(): SidebarOverlayService = launch().get()

  private fun touch(view: View, action: Int, x: Float, y: Float) {
    val t = SystemClock.uptimeMillis()
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
  }

  /** Expands the dock from the edge bar and taps the tool's icon. */
  private fun tapTool(svc: SidebarOverlayService, id: String) {
    val root = svc.overlayRoot!!
    // Touches 2 px in from the right edge, at half the root's height, where the edge bar sits.
    touch(root, MotionEvent.ACTION_DOWN, root.width - 2f, root.height / 2f)
    touch(root, MotionEvent.ACTION_UP, root.width - 2f, root.height / 2f)
    // The idles before and after the click let the dock expand and the tool's view come up.
    idle(1_000)
    svc.expandedPanel!!.findViewWithTag<View>("tool:$id").performClick()
    idle(1_000)
  }

  /** A tap on the tool-dock window away from the dock (the dock sits at the right edge). */
  private fun tapBesideDock(svc: SidebarOverlayService) {
    val root = svc.toolDockWindowRoot!!
    // The point (2, 2) is at the far left of the window, away from the right-edge dock.
    touch(root, MotionEvent.ACTION_DOWN, 2f, 2f)
    touch(root, MotionEvent.ACTION_UP, 2f, 2f)
    idle(1_000)
  }

  @Test
  fun counterCountsWithItsFontResetsOnHoldAndKeepsItsValueAcrossARestart() {
    val first = launch()
    val svc = first.get()
    tapTool(svc, "counter")
    val value = svc.counterDockView!!.findViewWithTag<TextView>("counter_value")
    assertNotNull(svc.counterDockTypeface)
    // The value text sits two levels inside the row that holds the buttons.
    val buttons = value.parent.parent as LinearLayout
    // Three clicks on child 1 and one on child 2 leave 3 − 1 = 2, shown padded to two digits as
    // "02".
    repeat(3) { buttons.getChildAt(1).performClick() }
    buttons.getChildAt(2).performClick()
    assertEquals("02", value.text.toString())
    // Each change is written to the counter_value preference.
    assertEquals(2, overlayPrefs().getInt("counter_value", -1))
    tapBesideDock(svc)
    assertNull(svc.counterDockView)
    assertEquals(View.VISIBLE, svc.collapsedStrip!!.visibility)

    // Destroying the first instance and starting another shows that the value comes back from the
    // preference, not from memory.
    first.destroy()
    val restarted = startService()
    tapTool(restarted, "counter")
    val shown = restarted.counterDockView!!.findViewWithTag<TextView>("counter_value")
    assertEquals("02", shown.text.toString())
    // A down with no up is a hold; three seconds of looper time reset the counter to "00" and
    // store 0.
    touch(shown, MotionEvent.ACTION_DOWN, 1f, 1f)
    idle(3_000)
    assertEquals("00", shown.text.toString())
    assertEquals(0, overlayPrefs().getInt("counter_value", -1))
  }

  @Test
  fun compassListensWhileShownDrawsTheSensorsHeadingAndStopsOnClose() {
    val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
    // The rotation-vector sensor must be registered before the service starts, so the compass has
    // a sensor to listen to.
    val sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
    sensors.addSensor(sensor)
    val svc = startService()
    tapTool(svc, "compass")
    val listener = svc.compassSensorListener!!
    assertTrue(sensors.hasListener(listener))

    // A turn of the device by 90° to the west about the screen normal: heading 90° (east).
    val half = (sqrt(2.0) / 2).toFloat()
    sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(0f, 0f, -half, half)).build())
    idle(100)
    assertEquals(90f, svc.compassLastAzimuthDeg!!, 0.5f)
    val dot = svc.compassDotView!!
    assertEquals(1f, dot.alpha)
    // At a heading of 90° the dot sits one orbit radius left of centre and level with it.
    assertEquals(-svc.compassOrbitRadiusPx, dot.translationX, 0.5f)
    assertEquals(0f, dot.translationY, 0.5f)

    // A touch on the compass dock closes it, and closing it unregisters the listener checked
    // below.
    touch(svc.compassDockView!!, MotionEvent.ACTION_DOWN, 1f, 1f)
    idle(1_000)
    assertFalse(sensors.hasListener(listener))
    assertNull(svc.compassDockView)
    assertEquals(View.VISIBLE, svc.collapsedStrip!!.visibility)
  }

  @Test
  fun coinFlipLandsOnHeadsOrTailsAndClosesAfterThreeSeconds() {
    val svc = startService()
    tapTool(svc, "coin_flip")
    val dock = svc.coinFlipOverlayView!!
    // The coin image is the first child of the shell's second child.
    val coin = (dock.findViewWithTag<ViewGroup>("tool_dock_shell").getChildAt(1) as ViewGroup).getChildAt(0) as ImageView
    idle(1_000)
    // The drawable's resource id shows which face the flip landed on.
    val face = shadowOf(coin.drawable).createdFromResId
    assertTrue(face == R.drawable.ic_overlay_head || face == R.drawable.ic_overlay_tail)
    assertNotNull(svc.coinFlipOverlayView)
    // The dock is still open 1 s after the tool's own idle and gone 3.5 s later.
    idle(3_500)
    assertNull(svc.coinFlipOverlayView)
    assertEquals(View.VISIBLE, svc.collapsedStrip!!.visibility)
  }

  @Test
  fun scuttleRunOpensSwitchesLanesEndsOnACollisionAndStoresTheNewHighScore() {
    // The high score starts at 0, so a single point sets a new record.
    overlayPrefs().edit().putInt("scuttle_run_high_score", 0).commit()
    val svc = startService()
    SidebarOverlayService.openScuttleRun(app)
    idle(1_000)
    val game = svc.scuttleRunGameView!!
    val engine = svc.scuttleRunEngine!!
    assertTrue(game.isAttachedToWindow && game.width > 0)
    // The first touch starts the game; the second, at x = 1 on the left side, moves the crab to
    // lane 0, and 500 ms let its x settle at 0.
    touch(game, MotionEvent.ACTION_DOWN, 1f, 1f)
    assertEquals(ScuttleGameState.PLAYING, engine.state)
    touch(game, MotionEvent.ACTION_DOWN, 1f, 1f)
    idle(500)
    assertEquals(0, engine.playerLane)
    assertEquals(0f, engine.playerLaneX)

    val h = game.height.toFloat()
    // A shell placed in lane 0 at the crab's own y is picked up on the next frame and scores 1.
    engine.entities += ScuttleEntity(0, engine.crabY(h), ScuttleEntityType.SHELL)
    idle(100)
    assertEquals(1, engine.score)
    // With one life left, a single rock at the crab's position ends the game, and the score of 1
    // is stored as the high score.
    engine.lives = 1
    engine.entities += ScuttleEntity(0, engine.crabY(h), ScuttleEntityType.ROCK)
    idle(100)
    assertEquals(ScuttleGameState.GAME_OVER, engine.state)
    assertEquals(1, overlayPrefs().getInt("scuttle_run_high_score", 0))

    // Closing through the launcher's companion function removes the dock and brings back the
    // strip.
    SidebarOverlayService.closeScuttleRun()
    idle(1_000)
    assertNull(svc.scuttleRunDockView)
    assertEquals(View.VISIBLE, svc.collapsedStrip!!.visibility)
  }
}
