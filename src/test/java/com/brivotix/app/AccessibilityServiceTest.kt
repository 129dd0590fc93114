/*
 * Robolectric tests that drive the accessibility service and two React modules together.
 * connectAccessibilityService builds and connects a fresh service for each test instance. type
 * sends it a text-changed event for a fake editable node, and setText reads back the
 * ACTION_SET_TEXT the service performed on that node. Snippet rules reach the service only through
 * SidePlusSnippetsPrefsModule.setConfig, so these tests also cover the module and the service
 * sharing stored settings. ShadowWrappingBitmap lets the full-display capture produce a real PNG.
 */
package com.brivotix.app

import android.accessibilityservice.AccessibilityService
import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ColorSpace
import android.hardware.HardwareBuffer
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView
import com.facebook.react.bridge.ReactApplicationContext
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAccessibilityRecord
import org.robolectric.shadows.ShadowNativeBitmap
import org.robolectric.shadows.ShadowWindowManagerImpl

/** Creates the service and connects it as the system would after binding. */
fun connectAccessibilityService(): ServiceController<SidePlusAccessibilityService> =
  Robolectric.buildService(SidePlusAccessibilityService::class.java).create().also {
    // onServiceConnected is protected, so it is reached by reflection; the method is looked up on
    // AccessibilityService, and invoke still dispatches to the service's override.
    AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(it.get())
  }

/**
 * Robolectric's takeScreenshot hands over a 1x1 HardwareBuffer that no JVM graphics mode can wrap into a Bitmap
 * (Bitmap.wrapHardwareBuffer throws or gives null), so the wrap yields a software bitmap of the screen's size, as
 * a device's screenshot is. Native graphics, as the example runner draws with.
 */
