/*
 * Drives JsSide with a script file, printing each output line and collecting it for checks. With
 * -Dscript set, the test only runs that script and asserts nothing. With the bundled sample, it
 * checks the collected lines, the saved PNG and the window manager's list of views. NATIVE
 * graphics mode is what lets the screenshot step draw real pixels that BitmapFactory can decode
 * again.
 */
package com.brivotix.app.example

import android.graphics.BitmapFactory
import com.brivotix.app.DeviceStartedApplication
import android.view.WindowManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowWindowManagerImpl

/** Runs the JS side's example script: `-Dscript=FILE` (default examples/sample.txt); see README. */
@RunWith(RobolectricTestRunner::class)
@Config(application = DeviceStartedApplication::class, shadows = [com.brivotix.app.ShadowWrappingBitmap::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class JsSideExampleTest {
  @Test
  fun runsTheScript() {
    val given = System.getProperty("script")
    val lines = mutableListOf<String>()
    // Each output line goes both to stdout and to lines. A relative script path resolves against
    // the working directory of the test run.
    JsSide(RuntimeEnvironment.getApplication()) { println(it); lines += it }.run(File(given ?: "examples/sample.txt").readText())
    // A user's script has no known expected output, so the checks below apply only to the bundled
    // sample.
    if (given != null) return
    // The bundled sample: results in order, errors for the bad lines, a PNG of the expanded dock, no window at the end.
    assertTrue(lines[1], lines[1].startsWith("SidebarOverlay.getTimerSettings -> {") && "\"durationMinutes\":5" in lines[1])
    assertTrue(lines.any { it.startsWith("SidePlusSnippetsPrefs.getConfig -> {") && "1 Main St" in it })
    assertTrue(lines.any { it == "SidePlusCrashLog.drainPendingCrashLogs -> []" })
    assertTrue(lines.any { it.startsWith("screenshot target/example/expanded-dock.png -> saved") })
    // Exactly two lines of the sample are expected to fail. run() prints each failure as "->
    // error:" and goes on with the next line.
    assertEquals(2, lines.count { "-> error:" in it })
    val png = BitmapFactory.decodeFile("target/example/expanded-dock.png")
    assertTrue(png.width > 1 && png.height > 1)
    val windowManager = RuntimeEnvironment.getApplication().getSystemService(WindowManager::class.java)
    // An empty view list means the sample removed every window it opened by the time it ended.
    assertEquals(emptyList<Any>(), (shadowOf(windowManager) as ShadowWindowManagerImpl).views)
  }
}
