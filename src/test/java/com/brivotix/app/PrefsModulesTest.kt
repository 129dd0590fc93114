/*
 * Tests SidePlusGeminiPrefsModule and SidePlusAiCreditsPrefsModule, each read back as a map
 * through getConfig or getState. Settings round-trip, except that sttQuality is normalised and
 * audioFlowIntensity is truncated and capped. Credits carry a dayKey holding the local date, and a
 * key other than today's resets the used count. Both the daily limit and the count are clamped,
 * including values written straight to preferences.
 */
package com.brivotix.app

import android.app.Application
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PrefsModulesTest {
  private val ctx = ReactApplicationContext(RuntimeEnvironment.getApplication())

  private fun map(f: (RecordingPromise) -> Unit) = (RecordingPromise().also(f).value as ReadableMap).toHashMap()

  @Test
  fun geminiConfigRoundTripsWithQualityNormalisedAndIntensityTruncatedAndClamped() {
    val module = SidePlusGeminiPrefsModule(ctx)
    // With nothing saved, aiProvider defaults to cloud.
    assertEquals("cloud", map(module::getConfig)["aiProvider"])
    // Quality studio comes back as enhanced, and intensity 150.7 truncates to 150 and is then
    // clamped to 100.
    module.setConfig("k", "m", "ondevice", "/m.task", "/pk", "parakeet", "s", "studio", 150.7)
    assertEquals(
      mapOf("apiKey" to "k", "modelId" to "m", "aiProvider" to "ondevice", "onDeviceModelPath" to "/m.task",
        "parakeetModelDir" to "/pk", "sttProvider" to "parakeet", "speechmaticsApiKey" to "s",
        "sttQuality" to "enhanced", "audioFlowIntensity" to 100),
      map(module::getConfig),
    )
    // Empty strings are accepted. standard stays standard, and 72.9 truncates to 72 rather than
    // rounding to 73.
    module.setConfig("", "", "", "", "", "", "", "standard", 72.9)
    assertEquals("standard", map(module::getConfig)["sttQuality"])
    assertEquals(72, map(module::getConfig)["audioFlowIntensity"])
  }

  @Test
  fun aiCreditsRollOverOnADayChangeAndKeepTodaysUse() {
    val module = SidePlusAiCreditsPrefsModule(ctx)
    val today = map(module::getState)["dayKey"] as String
    val c = Calendar.getInstance()
    // dayKey is the local date as zero-padded year-month-day. Calendar months start at 0, hence
    // the plus one.
    assertEquals(String.format("%04d-%02d-%02d", c[Calendar.YEAR], c[Calendar.MONTH] + 1, c[Calendar.DAY_OF_MONTH]), today)
    module.setState(true, 40, today, 7)
    assertEquals(7, map(module::getState)["used"])
    // A stale dayKey is replaced by today and used resets to 0, while enabled and the limit are
    // still saved.
    module.setState(false, 40, "2000-01-01", 7)
    assertEquals(mapOf("enabled" to false, "dailyLimit" to 40, "dayKey" to today, "used" to 0), map(module::getState))
    // The reset is written to the sideplus_ai_credits preferences, not only returned.
    assertEquals(0, ctx.getSharedPreferences("sideplus_ai_credits", 0).getInt("used", -1))
  }

  @Test
  fun aiCreditsLimitIsClampedTo1Through500AndUseToAtLeast0() {
    val module = SidePlusAiCreditsPrefsModule(ctx)
    val today = map(module::getState)["dayKey"] as String
    // A limit of 0 rises to 1, and a used count of -3 rises to 0.
    module.setState(true, 0, today, -3)
    assertEquals(1, map(module::getState)["dailyLimit"])
    assertEquals(0, map(module::getState)["used"])
    module.setState(true, 900, today, 0)
    assertEquals(500, map(module::getState)["dailyLimit"])
    // An out-of-range limit written straight to preferences is clamped on read as well.
    ctx.getSharedPreferences("sideplus_ai_credits", 0).edit().putInt("dailyLimit", 9999).commit()
    assertEquals(500, map(module::getState)["dailyLimit"])
  }
}
