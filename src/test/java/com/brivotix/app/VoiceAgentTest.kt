/*
 * Runs the voice agent and audio flow end to end under Robolectric. The microphone is a
 * ShadowAudioRecord source that speak fills with prepared samples, and waitFor polls until the
 * background work is done. Setup grants overlay, microphone and a running trial, creates the model
 * directory and sets a cloud provider with a key. Tests cover an assist request, spoken torch,
 * timer and open commands, the denied-microphone path, typing into a focused field, the processing
 * orbit, the capture WAV header, and parser and arithmetic rules.
 */
package com.brivotix.app

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Bundle
import android.os.Looper
import android.view.accessibility.AccessibilityNodeInfo
import com.brivotix.app.overlay.AudioFlowProcessingOrbitView
import com.brivotix.app.overlay.hideAudioFlowDock
import com.brivotix.app.overlay.showAudioFlowDock
import com.brivotix.app.overlay.updateAudioIndicatorLabel
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VoiceAgentTest {
  private val app: Application get() = RuntimeEnvironment.getApplication()

  @Before
  fun setUp() {
    ShadowSettings.setCanDrawOverlays(true)
    app.getSharedPreferences("sideplus_premium", Context.MODE_PRIVATE).edit()
      .putLong("trialEndsAt", System.currentTimeMillis() + 86_400_000L).commit()
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    // A Parakeet model directory (the stand-in only checks the files exist) and a cloud provider with a key.
    val dir = File(app.filesDir, "parakeet").apply { mkdirs() }
    listOf("encoder.int8.onnx", "decoder.int8.onnx", "joiner.int8.onnx", "tokens.txt").forEach { File(dir, it).writeText("x") }
    app.getSharedPreferences("sideplus_gemini", Context.MODE_PRIVATE).edit()
      .putString("parakeetModelDir", dir.absolutePath).putString("aiProvider", "cloud").putString("apiKey", "k").commit()
  }

  /**
   * Clears the source so a later test does not read this test's samples.
   */
  @After
  fun tearDown() = ShadowAudioRecord.clearSource()

  /** The microphone hears [text] the way the sherpa-onnx stand-in reads it (marker 0x5354, one char a sample), then nothing. */
  private fun speak(text: String) {
    // The text must fit in 1999 samples; zeros fill the rest. As 16-bit little-endian PCM that is
    // 4000 bytes, the data size the WAV test reads back.
    val samples = ShortArray(2000).also { s -> s[0] = 0x5354; text.forEachIndexed { i, c -> s[i + 1] = c.code.toShort() } }
    val pcm = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN).apply { samples.forEach { putShort(it) } }.array()
    var pos = 0
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
      // Hands out up to the requested size from pos and returns 0 once all 4000 bytes are gone.
      override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        val n = minOf(sizeInBytes, pcm.size - pos)
        System.arraycopy(pcm, pos, audioData, offsetInBytes, n)
        pos += n
        return n
      }
    })
  }

  /** Runs the main looper until [done] holds (capture and transcription run on their own threads). */
  private fun waitFor(done: () -> Boolean) {
    // Gives up after 15 s of wall clock, so the final assertTrue fails the test instead of
    // hanging.
    val end = System.currentTimeMillis() + 15_000
    while (!done() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
      // The sleep lets the worker threads run between looper slices, since idling only advances
      // the main looper.
      Thread.sleep(20)
    }
    assertTrue(done())
  }

  private fun startService(intent: Intent? = null): SidebarOverlayService =
    Robolectric.buildService(SidebarOverlayService::class.java, intent).create().startCommand(0, 0).get()

  @Test
  fun anAssistRequestOnTheSessionStartsTheAgentDockThatAnswersASpokenSum() {
    speak("what is 12 times 7")
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // past the launcher's debounce
    // onPrepareShow is expected to ask for the overlay service with ACTION_START_AGENT; the test
    // starts the service itself with that same intent.
    SidePlusVoiceInteractionSession(app).onPrepareShow(Bundle(), 0)
    val start = shadowOf(app).nextStartedService
    assertEquals(SidebarOverlayService.ACTION_START_AGENT, start.action)

    val svc = startService(start)
    assertTrue(svc.agentSessionActive)
    // Waits for the dock to attach, then for the session to end, so both the start and the finish
    // are observed.
    waitFor { svc.audioFlowDockView?.isAttachedToWindow == true }
    waitFor { !svc.agentSessionActive }
    assertEquals("84", ShadowToast.getTextOfLatestToast())
    val entry = SidePlusEssentialSpeechHistory.read(app).first()
    assertEquals("what is 12 times 7", entry.rawTranscript)
    assertEquals("84", entry.finalText)
    assertTrue(File(entry.audioPath!!).isFile)
  }

  /** Starts the agent, lets it hear [text] and waits until the session has acted on it. */
  private fun agentHears(text: String): SidebarOverlayService {
    speak(text)
    val svc = startService(Intent(SidebarOverlayService.ACTION_START_AGENT))
    waitFor { !svc.agentSessionActive }
    return svc
  }

  @Test
  fun aSpokenFlashlightCommandTurnsTheTorchOn() {
    val camera = app.getSystemService(CameraManager::class.java)
    shadowOf(camera).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics().also {
      shadowOf(it).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
    })
    val svc = agentHears("turn on the flashlight")
    assertTrue(svc.torchEnabled)
    // The spoken command reaches camera 0 itself, not only the service's torch flag.
    assertTrue(shadowOf(camera).getTorchMode("0"))
    assertEquals("Flashlight on", ShadowToast.getTextOfLatestToast())
  }

  @Test
  fun aSpokenTimerCommandStartsTheOverlayTimer() {
    val svc = agentHears("start a 5 minute timer")
    assertTrue(svc.timerRunning)
    // Checked within 20 s of five minutes ahead, allowing for capture and transcription before the
    // timer starts.
    assertEquals(5 * 60_000.0, (svc.timerEndsAtMs - System.currentTimeMillis()).toDouble(), 20_000.0)
    assertEquals("Timer started", ShadowToast.getTextOfLatestToast())
  }

  @Test
  fun aSpokenOpenCommandLaunchesAnAppWhoseLauncherDeclaresNoDefaultCategory() {
    val main = ComponentName("com.example.notes", "com.example.notes.Main")
    shadowOf(app.packageManager).apply {
      installPackage(PackageInfo().apply { packageName = main.packageName; applicationInfo = ApplicationInfo().apply { packageName = main.packageName } })
      // The label Quill Notes is expected to match the lower-case spoken words quill notes.
      addActivityIfNotPresent(main).nonLocalizedLabel = "Quill Notes"
      // The filter has only the launcher category, no CATEGORY_DEFAULT, and the launch is still
      // expected to work.
      addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }
    agentHears("open quill notes")
    assertEquals(main.packageName, shadowOf(app).nextStartedActivity.component?.packageName)
  }

  @Test
  fun missingMicPermissionOpensTheAppInsteadOfListening() {
    shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
    val svc = startService(Intent(SidebarOverlayService.ACTION_START_AGENT))
    assertFalse(svc.agentSessionActive)
    assertEquals("sideplus://open-agent?needsMic=1", shadowOf(app).nextStartedActivity.dataString)
  }

  @Test
  fun audioFlowTypesTheTranscriptWithSnippetsIntoTheFocusedField() {
    app.getSharedPreferences("sideplus_gemini", Context.MODE_PRIVATE).edit().putString("sttProvider", "parakeet").commit()
    // Snippets are applied to audio flow, so the keyword brb expands to its text before typing.
    app.getSharedPreferences("sideplus_snippets", Context.MODE_PRIVATE).edit().putBoolean("applyToAudioFlow", true)
      .putString("snippetsJson", """[{"keyword":"brb","text":"be right back","createdAt":1}]""").commit()
    val a11y = Robolectric.setupService(SidePlusAccessibilityService::class.java)
    // onServiceConnected is protected on AccessibilityService, hence the reflective call.
    SidePlusAccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(a11y)
    // An editable, focused field holding "Hi " with the cursor at 3, its end, where the transcript
    // is expected to go.
    val field = AccessibilityNodeInfo.obtain().apply { isFocused = true; isEditable = true; text = "Hi "; setTextSelection(3, 3) }
    shadowOf(a11y).setRootInActiveWindow(AccessibilityNodeInfo.obtain().apply { shadowOf(this).addChild(field) })
    speak("brb in five")

    val svc = startService()
    svc.onToolClick("audio_flow")
    waitFor { shadowOf(field).performedActionsWithArgs.any { it.first == AccessibilityNodeInfo.ACTION_SET_TEXT } }
    val set = shadowOf(field).performedActionsWithArgs.first { it.first == AccessibilityNodeInfo.ACTION_SET_TEXT }.second
    // Worked: "Hi " plus "be right back" from brb plus " in five" gives the expected text.
    assertEquals("Hi be right back in five", set.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString())
    // After typing, the audio flow dock is expected to close itself.
    waitFor { svc.audioFlowDockView == null }
  }

  @Test
  fun theProcessingOrbitFadesInAndStopsWithItsDock() {
    val svc = startService()
    fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    svc.showAudioFlowDock()
    svc.updateAudioIndicatorLabel("Transcribing")
    // Setting the Transcribing label is expected to create the orbit; after 600 ms its entrance
    // has reached full alpha and scale.
    val orbit = svc.audioProcessingOrbitView!!
    idle(600)
    assertEquals(listOf(1f, 1f), listOf(orbit.alpha, orbit.scaleX))
    // The dock closes while the orbit is still entering: its ring does not start spinning after.
    svc.hideAudioFlowDock(animated = false)
    svc.showAudioFlowDock()
    idle(100)
    svc.updateAudioIndicatorLabel("Transcribing")
    val closing = svc.audioProcessingOrbitView!!
    svc.hideAudioFlowDock(animated = false)
    idle(1_000)
    // The private field is read from the orbit captured before the hide; null means its spin never
    // started.
    assertEquals(null, AudioFlowProcessingOrbitView::class.java.getDeclaredField("spinAnimator").apply { isAccessible = true }.get(closing))
  }

  @Test
  fun theCaptureActivityWritesAWavWithAValidHeader() {
    speak("hi")
    var path: String? = "none"
    // path starts as none so waitFor can tell when the callback has run.
    SpeechmaticsCaptureBridge.requestCapture(app, { path = it })
    // requestCapture is expected to start the capture activity; the test builds that started
    // intent into an activity and creates it.
    Robolectric.buildActivity(SpeechmaticsCaptureActivity::class.java, shadowOf(app).nextStartedActivity).create()
    waitFor { path != "none" }
    val wav = ByteBuffer.wrap(File(path!!).readBytes()).order(ByteOrder.LITTLE_ENDIAN)
    fun tag(at: Int) = String(wav.array(), at, 4)
    assertEquals(listOf("RIFF", "WAVE", "fmt ", "data"), listOf(tag(0), tag(8), tag(12), tag(36)))
    // Worked: 2000 mono 16-bit samples at 16000 Hz give 4000 data bytes, a RIFF size of 36 + 4000,
    // a 16-byte fmt chunk and a byte rate of 16000 × 2 = 32000.
    assertEquals(listOf(36 + 4000, 16, 16000, 32000, 4000), listOf(wav.getInt(4), wav.getInt(16), wav.getInt(24), wav.getInt(28), wav.getInt(40)))
    // PCM format 1, one channel, 2-byte block align and 16 bits per sample.
    assertEquals(listOf<Short>(1, 1, 2, 16), listOf(wav.getShort(20), wav.getShort(22), wav.getShort(32), wav.getShort(34)))
  }

  @Test
  fun parserRules() {
    fun parse(t: String) = SidePlusAgentParser.parse(app, t)
    assertEquals(SidePlusAgentAction.Cancel, parse("never mind"))
    assertEquals(SidePlusAgentAction.Timer("stop"), parse("stop timer"))
    assertEquals(SidePlusAgentAction.Timer("start", seconds = 30), parse("30 second timer"))
    assertEquals(SidePlusAgentAction.Torch("off"), parse("flashlight off"))
    assertEquals(SidePlusAgentAction.Brightness(70), parse("set screen to 70 percent"))
    assertEquals(SidePlusAgentAction.Volume("mute"), parse("mute"))
    assertEquals(SidePlusAgentAction.Screenshot, parse("take a screenshot"))
    // "what is" and the question mark are stripped, leaving the bare expression to ask.
    assertEquals(SidePlusAgentAction.Ask("2+2"), parse("what is 2+2?"))
    // A spoken subtraction is a question, not a number to dial; a bare number still dials, with its
    // country code.
    assertEquals(SidePlusAgentAction.Ask("500 - 200"), parse("500 - 200"))
    assertEquals(SidePlusAgentAction.Dial("+15550100"), parse("+1 555 0100"))
    // Spoken plus becomes + and the spaces between digit groups are dropped.
    assertEquals(SidePlusAgentAction.Dial("+447911123456"), parse("call plus 44 7911 123456"))
    assertEquals(SidePlusAgentAction.Unknown("empty_transcript"), parse("  "))
  }

  @Test
  fun mathAnswererRules() {
    fun answer(q: String) = SidePlusAgentAnswerer.answer(app, "", q)
    assertEquals(SidePlusActionExecutor.ActionResult(true, "84"), answer("12 times 7"))
    // Precedence: 3 * 4 first, then 2 + 12 = 14.
    assertEquals("14", answer("2 + 3 * 4").message)
    // Left to right: (8 - 2) - 1 = 5, not 8 - (2 - 1) = 7.
    assertEquals("5", answer("8-2-1").message)
    // "subtracted from" reverses the operands: 10 - 5 = 5.
    assertEquals("5", answer("5 subtracted from 10").message)
    // 1/3 comes back with four decimals, 0.3333.
    assertEquals("0.3333", answer("1 divided by 3").message)
    // Parentheses first, 5 / 2 = 2.5; whole results such as 84 carry no decimal point.
    assertEquals("2.5", answer("(2 + 3) / 2").message)
    assertEquals(SidePlusActionExecutor.ActionResult(false, "No question heard"), answer(" "))
    // Division by zero is no arithmetic; with no model on this path the question is not answered.
    assertFalse(answer("5 / 0").success)
  }
}
