/*
 * Drives the autocrop and summarizer tools end to end on Robolectric: the overlay service is
 * started, its dock is opened by a tap and a tool view is clicked. The test then waits for
 * whatever activity that click asks to start. The crop screen and the summarizer hand-off are
 * checked against the display's size, and the pending path on the screen-capture module must be
 * consumable exactly once. Each test ends by checking that the overlay is visible again. Every
 * started service controller goes into running and is destroyed after the test.
 */
package com.brivotix.app

import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Looper
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import com.facebook.react.bridge.ReactApplicationContext
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSettings

/** The autocrop and summarizer tools: dock tap, accessibility screenshot, crop screen or summarizer hand-off. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [ShadowWrappingBitmap::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CaptureToolsTest {
  private val app: Application get() = RuntimeEnvironment.getApplication()
  /**
   * Reads the pending capture paths the crop screen and the summarizer leave behind.
   */
  private val capture = SidePlusScreenCaptureModule(ReactApplicationContext(RuntimeEnvironment.getApplication()))
  /**
   * Collects every service controller the test starts, so destroyServices can tear all of them
   * down after each test.
   */
  private val running = mutableListOf<ServiceController<*>>()

  @Before
  fun grantOverlayAndTrial() {
    ShadowSettings.setCanDrawOverlays(true)
    // The trial end is set one day ahead (86,400,000 ms = 24 h), so the premium tools are enabled.
    app.getSharedPreferences("sideplus_premium", Context.MODE_PRIVATE).edit()
      .putLong("trialEndsAt", System.currentTimeMillis() + 86_400_000L).commit()
    // Puts exactly these two tools in the dock, so tapTool can find them by tag.
    app.getSharedPreferences("sideplus_overlay", Context.MODE_PRIVATE).edit()
      .putString("shortcuts_json", """[{"tool":"autocrop"},{"tool":"summarizer"}]""").commit()
  }

  @After
  fun destroyServices() = running.forEach { it.destroy() }

  /**
   * Moves the main looper's fake clock forward by ms and runs every task due by then; with 0 it
   * only runs tasks already due.
   */
  private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  /**
   * The 100 ms idle lets the service finish setting up its overlay before a test touches it.
   */
  private fun startOverlay(): SidebarOverlayService =
    Robolectric.buildService(SidebarOverlayService::class.java).create().startCommand(0, 0).also { running += it; idle(100) }.get()

  /** Expands the dock with a tap on the edge bar and taps the tool; returns the next activity asked for. */
  private fun tapTool(svc: SidebarOverlayService, id: String): Intent {
    val root = svc.overlayRoot!!
    for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
      // A down and an up at x = 1 px, halfway down the root, make a tap on the edge bar.
      root.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1f, root.height / 2f, 0))
    }
    // Gives the dock a second to expand before its tool views are looked up by their tool:id tag.
    idle(1_000)
    svc.expandedPanel!!.findViewWithTag<View>("tool:$id").performClick()
    // The screenshot is converted on the service's capture thread.
    val deadline = System.currentTimeMillis() + 10_000
    // Each pass moves the looper 200 ms and then sleeps 10 ms of real time, so both the main
    // thread's posted work and the capture thread get to run. The first started activity ends the
    // wait.
    while (System.currentTimeMillis() < deadline) {
      idle(200)
      shadowOf(app).nextStartedActivity?.let { return it }
      Thread.sleep(10)
    }
    // Fails the test if nothing was started within 10 s of real time.
    error("no activity started")
  }

  /**
   * Returns the promise's value as a string, or null when nothing is pending.
   */
  private fun consumed(call: (RecordingPromise) -> Unit) = RecordingPromise().also(call).value as String?

  private fun isScreenPng(path: String): Boolean {
    // inJustDecodeBounds makes decodeFile fill only outWidth and outHeight, without decoding
    // pixels.
    val size = BitmapFactory.Options().apply { inJustDecodeBounds = true }.also { BitmapFactory.decodeFile(path, it) }
    val screen = app.resources.displayMetrics
    // True only for a .png path whose size equals the display's width and height in pixels, that
    // is, a full-screen capture.
    return path.endsWith(".png") && size.outWidth == screen.widthPixels && size.outHeight == screen.heightPixels
  }

  @Test
  fun autocropOpensTheCropScreenOnAScreenPngAndDoneHandsTheCaptureToTheApp() {
    // The controller from connectAccessibilityService is added to running, so it is destroyed with
    // the overlay.
    running += connectAccessibilityService()
    val svc = startOverlay()
    val crop = tapTool(svc, "autocrop")
    assertEquals(AutocropDrawActivity::class.java.name, crop.component?.className)
    assertTrue(isScreenPng(crop.getStringExtra(AutocropDrawActivity.EXTRA_CAPTURE_PATH)!!))
    // The overlay stays GONE while the crop screen is up.
    assertEquals(View.GONE, svc.overlayRoot!!.visibility)

    val activity = Robolectric.buildActivity(AutocropDrawActivity::class.java, crop).setup().get()
    idle(500)
    // Done with no stroke: the whole capture.
    val done = ArrayList<View>().also { activity.window.decorView.findViewsWithText(it, "Done", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.single()
    done.performClick()
    assertTrue(activity.isFinishing)
    // The crop screen hands off through this deep link rather than returning a result.
    assertEquals("sideplus://open-autocrop?pending=1", shadowOf(app).nextStartedActivity.dataString)
    val path = consumed(capture::consumePendingCapturePath)!!.removePrefix("file://")
    assertTrue(isScreenPng(path))
    // A second consume yields null, so the capture is handed over only once.
    assertNull(consumed(capture::consumePendingCapturePath))
    assertEquals(View.VISIBLE, svc.overlayRoot!!.visibility)
  }

  @Test
  fun summarizerHandsTheScreenPngToTheAppOnce() {
    running += connectAccessibilityService()
    val svc = startOverlay()
    // The summarizer opens its deep link straight away, with no crop screen in between.
    assertEquals("sideplus://open-summarizer?pending=1", tapTool(svc, "summarizer").dataString)
    assertTrue(isScreenPng(consumed(capture::consumePendingSummarizerCapturePath)!!.removePrefix("file://")))
    assertNull(consumed(capture::consumePendingSummarizerCapturePath))
    assertEquals(View.VISIBLE, svc.overlayRoot!!.visibility)
  }

  @Test
  fun withoutTheServiceItsSettingsOpenAndCancelOrAMissingFileCloseTheCropScreenWithTheOverlayBack() {
    val svc = startOverlay()
    // Without a connected accessibility service, the autocrop tap opens the system's accessibility
    // settings instead of the crop screen.
    assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, tapTool(svc, "autocrop").action)
    assertEquals(View.VISIBLE, svc.overlayRoot!!.visibility)

    // Hides the overlay first, so the next assertion shows that the closing crop screen is what
    // brings it back.
    svc.hideSidebarFor(60_000)
    val missing = Intent(app, AutocropDrawActivity::class.java).putExtra(AutocropDrawActivity.EXTRA_CAPTURE_PATH, "/no/such.png")
    // A path to a file that does not exist makes the crop screen finish during setup.
    assertTrue(Robolectric.buildActivity(AutocropDrawActivity::class.java, missing).setup().get().isFinishing)
    assertEquals(View.VISIBLE, svc.overlayRoot!!.visibility)

    svc.hideSidebarFor(60_000)
    // A real 40 × 40 PNG, so this time the crop screen opens and only Cancel can close it.
    val png = File(app.cacheDir, "shot.png").apply {
      outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
    val activity = Robolectric.buildActivity(
      AutocropDrawActivity::class.java,
      Intent(app, AutocropDrawActivity::class.java).putExtra(AutocropDrawActivity.EXTRA_CAPTURE_PATH, png.path),
    ).setup().get()
    ArrayList<View>().also { activity.window.decorView.findViewsWithText(it, "Cancel", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.single().performClick()
    assertTrue(activity.isFinishing)
    // Cancel leaves no capture pending.
    assertNull(consumed(capture::consumePendingCapturePath))
    assertEquals(View.VISIBLE, svc.overlayRoot!!.visibility)
  }
}
