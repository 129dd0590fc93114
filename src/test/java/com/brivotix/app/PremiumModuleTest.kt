/*
 * Exercises PremiumModule: app and device identity, the cached expiry, token creation and
 * verification, Play receipt verification, and syncing a premium state into preferences. Some
 * methods settle from their own thread, so call waits up to about five seconds for the promise.
 * Results are read back as maps. Stored effects are checked directly in the premium_cache,
 * sideplus_premium and sideplus_overlay preferences.
 */
package com.brivotix.app

import android.app.Application
import android.content.ComponentName
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PremiumModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val module = PremiumModule(ReactApplicationContext(app))

  /** Calls [f] and waits for the promise, which some methods settle from their own thread. */
  private fun call(f: (RecordingPromise) -> Unit) = RecordingPromise().also {
    f(it)
    // Polls up to 500 times at 10 ms, about five seconds, and returns the promise whether or not
    // it settled.
    for (i in 0 until 500) if (!it.settled) Thread.sleep(10)
  }
  private fun map(f: (RecordingPromise) -> Unit) = (call(f).value as ReadableMap).toHashMap()

  @Test
  fun identityExpiryAndStatusCallsResolveUnpaid() {
    assertEquals(app.packageName, call(module::getAppId).value)
    val fp = call(module::getDeviceFingerprint).value as String
    // The fingerprint is 64 lowercase hex characters.
    assertTrue(fp.matches(Regex("[0-9a-f]{64}")))
    call { module.setPremiumExpiry(true, 2e12, 1e12, it) }
    // The expiry 2e12 arrives as a Double and is stored as the Long 2,000,000,000,000 under
    // expiresAt.
    assertEquals(2_000_000_000_000L, app.getSharedPreferences("premium_cache", 0).getLong("expiresAt", 0))
    // Even with an expiry cached, peeking with null arguments resolves an empty map.
    assertEquals(emptyMap<String, Any>(), map { module.peekPremiumStatus(null, null, it) })
    // An empty token resolves as neither valid nor premium, but the result still carries this
    // app's id and fingerprint.
    val status = map { module.fetchPremiumStatus("", null, it) }
    assertEquals(listOf(false, false, app.packageName, fp),
      listOf(status["valid"], status["isPremium"], status["appId"], status["deviceFingerprint"]))
  }

  @Test
  fun aTokenVerifiesForItsAppAndDeviceAndFailsWhenChangedOrForAnother() {
    val token = call { module.generateToken(true, "app", "fp", 123.0, it) }.value as String
    val ok = map { module.verifyToken(token, "app", "fp", it) }
    // The timestamp given to generateToken comes back as 123.0, alongside the valid and premium
    // flags.
    assertEquals(listOf(true, true, 123.0), listOf(ok["valid"], ok["isPremium"], ok["timestamp"]))
    val other = map { module.verifyToken(token, "other.app", "fp", it) }
    assertEquals(listOf(false, false), listOf(other["valid"], other["isPremium"]))
    // Replaces the character at index 3 with B if it was A and with A otherwise, so the token is
    // always changed.
    val changed = token.replaceRange(3, 4, if (token[3] == 'A') "B" else "A")
    assertEquals(false, map { module.verifyToken(changed, "app", "fp", it) }["valid"])
    assertEquals(false, map { module.verifyToken("not-a-token", "app", "fp", it) }["valid"])
    // Blank expectations mean this app and this device.
    val own = call { module.generateToken(false, app.packageName, call(module::getDeviceFingerprint).value as String, 1.0, it) }
    val mine = map { module.verifyToken(own.value as String, "", null, it) }
    // The device's own token is valid, and isPremium follows the false flag it was made with.
    assertEquals(listOf(true, false), listOf(mine["valid"], mine["isPremium"]))
  }

  @Test
  fun aReceiptCheckWithThePlaceholderKeyRefusesAndGrantsNothing() {
    val json = """{"productId":"side_plus_premium","purchaseToken":"t","packageName":"${app.packageName}"}"""
    // Verification rejects with E_PREMIUM_VERIFY and leaves isPremium false in sideplus_premium.
    assertEquals("E_PREMIUM_VERIFY", call { module.verifyPlayReceipt(json, "c2ln", it) }.rejection)
    assertEquals(false, app.getSharedPreferences("sideplus_premium", 0).getBoolean("isPremium", false))
  }

  @Test
  fun aFlaggedStateIsSavedTurnsTheOverlayServiceOffAndStopsIt() {
    val overlay = app.getSharedPreferences("sideplus_overlay", 0)
    overlay.edit().putBoolean("sidebar_service_enabled", true).commit()
    // An unflagged sync leaves the overlay service setting on.
    module.syncPremiumState(true, "app", "fp", 1.0, "tok", false, 0.0)
    assertEquals(true, overlay.getBoolean("sidebar_service_enabled", false))
    // A flagged sync saves the state, with trialEndsAt 5.0 stored as 5, and turns
    // sidebar_service_enabled off.
    module.syncPremiumState(true, "app", "fp", 2.0, "tok", true, 5.0)
    val premium = app.getSharedPreferences("sideplus_premium", 0)
    assertEquals(listOf(true, 5L), listOf(premium.getBoolean("flagged", false), premium.getLong("trialEndsAt", 0)))
    assertEquals(false, overlay.getBoolean("sidebar_service_enabled", true))
    // The overlay service is also stopped, seen as the next stopped service.
    assertEquals(ComponentName(app, SidebarOverlayService::class.java), shadowOf(app).nextStoppedService.component)
  }
}
