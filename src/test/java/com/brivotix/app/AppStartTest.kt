/*
 * Starts DeviceStartedApplication under Robolectric and checks what startup leaves behind. This
 * covers the default uncaught-exception handler, exactly one feed-flags fetch job, and no premium
 * check job. It also checks that MainActivity gets AppTheme and finishes on back. Finally it
 * checks that the React host's packages create exactly the expected native modules, in order.
 */
package com.brivotix.app

import androidx.work.WorkManager
import com.brivotix.app.feedflags.FeedFlagsConfigFetchWorker
import com.facebook.react.ReactApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = DeviceStartedApplication::class)
class AppStartTest {
  @Test
  fun theAppStartsWithItsCrashReporterWorkersThemedActivityAndModules() {
    val app = RuntimeEnvironment.getApplication()
    // Only the handler's class is checked: it must come from the app's crash package.
    assertTrue(Thread.getDefaultUncaughtExceptionHandler()!!.javaClass.name.startsWith("com.brivotix.app.crash."))
    val work = WorkManager.getInstance(app)
    // Exactly one job with this tag; scheduling it twice at startup would fail here.
    assertEquals(1, work.getWorkInfosByTag(FeedFlagsConfigFetchWorker::class.java.name).get().size)
    // The premium check keeps its guard: with no key it is never scheduled.
    assertTrue(work.getWorkInfosByTag(PremiumCheckWorker::class.java.name).get().isEmpty())

    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    assertEquals(R.style.AppTheme, shadowOf(activity).callGetThemeResId())
    activity.onBackPressed()
    assertTrue(activity.isFinishing)

    val host = (app as ReactApplication).reactNativeHost
    // Modules are built from every package with the host's React context, and their names are
    // compared as an ordered list.
    val names = host.packages.flatMap { it.createNativeModules(host.reactContext) }.map { it.name }
    assertEquals(
        listOf("SidebarOverlay", "SidePlusScreenCapture", "SidePlusGeminiPrefs", "SidePlusAudioPermission",
            "SidePlusContactsPermission", "SidePlusAssistant", "SidePlusAiCreditsPrefs", "SidePlusOnDeviceAi",
            "SidePlusModelDownload", "SidePlusDownloadNotification", "SidePlusParakeet", "SidePlusSnippetsPrefs",
            "SidePlusFeedFlagsPrefs", "SidePlusPremium", "SidePlusBilling", "SidePlusPocket", "SidePlusUiSounds",
            "SidePlusCrashLog"),
        names)
  }
}
