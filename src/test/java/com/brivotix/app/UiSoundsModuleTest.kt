/*
 * Checks that the UI sounds module ignores unknown keys, and that a known key loads its raw
 * resource into a SoundPool, read here by reflection, and plays it once loaded.
 */
package com.brivotix.app

import android.app.Application
import android.media.SoundPool
import android.os.Looper
import com.facebook.react.bridge.ReactApplicationContext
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
class UiSoundsModuleTest {
  @Test
  fun playLoadsTheSoundIntoThePoolAndPlaysItOnceLoadedWhileUnknownKeysAreIgnored() {
    val module = SidePlusUiSoundsModule(ReactApplicationContext(RuntimeEnvironment.getApplication()))
    module.play("no_such_sound")
    assertTrue(shadowOf(Looper.getMainLooper()).isIdle) // nothing posted to play

    module.play("turnOn")
    shadowOf(Looper.getMainLooper()).idle()
    // get(null) works because soundPool is a static field of UiSonificationPlayer.
    val field = UiSonificationPlayer::class.java.getDeclaredField("soundPool").apply { isAccessible = true }
    val pool = shadowOf(field.get(null) as SoundPool)
    // Simulates the load finishing; only then does the first play count, and the second play needs
    // no new load notification.
    pool.notifyResourceLoaded(R.raw.ui_turn_on, true)
    assertTrue(pool.wasResourcePlayed(R.raw.ui_turn_on))
    module.play("turnOn")
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(2, pool.getResourcePlaybacks(R.raw.ui_turn_on).size)
  }
}
