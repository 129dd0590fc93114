/*
 * Drives the overlay service under Robolectric with overlay permission and a running trial set
 * before each test. Tests write overlay prefs the way the module would, build and start the
 * service, idle the main looper for fixed spans, then inspect the shadow window manager's windows
 * and the service's own fields. They cover tap-to-expand with an app shortcut, reloading
 * appearance, screen on and off broadcasts, and refusing to run once the trial has ended.
 */
package com.brivotix.app

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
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
class SidebarOverlayServiceTest {
  private val app: Application get() = RuntimeEnvironment.getApplication()
  private val windowManager get() = app.getSystemService(WindowManager::class.java)

  @Before
  fun grantOverlayAndTrial() {
    // Overlay permission is granted first; the trialEndsAt written below lies one day ahead, so
    // the trial runs for any test that does not overwrite it.
    ShadowSettings.setCanDrawOverlays(true)
    // The premium state PremiumModule.syncPremiumState writes: not premium, trial running.
    premiumPrefs().edit().putBoolean("isPremium", false).putBoolean("flagged", false)
      .putLong("trialEndsAt", System.currentTimeMillis() + 86_400_000L).commit()
  }

  private fun premiumPrefs() = app.getSharedPreferences("sideplus_premium", Context.MODE_PRIVATE)

  private fun overlayPrefs() = app.getSharedPreferences("sideplus_overlay", Context.MODE_PRIVATE)

  private fun startService(): SidebarOverlayService {
    // create and startCommand run onCreate and onStartCommand; the 100 ms idle lets work the
    // service posted during start run before tests inspect it.
    val svc = Robolectric.buildService(SidebarOverlayService::class.java).create().startCommand(0, 0).get()
    idle(100)
    return svc
  }

  private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  private fun overlayViews(): List<View> = (shadowOf(windowManager) as ShadowWindowManagerImpl).views

  /**
   * Down and up land at the same point 50 ms apart, which the service is expected to take as a tap
   * rather than a drag.
   */
  private fun tap(view: View, x: Float, y: Float) {
    val t = SystemClock.uptimeMillis()
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
    view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
  }

  /**
   * Registers a package whose main activity carries a launcher intent filter, so launcher queries
   * on the shadow package manager find it and a shortcut can start it.
   */
  private fun installApp(pkg: String) {
    val pm = shadowOf(app.packageManager)
    pm.installPackage(PackageInfo().apply {
      packageName = pkg
      applicationInfo = ApplicationInfo().apply { packageName = pkg }
    })
    val main = ComponentName(pkg, "$pkg.Main")
    pm.addActivityIfNotPresent(main)
    pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
  }

  @Test
  fun startShowsEdgeBarAndATapExpandsTheDockWhoseAppShortcutLaunchesTheApp() {
    installApp("com.example.notes")
    // The JSON SidebarOverlayModule.setShortcuts saves under shortcuts_json.
    overlayPrefs().edit().putString(
      "shortcuts_json",
      """[{"tool":"torch"},{"packageName":"com.example.notes","label":"Notes"},{"tool":"apps"}]""",
    ).commit()
    val svc = startService()

    val root = overlayViews().single()
    assertTrue(root === svc.overlayRoot)
    assertEquals(View.VISIBLE, svc.collapsedStrip!!.visibility)
    assertFalse(svc.expanded)
    assertEquals(svc.collapsedOverlayWindowWidthPx(), svc.layoutParams!!.width)

    app.getSystemService(android.content.ClipboardManager::class.java)!!
      .setPrimaryClip(android.content.ClipData.newPlainText("note", "copied before"))
    idle(1_000) // captures are 600 ms apart, counted from boot
    // Taps just inside the right edge at half height; dockRight starts true, as the next test
    // asserts.
    tap(root, root.width - 2f, root.height / 2f)
    idle(1_000)
    assertTrue(svc.expanded)
    // Opening the dock captures the clipboard into the history that JS drains.
    assertEquals("copied before", com.brivotix.app.clipboard.SidePlusClipboardCaptureStore.drainPendingCaptures(app).getJSONObject(0).getString("text"))
    assertFalse(svc.expandedTransitioning)
    val pill = svc.expandedPanel!!
    assertEquals(View.VISIBLE, pill.visibility)
    assertNotEquals(null, pill.findViewWithTag<View>("tool:torch"))
    assertTrue(svc.layoutParams!!.width > svc.collapsedOverlayWindowWidthPx())

    // The tagged shortcut's click is expected to start that package's activity and, after the
    // idle, collapse the dock.
    pill.findViewWithTag<View>("app:com.example.notes").performClick()
    assertEquals("com.example.notes", shadowOf(app).nextStartedActivity.component?.packageName)
    idle(1_000)
    assertFalse(svc.expanded)
  }

  @Test
  fun appearanceFromPrefsMovesTheEdgeBarToTheLeftAndWidensIt() {
    val svc = startService()
    assertTrue(svc.dockRight)
    val rightX = svc.layoutParams!!.x
    // The keys SidebarOverlayModule.applyAppearance writes, then its reload.
    overlayPrefs().edit().putInt("collapsed_w", 24).putBoolean("dock_right", false).apply()
    // reloadFromPrefs is called on the class, not on svc, and the test expects the running
    // instance to pick up both keys within the 100 ms idle.
    SidebarOverlayService.reloadFromPrefs()
    idle(100)

    assertFalse(svc.dockRight)
    // Expected width is the stored 24 dp plus 12 dp, so dp(36), and x falls below the value it had
    // while docked right.
    assertEquals(svc.dp(24 + 12), svc.layoutParams!!.width)
    assertTrue(svc.layoutParams!!.x < rightX)
    assertEquals(1, overlayViews().size)
  }

  @Test
  fun screenOffHidesTheOverlayAndScreenOnBringsItBack() {
    val svc = startService()
    // Screen-off is expected to fade the root to zero alpha within 50 ms; screen-on gets a full
    // second to restore alpha and the collapsed strip.
    app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
    idle(50)
    assertEquals(0f, svc.overlayRoot!!.alpha)

    app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
    idle(1_000)
    assertEquals(1f, svc.overlayRoot!!.alpha)
    assertEquals(View.VISIBLE, svc.collapsedStrip!!.visibility)
  }

  @Test
  fun anEndedTrialWithoutPremiumAddsNoOverlayAndStopsTheService() {
    // The trial ended one millisecond ago and isPremium is still false from setup, so start adds
    // no window, leaves overlayRoot null and stops the service.
    premiumPrefs().edit().putLong("trialEndsAt", System.currentTimeMillis() - 1L).commit()
    val svc = startService()
    assertTrue(overlayViews().isEmpty())
    assertEquals(null, svc.overlayRoot)
    assertEquals(SidebarOverlayService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
  }
}
