/*
 * Resolves a free-text query to one phone number. A query that already holds a dialable number is
 * returned at once, before any permission check. Otherwise every candidate from the filtered and
 * full-book queries is added to one shared list. That list is deduplicated by normalized digits
 * and each entry is scored against the query with normalizeName, nameTokens and fuzzyTokenScore.
 * The top entry is returned only if it clears the score thresholds at the end of the object.
 */
package com.brivotix.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import androidx.core.content.ContextCompat
import java.util.Locale

/**
 * Fuzzy name resolver that maps a name fragment to a single phone number.
 *
 * ## Matching pipeline
 * - **Filter query:** contacts filter on the whole query
 * - **Token filter:** each name token separately
 * - **Whole book scan:** all phone rows (up to a limit), scored fuzzily
 *
 * Scoring uses exact/contains/prefix and edit-distance fuzzy ratio to pick the best
 * contact. Requires [Manifest.permission.READ_CONTACTS] for name lookup; queries holding a
 * dialable number do not need the permission.
 */
object SidePlusContactResolver {

    /**
     * Found carries matchedName only when a contact name produced the match; the direct-number
     * path leaves it null.
     */
    sealed class LookupResult {
        data class Found(val phone: String, val matchedName: String? = null) : LookupResult()
        data object NotFound : LookupResult()
        data object PermissionDenied : LookupResult()
    }

    /**
     * phoneDigits holds the output of normalizePhoneNumber and is the key used to drop duplicate
     * rows.
     */
    data class NameCandidate(
        val displayName: String,
        val phoneDigits: String,
    )

    fun lookup(
        context: Context,
        query: String,
        sessionId: String = "",
    ): LookupResult {
        /**
         * The trimmed query feeds both the dialable check and name matching, so surrounding
         * whitespace affects neither; a blank session id is logged as "?".
         */
        val trimmed = query.trim()
        val session = sessionId.ifBlank { "?" }
        SidePlusAgentDebugLog.d(context, "contacts:session=$session lookup query=\"$trimmed\"")
        if (trimmed.isBlank()) {
            SidePlusAgentDebugLog.d(context, "contacts:session=$session lookup blank -> NotFound")
            return LookupResult.NotFound
        }

        /**
         * The extracted number is returned as given by extractDialable, with no matchedName.
         */
        SidePlusPhoneDigits.extractDialable(trimmed)?.let { direct ->
            SidePlusAgentDebugLog.d(context, "contacts:session=$session lookup direct number=\"$direct\"")
            return LookupResult.Found(direct)
        }

        /**
         * PermissionDenied is kept apart from NotFound so the caller can tell a missing grant from
         * a failed match.
         */
        val permission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
        if (permission != PackageManager.PERMISSION_GRANTED) {
            SidePlusAgentDebugLog.w(context, "contacts:session=$session lookup permission denied")
            return LookupResult.PermissionDenied
        }

        findBestNameMatch(context, trimmed)?.let { match ->
            SidePlusAgentDebugLog.d(
                context,
                "contacts:session=$session lookup matched name=\"${match.displayName}\" phone=\"${match.phoneDigits}\"",
            )
            return LookupResult.Found(match.phoneDigits, match.displayName)
        }

        SidePlusAgentDebugLog.d(context, "contacts:session=$session lookup not found")
        return LookupResult.NotFound
    }

