/*
 * Assigns a feed post at most one flag by matching its author, caption and platform labels against
 * the lists in a FeedFlagsConfigData. classify joins and lowercases the inputs once, then tries
 * each enabled type in a fixed order, and contentHash gives a short key for a post.
 */
package com.brivotix.app.feedflags

import java.security.MessageDigest

/** On-device classifier that flags feed posts as AI, bait or adult content. */
class FeedFlagClassifier(private val config: FeedFlagsConfigData) {

    fun classify(
        author: String,
        caption: String,
        platformLabels: List<String>,
        enabledTypes: Set<FeedFlagType>,
    ): FeedFlagType? {
        // The newline separators keep the author and caption from running together into a false
        // match.
        val blob = buildString {
            append(author.trim()).append('\n')
            append(caption.trim()).append('\n')
            platformLabels.forEach { append(it).append('\n') }
        }.lowercase()

        // The order sets priority, so a post that is both AI and bait is reported as AI.
        if (FeedFlagType.AI in enabledTypes && matchesAi(blob, platformLabels)) return FeedFlagType.AI
        if (FeedFlagType.BAIT in enabledTypes && matchesBait(blob)) return FeedFlagType.BAIT
        if (FeedFlagType.ADULT in enabledTypes && matchesAdult(blob)) return FeedFlagType.ADULT
        return null
    }

    private fun matchesAi(blob: String, platformLabels: List<String>): Boolean {
        val normalizedLabels = platformLabels.map { it.lowercase() }
        if (normalizedLabels.any { label -> config.aiLabels.any { needle -> label.contains(needle.lowercase()) } }) return true
        if (config.aiLabels.any { blob.contains(it.lowercase()) }) return true
        return config.aiHashtags.any { blob.contains(it.lowercase()) }
    }

    // Invalid patterns are skipped.
    private fun matchesBait(blob: String): Boolean =
        config.baitRegex.any { pattern ->
            try {
                // Patterns are compiled on every call and run against the lowercased text.
                Regex(pattern).containsMatchIn(blob)
            } catch (e: Exception) {
                false
            }
        }

    private fun matchesAdult(blob: String): Boolean =
        config.adultKeywords.any { keyword ->
            val k = keyword.lowercase()
            k.isNotEmpty() && blob.contains(k)
        }

    fun contentHash(author: String, caption: String): String {
        val input = "${author.trim()}|${caption.trim()}".lowercase()
        val digest = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
        // Keeps the first 12 of the 32 digest bytes, so the key is 24 hex characters.
        return digest.take(12).joinToString("") { "%02x".format(it) }
    }
}
