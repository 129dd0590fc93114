/*
 * Resolves a spoken or typed app name to an installed, launchable package, using the launcher
 * activities reported by PackageManager as candidates. resolvePackage normalizes the query, then
 * tries stages in a fixed order: the camera and dialer lists, the alias table, a literal package
 * name, an exact label, a scored token match, a substring match, and finally a bounded Levenshtein
 * match. The first stage that returns a hit wins, so an earlier stage beats a closer fuzzy label.
 * Every call queries PackageManager afresh and nothing is cached between calls.
 */
package com.brivotix.app

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Build
import java.util.Locale
import kotlin.math.max

/**
 * Maps app names (e.g. "WhatsApp") to a launchable package name.
 */
object SidePlusAppResolver {

    data class ResolvedApp(val packageName: String, val label: String)
    data class LaunchableApp(val packageName: String, val label: String)

    /**
     * Keys are compared with the already normalized query, so they must stay lowercase and
     * trimmed. A value is returned only when that package turns out to be launchable.
     */
    private val PACKAGE_ALIASES: Map<String, String> = buildMap {
        put("whatsapp", "com.whatsapp")
        put("", "com.whatsapp")
        put("chrome", "com.android.chrome")
        put("browser", "com.android.chrome")
        put("settings", "com.android.settings")
        put("gmail", "com.google.android.gm")
        put("mail", "com.google.android.gm")
        put("youtube", "com.google.android.youtube")
        put("maps", "com.google.android.apps.maps")
        put("google maps", "com.google.android.apps.maps")
        put("contacts", "com.android.contacts")
        put("messages", "com.google.android.apps.messaging")
        put("sms", "com.google.android.apps.messaging")
        put("instagram", "com.instagram.android")
        put("facebook", "com.facebook.katana")
        put("spotify", "com.spotify.music")
        put("telegram", "org.telegram.messenger")
        put("twitter", "com.twitter.android")
        put("photos", "com.google.android.apps.photos")
        put("gallery", "com.google.android.apps.photos")
        put("clock", "com.google.android.deskclock")
        put("calendar", "com.google.android.calendar")
        put("calculator", "com.google.android.calculator")
        put("drive", "com.google.android.apps.docs")
        put("files", "com.google.android.apps.nbu.files.client")
        put("play store", "com.android.vending")
        put("store", "com.android.vending")
        put("netflix", "com.netflix.mediaclient")
        put("reddit", "com.reddit.frontpage")
        put("snapchat", "com.snapchat.android")
        put("tiktok", "")
        put("linkedin", "com.linkedin.android")
        put("discord", "com.discord")
        put("slack", "com.Slack")
    }

    /**
     * Tried in list order, and the first package present among the launcher apps is returned.
     */
    private val CAMERA_PACKAGES = listOf(
        "com.android.camera",
        "com.android.camera2",
        "com.google.android.GoogleCamera",
        "com.sec.android.app.camera",
        "org.codeaurora.snapcam",
    )

    private val DIALER_PACKAGES = listOf(
        "com.google.android.dialer",
        "com.android.dialer",
        "com.samsung.android.dialer",
    )

    /**
     * A label shared by several packages appears once, and the sort uses a locale-independent
     * lowercase so the order is stable across device languages.
     */
    fun collectLaunchableAppLabels(context: Context): List<String> =
        collectLaunchableApps(context).map { it.label }.distinct().sortedBy { it.lowercase(Locale.ROOT) }

