/*
 * Builds editing instructions for dictated transcripts, wraps them in Gemma user and model turn
 * markers, and cleans up the generated reply. Each build*Prompt passes its matching
 * build*Instruction to wrap. Reply text goes through stripModelOutput, which removes turn tags, a
 * leading role label and line breaks, then hands off to stripRewriteOutput for quotes and
 * preamble.
 */
package com.brivotix.app

import java.util.regex.Pattern

/** Gemma chat-turn prompt builders and model-output cleanup for transcript polishing. */
object SidePlusGemmaPrompts {

    /**
     * The transcript is trimmed and quoted after the rules, so the model reads every instruction
     * before the text it edits.
     */
    fun buildEssentialSpeechPolishInstruction(text: String): String = """
        Edit this voice transcript with minimal changes only.
        - Remove filler sounds and words (uh, um, ah, er, erm, hmm, mhm, like, you know, okay so, I mean).
        - Fix grammar mistakes only where needed (tense, subject-verb agreement, articles, prepositions).
        - Fix punctuation and capitalization.
        - Keep the speaker's original words, phrasing, and sentence order. Do not rephrase, summarize, or rewrite for style.
        - Keep the same meaning, facts, and intent. Do not add or invent information.
        - Do not reply as an assistant or ask questions.

        Return only the corrected text and nothing else.

        Transcript:
        "${text.trim()}"
    """.trimIndent()

    fun buildEssentialSpeechPolishPrompt(text: String): String =
        wrap(buildEssentialSpeechPolishInstruction(text))

    fun buildPolishTextInstruction(text: String, intensity: Int = 50): String {
        // Out-of-range values are clamped, so -5 acts as 0 and 150 acts as 100.
        val v = intensity.coerceIn(0, 100)
        // The bands are 0 to 33, 34 to 66 and 67 to 100, so the default of 50 picks the
        // light-polish wording.
        val mode = when {
            v <= 33 -> "Clean up this dictated text with minimal edits: fix grammar, punctuation, and filler words. Keep the original wording and meaning."
            v <= 66 -> "Lightly polish this dictated text: fix grammar and awkward phrasing while keeping the same meaning and most of the original wording."
            else -> "Polish this dictated text: improve clarity and flow while preserving the meaning. Rephrase only where the transcript is rough."
        }
        return mode +
            "\n\nAvoid excessive exclamation marks.\n\nReturn only the corrected text and nothing else.\n\nText:\n\"" +
            text.trim() + "\""
    }

    fun buildPolishTextPrompt(text: String, intensity: Int = 50): String =
        wrap(buildPolishTextInstruction(text, intensity))

    /** Remove residual turn tags, role labels and preamble from model output. */
    fun stripModelOutput(raw: String): String {
        var out = raw.trim()
        // Removes every start or end turn tag anywhere in the text, ignoring case.
        out = out.replace(Regex("""(?i)</?(?:start|end)_of_turn>"""), "")
        // Only a role label on its own line at the very start is removed. Turn tags are stripped first, so
        // "<start_of_turn>model\nHi" becomes "model\nHi" and then "Hi".
        out = out.replace(Regex("""(?i)^(?:model|user)[ \t]*(?:\r?\n|\\n|$)\s*"""), "")
        // Literal backslash-n pairs become spaces, and then whitespace runs collapse to one space,
        // so the result is a single line.
        out = out.replace("\\n", " ")
        out = out.replace(Regex("""\s+"""), " ").trim()
        return stripRewriteOutput(out)
    }

    /** Strip surrounding quotes and common Gemma preamble. */
    fun stripRewriteOutput(raw: String): String {
        var out = raw.trim()
        // Strips one pair of wrapping quotes. A lone quote character fails the length check and is
        // kept.
        if (out.startsWith("\"") && out.endsWith("\"") && out.length >= 2) {
            out = out.substring(1, out.length - 1).trim()
        }
        out = out.replace(
            Regex("""(?i)^(the\s+)?rewritten text\s*[:,-]?\s*"""),
            "",
        )
        // This runs after the label check, so "Sure, here's: Hello" becomes "Hello", but "Here is
        // the rewritten text: Hi" becomes "the rewritten text: Hi".
        out = out.replace(
            Regex("""(?i)^(sure,? here(?: is|'s)|here(?: is|'s)|certainly,?|of course,?)\s*[:,-]?\s*"""),
            "",
        )
        return out.trim()
    }

    /**
     * The model turn is left open with no end tag, so generation continues as the model's reply.
     */
    fun wrap(instruction: String): String = buildString {
        append("<start_of_turn>user\n")
        append(instruction.trim())
        append("\n<end_of_turn>\n")
        append("<start_of_turn>model\n")
    }
}
