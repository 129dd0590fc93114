/*
 * Shows a single progress notification for a model download and drives it from JavaScript through
 * start, update, complete, fail and cancel. Every call uses the same notification id on the same
 * channel, so each one replaces the previous notification instead of adding another. Every posting
 * call registers the channel first and then passes its state to buildNotification. That method
 * sets the text, decides whether the notification stays ongoing, and adds a progress bar when a
 * fraction is given.
 */
package com.brivotix.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class SidePlusDownloadNotificationModule(
  private val reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {

  private val channelId = "sideplus_model_download"
  /**
   * This fixed id is shared by every call, which is what lets cancel remove whatever state is
   * currently showing.
   */
  private val notificationId = 20_737

  override fun getName(): String = "SidePlusDownloadNotification"

  @ReactMethod
  fun start(title: String, text: String) {
    ensureChannel()
    // An indeterminate bar at zero is shown until the first update arrives.
    NotificationManagerCompat.from(reactContext)
        .notify(notificationId, buildNotification(title, text, 0.0, true, false))
  }

  @ReactMethod
  fun update(progress01: Double, downloadedBytes: Double, totalBytes: Double) {
    ensureChannel()
    // The value is clamped, truncated to a whole percent, then turned back into a fraction: 0.257
    // gives 25 and then 0.25.
    val progress = (progress01.coerceIn(0.0, 1.0) * 100).toInt()
    val downloadedMb = downloadedBytes / 1024 / 1024.0
    val totalMb = totalBytes / 1024 / 1024.0
    // A total of zero or less switches to fixed text in place of the byte counts.
    val text =
        if (totalBytes > 0) {
          "$downloadedMb MB / $totalMb MB"
        } else {
          "Downloading on-device AI model"
        }
    NotificationManagerCompat.from(reactContext)
        .notify(notificationId, buildNotification("Downloading Side Dock AI model", text, progress / 100.0, false, false))
  }

  @ReactMethod
  fun complete() {
    ensureChannel()
    // Full progress with completed set makes the notification dismissable and auto-cancelling.
    NotificationManagerCompat.from(reactContext)
        .notify(
            notificationId,
            buildNotification(
                "Side Dock AI model downloaded",
                "Ready to use",
                1.0,
                false,
                true
            )
        )
  }

  @ReactMethod
  fun fail(message: String) {
    ensureChannel()
    // A null fraction with indeterminate false leaves out the progress bar, so only the message
    // shows.
    NotificationManagerCompat.from(reactContext)
        .notify(
            notificationId,
            buildNotification("Side Dock model download failed", message, null, false, true)
        )
  }

  @ReactMethod
  fun cancel() {
    NotificationManagerCompat.from(reactContext).cancel(notificationId)
  }

  private fun ensureChannel() {
    SidePlusPlatformHelper.noOpAction()
    val channel = SidePlusPlatformHelper.createModelDownloadChannel(channelId)
    SidePlusPlatformHelper.describeModelDownloadChannel(channel)
    // Creating a channel with an id that already exists does not add a second channel, so this
    // step is repeated before each post.
    notificationManager.createNotificationChannel(channel)
  }

  private val notificationManager: NotificationManager
    get() = reactContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

  private fun buildNotification(
    title: String,
    text: String,
    progress01: Double?,
    indeterminate: Boolean,
    completed: Boolean
  ): Notification {
    val builder = NotificationCompat.Builder(reactContext, channelId)

    builder
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setContentTitle(title)
        .setContentText(text)
        .setOnlyAlertOnce(true)
        .setOngoing(!completed)
        .setSilent(true)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .setCategory(NotificationCompat.CATEGORY_PROGRESS)
        .setAutoCancel(completed)

    // The bar's maximum is 100, so a fraction of 0.4 is drawn as 40 of 100.
    if (progress01 != null) {
      val progress = (progress01.coerceIn(0.0, 1.0) * 100).toInt()
      builder.setProgress(100, progress, indeterminate)
    } else if (indeterminate && !completed) {
      builder.setProgress(0, 0, true)
    }

    return builder.build()
  }

}
