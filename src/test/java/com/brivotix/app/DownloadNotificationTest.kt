/*
 * Walks the download-notification bridge module through start, update, complete and cancel, and
 * reads the posted notification after each step. A single notification id carries every stage.
 */
package com.brivotix.app

import android.app.Application
import android.app.NotificationManager
import com.facebook.react.bridge.ReactApplicationContext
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
class DownloadNotificationTest {
  @Test
  fun progressNotificationIsStartedUpdatedCompletedAndCancelled() {
    val app = RuntimeEnvironment.getApplication()
    val manager = app.getSystemService(NotificationManager::class.java)!!
    val nm = shadowOf(manager)
    val module = SidePlusDownloadNotificationModule(ReactApplicationContext(app))
    module.start("Downloading", "Starting")
    assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel("sideplus_model_download").importance)
    // Before any update, start posts an indeterminate bar.
    assertTrue(shadowOf(nm.getNotification(20737)).isIndeterminate)

    // A fraction of 0.4 becomes progress 40 of a maximum of 100.
    module.update(0.4, 1_500_000.0, 3_000_000.0)
    val progress = shadowOf(nm.getNotification(20737))
    assertEquals(40, progress.progress)
    assertEquals(100, progress.max)
    // The byte counts are divided by 1,048,576 and printed unrounded: 1,500,000 gives
    // 1.430511474609375 and 3,000,000 gives 2.86102294921875.
    assertEquals("1.430511474609375 MB / 2.86102294921875 MB", progress.contentText)

    // complete replaces the notification under the same id, so still only one is posted.
    module.complete()
    assertEquals(1, nm.size())
    assertEquals("Side Dock AI model downloaded", shadowOf(nm.getNotification(20737)).contentTitle)
    module.cancel()
    assertEquals(0, nm.size())
  }
}
