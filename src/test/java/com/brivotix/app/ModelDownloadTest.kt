/*
 * Checks SidePlusModelDownloadModule against Robolectric's shadow DownloadManager. enqueue
 * resolves a map holding the target path and a numeric downloadId. The test then sets the status
 * and sizes on the shadow request for that id, and status reads them back as a map. The id has to
 * come from enqueue first, because the shadow request it drives is looked up by that id.
 */
package com.brivotix.app

import android.app.Application
import android.app.DownloadManager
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
class ModelDownloadTest {
  @Test
  fun enqueuedDownloadReportsItsStatus() {
    val app = RuntimeEnvironment.getApplication()
    val module = SidePlusModelDownloadModule(ReactApplicationContext(app))
    val enqueued = RecordingPromise().also { module.enqueue("http://localhost/model.task", "model.task", it) }
    val out = (enqueued.value as ReadableMap).toHashMap()
    assertTrue((out["path"] as String).endsWith("/model.task"))

    // The id crosses the bridge as a Double. It is converted with toLong to find the shadow
    // request, and passed back to status unchanged.
    val id = out["downloadId"] as Double
    val request = shadowOf(app.getSystemService(DownloadManager::class.java)).getRequest(id.toLong())
    shadowOf(request).apply { status = DownloadManager.STATUS_RUNNING; totalSize = 100; bytesSoFar = 40 }
    val status = (RecordingPromise().also { module.status(id, it) }.value as ReadableMap).toHashMap()
    assertEquals("running", status["status"])
    // Sizes come back as doubles: 40 of 100 bytes set on the shadow read as 40.0 and 100.0.
    assertEquals(40.0, status["downloadedBytes"])
    assertEquals(100.0, status["totalBytes"])

    // id + 1 names no enqueued request, so status resolves with a status of missing instead of
    // rejecting.
    val missing = RecordingPromise().also { module.status(id + 1, it) }.value as ReadableMap
    assertEquals("missing", missing.toHashMap()["status"])
  }
}
