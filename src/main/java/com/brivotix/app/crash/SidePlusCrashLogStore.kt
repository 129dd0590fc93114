/*
 * Turns throwables and main-thread stalls into JSON entries with id, timestamp, message, stack,
 * isFatal, extra and source. It keeps up to 20 entries newest-first in a private preferences file.
 * Both append paths go through appendEntry. appendEntry and drainPending are synchronized on the
 * object, so a drain cannot interleave with a rewrite of the array.
 */
package com.brivotix.app.crash

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.PrintWriter
import java.io.StringWriter
import java.util.UUID

/**
 * Persists native crash reports until the next React Native session drains them.
 */
object SidePlusCrashLogStore {
  private const val PREFS = "sideplus_crash_log_pending"
  private const val KEY_PENDING = "pending_v1"
  private const val MAX_PENDING = 20

  fun appendThrowable(
      context: Context,
      throwable: Throwable,
      isFatal: Boolean,
      extra: String,
  ) {
    val stack = throwable.formatStackTrace()
    val descriptor =
        buildString {
              append(throwable::class.java.simpleName)
              val msg = throwable.message
              if (!msg.isNullOrBlank()) {
                append(": ")
                append(msg)
              }
            }
            .ifBlank { "Native error" }

    val item = JSONObject()
    item.put(
        "id",
        "${System.currentTimeMillis()}-${UUID.randomUUID().toString().take(8)}",
    )
    item.put("timestamp", System.currentTimeMillis())
    item.put("message", descriptor)
    item.put("stack", stack)
    item.put("isFatal", isFatal)
    item.put("extra", extra)
    item.put("source", "native")

    appendEntry(context, item)
  }

  /**
   * Records a main-thread stall as a non-fatal entry with a warning in place of a stack trace.
   */
  fun appendStallReport(context: Context, stallMs: Long) {
    val item = JSONObject()
    // Unlike throwable entries, this id has no random part, so two stall reports in the same
    // millisecond would share an id.
    item.put("id", "${System.currentTimeMillis()}-stall")
    item.put("timestamp", System.currentTimeMillis())
    // Integer division truncates: a 12,500 ms stall reads "12s".
    item.put("message", "UI thread was unresponsive for ${stallMs / 1000}s")
    item.put(
        "stack",
        "The app may have frozen. This is a stall warning, not a full crash report.\n" +
            "If the app died right after, a separate fatal entry may appear on next open.",
    )
    item.put("isFatal", false)
    item.put("extra", "native:main-thread-stall")
    item.put("source", "native")
    appendEntry(context, item)
  }

  @Synchronized
  private fun appendEntry(context: Context, item: JSONObject) {
    try {
      val app = context.applicationContext
      val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      val existing = JSONArray(prefs.getString(KEY_PENDING, "[]") ?: "[]")
      val next = JSONArray()
      next.put(item)
      val existingCount = existing.length()
      if (existingCount > 0) {
        var i = 0
        // The new item goes first, followed by at most 19 existing entries, so the oldest fall
        // off. Unlike the clipboard queue, duplicates are kept.
        while (i < existingCount && next.length() < MAX_PENDING) {
          next.put(existing.getJSONObject(i))
          i++
        }
      }
      // commit writes synchronously, which matters when the caller is an uncaught-exception
      // handler and the process may end right after.
      prefs.edit().putString(KEY_PENDING, next.toString()).commit()
    } catch (_: Exception) {
    }
  }

  @Synchronized
  fun drainPending(context: Context): JSONArray {
    return try {
      val app = context.applicationContext
      val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      val raw = prefs.getString(KEY_PENDING, "[]") ?: "[]"
      // Removing the key, rather than writing "[]", still reads back as empty through the "[]"
      // default above.
      prefs.edit().remove(KEY_PENDING).commit()
      JSONArray(raw)
    } catch (_: Exception) {
      JSONArray()
    }
  }
}

/**
 * printStackTrace also writes any chained causes, so the returned text includes the full "Caused
 * by" chain.
 */
private fun Throwable.formatStackTrace(): String {
  val w = StringWriter()
  printStackTrace(PrintWriter(w))
  return w.toString()
}
