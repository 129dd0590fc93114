/*
 * Checks the crash path under Robolectric, from an uncaught exception to the JS-side drain. After
 * SidePlusCrashReporter.install, each exception given to the default handler is recorded and still
 * reaches the handler that was set before install. SidePlusCrashLogModule.drainPendingCrashLogs
 * then resolves a promise with the recorded entries. The order of steps matters: the private
 * installed flag is reset first, then install runs, and only then is the default handler read
 * back.
 */
package com.brivotix.app.crash

import android.app.Application
import com.brivotix.app.RecordingPromise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CrashLogTest {
  @Test
  fun uncaughtExceptionsAreRecordedAndDrainedNewestFirstCappedAtTwenty() {
    val app = RuntimeEnvironment.getApplication()
    // Counts the calls that reach the handler set just below, which the reporter is expected to
    // pass each exception on to.
    var passedOn = 0
    Thread.setDefaultUncaughtExceptionHandler { _, _ -> passedOn++ }
    // The reporter installs once a process; earlier tests in this JVM may have installed it already.
    SidePlusCrashReporter::class.java.getDeclaredField("installed").apply { isAccessible = true }.setBoolean(SidePlusCrashReporter, false)
    SidePlusCrashReporter.install(app)
    val handler = Thread.getDefaultUncaughtExceptionHandler()!!
    // 21 exceptions, boom0 to boom20, are one more than the cap of 20, so the oldest one, boom0,
    // should be dropped.
    repeat(21) { handler.uncaughtException(Thread.currentThread(), IllegalStateException("boom$it")) }
    assertEquals(21, passedOn)

    val module = SidePlusCrashLogModule(ReactApplicationContext(app))
    val promise = RecordingPromise()
    module.drainPendingCrashLogs(promise)
    val entries = (promise.value as WritableArray).toArrayList().map { (it as ReadableMap).toHashMap() }
    assertEquals(20, entries.size)
    // Newest first: boom20 heads the list and boom1 ends it, because boom0 fell off the cap.
    assertEquals("IllegalStateException: boom20", entries.first()["message"])
    assertEquals("IllegalStateException: boom1", entries.last()["message"])
    assertTrue(entries.first()["isFatal"] as Boolean)

    // A second drain gives an empty array, so a drain also clears what it returned.
    val again = RecordingPromise()
    module.drainPendingCrashLogs(again)
    assertEquals(0, (again.value as WritableArray).size())
  }
}
