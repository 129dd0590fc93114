/*
 * Installs, once per process, a default uncaught-exception handler and a watchdog for a blocked
 * main thread. The main looper refreshes a heartbeat every 2 s. A daemon thread checks that
 * heartbeat every 3 s and records a stall report once it is at least 12 s old, at most once a
 * minute.
 */
package com.brivotix.app.crash

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import kotlin.jvm.internal.Ref

/**
 * Persists uncaught Java/Kotlin throwables and reports UI-thread stalls.
 */
object SidePlusCrashReporter {

  @Volatile
  private var installed: Boolean = false

  fun install(application: Application) {
    if (installed) {
      return
    }
    installed = true
    installUncaughtHandler(application)
    startMainThreadStallWatcher(application)
  }

  private fun installUncaughtHandler(context: Application) {
    val previous = Thread.getDefaultUncaughtExceptionHandler()
    // The wrapper receives the handler that was installed before, so uncaughtHandlerBody can hand
    // the throwable on to it.
    Thread.setDefaultUncaughtExceptionHandler(CrashHandlerWrapper(context, previous))
  }

  @JvmStatic
  fun uncaughtHandlerBody(
      context: Application,
      previous: Thread.UncaughtExceptionHandler?,
      thread: Thread,
      throwable: Throwable,
  ) {
    // A failure while storing is swallowed so the previous handler still runs.
    try {
      SidePlusCrashLogStore.appendThrowable(
          context = context,
          throwable = throwable,
          isFatal = true,
          extra = "native:uncaught:${thread.name}",
      )
    } catch (_: Exception) {
      // ignore
    }
    // With no previous handler, nothing further happens after the entry is stored.
    previous?.uncaughtException(thread, throwable)
  }

  private fun startMainThreadStallWatcher(context: Application) {
    val mainHandler = Handler(Looper.getMainLooper())
    val beat = Ref.LongRef()
    // Seeding with the current uptime makes the first check measure from install, not from boot.
    beat.element = SystemClock.uptimeMillis()
    // lastReport starts at 0, so the first stall is reported at once unless the device has been up
    // for less than 60 s.
    val lastReport = Ref.LongRef()

    mainHandler.post(
        object : Runnable {
          override fun run() {
            beat.element = SystemClock.uptimeMillis()
            mainHandler.postDelayed(this, 2_000L)
          }
        },
    )

    val watcher =
        Thread(
            /* runnable = */ Runnable { stallWatcherBody(beat, lastReport, context) },
            /* name = */ "sideplus-stall-watch",
        )
    // As a daemon, the watcher never keeps the process alive on its own.
    watcher.setDaemon(true)
    watcher.start()
  }

  private fun stallWatcherBody(
      beat: Ref.LongRef,
      lastReport: Ref.LongRef,
      appContext: Application,
  ) {
    while (true) {
      try {
        Thread.sleep(3_000L)
      } catch (_: InterruptedException) {
        break
      }
      // Example: heartbeat at 10,000 ms and now at 25,000 ms gives 15,000 ms, which is at least
      // 12,000, so a "15s" stall is reported.
      val stallMs = SystemClock.uptimeMillis() - beat.element
      if (stallMs < 12_000L) {
        continue
      }
      val now = SystemClock.uptimeMillis()
      val throttleMs = 60_000L
      // Throttling means a freeze that lasts minutes yields one report per minute, not one every 3
      // s.
      if (now - lastReport.element < throttleMs) {
        continue
      }
      lastReport.element = now
      try {
        SidePlusCrashLogStore.appendStallReport(appContext, stallMs)
      } catch (_: Exception) {
        // ignore
      }
    }
  }
}
