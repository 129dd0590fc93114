/*
 * Cleans a speech-to-text transcript before intent parsing. It rewrites known mishears of
 * "WhatsApp" to the single word "whatsapp". It turns a leading "text" into "call" unless a
 * WhatsApp keyword is present, then collapses whitespace. The predicates check whether the cleaned
 * text is only a call word or only a WhatsApp word with no recipient. logNormalize writes a debug
 * line only when normalization changed the text.
 */
package com.brivotix.app

import android.content.Context

/**
 * Fixes common STT mishears for Side Agent intents.
 */
object SidePlusAgentSttNormalize {
  private val callOnly = Regex("""(?i)^(call|calling|dial|dialing|ring|phone)$""")
  private val whatsappOnly = Regex("""(?i)^(whatsapp|wa|watsapp|whats\s+app)$""")
  private val whatsappMishearPrefix = Regex("""(?i)^watch\s+it\s+""")
  private val whatsappMishearOnly = Regex("""(?i)^watch\s*it\.?$""")

  fun normalize(raw: String): String {
    val text = raw.trim()
    if (text.isEmpty()) return text
    var n = text
    // The prefix rule runs first, so "watch it Sarah" becomes "whatsapp Sarah"; a bare "watch it."
    // is caught by the exact-match check below.
    n = n.replace(whatsappMishearPrefix, "whatsapp ")
    n = n.replace(Regex("""(?i)\bwatch\s+app\b"""), "whatsapp")
    n = n.replace(Regex("""(?i)\bwhat'?s\s+app\b"""), "whatsapp")
    n = n.replace(Regex("""(?i)\bwhats\s+app\b"""), "whatsapp")
    n = n.replace(Regex("""(?i)\bwats\s+app\b"""), "whatsapp")
    n = n.replace(Regex("""(?i)\bwatsapp\b"""), "whatsapp")
    if (whatsappMishearOnly.matches(n)) {
      n = "whatsapp"
    }
    // Map a leading "text X" to a call unless a WhatsApp keyword is present.
    if (Regex("""(?i)^text\s+""").containsMatchIn(n) && !containsWhatsAppKeyword(n)) {
      n = n.replaceFirst(Regex("""(?i)^text\s+"""), "call ")
    }
    n = n.replace(Regex("""\s+"""), " ").trim()
    return n
  }

  /** True when the transcript is only a WhatsApp mishear with no recipient. */
  fun looksLikeWhatsappMishearOnly(raw: String): Boolean =
    whatsappMishearOnly.matches(raw.trim())

  fun isCallIntentOnly(normalized: String): Boolean =
    callOnly.matches(normalized.trim())

  fun isWhatsAppIntentOnly(normalized: String): Boolean =
    whatsappOnly.matches(normalized.trim()) ||
      normalized.trim().equals("whatsapp", ignoreCase = true)

  fun logNormalize(context: Context?, raw: String, normalized: String) {
    // Plain string equality, so a transcript that only had surrounding spaces trimmed still counts
    // as changed and is logged.
    if (raw == normalized) return
    SidePlusAgentDebugLog.d(context, "stt:normalize \"$raw\" -> \"$normalized\"")
  }

  private fun containsWhatsAppKeyword(text: String): Boolean =
    text.contains(Regex("""(?i)\b(whatsapp|watsapp|whats\s+app|wa\b|on whatsapp)\b"""))
}
