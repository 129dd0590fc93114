/*
 * Tests the Mindful Feeds feature from its bridge module to the overlay. It checks that settings
 * are clamped and read back, that the config fetch is scheduled, and that immersive feed screens
 * bring up a pause pill. Bait and adult posts get marks and covers. The accessibility service
 * receives hand-made node trees for the app package in ig, and each content-change event asks
 * FeedFlagsScanEngine for a scan on a worker; runUntil moves the main looper while that worker
 * runs. Results are read from the engine's uiState, from the overlay service and from the views
 * added to the WindowManager.
 */
package com.brivotix.app

import android.accessibilityservice.AccessibilityService
import android.app.Application
import android.content.Context
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.brivotix.app.feedflags.FeedFlagsConfig
import com.brivotix.app.feedflags.FeedFlagsScanEngine
import com.brivotix.app.feedflags.node
import com.brivotix.app.overlay.EdgeBarFeedFlagBumpView
import com.brivotix.app.overlay.mindfulFeedPauseIconView
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MindfulFeedsTest {
  private val app: Application get() = RuntimeEnvironment.getApplication()
  /**
   * Lazy, so the module is built only after setUp has reset the config.
   */
  private val module by lazy { SidePlusFeedFlagsPrefsModule(ReactApplicationContext(app)) }
  private val ig = "com.instagram.android"
  /**
   * Lazy, but tearDown reads it, so every test ends by connecting and then destroying the
   * accessibility service.
   */
  private val a11y by lazy { connectAccessibilityService() }

  @Before
  fun setUp() {
    ShadowSettings.setCanDrawOverlays(true)
    app.getSharedPreferences("sideplus_premium", Context.MODE_PRIVATE).edit().putBoolean("isPremium", false)
      .putLong("trialEndsAt", System.currentTimeMillis() + 86_400_000L).commit()
    // Reloads the config from preferences and clears the scan engine's shared state, so nothing
    // carries over from an earlier test.
    FeedFlagsConfig.reload(app)
    FeedFlagsScanEngine.clearActiveState()
  }

  @After
  fun tearDown() {
    a11y.destroy()
  }

  /**
   * Passes the pairs through a native map, as the JS side would.
   */
  private fun setConfig(vararg kv: Pair<String, Any>) = module.setConfig(Arguments.makeNativeMap(mapOf(*kv)))

  /**
   * Reads a promise's resolved value as a map; the cast fails if it rejected or resolved with
   * something else.
   */
  private fun resolved(call: (RecordingPromise) -> Unit) = RecordingPromise().also(call).value as ReadableMap

  /** The overlay with the Mindful Feeds tool in the dock. */
  private fun startOverlay(): SidebarOverlayService {
    app.getSharedPreferences("sideplus_overlay", Context.MODE_PRIVATE).edit()
      .putString("shortcuts_json", """[{"tool":"mindful_feeds"},{"tool":"apps"}]""").commit()
    return Robolectric.buildService(SidebarOverlayService::class.java).create().startCommand(0, 0).get().also { idle(100) }
  }

  private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  /** Shows [root] as Instagram's window and sends the a11y event that requests a scan. */
  private fun instagramShows(root: AccessibilityNodeInfo) {
    // The root's package decides which app's rules the scan applies.
    root.packageName = ig
    shadowOf(a11y.get()).setRootInActiveWindow(root)
    // A window-content change from this package is the event that requests the scan.
    a11y.get().onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED).apply { packageName = ig })
  }

  /** Runs the main looper (and its clock, 100 ms a step) while the scan worker works, until [done]. */
  private fun runUntil(done: () -> Boolean) {
    // Each pass moves the looper 100 ms and sleeps 5 ms of real time; after 10 s of real time the
    // loop stops.
    val deadline = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < deadline) {
      idle(100)
      Thread.sleep(5)
    }
    // Fails when the deadline passed before done held.
    assertTrue(done())
  }

  /**
   * Every view the app has added through the WindowManager: overlay, marks and covers.
   */
  private fun overlayWindows(): List<View> =
    (shadowOf(app.getSystemService(WindowManager::class.java)) as ShadowWindowManagerImpl).views

  @Test
  fun setConfigIsReadBackClampedAndStatusFollowsIt() {
    // 900 s and 0 minutes are out of range and get clamped.
    setConfig("enabled" to true, "disclosureAccepted" to true, "pauseAppearDelaySeconds" to 900, "dailyBudgetMinutes" to 0)
    val config = resolved(module::getConfig).toHashMap()
    assertEquals(true, config["enabled"])
    assertEquals(true, config["disclosureAccepted"])
    // The delay is capped at 600 s and the daily budget raised to at least 3 minutes.
    assertEquals(600, config["pauseAppearDelaySeconds"])
    assertEquals(3, config["dailyBudgetMinutes"])
    val status = resolved(module::getMindfulStatus).toHashMap()
    assertEquals(true, status["enabled"])
    // No overlay with the tool in its dock was started, so the tool is not reported installed.
    assertEquals(false, status["toolInstalled"])
    assertEquals(false, status["edgePauseActive"])
  }

  @Test
  fun scheduleConfigFetchEnqueuesThePeriodicFetch() {
    // WorkManager needs its startup provider to initialize before it can schedule work.
    Robolectric.setupContentProvider(androidx.startup.InitializationProvider::class.java, "com.brivotix.app.androidx-startup")
    module.scheduleConfigFetch()
    val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("FeedFlagsConfigFetch").get().single()
    assertEquals(WorkInfo.State.ENQUEUED, work.state)
  }

  @Test
  fun reelsScanShowsThePausePillAfterTheDelayAndItsTapGoesHomeAndRecordsUsage() {
    setConfig("enabled" to true, "disclosureAccepted" to true, "pauseAppearDelaySeconds" to 2)
    val svc = startOverlay()
    val m = app.resources.displayMetrics
    val start = SystemClock.elapsedRealtime()
    // A full-screen root with a single child, inset by 20 px top and bottom and labelled Reels,
    // which makes an immersive feed.
    instagramShows(node(Rect(0, 0, m.widthPixels, m.heightPixels), null, null, node(Rect(0, 20, m.widthPixels, m.heightPixels - 20), "Reels")))
    runUntil { FeedFlagsScanEngine.uiState.activePost != null }
    // The pill must not come up before the configured 2 s delay has passed on the clock.
    assertTrue(SystemClock.elapsedRealtime() - start >= 2_000)
    assertEquals("immersive:$ig:Reels", FeedFlagsScanEngine.uiState.activePost!!.viewIdResourceName)
    runUntil { svc.mindfulFeedMorph == 1f && mindfulFeedPauseIconView?.isAttachedToWindow == true }
    assertEquals(true, resolved(module::getMindfulStatus).toHashMap()["edgePauseActive"])

    // A minute of looper time, so at least one minute of usage is recorded.
    idle(60_000)
    val icon = mindfulFeedPauseIconView!!
    // The first click performs no global action; only the second one sends the user home.
    icon.performClick()
    assertTrue(shadowOf(a11y.get()).globalActionsPerformed.isEmpty())
    icon.performClick()
    assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_HOME), shadowOf(a11y.get()).globalActionsPerformed)
    idle(1_000)
    assertNull(FeedFlagsScanEngine.uiState.activePost)
    assertEquals(0f, svc.mindfulFeedMorph)

    val usage = resolved(module::getUsageToday).toHashMap()
    val igMinutes = (usage["byApp"] as ReadableMap).toHashMap()[ig] as Double
    assertTrue(igMinutes >= 1.0)
    // Only the app in ig was used, so its minutes equal the total.
    assertEquals(igMinutes, usage["totalMinutes"])
  }

  @Test
  fun aReelSeenOnceDoesNotPauseTheAppsOtherScreens() {
    setConfig("enabled" to true, "disclosureAccepted" to true, "pauseAppearDelaySeconds" to 30)
    startOverlay()
    val m = app.resources.displayMetrics
    instagramShows(node(Rect(0, 0, m.widthPixels, m.heightPixels), null, null, node(Rect(0, 20, m.widthPixels, m.heightPixels - 20), "Reels")))
    // 20 × 50 ms is one second of looper time, well short of the 30 s delay.
    repeat(20) { idle(50); Thread.sleep(10) }
    // The user goes on to a screen of the same app that is no feed, and stays there for five minutes.
    instagramShows(node(Rect(0, 0, m.widthPixels, m.heightPixels / 10), "Home"))
    var paused = false
    // 600 steps of 500 ms make five minutes of looper time, far past the 30 s delay.
    repeat(600) {
      idle(500)
      Thread.sleep(5)
      paused = paused || FeedFlagsScanEngine.uiState.activePost != null
    }
    assertFalse(paused)
  }

  /**
   * The view id that marks one comment row in the feed tree.
   */
  private val row = "com.instagram.android:id/row_feed_comment_textview_layout"
  /**
   * Two rows at y 200–400 and 500–700, each with an author and a caption; only the first caption
   * varies.
   */
  private fun feed(caption: String) = node(Rect(0, 0, 1080, 2400), null, null,
    node(Rect(0, 200, 1080, 400), null, row, node(Rect(0, 200, 1080, 250), "anna"), node(Rect(0, 250, 1080, 400), caption)),
    node(Rect(0, 500, 1080, 700), null, row, node(Rect(0, 500, 1080, 550), "bob"), node(Rect(0, 550, 1080, 700), "Lovely sunset")))

  @Test
  fun withFlagBaitOnABaitCaptionPostGetsABumpMark() {
    // Immersive-feed detection is off, so only the bait flag can act on this tree.
    setConfig("enabled" to true, "disclosureAccepted" to true, "detectImmersiveFeeds" to false, "flagBait" to true)
    startOverlay()
    instagramShows(feed("Comment WIN below and I'll send the guide"))
    runUntil { overlayWindows().any { it is EdgeBarFeedFlagBumpView } }
    val bump = overlayWindows().filterIsInstance<EdgeBarFeedFlagBumpView>().single()
    assertEquals("Bait", bump.contentDescription)
    // A bait mark adds no active post, so no pause comes with it.
    assertNull(FeedFlagsScanEngine.uiState.activePost)
  }

  @Test
  fun coverAdultCoversAnAdultPostUntilRevealedAndAPostNoLongerFlaggedLosesItsMarks() {
    setConfig("enabled" to true, "disclosureAccepted" to true, "detectImmersiveFeeds" to false, "flagAdult" to true, "coverAdult" to true)
    startOverlay()
    instagramShows(feed("new nsfw set tonight"))
    // Three windows: the overlay, the bump mark and the adult cover.
    runUntil { overlayWindows().size == 3 }
    val cover = overlayWindows().last()
    assertEquals("Adult", cover.contentDescription)
    val lp = cover.layoutParams as WindowManager.LayoutParams
    // The cover takes exactly the bounds of the flagged first row.
    assertEquals(Rect(0, 200, 1080, 400), Rect(lp.x, lp.y, lp.x + lp.width, lp.y + lp.height))
    // Clicking the cover reveals the post and removes the cover's window.
    cover.performClick()
    assertEquals(2, overlayWindows().size)
    // A rescan of the same post keeps it revealed; once it is no longer flagged its bump goes too.
    val before = FeedFlagsScanEngine.uiState
    instagramShows(feed("new nsfw set tonight"))
    // uiState is compared by identity, so this waits for the rescan to publish a new state object.
    runUntil { FeedFlagsScanEngine.uiState !== before }
    idle(100)
    // Still two windows: the revealed post is not covered again.
    assertEquals(2, overlayWindows().size)
    instagramShows(feed("Lovely morning"))
    // With the caption no longer flagged, its bump goes too and only the overlay is left.
    runUntil { overlayWindows().size == 1 }
  }
}