@Implements(Bitmap::class, callNativeMethodsByDefault = true)
class ShadowWrappingBitmap : ShadowNativeBitmap() {
  companion object {
    /**
     * The buffer and colour space passed in are ignored; only the display size decides the result.
     */
    @JvmStatic @Implementation
    fun wrapHardwareBuffer(buf: HardwareBuffer, cs: ColorSpace?): Bitmap =
      RuntimeEnvironment.getApplication().resources.displayMetrics.let {
        Bitmap.createBitmap(it.widthPixels, it.heightPixels, Bitmap.Config.ARGB_8888)
      }
  }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [ShadowWrappingBitmap::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccessibilityServiceTest {
  /**
   * JUnit makes a new instance for each test, so every test gets its own context, modules and
   * freshly connected service.
   */
  private val app = RuntimeEnvironment.getApplication()
  private val context = ReactApplicationContext(app)
  private val snippets = SidePlusSnippetsPrefsModule(context)
  private val capture = SidePlusScreenCaptureModule(context)
  private val controller = connectAccessibilityService()

  /**
   * Destroys the service built for this test so it does not outlive it.
   */
  @After
  fun tearDown() {
    controller.destroy()
  }

  /** Sends a text-changed event for an editable field holding [text]; returns the field. */
  private fun type(text: String): AccessibilityNodeInfo {
    // The node must be editable and hold the whole field text, because the tests expect the
    // service to replace the keyword in this text.
    val field = AccessibilityNodeInfo.obtain().apply { isEditable = true; this.text = text }
    val event = AccessibilityEvent(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED)
    // The shadow attaches the node as the event's source, so the service finds this field when it
    // handles the event.
    Shadow.extract<ShadowAccessibilityRecord>(event).setSourceNode(field)
    controller.get().onAccessibilityEvent(event)
    return field
  }

  /** The text the service set in [field], if any. */
  private fun setText(field: AccessibilityNodeInfo): String? =
    shadowOf(field).performedActionsWithArgs.firstOrNull { it.first == AccessibilityNodeInfo.ACTION_SET_TEXT }
      ?.second?.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE)?.toString()

  /**
   * Null means the service left the field unchanged.
   */
  private fun typed(text: String): String? = setText(type(text))

  /** The snippet suggestion pill's window, if one shows. */
  private fun pill(): View? = (shadowOf(app.getSystemService(WindowManager::class.java)) as ShadowWindowManagerImpl).views
    .firstOrNull { it.tag == "snippet_suggestion" }

  @Test
  fun snippetSetThroughTheModuleExpandsInTheTypedField() {
    snippets.setConfig(true, false, true, """[{"keyword":";addr","text":"1 Main St"}]""")
    // A keyword at the end of the text is replaced and the text before it is kept: "see ;addr"
    // becomes "see 1 Main St".
    assertEquals("see 1 Main St", typed("see ;addr"))
  }

  @Test
  fun aWordThatBeginsAKeywordShowsItsSnippetInAPillWhoseTapPutsItInTheField() {
    snippets.setConfig(true, false, true, """[{"keyword":";addr","text":"1 Main St"}]""")
    // ";ad" is only the start of ";addr", so nothing is replaced and a pill window tagged
    // snippet_suggestion appears instead.
    val field = type("see ;ad")
    val pill = pill()!!
    assertEquals("1 Main St", ArrayList<View>().also { pill.findViewsWithText(it, "1 Main St", View.FIND_VIEWS_WITH_TEXT) }.single().let { (it as TextView).text })
    // Tapping the pill must write the expanded text into the same field and then close the pill
    // window.
    pill.performClick()
    assertEquals("see 1 Main St", setText(field))
    assertNull(pill())
    // Text that does not begin any keyword shows no pill.
    type("hello")
    assertNull(pill())
  }

  @Test
  fun snippetMatchingRules() {
    val json = """[{"keyword":";a","text":"short","createdAt":1},{"keyword":";addr","text":"long","createdAt":1},
      {"keyword":";zz","text":"old","createdAt":1},{"keyword":";ZZ","text":"new","createdAt":2}]"""
    snippets.setConfig(true, false, false, json)
    // With the second flag false, matching ignores case: ";ADDR" expands to ";addr"'s text, not to
    // the shorter ";a".
    assertEquals("x long", typed("x ;ADDR"))
    // ";zz" and ";ZZ" both match when case is ignored; the expected "new" belongs to the entry
    // with the larger createdAt.
    assertEquals("x new", typed("x ;zz"))
    // A keyword that is not at the end of the text is not expanded.
    assertNull(typed(";addr in the middle"))
    // With the second flag true, matching is case-sensitive: ";ADDR" matches nothing and ";zz"
    // picks only its exact entry, "old".
    snippets.setConfig(true, true, false, json)
    assertEquals("x short", typed("x ;a"))
    assertNull(typed("x ;ADDR"))
    assertEquals("x old", typed("x ;zz"))
    // With the first flag false, nothing is expanded at all.
    snippets.setConfig(false, false, false, json)
    assertNull(typed("x ;addr"))
  }

  @Test
  fun accessibilityStatusComesFromSecureSettings() {
    val key = Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
    // The setting is a colon-separated list; only a list that also holds this app's service entry
    // must report true.
    Settings.Secure.putString(app.contentResolver, key, "other.app/.Reader")
    assertEquals(false, RecordingPromise().also { capture.isAccessibilityServiceEnabled(it) }.value)
    Settings.Secure.putString(app.contentResolver, key, "other.app/.Reader:com.brivotix.app/.SidePlusAccessibilityService")
    assertEquals(true, RecordingPromise().also { capture.isAccessibilityServiceEnabled(it) }.value)
  }

  @Test
  fun fullDisplayCaptureResolvesAPngThroughTheService() {
    // The capture settles asynchronously, so the loop idles the main looper every 10 ms for at
    // most 10 seconds.
    val promise = RecordingPromise().also { capture.captureFullDisplayToCache(it) }
    val deadline = System.currentTimeMillis() + 10_000
    while (!promise.settled && System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(10)
    }
    val path = (promise.value as String).removePrefix("file://")
    assertTrue(path.endsWith(".png") && File(path).exists())
    // inJustDecodeBounds reads only the image size, which is enough to show the file decodes as a
    // non-empty image.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }.also { BitmapFactory.decodeFile(path, it) }
    assertTrue(bounds.outWidth > 0 && bounds.outHeight > 0)
  }
}
