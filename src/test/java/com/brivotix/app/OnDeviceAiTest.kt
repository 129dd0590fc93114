/*
 * Exercises SidePlusOnDeviceAiModule under Robolectric: text generation from a model file path,
 * its debug log, cleanup of raw model output, screen-text extraction and image summaries. Module
 * methods may settle their promise later, so every call goes through call, which polls until the
 * promise settles. Screen text is supplied by setting windows on the accessibility service from
 * connectAccessibilityService, which tearDown destroys after each test. Extraction takes that
 * window text first and turns to the image URI only when no window is shown.
 */
package com.brivotix.app

import android.app.Application
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import com.facebook.react.bridge.ReactApplicationContext
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OnDeviceAiTest {
  @get:Rule val tmp = TemporaryFolder()
  private val app = RuntimeEnvironment.getApplication()
  private val module = SidePlusOnDeviceAiModule(ReactApplicationContext(app))

  /**
   * Created with each test instance. Its window list is what showWindowText replaces.
   */
  private val a11y = connectAccessibilityService()

  @After
  fun tearDown() {
    a11y.destroy()
  }

  /**
   * Polls every 10 ms for up to 10 seconds. On timeout it returns the unsettled promise, so the
   * assertion that follows fails instead of the test hanging.
   */
  private fun call(block: (RecordingPromise) -> Unit): RecordingPromise {
    val promise = RecordingPromise().also(block)
    val deadline = System.currentTimeMillis() + 10_000
    while (!promise.settled && System.currentTimeMillis() < deadline) Thread.sleep(10)
    return promise
  }

  /** Shows one window of another app whose root holds [text] (none when blank). */
  private fun showWindowText(text: String) {
    val root = AccessibilityNodeInfo.obtain().apply { packageName = "com.example.notes"; this.text = text }
    val window = AccessibilityWindowInfo().also { shadowOf(it).setRoot(root) }
    // A blank text sets an empty window list, so no window root is offered at all.
    shadowOf(a11y.get()).setWindows(if (text.isEmpty()) emptyList() else listOf(window))
  }

  @Test
  fun generateAnswersFromAnExistingModelFileAndLogsIt() {
    val model = tmp.newFile("gemma.task").absolutePath
    assertEquals("[stand-in] Say hello to the dock", call { module.generate("Say hello to the dock", model, it) }.value)
    // A path to a file that does not exist rejects with E_MODEL_LOAD, and the log checked next is
    // expected to record it as llm:missing.
    assertEquals("E_MODEL_LOAD", call { module.generate("hi", File(tmp.root, "none.task").absolutePath, it) }.rejection)
    val log = call { module.getDebugLog(it) }.value as String
    assertTrue(log.contains("generate:ok") && log.contains("llm:missing"))
    // clearDebugLog resolves true and leaves the log as an empty string.
    assertEquals(true, call { module.clearDebugLog(it) }.value)
    assertEquals("", call { module.getDebugLog(it) }.value)
  }

  @Test
  fun modelOutputLosesTurnTagsAndTheRoleLineButKeepsTheText() {
    // The turn tags and the leading role line are removed, leaving only the answer text.
    assertEquals("User guide is ready", SidePlusGemmaPrompts.stripModelOutput("<start_of_turn>model\nUser guide is ready<end_of_turn>"))
  }

  @Test
  fun screenTextComesFromTheWindowFirstThenOcr() {
    val shot = tmp.newFile("shot.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
    showWindowText("Invoice total 42 due Friday")
    // The URI points at no file, yet the call resolves because window text is used before the
    // image.
    assertEquals("Invoice total 42 due Friday", call { module.extractOcrText("file:///none.png", it) }.value)
    showWindowText("")
    // The OCR stand-in finds no text in any image.
    assertEquals("E_TEXT_EMPTY", call { module.extractOcrText(android.net.Uri.fromFile(shot).toString(), it) }.rejection)
    // With no window and an unreadable URI the rejection is E_TEXT_RESOLVE, distinct from
    // E_TEXT_EMPTY for an image that was read but held no text.
    assertEquals("E_TEXT_RESOLVE", call { module.extractOcrText("file:///none.png", it) }.rejection)
  }

  @Test
  fun summarizeImageResolvesSummaryJson() {
    showWindowText("Quarterly report\nRevenue grew by ten percent\nCosts fell in every region")
    // The image URI is unreadable, so the summary has only the three window lines to work from. An
    // empty file at the model path is enough to count as an existing model.
    val out = call { module.summarizeImage("file:///none.png", tmp.newFile("gemma.task").absolutePath, it) }.value as String
    val json = JSONObject(out)
    // The result is a JSON string with a title and a non-empty points array.
    assertTrue(json.has("title") && json.getJSONArray("points").length() > 0)
    // Without a model there is no summary to give.
    assertEquals("E_MODEL_LOAD", call { module.summarizeImage("file:///none.png", File(tmp.root, "none.task").absolutePath, it) }.rejection)
  }
}
