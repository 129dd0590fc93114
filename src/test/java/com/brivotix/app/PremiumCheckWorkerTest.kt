/*
 * Checks that PremiumCheckWorker.schedule, run on a bare Application with no key configured, stops
 * early and leaves a single warning under its tag.
 */
package com.brivotix.app

import android.app.Application
import android.util.Log
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PremiumCheckWorkerTest {
  @Test
  fun withNoKeyConfiguredTheCheckIsSkippedBeforeWorkManager() {
    PremiumCheckWorker.schedule(RuntimeEnvironment.getApplication())
    val logs = ShadowLog.getLogsForTag("PremiumCheckWorker")
    // Exactly one log entry, at WARN level. Any further log under the tag would add a second entry
    // and fail this.
    assertEquals(listOf(Log.WARN), logs.map { it.type })
    assertEquals(null, logs[0].throwable) // the guard returned; WorkManager was never reached
  }
}
