/*
 * Checks FeedFlagsPrefs.load and its helpers against the "sideplus_feed_flags" shared preferences.
 * With nothing stored, the defaults apply; values written straight into that file under the keys
 * below are read back. Per-app switches use the key "app_" plus the package name. With no switch
 * stored, the package's default decides: on for the feed apps tested here, off for
 * com.example.other.
 */
package com.brivotix.app.feedflags

import android.app.Application
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FeedFlagsPrefsTest {
  private val app = RuntimeEnvironment.getApplication()

  @Test
  fun defaultsMatchTheSettingsModule() {
    val p = FeedFlagsPrefs.load(app)
    assertFalse(p.enabled || p.disclosureAccepted || p.oneTapMode)
    assertTrue(p.detectImmersiveFeeds)
    // pauseAppearDelayMs returns milliseconds, so the default of 45,000 is 45 seconds; the second
    // test stores this setting in seconds.
    assertEquals(45_000L, FeedFlagsPrefs.pauseAppearDelayMs(p))
    assertEquals(listOf(2, 5, 20, 0), listOf(p.urgencyAmberMinutes, p.urgencyRedMinutes, p.dailyBudgetMinutes, p.trapNudgeMinutes))
    // By default only BAIT is flagged; AI and ADULT start off.
    assertEquals(setOf(FeedFlagType.BAIT), FeedFlagsPrefs.enabledFlagTypes(p))
    assertTrue(FeedFlagsPrefs.isAppEnabled(p, "com.instagram.android"))
    assertFalse(FeedFlagsPrefs.isAppEnabled(p, "com.example.other"))
  }

  @Test
  fun storedSettingsAndPerAppSwitchesAreRead() {
    app.getSharedPreferences("sideplus_feed_flags", Context.MODE_PRIVATE).edit()
      .putBoolean("enabled", true).putBoolean("disclosureAccepted", true).putInt("pauseAppearDelaySeconds", 0)
      .putBoolean("flagAi", true).putBoolean("flagBait", false).putBoolean("app_com.instagram.android", false).commit()
    val p = FeedFlagsPrefs.load(app)
    assertTrue(p.enabled && p.disclosureAccepted)
    // A stored delay of 0 seconds gives 0 ms, not the 45 s default, so zero is a kept value.
    assertEquals(0L, FeedFlagsPrefs.pauseAppearDelayMs(p))
    // Setting flagAi on and flagBait off turns the default set, BAIT, into AI.
    assertEquals(setOf(FeedFlagType.AI), FeedFlagsPrefs.enabledFlagTypes(p))
    assertFalse(FeedFlagsPrefs.isAppEnabled(p, "com.instagram.android"))
    assertTrue(FeedFlagsPrefs.isAppEnabled(p, "com.reddit.frontpage"))
  }
}
