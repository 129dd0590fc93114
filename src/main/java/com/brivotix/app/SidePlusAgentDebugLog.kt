/*
 * Records agent activity at three levels to three places: Android logcat, the JS side through
 * SidePlusAgentLogBridge, and a text file in the app's files directory, which is written only when
 * a Context is passed. Appending, reading and clearing the file all hold the same lock, so a trim,
 * a read and a delete never interleave. Before each write, a file over the size cap is cut down to
 * its newest half. describeAction turns an agent action into a short string for these messages.
 */
package com.brivotix.app

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/** Persistent agent activity log written to app files dir + forwarded to JS. */
object SidePlusAgentDebugLog {
  private const val TAG = "SidePlusAgent"
  private const val FILE_NAME = "sideplus_agent.log"
  /**
   * The cap is 524288; once the file is longer, append keeps only the last 262144 characters.
   */
  private const val MAX_BYTES = 512 * 1024
  private val lock = Any()
  /**
   * SimpleDateFormat is not thread-safe, and it is only used inside the lock in append.
   */
  private val tsFmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

  fun d(context: Context?, msg: String) {
    Log.i(TAG, msg)
    SidePlusAgentLogBridge.emit("D", msg)
    context?.let { append(it, "D", msg) }
  }

  fun e(context: Context?, msg: String, throwable: Throwable? = null) {
    Log.e(TAG, msg, throwable)
    // The JS copy gets the throwable's message after " | ", while the file entry gets the full
    // stack trace instead.
    val full = if (throwable != null) "$msg | ${throwable.message}" else msg
    SidePlusAgentLogBridge.emit("E", full)
    context?.let { append(it, "E", msg, throwable) }
  }

  fun w(context: Context?, msg: String) {
    Log.w(TAG, msg)
    SidePlusAgentLogBridge.emit("W", msg)
    context?.let { append(it, "W", msg) }
  }

  /**
   * Keeps the first eight hex characters of a random UUID.
   */
  fun newSessionId(): String = UUID.randomUUID().toString().take(8)

  fun clear(context: Context) {
    synchronized(lock) {
      File(context.filesDir, FILE_NAME).delete()
    }
  }

  fun read(context: Context): String {
    synchronized(lock) {
      val file = File(context.filesDir, FILE_NAME)
      return if (file.exists()) file.readText() else ""
    }
  }

  private fun append(context: Context, level: String, message: String, throwable: Throwable? = null) {
    synchronized(lock) {
      try {
        val file = File(context.filesDir, FILE_NAME)
        // The size check runs before the write, so the file can pass the cap by one entry.
        // takeLast counts characters, not bytes, so multi-byte text can leave a tail larger than
        // 256 KiB.
        if (file.exists() && file.length() > MAX_BYTES) {
          val tail = file.readText().takeLast(MAX_BYTES / 2)
          file.writeText(tail)
        }
        val ts = tsFmt.format(Date())
        val line = buildString {
          append(ts).append(" [").append(level).append("] ").append(message)
          if (throwable != null) {
            append('\n').append(Log.getStackTraceString(throwable))
          }
          append('\n')
        }
        // Any I/O failure is swallowed, so file logging never throws to the caller; logcat and JS
        // have already received the message.
        file.appendText(line)
      } catch (_: Exception) {
      }
    }
  }

  /** Compact one-line description for logs. */
  fun describeAction(action: SidePlusAgentAction): String =
    when (action) {
      is SidePlusAgentAction.LaunchApp -> "LaunchApp(app=\"${action.app}\")"
      is SidePlusAgentAction.Torch -> "Torch(state=\"${action.state}\")"
      is SidePlusAgentAction.Brightness -> "Brightness(percent=${action.percent})"
      is SidePlusAgentAction.Timer ->
        "Timer(op=\"${action.op}\", minutes=${action.minutes}, seconds=${action.seconds})"
      is SidePlusAgentAction.Caffeine -> "Caffeine(state=\"${action.state}\")"
      is SidePlusAgentAction.Dial -> "Dial(contact=\"${action.contact}\")"
      is SidePlusAgentAction.WhatsApp -> "WhatsApp(contact=\"${action.contact}\")"
      is SidePlusAgentAction.Volume -> "Volume(op=\"${action.op}\", percent=${action.percent})"
      is SidePlusAgentAction.Media -> "Media(op=\"${action.op}\")"
      is SidePlusAgentAction.Ask -> "Ask(question=\"${action.question}\")"
      // Screenshot and Cancel are matched as singleton objects with no fields, so no `is` check is
      // needed.
      SidePlusAgentAction.Screenshot -> "Screenshot"
      SidePlusAgentAction.Cancel -> "Cancel"
      is SidePlusAgentAction.Unknown -> "Unknown(reason=\"${action.reason}\")"
    }
}
