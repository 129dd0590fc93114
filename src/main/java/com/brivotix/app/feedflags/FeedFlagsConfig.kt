/*
 * Keeps one process-wide FeedFlagsConfigData built from JSON. It comes from an override saved in
 * shared preferences when one exists, and otherwise from the bundled feed_flags_config.json asset.
 * get fills the cache lazily, reload rebuilds it, and replaceFromJson parses new JSON, caches it
 * and saves it as the override. parse keeps app entries only for the supported packages and fills
 * in defaults for missing fields.
 */
package com.brivotix.app.feedflags

import android.content.Context

import java.io.BufferedReader
import java.io.InputStreamReader

import org.json.JSONArray
import org.json.JSONObject

/** Loads the feed flags config from a stored override or the bundled asset, and caches it. */
object FeedFlagsConfig {
    private const val PREF = "sideplus_feed_flags"
    private const val KEY_OVERRIDE_JSON = "configOverrideJson"

    /**
     * Volatile, so a value set on one thread, such as the fetch worker's, is seen by others;
     * concurrent first calls to get may each load the config.
     */
    @Volatile
    private var cached: FeedFlagsConfigData? = null

    /**
     * parse reads app entries only for these package names and ignores any other keys under apps.
     */
    val SUPPORTED_PACKAGES: List<String> = listOf(
        "com.instagram.android",
        "com.google.android.youtube",
        "com.twitter.android",
        "com.reddit.frontpage",
        "com.facebook.katana",
    )

    fun get(context: Context): FeedFlagsConfigData =
        cached ?: loadBundled(context).also { cached = it }

    fun reload(context: Context): FeedFlagsConfigData {
        val override = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .getString(KEY_OVERRIDE_JSON, null)
        // A blank or missing override falls back to the asset; invalid override JSON throws before
        // the cache is changed.
        cached = if (!override.isNullOrBlank()) parse(JSONObject(override)) else loadBundled(context)
        return cached!!
    }

    fun replaceFromJson(context: Context, json: String): FeedFlagsConfigData {
        // Parsing first means invalid JSON throws before anything is cached or saved.
        val parsed = parse(JSONObject(json))
        cached = parsed
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit().putString(KEY_OVERRIDE_JSON, json).apply()
        return parsed
    }

    private fun loadBundled(context: Context): FeedFlagsConfigData {
        val override = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .getString(KEY_OVERRIDE_JSON, null)
        // The override wins here too, so get also returns the saved config when one is present.
        if (!override.isNullOrBlank()) return parse(JSONObject(override))
        val text = context.assets.open("feed_flags_config.json").use { input ->
            BufferedReader(InputStreamReader(input)).readText()
        }
        return parse(JSONObject(text))
    }

    private fun parse(root: JSONObject): FeedFlagsConfigData {
        val appsObj = root.optJSONObject("apps") ?: JSONObject()
        val apps = mutableMapOf<String, AppFeedConfig>()
        for (pkg in SUPPORTED_PACKAGES) {
            val appObj = appsObj.optJSONObject(pkg) ?: continue
            apps[pkg] = AppFeedConfig(
                packageName = pkg,
                displayName = appObj.optString("displayName", pkg),
                postRootViewIds = appObj.optJSONArray("postRootViewIds")?.toStringList().orEmpty(),
                postRootClassNames = appObj.optJSONArray("postRootClassNames")?.toStringList().orEmpty(),
                maxPostDepth = appObj.optInt("maxPostDepth", 12),
                minPostHeightDp = appObj.optInt("minPostHeightDp", 80),
                overflowViewIds = appObj.optJSONArray("overflowViewIds")?.toStringList().orEmpty(),
                overflowContentDescriptions = appObj.optJSONArray("overflowContentDescriptions")?.toStringList().orEmpty(),
                notInterestedLabels = appObj.optJSONArray("notInterestedLabels")?.toStringList().orEmpty(),
                confirmLabels = appObj.optJSONArray("confirmLabels")?.toStringList().orEmpty(),
            )
        }
        return FeedFlagsConfigData(
            version = root.optInt("version", 1),
            remoteUrl = root.optString("remoteUrl", ""),
            aiLabels = root.optJSONArray("aiLabels")?.toStringList().orEmpty(),
            aiHashtags = root.optJSONArray("aiHashtags")?.toStringList().orEmpty(),
            baitRegex = root.optJSONArray("baitRegex")?.toStringList().orEmpty(),
            adultKeywords = root.optJSONArray("adultKeywords")?.toStringList().orEmpty(),
            apps = apps,
        )
    }

    private fun JSONArray.toStringList(): List<String> {
        val out = mutableListOf<String>()
        for (i in 0 until length()) {
            // Entries are trimmed and blank ones dropped, so [" a ", ""] yields ["a"].
            val s = optString(i, "").trim()
            if (s.isNotEmpty()) out.add(s)
        }
        return out
    }
}
