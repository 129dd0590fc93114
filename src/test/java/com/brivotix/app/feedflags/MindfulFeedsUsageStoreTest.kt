/*
 * Checks MindfulFeedsUsageStore, which adds time per package to a daily total in the
 * "mindful_feeds_usage" preferences and starts again from zero once its stored day key no longer
 * matches today.
 */
package com.brivotix.app.feedflags

import android.app.Application
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MindfulFeedsUsageStoreTest {
  private val app = RuntimeEnvironment.getApplication()

  @Test
  fun recordedUsageShowsForThePackageToday() {
    MindfulFeedsUsageStore.addMs(app, 90_000L, "com.instagram.android")
    // The padded package name is trimmed into the same entry, so Instagram reaches 120,000 ms.
    MindfulFeedsUsageStore.addMs(app, 30_000L, " com.instagram.android ")
    // An empty package adds to the total, which is 90,000 + 30,000 + 15,000 = 135,000, but gets no
    // per-package entry. The negative amount below is left out of both.
    MindfulFeedsUsageStore.addMs(app, 15_000L, "")
    MindfulFeedsUsageStore.addMs(app, -5_000L, "com.reddit.frontpage")
    assertEquals(135_000L, MindfulFeedsUsageStore.getTodayTotalMs(app))
    assertEquals(mapOf("com.instagram.android" to 120_000L), MindfulFeedsUsageStore.getTodayByPackageMs(app))
  }

  @Test
  fun aNewDayStartsFromZero() {
    MindfulFeedsUsageStore.addMs(app, 60_000L, "com.instagram.android")
    // Storing an old date as the day key makes the recorded figures belong to another day, so both
    // reads start from zero.
    app.getSharedPreferences("mindful_feeds_usage", Context.MODE_PRIVATE).edit().putString("day_key", "2000-01-01").commit()
    assertEquals(0L, MindfulFeedsUsageStore.getTodayTotalMs(app))
    assertEquals(emptyMap<String, Long>(), MindfulFeedsUsageStore.getTodayByPackageMs(app))
  }
}
