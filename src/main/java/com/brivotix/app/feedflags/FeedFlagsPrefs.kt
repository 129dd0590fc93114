/*
 * Turns the private preferences file into one FeedFlagsUserPrefs value, filling every missing key
 * with a fixed default, and adds small helpers that only read that value. load has to run first.
 * The helpers never touch storage, so a changed setting is seen only after load is called again.
 */
package com.brivotix.app.feedflags

import android.content.Context

/** Reads the Mindful Feeds settings that SidePlusFeedFlagsPrefsModule stores, with its defaults. */
object FeedFlagsPrefs {
    /**
     * Name of the SharedPreferences file. If it differs from the file the writer uses, every read
     * below falls back to its default.
     */
    private const val PREFS = "sideplus_feed_flags"

    /**
     * Each call reads the stored values again and builds a new FeedFlagsUserPrefs; nothing is
     * cached here.
     */
    fun load(context: Context): FeedFlagsUserPrefs {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return FeedFlagsUserPrefs(
            enabled = p.getBoolean("enabled", false),
            disclosureAccepted = p.getBoolean("disclosureAccepted", false),
            oneTapMode = p.getBoolean("oneTapMode", false),
            detectImmersiveFeeds = p.getBoolean("detectImmersiveFeeds", true),
            trapNudgeMinutes = p.getInt("trapNudgeMinutes", 0),
            pauseAppearDelaySeconds = p.getInt("pauseAppearDelaySeconds", 45),
            urgencyQuickTest = p.getBoolean("urgencyQuickTest", false),
            urgencyAmberMinutes = p.getInt("urgencyAmberMinutes", 2),
            urgencyRedMinutes = p.getInt("urgencyRedMinutes", 5),
            dailyBudgetMinutes = p.getInt("dailyBudgetMinutes", 20),
            flagAi = p.getBoolean("flagAi", false),
            flagBait = p.getBoolean("flagBait", true),
            flagAdult = p.getBoolean("flagAdult", false),
            coverAdult = p.getBoolean("coverAdult", false),
            imageCheckAdult = p.getBoolean("imageCheckAdult", false),
            // A supported app counts as switched on until its "app_<pkg>" key is set to false.
            appEnabled = FeedFlagsConfig.SUPPORTED_PACKAGES.associateWith { p.getBoolean("app_$it", true) },
        )
    }

    /** Unsupported packages are never enabled. */
    fun isAppEnabled(prefs: FeedFlagsUserPrefs, packageName: String): Boolean = prefs.appEnabled[packageName] == true

    /**
     * The 1000L makes the product a Long, so a large seconds value cannot overflow Int. The
     * default of 45 seconds gives 45000.
     */
    fun pauseAppearDelayMs(prefs: FeedFlagsUserPrefs): Long = prefs.pauseAppearDelaySeconds * 1000L

    /** The post flags switched on (flagAi, flagBait, flagAdult). */
    fun enabledFlagTypes(prefs: FeedFlagsUserPrefs): Set<FeedFlagType> = buildSet {
        // With the defaults from load, only flagBait is true, so the result is {BAIT}.
        if (prefs.flagAi) add(FeedFlagType.AI)
        if (prefs.flagBait) add(FeedFlagType.BAIT)
        if (prefs.flagAdult) add(FeedFlagType.ADULT)
    }
}
