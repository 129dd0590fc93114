/*
 * Tests the model download of SidePlusParakeetModule. A local JDK HttpServer serves a tar.bz2
 * archive built in memory, downloadModel fetches and extracts it, and getModelDir reports the
 * directory and whether it is ready. Progress events named parakeetDownloadProgress are collected
 * through the static ReactApplicationContext.eventListener, set in init. tearDown clears that
 * listener and stops the server, so later tests inherit no stale listener. A second test shows
 * that a body which is not an archive rejects and leaves the directory not ready.
 */
package com.brivotix.app

import android.app.Application
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream
import org.junit.After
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
class ParakeetTest {
  private val app = RuntimeEnvironment.getApplication()
  private val module = SidePlusParakeetModule(ReactApplicationContext(app))
  private val events = mutableListOf<Map<String, Any?>>()
  private var server: HttpServer? = null

  init {
    // The list is appended under its own lock, since events may be delivered from a thread other
    // than the test's.
    ReactApplicationContext.eventListener = java.util.function.BiConsumer { name, data ->
      if (name == "parakeetDownloadProgress") synchronized(events) { events += (data as ReadableMap).toHashMap() }
    }
  }

  @After
  fun tearDown() {
    ReactApplicationContext.eventListener = null
    server?.stop(0)
  }

  private fun modelArchive(): ByteArray {
    val out = ByteArrayOutputStream()
    TarArchiveOutputStream(BZip2CompressorOutputStream(out)).use { tar ->
      for (name in listOf("encoder.int8.onnx", "decoder.int8.onnx", "joiner.int8.onnx", "tokens.txt")) {
        val data = name.toByteArray()
        // A tar entry's size must be set before its data is written, because the header carrying
        // it goes out first.
        tar.putArchiveEntry(TarArchiveEntry("${SidePlusParakeetModel.ARCHIVE_TOP_DIR}/$name").apply { size = data.size.toLong() })
        tar.write(data)
        tar.closeArchiveEntry()
      }
    }
    return out.toByteArray()
  }

  /** Serves [body] on the loopback address and calls downloadModel with its URL. */
  private fun download(body: ByteArray): RecordingPromise {
    // Port 0 lets the system pick a free port, which is read back from s.address to build the URL.
    val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    // Sending the body length up front makes the response fixed-length rather than chunked.
    s.createContext("/model.tar.bz2") { ex -> ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) } }
    s.start()
    // Kept in a field so tearDown can stop it even when an assertion fails.
    server = s
    val promise = RecordingPromise()
    module.downloadModel("http://${s.address.address.hostAddress}:${s.address.port}/model.tar.bz2", promise)
    // Waits up to 20 seconds, polling every 20 ms, then returns the promise whether or not it
    // settled.
    val deadline = System.currentTimeMillis() + 20_000
    while (!promise.settled && System.currentTimeMillis() < deadline) Thread.sleep(20)
    return promise
  }

  private fun modelDir(): Map<String, Any?> =
    RecordingPromise().also { module.getModelDir(it) }.value.let { (it as ReadableMap).toHashMap() }

  @Test
  fun downloadedModelIsExtractedReadyAndTranscribes() {
    // Before any download the directory is reported but not ready.
    assertEquals(false, modelDir()["ready"])
    val result = (download(modelArchive()).value as ReadableMap).toHashMap()
    assertEquals(true, result["ready"])
    assertEquals(modelDir()["path"], result["path"])
    assertEquals(true, modelDir()["ready"])
    // Progress is reported for the download phase and then for extract, with the last event at
    // 1.0.
    assertEquals(listOf("download", "extract"), events.map { it["phase"] }.distinct())
    assertEquals(1.0, events.last()["progress"])

    // The stand-in recognizer reads text after the 0x5354 marker sample.
    val pcm = shortArrayOf(0, 0x5354, 'h'.code.toShort(), 'i'.code.toShort(), 0)
    assertEquals("hi", SidePlusParakeetStt.transcribePcm16(app, result["path"] as String, pcm, 16000))
  }

  @Test
  fun brokenArchiveRejectsAndLeavesNoModel() {
    val promise = download("not an archive".toByteArray())
    // A failed extraction still rejects with E_PARAKEET_DL.
    assertEquals("E_PARAKEET_DL", promise.rejection)
    assertEquals(false, modelDir()["ready"])
    // Progress events were emitted before the failure, so the bytes were fetched before the
    // archive was found to be broken.
    assertTrue(events.isNotEmpty())
    // isModelDirReady on the reported path is also false, so nothing left behind passes as a ready
    // model.
    assertFalse(SidePlusParakeetStt.isModelDirReady(modelDir()["path"] as String))
  }
}
