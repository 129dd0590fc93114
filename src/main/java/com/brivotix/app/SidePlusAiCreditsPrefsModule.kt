/*
 * Exposes a React Native module that keeps AI-credit settings and a per-day usage counter in
 * private SharedPreferences. JavaScript reads through getState, which resets the counter to zero
 * whenever the stored day key differs from the device's current local date, and saves that reset
 * before it resolves. setState overwrites all four values in one edit, clamping the limit to
 * 1..500 and usage to zero or more.
 */
package com.brivotix.app

import android.content.Context
import android.content.SharedPreferences
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import java.util.Calendar

class SidePlusAiCreditsPrefsModule(
  private val reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "SidePlusAiCreditsPrefs"

  private fun prefs(): SharedPreferences =
    reactContext.getSharedPreferences("sideplus_ai_credits", Context.MODE_PRIVATE)

  private fun todayKey(): String {
    val cal = Calendar.getInstance()
    val year = cal.get(Calendar.YEAR)
    val monthOneBased = cal.get(Calendar.MONTH) + 1
    val day = cal.get(Calendar.DAY_OF_MONTH)
    // Zero-pads each part, and MONTH is zero-based, so January gives month 01; two keys match only
    // within the same local calendar day.
    return String.format("%04d-%02d-%02d", year, monthOneBased, day)
  }

  private fun normalizedStateMap(): WritableMap {
    val p = prefs()
    val enabled = p.getBoolean("enabled", true)
    // Out-of-range stored limits are clamped only in the returned map and are not written back, so
    // a stored 0 reads as 1 and 900 reads as 500.
    val dailyLimit = p.getInt("dailyLimit", 40).coerceIn(1, 500)
    val storedDayKey = p.getString("dayKey", "") ?: ""
    val storedUsed = p.getInt("used", 0).coerceAtLeast(0)
    val today = todayKey()
    // Usage saved under any other day key, including the empty default on first run, is dropped;
    // for example 12 saved yesterday reads as 0.
    val used = if (storedDayKey == today) storedUsed else 0

    // storedUsed is already clamped, so the second test can only be true when the day changed; the
    // write keeps later reads consistent.
    if (storedDayKey != today || used != storedUsed) {
      p.edit().putString("dayKey", today).putInt("used", used).apply()
    }

    val map = Arguments.createMap()
    map.putBoolean("enabled", enabled)
    map.putInt("dailyLimit", dailyLimit)
    map.putString("dayKey", today)
    map.putInt("used", used)
    return map
  }

  @ReactMethod
  fun getState(promise: Promise) {
    try {
      promise.resolve(normalizedStateMap())
    } catch (e: Exception) {
      promise.reject("E_AI_CREDITS_PREFS", e.message, e)
    }
  }

  /**
   * No promise is returned, and dayKey is stored as given, so a key in any other format resets
   * usage on the next getState.
   */
  @ReactMethod
  fun setState(enabled: Boolean, dailyLimit: Int, dayKey: String, used: Int) {
    prefs().edit()
      .putBoolean("enabled", enabled)
      .putInt("dailyLimit", dailyLimit.coerceIn(1, 500))
      .putString("dayKey", dayKey)
      .putInt("used", used.coerceAtLeast(0))
      .apply()
  }
}