    /**
     * Collect name+phone rows from a ContactsContract filter query.
     */
    private fun collectFilterMatches(
        context: Context,
        filterQuery: String,
        out: MutableList<NameCandidate>,
    ) {
        val query = filterQuery.trim()
        if (query.isBlank()) return

        val filterUri = Uri.withAppendedPath(
            ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI,
            Uri.encode(query),
        )
        val projection = arrayOf(
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
        )

        // A provider exception is treated like an empty result, so one failing filter query does
        // not stop the remaining passes.
        val cursor = try {
            context.contentResolver.query(filterUri, projection, null, null, null)
        } catch (e: Exception) {
            null
        }
        if (cursor == null) return

        cursor.use {
            // getColumnIndex returns -1 for an absent column; such rows then read as empty
            // strings.
            val nameIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)
            val numberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
            while (cursor.moveToNext()) {
                val displayName = if (nameIndex >= 0) {
                    cursor.getString(nameIndex).orEmpty().trim()
                } else {
                    ""
                }
                val number = if (numberIndex >= 0) {
                    cursor.getString(numberIndex).orEmpty().trim()
                } else {
                    ""
                }
                val phone = SidePlusPhoneDigits.normalizePhoneNumber(number)
                // A row is kept only when its normalized digits are non-blank and the raw number
                // contains a dialable number; the full-book scan applies the same rule.
                if (phone.isNotBlank() && SidePlusPhoneDigits.extractDialable(number) != null) {
                    out.add(NameCandidate(displayName, phone))
                }
            }
        }
    }

    /** Runs filter queries for the whole query, then each name token, then scans all phone rows. */
    private fun findBestNameMatch(context: Context, query: String): NameCandidate? {
        // All three passes append here, so one contact usually appears several times until
        // deduplication below.
        val seen = mutableListOf<NameCandidate>()

        collectFilterMatches(context, query, seen)
        for (token in nameTokens(query)) {
            // Each token gets its own filter query. For example, "jon smyth" can still reach a
            // contact named Jon through the token "jon".
            if (token.length >= 2) collectFilterMatches(context, token, seen)
        }
        // The full scan runs even when the filter passes found rows. It reads at most 4,000 rows
        // in display-name order, so names late in a larger book are never scored.
        collectAllPhoneRows(context, seen, maxRows = 4_000)

        if (seen.isEmpty()) return null

        // distinctBy keeps the first row per number, so a number found by a filter pass keeps the
        // display name from that pass.
        val deduped = seen.distinctBy { it.phoneDigits }
        // The sort is stable, so on equal scores earlier (filter-pass) candidates stay ahead.
        val ranked = deduped.map { candidate ->
            RankedMatch(
                candidate = candidate,
                score = scoreNameMatch(query, candidate.displayName),
            )
        }.sortedByDescending { it.score }

        val best = ranked.firstOrNull() ?: return null
        val second = ranked.getOrNull(1)
        // For example, best 30 is accepted outright. Best 20 against a second of 9 (gap 11) is
        // accepted, against 12 (gap 8) it is rejected, and best 17 is always rejected.
        val acceptBest =
            best.score >= MIN_ACCEPT_SCORE ||
                (best.score >= MIN_LEAD_SCORE && (second == null || best.score - second.score >= MIN_LEAD_GAP))

        if (!acceptBest) return null

        return best.candidate
    }

    /** Score how well a query matches a saved contact display name (0-100). */
    private fun scoreNameMatch(rawQuery: String, contactName: String): Int {
        // The result is the highest of all rule scores below. For example, "jon" against "Jon
        // Smith" hits the token-equals-query rule for 95.
        val query = normalizeName(rawQuery)
        if (query.isBlank()) return 0

        val candidate = normalizeName(contactName)
        if (candidate.isBlank()) return 0

        // One-character words such as initials are dropped, so they never count in the token
        // rules.
        val queryTokens = nameTokens(rawQuery)
        val candidateTokens = nameTokens(contactName)
        var best = 0

        fun bump(score: Int) {
            if (score > best) best = score
        }

        if (candidate == query) bump(100)
        if (candidateTokens.any { it == query }) bump(95)
        if (queryTokens.any { token -> candidateTokens.any { it == token } }) bump(90)
        if (candidate.startsWith(query)) bump(85)
        // A query token that starts a name token, e.g. "sm" for "smith", scores 80.
        if (queryTokens.any { token -> candidateTokens.any { it.startsWith(token) } && token.length >= 2 }) {
            bump(80)
        }
        if (candidate.contains(query)) bump(65)
        // A query token of three or more characters found anywhere in the name, e.g. "ith" in
        // "smith", scores 55.
        if (queryTokens.any { it.length >= 3 && candidate.contains(it) }) bump(55)

        bump(fuzzyTokenScore(query, candidate))
        // First tokens are compared on their own, so a close first name can score well even when
        // the full strings differ in length.
        bump(fuzzyTokenScore(queryTokens.firstOrNull().orEmpty(), candidateTokens.firstOrNull().orEmpty()))

        for (qToken in queryTokens) {
            for (cToken in candidateTokens) {
                bump(fuzzyTokenScore(qToken, cToken))
            }
        }

        return best
    }

    private fun digitsOnly(raw: String): String = SidePlusPhoneDigits.normalizePhoneNumber(raw)

    /**
     * Counts the characters that match from the start of both strings.
     */
    private fun commonPrefixLength(a: String, b: String): Int {
        var i = 0
        val limit = minOf(a.length, b.length)
        while (i < limit && a[i] == b[i]) i++
        return i
    }

    private fun nameTokens(raw: String): List<String> =
        normalizeName(raw).split(' ').filter { it.length >= 2 }

    /**
     * Lowercases with the root locale, keeps letters and digits, drops punctuation and collapses
     * whitespace runs to one space. For example, "  O'Brien,  Pat " becomes "obrien pat".
     */
    private fun normalizeName(raw: String): String {
        val lower = raw.lowercase(Locale.ROOT)
        val sb = StringBuilder(lower.length)
        // Starting as true drops leading whitespace; the final trim removes a trailing space.
        var lastWasSpace = true
        for (ch in lower) {
            when {
                ch.isLetterOrDigit() -> {
                    sb.append(ch)
                    lastWasSpace = false
                }
                ch.isWhitespace() -> {
                    if (!lastWasSpace) {
                        sb.append(' ')
                        lastWasSpace = true
                    }
                }
                ch.isLetter() -> {
                    sb.append(ch)
                    lastWasSpace = false
                }
            }
        }
        return sb.toString().trim()
    }

    /** Combined full-name and per-token fuzzy ranking for a single contact row. */
    data class RankedMatch(
        val candidate: NameCandidate,
        val score: Int,
    )

    /** All phone rows of the contacts book, up to [maxRows]. */
    private fun collectAllPhoneRows(
        context: Context,
        out: MutableList<NameCandidate>,
        maxRows: Int,
    ) {
        val projection = arrayOf(
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
        )
        val cursor = try {
            context.contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projection,
                null,
                null,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            )
        } catch (e: Exception) {
            null
        }
        if (cursor == null) return

        cursor.use {
            val nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
            val numberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
            var rows = 0
            // rows counts every row read, including rejected ones, so the cap limits rows read,
            // not candidates added.
            while (cursor.moveToNext() && rows < maxRows) {
                rows++
                val displayName = if (nameIndex >= 0) {
                    cursor.getString(nameIndex).orEmpty().trim()
                } else {
                    ""
                }
                val number = if (numberIndex >= 0) {
                    cursor.getString(numberIndex).orEmpty().trim()
                } else {
                    ""
                }
                val phone = SidePlusPhoneDigits.normalizePhoneNumber(number)
                if (phone.isNotBlank() && SidePlusPhoneDigits.extractDialable(number) != null) {
                    out.add(NameCandidate(displayName, phone))
                }
            }
        }
    }

    /** Fuzzy similarity (0-100) from edit distance and common prefix length. */
    private fun fuzzyTokenScore(query: String, candidate: String): Int {
        // For example, "smyth" against "smith" gives distance 1 over length 5, a ratio score of
        // 80. The prefix score is 2/5×85 = 34, so the result is 80.
        if (query.isBlank() || candidate.isBlank()) return 0
        if (candidate == query) return 100

        val lenMax = maxOf(query.length, candidate.length)
        if (lenMax == 0) return 0

        val dist = levenshtein(query, candidate)
        val ratio = 1f - dist.toFloat() / lenMax.toFloat()
        val ratioScore = (ratio * 100).toInt().coerceIn(0, 100)

        val prefixLen = commonPrefixLength(query, candidate)
        // The factor 85 means a shared prefix alone scores below 85 unless the strings are equal.
        val prefixScore = (prefixLen.toFloat() / lenMax.toFloat() * 85).toInt()

        return maxOf(ratioScore, prefixScore)
    }

    /**
     * Two-row dynamic program: prev holds the distances for the first i characters of a, and curr
     * builds the row for i+1, using memory in proportion to b's length.
     */
    private fun levenshtein(a: String, b: String): Int {
        if (a == b) return 0
        if (a.isEmpty()) return b.length
        if (b.isEmpty()) return a.length
        val prev = IntArray(b.length + 1) { it }
        val curr = IntArray(b.length + 1)
        for (i in a.indices) {
            curr[0] = i + 1
            for (j in b.indices) {
                val cost = if (a[i] == b[j]) 0 else 1
                // Insertion, deletion and substitution-or-match costs, in that order.
                curr[j + 1] = minOf(
                    curr[j] + 1,
                    prev[j + 1] + 1,
                    prev[j] + cost,
                )
            }
            // Copies curr into prev so the next iteration reads this row; after the loop, prev
            // holds the last row.
            for (j in prev.indices) prev[j] = curr[j]
        }
        return prev[b.length]
    }

    /**
     * All three thresholds are on the 0–100 scale returned by scoreNameMatch.
     */
    private const val MIN_ACCEPT_SCORE = 28
    private const val MIN_LEAD_SCORE = 18
    private const val MIN_LEAD_GAP = 10
}