    /**
     * Yields one entry per package, keeping the first launcher activity seen in PackageManager's
     * order. A failing query yields an empty list rather than an exception.
     */
    fun collectLaunchableApps(context: Context): List<LaunchableApp> {
        val pm = context.packageManager
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val ris: List<ResolveInfo> = try {
            // The ResolveInfoFlags overload exists only from API 33; older releases offer just the
            // int-flags form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(0L))
            } else {
                @Suppress("DEPRECATION")
                pm.queryIntentActivities(intent, 0)
            }
        } catch (_: Exception) {
            emptyList()
        }
        val out = LinkedHashMap<String, LaunchableApp>()
        for (ri in ris) {
            val pkg = ri.activityInfo?.packageName ?: continue
            val label = try {
                ri.loadLabel(pm).toString().trim()
            } catch (_: Exception) {
                pkg
            }
            // Packages whose label is blank are left out here, although launchableForPackage can
            // still find them by alias or package name.
            if (label.isNotBlank() && !out.containsKey(pkg)) {
                out[pkg] = LaunchableApp(pkg, label)
            }
        }
        return out.values.toList()
    }

    fun resolvePackage(context: Context, query: String): ResolvedApp? {
        val q = normalizeQuery(query)
        if (q.isBlank()) return null
        val apps = collectLaunchableApps(context)
        val byPackage = apps.associateBy { it.packageName }

        // Camera and dialer queries never reach the later stages, so if no listed package is
        // installed the result is null.
        when (q) {
            "camera" -> return firstInstalledFallback(CAMERA_PACKAGES, byPackage)
            "dialer", "phone" -> return firstInstalledFallback(DIALER_PACKAGES, byPackage)
        }

        // If the alias target is absent from the launcher list, getLaunchIntentForPackage gets a
        // second chance; if both fail, matching continues with the later stages.
        PACKAGE_ALIASES[q]?.let { pkg ->
            byPackage[pkg]?.let { return ResolvedApp(it.packageName, it.label) }
            launchableForPackage(context, pkg)?.let { return ResolvedApp(it.packageName, it.label) }
        }

        if (q.contains('.') && looksLikePackageName(q)) {
            byPackage[q]?.let { return ResolvedApp(it.packageName, it.label) }
            launchableForPackage(context, q)?.let { return ResolvedApp(it.packageName, it.label) }
        }

        // Labels go through the same normalization as the query, so "The Weather App" is compared
        // as "weather".
        val scored = apps.map { app -> app to normalizeQuery(app.label) }

        scored.firstOrNull { it.second == q }?.let { return ResolvedApp(it.first.packageName, it.first.label) }

        val tokens = q.split(*charArrayOf()).filter { it.isNotBlank() }
        if (tokens.isNotEmpty()) {
            // Every token must occur in the label, and the highest score wins, with the first in
            // list order on ties. Example: tokens "google" and "maps" against label "google maps"
            // score 3 for the prefix plus 2 for the contained token, so 5.
            val tokenHit = scored
                .filter { (_, label) -> tokens.all { label.contains(it) } }
                .maxByOrNull { (_, label) -> tokenMatchScore(tokens, label) }
            if (tokenHit != null) return ResolvedApp(tokenHit.first.packageName, tokenHit.first.label)
        }

        // Either string may contain the other, and the longest overlap wins, measured by the
        // shorter length. Query "spot" against label "spotify" scores 4.
        scored
            .filter { (_, label) -> label.contains(q) || q.contains(label) }
            .maxByOrNull { (_, label) -> minOf(label.length, q.length) }
            ?.let { return ResolvedApp(it.first.packageName, it.first.label) }

        // The allowed distance grows with query length and is never below 2: a 7-character query
        // allows 2, a 12-character query allows 4.
        val maxDist = max(2, q.length / 3)
        // The closest label is taken, the first one on ties, and accepted only if its distance is
        // within maxDist.
        val fuzzy = scored.minByOrNull { (_, label) -> levenshtein(q, label) }
        if (fuzzy != null && levenshtein(q, fuzzy.second) <= maxDist) {
            return ResolvedApp(fuzzy.first.packageName, fuzzy.first.label)
        }

        return null
    }

    /**
     * Trims and lowercases, then removes one leading "the " and one trailing " app". For example,
     * "  The Spotify App " becomes "spotify".
     */
    fun normalizeQuery(raw: String): String =
        raw.trim().lowercase(Locale.ROOT)
            .replace(Regex(""), " ")
            .replace(Regex(""), " ")
            .trim()
            .let { q ->
                if (q.startsWith("the ")) q.removePrefix("the ") else q
            }
            .let { q ->
                if (q.endsWith(" app")) q.removeSuffix(" app") else q
            }
            .trim()

    /**
     * The query must split into at least two parts, and each part must start with a letter.
     */
    private fun looksLikePackageName(query: String): Boolean {
        val parts = query.split(*charArrayOf())
        return parts.size >= 2 && parts.all { it.firstOrNull()?.isLetter() == true }
    }

    /**
     * Returns null when the package has no launch intent. If the label lookup fails or the label
     * is blank, the package name is used as the label.
     */
    private fun launchableForPackage(context: Context, packageName: String): LaunchableApp? {
        val pm = context.packageManager
        val launch = try {
            pm.getLaunchIntentForPackage(packageName)
        } catch (_: Exception) {
            null
        } ?: return null
        val label = try {
            pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString().trim()
        } catch (_: Exception) {
            packageName
        }
        return LaunchableApp(packageName, label.ifBlank { packageName })
    }

    private fun firstInstalledFallback(
        packages: List<String>,
        byPackage: Map<String, LaunchableApp>,
    ): ResolvedApp? {
        for (pkg in packages) {
            byPackage[pkg]?.let { return ResolvedApp(it.packageName, it.label) }
        }
        return null
    }

    /**
     * For each token, only the first case that applies counts: 4 if it equals the whole label, 3
     * for a prefix, 2 if it occurs elsewhere.
     */
    private fun tokenMatchScore(tokens: List<String>, label: String): Int {
        var score = 0
        for (t in tokens) {
            when {
                label == t -> score += 4
                label.startsWith(t) -> score += 3
                label.contains(t) -> score += 2
            }
        }
        return score
    }

    /**
     * Edit distance computed with two rolling rows: time is proportional to the product of the two
     * lengths, memory to the length of b. For example, "spotfy" against "spotify" gives 1.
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
                curr[j + 1] = minOf(
                    curr[j] + 1,
                    prev[j + 1] + 1,
                    prev[j] + cost,
                )
            }
            // The finished row is copied into prev so the next row can read it; curr is rewritten
            // completely before it is read again.
            for (j in prev.indices) prev[j] = curr[j]
        }
        return prev[b.length]
    }
}
