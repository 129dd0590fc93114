/*
 * Keeps a newest-first JSON array of trimmed clipboard texts, plus an on/off flag, in a private
 * preferences file. appendTextCapture reads, rebuilds and rewrites the whole array on every call.
 * drainPendingCaptures hands back what is stored and leaves an empty array behind, so each capture
 * is returned by at most one drain.
 */
package com.brivotix.app.clipboard

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Queues clipboard text captures in shared preferences until they are drained.
 */
object SidePlusClipboardCaptureStore {
  private const val PREFS = "sideplus_clipboard"
  private const val KEY_PENDING = "overlay_pending_v1"
  private const val KEY_ENABLED = "clipboard_history_enabled_v1"
  private const val MAX_PENDING = 80

  fun isEnabled(context: Context): Boolean {
    val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    // A missing key counts as enabled, so history stays on until setEnabled(false) is first
    // called.
    if (!prefs.contains(KEY_ENABLED)) {
      return true
    }
    return prefs.getBoolean(KEY_ENABLED, true)
  }

  fun setEnabled(context: Context, enabled: Boolean) {
    context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        .putBoolean(KEY_ENABLED, enabled)
        .apply()
  }

  /**
   * Prepends [text] unless it matches the newest pending item's text.
   */
  fun appendTextCapture(context: Context, text: String) {
    val trimmed = text.trim()
    if (trimmed.isEmpty()) {
      return
    }
    try {
      val app = context.applicationContext
      val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      // If the stored value is not valid JSON this throws, and the catch below drops the capture
      // and leaves storage unchanged.
      val arr = JSONArray(prefs.getString(KEY_PENDING, "[]") ?: "[]")
      if (arr.length() > 0) {
        // Only the newest item is compared here; a match means the capture would change nothing,
        // so nothing is written.
        val latestText = arr.getJSONObject(0).optString("text", "").trim()
        if (latestText == trimmed) {
          return
        }
      }
      val item = JSONObject()
      // The id joins the current milliseconds with the first 8 characters of a random UUID, so two
      // captures in the same millisecond still get different ids.
      val id = "${System.currentTimeMillis()}-${UUID.randomUUID().toString().take(8)}"
      item.put("id", id)
      item.put("text", trimmed)
      item.put("createdAt", System.currentTimeMillis())
      val next = JSONArray()
      next.put(item)
      val pendingCount = arr.length()
      var index = 0
      // Copies older items after the new one and skips any with the same trimmed text, so a
      // repeated text moves to the front instead of appearing twice. It stops at MAX_PENDING: with
      // 80 stored, the new item plus the 79 newest are kept and the oldest is dropped.
      while (index < pendingCount && next.length() < MAX_PENDING) {
        val entry = arr.getJSONObject(index)
        val txt = entry.optString("text", "").trim()
        if (txt != trimmed) {
          next.put(entry)
        }
        index++
      }
      prefs.edit().putString(KEY_PENDING, next.toString()).commit()
    } catch (_: Exception) {
    }
  }

  fun drainPendingCaptures(context: Context): JSONArray {
    return try {
      val prefs =
          context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      val raw = prefs.getString(KEY_PENDING, "[]") ?: "[]"
      // The reset happens before parsing. If raw is not valid JSON, storage is already empty and
      // the caller gets an empty array.
      prefs.edit().putString(KEY_PENDING, "[]").commit()
      JSONArray(raw)
    } catch (_: Exception) {
      JSONArray()
    }
  }
}
