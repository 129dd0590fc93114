/*
 * Mirrors diagnostic messages to logcat and to a text file in the app's internal files directory,
 * and keeps that file bounded by trimming it. Every file access takes the same lock, so appends,
 * reads and deletes in this process do not interleave. Write failures are swallowed so logging
 * calls never throw, while read lets IO errors reach the caller.
 */
package com.brivotix.app

import android.content.Context
import android.util.Log
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** File-backed diagnostics for on-device AI. */
object SidePlusAiDebugLog {
  private const val FILE_NAME = "sideplus_ondevice_ai.log"
  private const val MAX_BYTES = 256 * 1024
  private const val TAG = "SidePlusOnDeviceAI"

  private val lock = Any()
  /**
   * SimpleDateFormat is not thread-safe; it is only used while the lock is held.
   */
  private val timestampFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

  fun d(ctx: Context, msg: String) {
    Log.d(TAG, msg)
    append(ctx, "D", msg, null)
  }

  fun e(ctx: Context, msg: String, t: Throwable? = null) {
    Log.e(TAG, msg, t)
    append(ctx, "E", msg, t)
  }

  private fun append(ctx: Context, level: String, msg: String, t: Throwable?) {
    synchronized(lock) {
      try {
        val file = File(ctx.filesDir, FILE_NAME)
        // The size check runs before each append: once the file exceeds 256 KiB, only its last 128
        // Ki characters are kept. Because takeLast counts characters rather than bytes, the cut
        // can split a line.
        if (file.exists() && file.length() > MAX_BYTES) {
          val tail = file.readText().takeLast(MAX_BYTES / 2)
          file.writeText(tail)
        }
        val stamp = timestampFormat.format(Date())
        val trace = if (t != null) {
          "\n" + Log.getStackTraceString(t)
        } else {
          ""
        }
        file.appendText("$stamp [$level] $msg$trace\n", Charsets.UTF_8)
      } catch (_: Exception) {
      }
    }
  }

  @Throws(IOException::class)
  fun read(ctx: Context): String {
    synchronized(lock) {
      val file = File(ctx.filesDir, FILE_NAME)
      if (!file.exists()) {
        return ""
      }
      return file.readText()
    }
  }

  fun clear(ctx: Context) {
    synchronized(lock) {
      val file = File(ctx.filesDir, FILE_NAME)
      if (file.exists()) {
        // The result of delete is ignored; the next append creates a new file.
        file.delete()
      }
    }
  }
}
