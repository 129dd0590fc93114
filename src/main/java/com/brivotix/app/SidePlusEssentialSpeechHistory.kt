/*
 * Keeps a newest-first history of speech results in shared preferences as one JSON array string.
 * Each entry has a random id, a timestamp, raw and final text, and an optional audio file path.
 * append reads the stored list, puts the new entry in front, trims the list to eighty entries,
 * deletes the audio files of any entries it drops, writes the list back and reports the entry
 * through SidePlusAgentLogBridge. clear deletes each stored entry's audio file and then removes
 * the key.
 */
package com.brivotix.app

import android.content.Context
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object SidePlusEssentialSpeechHistory {
  private const val PREFS = "sideplus_essential_speech"
  private const val KEY_ENTRIES = "entries_json"
  private const val MAX_ENTRIES = 80

  data class Entry(
      val id: String,
      val timestampMs: Long,
      val rawTranscript: String,
      val finalText: String,
      val audioPath: String?,
  )

  fun append(context: Context, rawTranscript: String, finalText: String, audioPath: String?): Entry {
    val entry =
        Entry(
            id = UUID.randomUUID().toString(),
            timestampMs = System.currentTimeMillis(),
            rawTranscript = rawTranscript.trim(),
            finalText = finalText.trim(),
            audioPath = audioPath?.takeIf { it.isNotBlank() && File(it).isFile },
        )
    val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val next = read(context).toMutableList()
    next.add(0, entry)
    /**
     * Trimming from the end drops the oldest entry: with 80 stored, appending makes 81 and removes
     * the last one together with its audio file.
     */
    while (next.size > MAX_ENTRIES) {
      val removed = next.removeAt(next.size - 1)
      removed.audioPath?.let { path ->
        try {
          File(path).delete()
        } catch (e: Exception) {
        }
      }
    }
    /**
     * apply queues the write asynchronously, and the bridge event below fires without waiting for
     * it.
     */
    prefs.edit().putString(KEY_ENTRIES, encode(next)).apply()
    SidePlusAgentLogBridge.emitSessionAdded(entry)
    return entry
  }

  fun read(context: Context): List<Entry> {
    val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val raw = prefs.getString(KEY_ENTRIES, "").orEmpty()
    if (raw.isBlank()) return emptyList()
    return decode(raw)
  }

  fun clear(context: Context) {
    read(context).forEach { entry ->
      entry.audioPath?.let { path ->
        try {
          File(path).delete()
        } catch (e: Exception) {
        }
      }
    }
    context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        .remove(KEY_ENTRIES)
        .apply()
  }

  private fun decode(raw: String): List<Entry> {
    return try {
      // Any parse failure yields an empty list, so the next append writes back only its new entry.
      // Items that are not objects are skipped, and an item with no id gets a new random one on
      // each read.
      val arr = JSONArray(raw)
      buildList {
        for (i in 0 until arr.length()) {
          val item = arr.optJSONObject(i) ?: continue
          add(
              Entry(
                  id = item.optString("id", UUID.randomUUID().toString()),
                  timestampMs = item.optLong("timestampMs", 0L),
                  rawTranscript = item.optString("rawTranscript", ""),
                  finalText = item.optString("finalText", ""),
                  // A stored JSON null would otherwise read back as the text "null".
                  audioPath = item.optString("audioPath", "").takeIf { it.isNotBlank() && !item.isNull("audioPath") },
              )
          )
        }
      }
    } catch (e: Exception) {
      emptyList()
    }
  }

  private fun encode(entries: List<Entry>): String {
    val arr = JSONArray()
    entries.forEach { entry ->
      arr.put(
          JSONObject()
              .put("id", entry.id)
              .put("timestampMs", entry.timestampMs)
              .put("rawTranscript", entry.rawTranscript)
              .put("finalText", entry.finalText)
              .put("audioPath", entry.audioPath ?: JSONObject.NULL)
      )
    }
    return arr.toString()
  }
}
