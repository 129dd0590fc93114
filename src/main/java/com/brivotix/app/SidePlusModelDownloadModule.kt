/*
 * Exposes Android's DownloadManager to React Native under the name "SidePlusModelDownload".
 * enqueue starts a download into the app's external Downloads directory and resolves with the
 * numeric id and the target path. status takes that id back, looks up its row, and resolves with a
 * mapped status string, byte counts, local URI and reason code. The JS side is expected to keep
 * the id from enqueue and poll status with it.
 */
package com.brivotix.app

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File

class SidePlusModelDownloadModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "SidePlusModelDownload"

  private fun dm(): DownloadManager =
    reactContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

  @ReactMethod
  fun enqueue(url: String, fileName: String, promise: Promise) {
    try {
      // getExternalFilesDir returns null when external storage is unavailable; this turns that
      // into a rejected promise.
      val dir = reactContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        ?: throw IllegalStateException("Download directory unavailable")
      val outFile = File(dir, fileName)
      // An earlier file with the same name is removed first, so the resolved path refers to the
      // new download.
      if (outFile.exists()) outFile.delete()
      val req = DownloadManager.Request(Uri.parse(url))
        .setTitle("Side Dock AI model")
        .setDescription("Downloading on-device AI model")
        .setMimeType("application/octet-stream")
        .setNotificationVisibility(
          DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
        )
        .setAllowedOverMetered(true)
        .setAllowedOverRoaming(true)
        .setDestinationUri(Uri.fromFile(outFile))
      val id = dm().enqueue(req)
      val out = Arguments.createMap()
      // The long id is sent as a double because bridge numbers are doubles; status converts it
      // back with toLong.
      out.putDouble("downloadId", id.toDouble())
      out.putString("path", outFile.absolutePath)
      promise.resolve(out)
    } catch (e: Exception) {
      promise.reject("E_MODEL_DL_ENQUEUE", e.message, e)
    }
  }

  @ReactMethod
  fun status(downloadId: Double, promise: Promise) {
    try {
      dm().query(DownloadManager.Query().setFilterById(downloadId.toLong())).use { cursor ->
        if (!cursor.moveToFirst()) {
          val out = Arguments.createMap()
          out.putString("status", "missing")
          promise.resolve(out)
          return
        }
        val statusCode = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
        val totalBytes = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
        val downloadedBytes = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
        // A null local URI becomes an empty string, so the map always carries a string.
        val localUri = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI)) ?: ""
        // The reason code is passed through raw; its meaning depends on whether the status is
        // paused or failed.
        val reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))

        val mapped = when (statusCode) {
          DownloadManager.STATUS_PAUSED -> "paused"
          DownloadManager.STATUS_PENDING -> "pending"
          DownloadManager.STATUS_RUNNING -> "running"
          DownloadManager.STATUS_SUCCESSFUL -> "successful"
          DownloadManager.STATUS_FAILED -> "failed"
          else -> "unknown"
        }
        val out = Arguments.createMap()
        out.putString("status", mapped)
        out.putDouble("downloadedBytes", downloadedBytes.toDouble())
        out.putDouble("totalBytes", totalBytes.toDouble())
        out.putString("localUri", localUri)
        out.putDouble("reason", reason.toDouble())
        promise.resolve(out)
      }
    } catch (e: Exception) {
      // Query or column lookup failures, including getColumnIndexOrThrow on a missing column,
      // reject with this code.
      promise.reject("E_MODEL_DL_STATUS", e.message, e)
    }
  }
}
