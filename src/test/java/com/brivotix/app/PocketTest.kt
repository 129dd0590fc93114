/*
 * Covers Pocket sharing end to end. Intents sent to ShareReceiverActivity are saved through
 * PocketStore, SidePlusPocketModule lists, shares and removes them, and a disabled Pocket refuses
 * shares. Each share builds the activity with the intent, pumps the main looper until the activity
 * finishes, then returns the latest toast as its outcome. Events emitted to React are captured by
 * name through the static ReactApplicationContext.eventListener, which tearDown clears. The last
 * test seeds the stored JSON directly and shows that a new share merges with it: duplicate ids
 * collapse, items sort newest first, old ones are dropped and the index file mirrors the
 * preferences.
 */
package com.brivotix.app

import android.app.Application
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PocketTest {
  @get:Rule val tmp = TemporaryFolder()
  private val app = RuntimeEnvironment.getApplication()
  private val module = SidePlusPocketModule(ReactApplicationContext(app))
  private val events = mutableListOf<String>()

  init {
    ReactApplicationContext.eventListener = java.util.function.BiConsumer { name, _ -> events.add(name) }
  }

  @After
  fun tearDown() {
    ReactApplicationContext.eventListener = null
  }

  /** Shares [intent] to ShareReceiverActivity and returns its toast once it has finished. */
  private fun share(intent: Intent): String {
    val activity = Robolectric.buildActivity(ShareReceiverActivity::class.java, intent).setup().get()
    val deadline = System.currentTimeMillis() + 10_000
    // The main looper is idled on each pass so that posted work can run and finish the activity.
    // The loop gives up after 10 seconds.
    while (!activity.isFinishing && System.currentTimeMillis() < deadline) {
      Thread.sleep(10)
      shadowOf(Looper.getMainLooper()).idle()
    }
    // The toast is the only result the activity gives back, such as Saved to Pocket or Pocket is
    // turned off.
    return ShadowToast.getTextOfLatestToast()
  }

  private fun items(): List<Map<String, Any?>> =
    (RecordingPromise().also { module.getItems(it) }.value as WritableArray).toArrayList().map { (it as ReadableMap).toHashMap() }

  @Test
  fun sharedTextAndImageAreSavedListedSharedAndRemoved() {
    // A four-byte file used as the shared image. Its bytes are compared with the saved copy later.
    val png = tmp.newFile("shot.png").apply { writeBytes(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte())) }
    assertEquals("Saved to Pocket", share(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello pocket")))
    // The platform also puts the shared stream into the intent's clip data.
    assertEquals("Saved to Pocket", share(Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(png))
      .apply { clipData = ClipData.newRawUri("", Uri.fromFile(png)) }))

    val listed = items()
    assertEquals(setOf("text", "image"), listed.map { it["kind"] }.toSet())
    assertTrue(events.contains("pocketUpdated"))
    val image = listed.first { it["kind"] == "image" }
    val text = listed.first { it["kind"] == "text" }
    assertEquals("hello pocket", text["text"])
    // An image shared by URI takes its file name as the title.
    assertEquals("shot.png", image["title"])
    val file = File(image["filePath"] as String)
    // The stored file holds exactly the bytes of the shared one.
    assertTrue(file.readBytes().contentEquals(png.readBytes()))

    val ids = Arguments.createArray().apply { pushString(image["id"] as String); pushString(text["id"] as String) }
    // Sharing an image and a text together resolves true and starts a chooser that wraps one send
    // intent.
    assertEquals(true, RecordingPromise().also { module.shareItems(ids, it) }.value)
    val chooser = shadowOf(app).nextStartedActivity
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
    // The stored file is exposed through a content URI under this FileProvider authority, not as a
    // file URI.
    assertEquals("content", uri.scheme)
    assertEquals("com.brivotix.app.sideplus.fileprovider", uri.authority)
    assertEquals("image/png", send.type)

    assertEquals(true, RecordingPromise().also { module.removeItem(image["id"] as String, it) }.value)
    // Removing an image item also deletes its stored file.
    assertFalse(file.exists())
    assertEquals(listOf(text["id"]), items().map { it["id"] })
  }

  @Test
  fun disabledPocketRefusesShares() {
    // setEnabled takes no promise, so the flag is read back through getEnabled.
    module.setEnabled(false)
    assertEquals(false, RecordingPromise().also { module.getEnabled(it) }.value)
    assertEquals("Pocket is turned off", share(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hi")))
    // A refused share stores nothing.
    assertEquals(0, items().size)
  }

  @Test
  fun mergeDedupesByIdSortsNewestFirstPrunesOldAndMirrorsJson() {
    val now = System.currentTimeMillis()
    // Builds a text item whose createdAt is ageMs milliseconds before now.
    fun item(id: String, title: String, ageMs: Long) =
      JSONObject().put("id", id).put("kind", "text").put("title", title).put("text", title).put("createdAt", now - ageMs)
    val prefs = app.getSharedPreferences(PocketStore.PREFS_NAME, Context.MODE_PRIVATE)
    // Two entries share the id a, and old is dated 91 days back, beyond the age the merge keeps.
    val seeded = listOf(item("a", "older", 3_000), item("old", "old", 91L * 24 * 60 * 60 * 1000), item("a", "newer", 2_000), item("b", "b", 1_000))
    prefs.edit().putString(PocketStore.KEY_ITEMS_JSON, JSONArray(seeded).toString()).commit()

    // A shared http URL is saved as a url item, and saving it runs the merge over the seeded list.
    assertTrue(PocketStore.addFromShare(app, Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "http://localhost/page")))
    val list = PocketStore.readItemsList(app)
    assertEquals(listOf("url", "text", "text"), list.map { it.kind })
    // The order is the new url first, then b (1 s old), then the newer a (2 s old). The older
    // duplicate of a and the 91-day item are gone.
    assertEquals(listOf("http://localhost/page", "b", "newer"), list.map { it.title })
    // The index file under filesDir/pocket holds exactly the same JSON string as the preferences
    // key.
    assertEquals(prefs.getString(PocketStore.KEY_ITEMS_JSON, null), File(app.filesDir, "pocket/" + PocketStore.ITEMS_INDEX_FILE).readText())
  }
}
