/*
 * Turns typed or spoken text into a dialable digit string. extractDialable first strips everything
 * but digits; if fewer than six remain, it swaps spoken digit words for digits and counts again.
 * looksLikePhoneNumber and whatsAppDigits reuse the same normalization.
 */
package com.brivotix.app

/**
 * Phone number heuristics for typed or spoken input.
 */
object SidePlusPhoneDigits {
  private const val MIN_PHONE_DIGITS = 6

  private val SPOKEN_DIGITS = mapOf(
    "zero" to "0",
    "oh" to "0",
    "o" to "0",
    "one" to "1",
    "two" to "2",
    "three" to "3",
    "four" to "4",
    "five" to "5",
    "six" to "6",
    "seven" to "7",
    "eight" to "8",
    "nine" to "9",
  )

  private fun digitCount(raw: String): Int = raw.count { it.isDigit() }

  /**
   * Extract a dialable number from actual speech — digits, "+", or spoken digits only.
   * Never invents a number.
   */
  fun extractDialable(raw: String): String? {
    val t = raw.trim()
    if (t.isEmpty()) return null

    // A leading "+" or the word "plus" marks a country code, so the result gets a "+" prefix. For
    // example, "plus 44 20 1234" normalizes to "44201234" and is returned as "+44201234".
    val startsPlusCode = t.startsWith("+") || Regex("(?i)^plus\\b").containsMatchIn(t)
    val normalized = normalizePhoneNumber(t)
    if (digitCount(normalized) >= MIN_PHONE_DIGITS) {
      return if (startsPlusCode && !normalized.startsWith("+")) "+$normalized" else normalized
    }

    val low = t.lowercase()
    val plusCode = startsPlusCode || Regex("(?i)^plus\\b").containsMatchIn(low)

    var cleaned = low
      .replace(Regex("\\b(phone|number|mobile|cell|call|dial)\\b"), " ")
      .replace("+", " plus ")

    cleaned = if (plusCode) {
      cleaned.replace(Regex("(?i)^plus\\b\\s*"), "")
    } else {
      cleaned.replace(Regex("(?i)\\bplus\\b"), " ")
    }

    // Whole-word matching means "o" becomes 0 only when it stands alone, as in "five o five" → "5
    // 0 5".
    for ((word, digit) in SPOKEN_DIGITS) {
      cleaned = cleaned.replace(Regex("\\b$word\\b"), digit)
    }

    val digits = cleaned.filter { it.isDigit() }
    if (digits.length < MIN_PHONE_DIGITS) return null

    return if (plusCode) "+$digits" else digits
  }

  fun looksLikePhoneNumber(raw: String): Boolean = extractDialable(raw) != null

  /**
   * A "+" is kept only as the first non-space character, and every other non-digit is dropped.
   * Blank input returns "".
   */
  fun normalizePhoneNumber(raw: String): String {
    val t = raw.trim()
    if (t.isEmpty()) return ""
    val sb = StringBuilder()
    if (t.startsWith('+')) sb.append('+')
    for (c in t) {
      if (c.isDigit()) sb.append(c)
    }
    return sb.toString()
  }

  /**
   * For example, "+44 20" → "4420".
   */
  fun whatsAppDigits(raw: String): String = normalizePhoneNumber(raw).trimStart('+')
}
