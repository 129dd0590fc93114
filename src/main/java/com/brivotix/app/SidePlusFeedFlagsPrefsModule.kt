/*
 * Exposes the Mindful Feeds settings to React Native and keeps them in one private
 * SharedPreferences file, using the key names in the companion object. getConfig reads every
 * setting and fills in a default for any key that was never written. setConfig changes only the
 * keys the caller sends, clamps the numbers, saves once, and then asks the accessibility service
 * and the sidebar overlay to pick up the change. getMindfulStatus, getUsageToday and
 * scheduleConfigFetch do not touch this file; they report on or start work held in other stores
 * and services.
 */
package com.brivotix.app

import android.content.Context
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.brivotix.app.feedflags.FeedFlagsConfig
import com.brivotix.app.feedflags.FeedFlagsConfigFetchWorker
import com.brivotix.app.feedflags.FeedFlagsPrefs
import com.brivotix.app.feedflags.FeedFlagsScanEngine
import com.brivotix.app.feedflags.MindfulFeedsUsageStore
import com.brivotix.app.overlay.attachFeedFlagsOverlay

/**
 * Exports Mindful Feeds settings to React Native.
 *
 * Integer settings are clamped on save: trapNudgeMinutes 0–120, pauseAppearDelaySeconds 0–600,
 * urgencyAmberMinutes / urgencyRedMinutes 1–120, dailyBudgetMinutes 3–180.
 * Per-app switches are passed under "apps", keyed by package name.
 */
class SidePlusFeedFlagsPrefsModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * These are storage key names. The JavaScript map keys in getConfig and setConfig are written
     * as separate literals that currently match these values, so renaming a constant changes where
     * a value is stored but not the field name that JavaScript sees.
     */
    companion object {
        const val PREFS_NAME = "sideplus_feed_flags"

        /**
         * Builds the per-app switch key by adding a prefix to the package name, so package "a.b"
         * is stored under "app_a.b".
         */
        fun appKey(packageName: String) = "app_$packageName"

        const val KEY_ENABLED = "enabled"
        const val KEY_DISCLOSURE_ACCEPTED = "disclosureAccepted"
        const val KEY_DETECT_IMMERSIVE = "detectImmersiveFeeds"
        const val KEY_TRAP_NUDGE_MINUTES = "trapNudgeMinutes"
        const val KEY_PAUSE_APPEAR_DELAY_SECONDS = "pauseAppearDelaySeconds"
        const val KEY_URGENCY_QUICK_TEST = "urgencyQuickTest"
        const val KEY_URGENCY_AMBER_MINUTES = "urgencyAmberMinutes"
        const val KEY_URGENCY_RED_MINUTES = "urgencyRedMinutes"
        const val KEY_DAILY_BUDGET_MINUTES = "dailyBudgetMinutes"
        const val KEY_FLAG_AI = "flagAi"
        const val KEY_FLAG_BAIT = "flagBait"
        const val KEY_FLAG_ADULT = "flagAdult"
        const val KEY_COVER_ADULT = "coverAdult"
        const val KEY_IMAGE_CHECK_ADULT = "imageCheckAdult"
        const val KEY_ONE_TAP = "oneTapMode"
        const val KEY_CONFIG_OVERRIDE = "configOverrideJson"
    }

    override fun getName() = "SidePlusFeedFlagsPrefs"

    /**
     * Fetched again on every call; Android caches SharedPreferences per file name, so each call
     * gets the same in-memory instance.
     */
    private fun prefs() = reactContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    @ReactMethod
    fun getConfig(promise: Promise) {
        try {
            val p = prefs()
            // Only packages in SUPPORTED_PACKAGES are reported, each defaulting to true, so an app
            // that was never toggled shows as on; switches stored for packages no longer in that
            // list are left out.
            val apps = Arguments.createMap().apply {
                FeedFlagsConfig.SUPPORTED_PACKAGES.forEach { pkg ->
                    putBoolean(pkg, p.getBoolean(appKey(pkg), true))
                }
            }
            // Stored values are returned without clamping them again. On a fresh install this
            // returns enabled false, flagBait true, detectImmersiveFeeds true,
            // pauseAppearDelaySeconds 45, urgencyAmberMinutes 2, urgencyRedMinutes 5 and
            // dailyBudgetMinutes 20.
            promise.resolve(
                Arguments.createMap().apply {
                    putBoolean("enabled", p.getBoolean(KEY_ENABLED, false))
                    putBoolean("disclosureAccepted", p.getBoolean(KEY_DISCLOSURE_ACCEPTED, false))
                    putBoolean("oneTapMode", p.getBoolean(KEY_ONE_TAP, false))
                    putBoolean(
                        "detectImmersiveFeeds",
                        p.getBoolean(KEY_DETECT_IMMERSIVE, true),
                    )
                    putInt("trapNudgeMinutes", p.getInt(KEY_TRAP_NUDGE_MINUTES, 0))
                    putInt(
                        "pauseAppearDelaySeconds",
                        p.getInt(KEY_PAUSE_APPEAR_DELAY_SECONDS, 45),
                    )
                    putBoolean("urgencyQuickTest", p.getBoolean(KEY_URGENCY_QUICK_TEST, false))
                    putInt("urgencyAmberMinutes", p.getInt(KEY_URGENCY_AMBER_MINUTES, 2))
                    putInt("urgencyRedMinutes", p.getInt(KEY_URGENCY_RED_MINUTES, 5))
                    putInt("dailyBudgetMinutes", p.getInt(KEY_DAILY_BUDGET_MINUTES, 20))
                    putBoolean("flagAi", p.getBoolean(KEY_FLAG_AI, false))
                    putBoolean("flagBait", p.getBoolean(KEY_FLAG_BAIT, true))
                    putBoolean("flagAdult", p.getBoolean(KEY_FLAG_ADULT, false))
                    putBoolean("coverAdult", p.getBoolean(KEY_COVER_ADULT, false))
                    putBoolean(
                        "imageCheckAdult",
                        p.getBoolean(KEY_IMAGE_CHECK_ADULT, false),
                    )
                    putMap("apps", apps)
                    // configVersion is not stored in these prefs; it is read from whatever
                    // FeedFlagsConfig currently holds.
                    putInt("configVersion", FeedFlagsConfig.get(reactContext).version)
                },
            )
        } catch (e: Exception) {
            // A stored value of the wrong type makes SharedPreferences throw ClassCastException,
            // and that ends up here as a rejection with this code.
            promise.reject("E_FEED_FLAGS_PREFS", e.message, e)
        }
    }

    /** Mindful Feeds tool status: installed, enabled (with disclosure accepted) and whether an edge pause is showing. */
    @ReactMethod
    fun getMindfulStatus(promise: Promise) {
        try {
            val flags = FeedFlagsPrefs.load(reactContext)
            promise.resolve(
                Arguments.createMap().apply {
                    putBoolean("toolInstalled", SidebarOverlayService.isMindfulFeedsToolInstalled())
                    // Unlike getConfig, which returns the two flags separately, this reports
                    // enabled only when both enabled and disclosureAccepted are true.
                    putBoolean("enabled", flags.enabled && flags.disclosureAccepted)
                    // Reflects the scan engine's in-memory state at the moment of the call;
                    // nothing is read from storage.
                    putBoolean("edgePauseActive", FeedFlagsScanEngine.uiState.activePost != null)
                },
            )
        } catch (e: Exception) {
            promise.reject("E_MINDFUL_STATUS", e.message, e)
        }
    }

    /** Today's on-device Mindful feed minutes, in total and per app. */
    @ReactMethod
    fun getUsageToday(promise: Promise) {
        try {
            val ctx = reactContext.applicationContext
            // The store returns milliseconds, which are turned into fractional minutes, so 90 000
            // ms becomes 1.5.
            val totalMs = MindfulFeedsUsageStore.getTodayTotalMs(ctx)
            val byPackageMs = MindfulFeedsUsageStore.getTodayByPackageMs(ctx)
            val byApp = Arguments.createMap().apply {
                byPackageMs.forEach { (pkg, ms) ->
                    putDouble(pkg, ms / 60_000.0)
                }
            }
            promise.resolve(
                Arguments.createMap().apply {
                    putDouble("totalMinutes", totalMs / 60_000.0)
                    putMap("byApp", byApp)
                },
            )
        } catch (e: Exception) {
            promise.reject("E_MINDFUL_USAGE", e.message, e)
        }
    }

    /** Schedules a background fetch of the FeedFlagsConfig. */
    @ReactMethod
    fun scheduleConfigFetch() {
        // Has no promise, so JavaScript gets no result and no error back from scheduling.
        FeedFlagsConfigFetchWorker.schedule(reactContext.applicationContext)
    }

    /**
     * Does a partial update: keys missing from the map keep their stored values. If a read throws,
     * the method stops before editor.apply(), so none of the edits made so far are saved.
     */
    @ReactMethod
    fun setConfig(config: ReadableMap) {
        val editor = prefs().edit()
        if (config.hasKey("enabled")) {
            editor.putBoolean(KEY_ENABLED, config.getBoolean("enabled"))
        }
        if (config.hasKey("disclosureAccepted")) {
            editor.putBoolean(KEY_DISCLOSURE_ACCEPTED, config.getBoolean("disclosureAccepted"))
        }
        if (config.hasKey("oneTapMode")) {
            editor.putBoolean(KEY_ONE_TAP, config.getBoolean("oneTapMode"))
        }
        if (config.hasKey("detectImmersiveFeeds")) {
            editor.putBoolean(KEY_DETECT_IMMERSIVE, config.getBoolean("detectImmersiveFeeds"))
        }
        if (config.hasKey("trapNudgeMinutes")) {
            // For example, 200 is stored as 120 and -5 is stored as 0.
            val mins = config.getInt("trapNudgeMinutes").coerceIn(0, 120)
            editor.putInt(KEY_TRAP_NUDGE_MINUTES, mins)
        }
        if (config.hasKey("pauseAppearDelaySeconds")) {
            val sec = config.getInt("pauseAppearDelaySeconds").coerceIn(0, 600)
            editor.putInt(KEY_PAUSE_APPEAR_DELAY_SECONDS, sec)
        }
        if (config.hasKey("urgencyQuickTest")) {
            editor.putBoolean(KEY_URGENCY_QUICK_TEST, config.getBoolean("urgencyQuickTest"))
        }
        if (config.hasKey("urgencyAmberMinutes")) {
            // The amber and red thresholds are each clamped on their own, and their order relative
            // to each other is not checked here.
            val n = config.getInt("urgencyAmberMinutes").coerceIn(1, 120)
            editor.putInt(KEY_URGENCY_AMBER_MINUTES, n)
        }
        if (config.hasKey("urgencyRedMinutes")) {
            val n = config.getInt("urgencyRedMinutes").coerceIn(1, 120)
            editor.putInt(KEY_URGENCY_RED_MINUTES, n)
        }
        if (config.hasKey("dailyBudgetMinutes")) {
            // For example, 1 is stored as 3 and 500 is stored as 180.
            val n = config.getInt("dailyBudgetMinutes").coerceIn(3, 180)
            editor.putInt(KEY_DAILY_BUDGET_MINUTES, n)
        }
        if (config.hasKey("flagAi")) {
            editor.putBoolean(KEY_FLAG_AI, config.getBoolean("flagAi"))
        }
        if (config.hasKey("flagBait")) {
            editor.putBoolean(KEY_FLAG_BAIT, config.getBoolean("flagBait"))
        }
        if (config.hasKey("flagAdult")) {
            editor.putBoolean(KEY_FLAG_ADULT, config.getBoolean("flagAdult"))
        }
        if (config.hasKey("coverAdult")) {
            editor.putBoolean(KEY_COVER_ADULT, config.getBoolean("coverAdult"))
        }
        if (config.hasKey("imageCheckAdult")) {
            editor.putBoolean(
                KEY_IMAGE_CHECK_ADULT,
                config.getBoolean("imageCheckAdult"),
            )
        }
        // getMap returns null when "apps" is absent. Inside the map, only supported package names
        // are read and any other keys are ignored.
        val apps = config.getMap("apps")
        if (apps != null) {
            FeedFlagsConfig.SUPPORTED_PACKAGES.forEach { pkg ->
                if (apps.hasKey(pkg)) {
                    editor.putBoolean(appKey(pkg), apps.getBoolean(pkg))
                }
            }
        }
        // apply() updates the in-memory preferences right away and writes to disk in the
        // background, so anything that reads this file through getSharedPreferences in the same
        // process sees the new values before the calls below run.
        editor.apply()

        // Each follow-up call has its own try block, so a failure while refreshing the
        // accessibility service still lets the overlay sync run. Failures are only logged, because
        // setConfig has no promise to report them through.
        try {
            SidePlusAccessibilityService.refreshFeedFlagsFromPrefs()
        } catch (e: Exception) {
            Log.e("FeedFlagsPrefs", "Error refreshing accessibility service", e)
        }

        try {
            // If no overlay service instance exists, the call is skipped.
            SidebarOverlayService.instance?.attachFeedFlagsOverlay()
        } catch (e: Exception) {
            Log.e("FeedFlagsPrefs", "Error syncing overlay", e)
        }
    }
}
