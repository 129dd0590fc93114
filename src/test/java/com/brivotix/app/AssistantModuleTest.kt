/*
 * Tests SidePlusAssistantModule through RecordingPromise, with the shadow RoleManager deciding
 * whether the assistant role is available and held. They follow the role request from the module
 * into SidePlusRequestAssistantActivity and check that the activity closes on a result or when
 * hidden. They also check the stored edge-voice flag and the speech history, whose entries come
 * from SidePlusEssentialSpeechHistory.append and are read and cleared through the module.
 */
package com.brivotix.app

import android.app.Activity
import android.app.Application
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AssistantModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val ctx = ReactApplicationContext(app)
  private val module = SidePlusAssistantModule(ctx)
  private val roles = shadowOf(app.getSystemService(RoleManager::class.java))

  /**
   * Makes a new promise, hands it to the module method and returns it, so value holds what the
   * method resolved.
   */
  private fun call(f: (RecordingPromise) -> Unit) = RecordingPromise().also(f)

  @Test
  fun assistantRoleChecksFollowTheRoleManager() {
    // Both checks stay false until the role is made available and held; the test adds both at
    // once.
    assertEquals(false, call(module::canRequestAssistantRole).value)
    assertEquals(false, call(module::isDefaultAssistant).value)
    roles.addAvailableRole(RoleManager.ROLE_ASSISTANT)
    roles.addHeldRole(RoleManager.ROLE_ASSISTANT)
    assertEquals(true, call(module::canRequestAssistantRole).value)
    assertEquals(true, call(module::isDefaultAssistant).value)
  }

  @Test
  fun openDefaultAssistantSettingsStartsTheRequestActivityWhichAsksForTheRoleAndClosesOnItsResult() {
    val p = call(module::openDefaultAssistantSettings)
    // Idling the main looper lets posted work run before the result and started activity are read.
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(true, p.value)
    val started = shadowOf(app).nextStartedActivity
    assertEquals(ComponentName(app, SidePlusRequestAssistantActivity::class.java), started.component)

    roles.addAvailableRole(RoleManager.ROLE_ASSISTANT)
    // The request activity is built from the very intent the module started.
    val activity = Robolectric.buildActivity(SidePlusRequestAssistantActivity::class.java, started).setup().get()
    val request = shadowOf(activity).nextStartedActivityForResult
    // The activity asks for the role by name and stays open until a result comes back.
    assertEquals(RoleManager.ROLE_ASSISTANT, request.intent.getStringExtra(Intent.EXTRA_ROLE_NAME))
    assertFalse(activity.isFinishing)
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
    assertTrue(activity.isFinishing)
  }

  @Test
  fun withoutTheRoleTheRequestActivityOpensAssistantSettingsAndClosesWhenHidden() {
    // Without an available role, the activity opens the system assistant settings screen instead.
    val controller = Robolectric.buildActivity(SidePlusRequestAssistantActivity::class.java).setup()
    assertEquals("com.android.settings.Settings\$ManageAssistActivity",
      shadowOf(controller.get()).nextStartedActivity.component!!.className)
    assertFalse(controller.get().isFinishing)
    // Pausing and stopping the activity stands for it being hidden, which must finish it.
    controller.pause().stop()
    assertTrue(controller.get().isFinishing)
  }

  @Test
  fun edgeVoiceFlagDefaultsOnAndIsStored() {
    // True before anything has been stored.
    assertEquals(true, call(module::isEdgeVoiceEnabled).value)
    call { module.setEdgeVoiceEnabled(false, it) }
    assertEquals(false, call(module::isEdgeVoiceEnabled).value)
  }

  @Test
  fun speechHistoryListsAppendedEntriesNewestFirstAndClearRemovesTheirWavFiles() {
    val events = mutableListOf<String>()
    // A static listener records event names and is set back to null after the appends, so later
    // tests see no listener.
    ReactApplicationContext.eventListener = java.util.function.BiConsumer { name, _ -> events += name }
    val wavs = (1..2).map { File(app.filesDir, "s$it.wav").apply { writeBytes(ByteArray(44)) } }
    // The padded " raw1 " is read back as "raw1", so the raw transcript is trimmed on the way.
    SidePlusEssentialSpeechHistory.append(app, " raw1 ", "one", wavs[0].path)
    SidePlusEssentialSpeechHistory.append(app, "raw2", "two", wavs[1].path)
    SidePlusEssentialSpeechHistory.append(app, "raw3", "three", null)
    ReactApplicationContext.eventListener = null
    // Each append sends one session-added event, three in all.
    assertEquals(List(3) { SidePlusAgentLogBridge.EVENT_SESSION_ADDED }, events)

    val list = (call(module::getEssentialSpeechHistory).value as WritableArray).toArrayList()
      .map { (it as ReadableMap).toHashMap() }
    // Entries come back newest first.
    assertEquals(listOf("three", "two", "one"), list.map { it["finalText"] })
    assertEquals("raw1", list[2]["rawTranscript"])
    // The entry appended without audio has a null audioPath.
    assertEquals(listOf(null, wavs[1].path, wavs[0].path), list.map { it["audioPath"] })

    // Clearing resolves true, deletes every listed WAV file and leaves an empty history.
    assertEquals(true, call(module::clearEssentialSpeechHistory).value)
    assertTrue(wavs.none { it.exists() })
    assertEquals(0, (call(module::getEssentialSpeechHistory).value as WritableArray).size())
  }
}
