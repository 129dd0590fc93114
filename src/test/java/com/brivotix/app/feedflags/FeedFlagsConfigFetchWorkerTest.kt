/*
 * Runs FeedFlagsConfigFetchWorker.doWork directly against a local JDK HttpServer, with no
 * WorkManager scheduling. With an empty remoteUrl the worker succeeds without fetching. When the
 * stored override points at a path the server has no context for, the worker asks for a retry and
 * the config stays at version 3. When it points at the served path, the worker succeeds and the
 * served JSON replaces the config. Each replaceFromJson sets the URL that the next doWork reads,
 * so the steps must stay in this order.
 */
package com.brivotix.app.feedflags

import android.app.Application
import android.content.Context
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.Executor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FeedFlagsConfigFetchWorkerTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * Runs each task on the calling thread, so the worker's executors need no threads of their own.
   */
  private val direct = Executor { it.run() }

  // The parameters WorkManager hands a worker it runs.
  private fun worker() = FeedFlagsConfigFetchWorker(
    app,
    WorkerParameters(
      UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, direct, Dispatchers.Default,
      WorkManagerTaskExecutor(direct), object : WorkerFactory() { override fun createWorker(c: Context, n: String, p: WorkerParameters) = null },
      { _, _, _ -> SettableFuture.create() }, { _, _, _ -> SettableFuture.create() },
    ),
  )

  @Test
  fun fetchStoresTheConfigServedAtRemoteUrlAndAFailedFetchRetriesKeepingTheConfig() {
    // The bundled config has no remote URL; this is checked before any override is stored.
    assertEquals(0, FeedFlagsConfig.reload(app).remoteUrl.length)
    // With nothing to fetch, the worker gives success, not retry.
    assertEquals(ListenableWorker.Result.success(), runBlocking { worker().doWork() })
    // Port 0 lets the system choose a free port, which is then read back through server.address.
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${server.address.port}/feed_flags_config.json"
    server.createContext("/feed_flags_config.json") { ex ->
      val body = """{"version":7,"remoteUrl":"$url","baitRegex":["link in bio"]}""".toByteArray()
      ex.sendResponseHeaders(200, body.size.toLong())
      ex.responseBody.use { it.write(body) }
    }
    server.start()
    try {
      // The stored config override is the setting that points remoteUrl at the local server.
      FeedFlagsConfig.replaceFromJson(app, """{"version":3,"remoteUrl":"${url.replace("feed_flags", "missing")}"}""")
      // The "missing" path has no context, so the JDK server answers 404 and the worker returns
      // retry while keeping version 3.
      assertEquals(ListenableWorker.Result.retry(), runBlocking { worker().doWork() })
      assertEquals(3, FeedFlagsConfig.get(app).version)
      FeedFlagsConfig.replaceFromJson(app, """{"version":1,"remoteUrl":"$url"}""")
      assertEquals(ListenableWorker.Result.success(), runBlocking { worker().doWork() })
      // Version 7 comes from the served body, not from the override's version 1.
      assertEquals(7, FeedFlagsConfig.get(app).version)
      // reload re-reads the stored config, so the bait list shows that the fetched body was kept.
      assertEquals(listOf("link in bio"), FeedFlagsConfig.reload(app).baitRegex)
    } finally {
      // Inside finally, so a failed assert still frees the port; stop(0) closes without waiting.
      server.stop(0)
    }
  }
}
