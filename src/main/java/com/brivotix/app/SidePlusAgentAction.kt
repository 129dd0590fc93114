/*
 * Turns a text reply, possibly wrapped in markdown code fences, into one typed action from a
 * closed set. fromJson first cuts out the brace-delimited JSON object. It then reads the "action"
 * field without regard to case and builds the matching subclass from that action's fields,
 * trimming and normalizing the values. Unparseable input, a missing required field or an
 * unrecognized action name each yield Unknown with a reason string, so callers never get an
 * exception.
 */
package com.brivotix.app

import java.util.Locale

import org.json.JSONObject

sealed class SidePlusAgentAction {
    /**
     * Each subclass reports the same lowercase name that fromJson dispatches on.
     */
    abstract val action: String

    data class Ask(val question: String) : SidePlusAgentAction() {
        override val action = "ask"
    }

    data class Dial(val contact: String) : SidePlusAgentAction() {
        override val action = "dial"
    }

    data class WhatsApp(val contact: String) : SidePlusAgentAction() {
        override val action = "whatsapp"
    }

    data class LaunchApp(val app: String) : SidePlusAgentAction() {
        override val action = "launch_app"
    }

    /**
     * fromJson never rejects a volume action, so a reply with neither op nor percent still
     * produces Volume(null, null).
     */
    data class Volume(val op: String? = null, val percent: Int? = null) : SidePlusAgentAction() {
        override val action = "volume"
    }

    data class Torch(val state: String) : SidePlusAgentAction() {
        override val action = "torch"
    }

    data class Caffeine(val state: String) : SidePlusAgentAction() {
        override val action = "caffeine"
    }

    data class Brightness(val percent: Int) : SidePlusAgentAction() {
        override val action = "brightness"
    }

    data class Media(val op: String) : SidePlusAgentAction() {
        override val action = "media"
    }

    /**
     * A null minutes or seconds means the key was absent. A key that is present but not numeric
     * becomes 0.
     */
    data class Timer(val op: String, val minutes: Int? = null, val seconds: Int? = null) : SidePlusAgentAction() {
        override val action = "timer"
    }

    object Screenshot : SidePlusAgentAction() {
        override val action = "screenshot"
    }

    object Cancel : SidePlusAgentAction() {
        override val action = "cancel"
    }

    data class Unknown(val reason: String) : SidePlusAgentAction() {
        override val action = "unknown"
    }

    companion object {
        fun fromJson(raw: String): SidePlusAgentAction {
            val obj = extractJsonObject(raw) ?: return Unknown("invalid_json")
            // A missing action reads as an empty string and reaches the else branch, which gives
            // Unknown("unsupported_action:").
            val actionName = obj.optString("action", "").trim().lowercase(Locale.ROOT)
            return when (actionName) {
                "ask" -> {
                    val question = obj.optString("question", "").trim()
                    if (question.isBlank()) Unknown("missing_question") else Ask(question)
                }
                "dial" -> {
                    val contact = obj.optString("contact", "").trim()
                    val number = obj.optString("number", "").trim()
                    // The number field takes priority over contact. For example,
                    // {"contact":"Mom","number":"555"} gives Dial("555").
                    val target = number.ifBlank { contact }
                    if (target.isBlank()) Unknown("missing_contact") else Dial(target)
                }
                "whatsapp" -> {
                    val contact = obj.optString("contact", "").trim()
                    if (contact.isBlank()) Unknown("missing_contact") else WhatsApp(contact)
                }
                "launch_app" -> {
                    val app = obj.optString("app", "").trim()
                    if (app.isBlank()) Unknown("missing_app") else LaunchApp(app)
                }
                "volume" -> {
                    val op = obj.optString("op", "").trim().lowercase(Locale.ROOT).ifBlank { null }
                    // A negative or non-numeric percent becomes null rather than Unknown. Values
                    // above 100 are kept as they are here.
                    val percent = if (obj.has("percent")) obj.optInt("percent", -1).takeIf { it >= 0 } else null
                    Volume(op = op, percent = percent)
                }
                "torch" -> Torch(normalizeState(obj.optString("state", "toggle")))
                "caffeine" -> Caffeine(normalizeState(obj.optString("state", "toggle")))
                "brightness" -> {
                    val percent = obj.optInt("percent", -1)
                    // -1 stands for a missing or non-numeric percent and gives Unknown. Values in
                    // range are clamped, so 150 becomes 100.
                    if (percent < 0) Unknown("missing_percent") else Brightness(percent.coerceIn(0, 100))
                }
                "media" -> {
                    val op = obj.optString("op", "toggle").trim().lowercase(Locale.ROOT).ifBlank { "toggle" }
                    Media(op)
                }
                "timer" -> {
                    val op = obj.optString("op", "start").trim().lowercase(Locale.ROOT)
                    val minutes = if (obj.has("minutes")) obj.optInt("minutes", 0) else null
                    val seconds = if (obj.has("seconds")) obj.optInt("seconds", 0) else null
                    Timer(op, minutes, seconds)
                }
                "screenshot" -> Screenshot
                "cancel" -> Cancel
                "unknown" -> Unknown(obj.optString("reason", "unsupported").trim().ifBlank { "unsupported" })
                else -> Unknown("unsupported_action:" + actionName)
            }
        }

        /**
         * Maps the enable and disable synonyms to "on" and "off". Any other value passes through
         * lowercased, so "Dim" becomes "dim", and a blank value becomes "toggle".
         */
        private fun normalizeState(raw: String): String {
            return when (raw.trim().lowercase(Locale.ROOT)) {
                "on", "enable", "enabled" -> "on"
                "off", "disable", "disabled" -> "off"
                "toggle" -> "toggle"
                else -> raw.trim().lowercase(Locale.ROOT).ifBlank { "toggle" }
            }
        }

        /**
         * Returns null when there is no usable brace pair or the text between the braces fails to
         * parse.
         */
        private fun extractJsonObject(raw: String): JSONObject? {
            // Strip markdown code fences around the reply before locating the JSON object
            val clean = raw
                .trim()
                .removePrefix("```json")
                .removePrefix("```")
                .removeSuffix("```")
                .trim()
            // Taking the text from the first '{' to the last '}' ignores any prose around the
            // object. For example, "Sure: {\"action\":\"cancel\"} done" still parses.
            val start = clean.indexOf('{')
            val end = clean.lastIndexOf('}')
            // The end <= start check also rejects input whose only '}' comes before the first '{'.
            if (start < 0 || end <= start) return null
            return try {
                JSONObject(clean.substring(start, end + 1))
            } catch (e: Exception) {
                null
            }
        }
    }
}
