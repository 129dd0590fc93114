/*
 * Keeps a daily tally of milliseconds spent in trapped feeds in private SharedPreferences, as one
 * overall total and one counter per package under a pkg_ms_ prefix. Every public call first runs
 * rolloverIfNewDay. When the stored day differs from today's date, that method zeroes the total
 * and deletes every package counter, so readers never see an earlier day's figures.
 */
package com.brivotix.app.feedflags

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Aggregate trapped-feed time for today (no per-session content stored). */
object MindfulFeedsUsageStore {
    private const val PREFS = "mindful_feeds_usage"
    private const val KEY_DAY = "day_key"
    private const val KEY_TOTAL_MS = "total_ms"
    private const val PKG_PREFIX = "pkg_ms_"

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * The date uses the default time zone, so the tally resets at the device's local midnight.
     * Locale.US keeps the digits ASCII, so stored keys compare equal across locale changes.
     */
    private fun dayKey(): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    fun rolloverIfNewDay(context: Context) {
        val p = prefs(context)
        val today = dayKey()
        if (p.getString(KEY_DAY, "") == today) return
        val edit = p.edit().putString(KEY_DAY, today).putLong(KEY_TOTAL_MS, 0L)
        // The package keys are listed from the current map and removed in the same editor that
        // writes the new day, so the reset is applied as one batch.
        p.all.keys.filter { it.startsWith(PKG_PREFIX) }.forEach { edit.remove(it) }
        edit.apply()
    }

    fun addMs(context: Context, deltaMs: Long, packageName: String) {
        // Zero and negative deltas are ignored, so the counters can only grow within a day.
        if (deltaMs <= 0L) return
        rolloverIfNewDay(context)
        val p = prefs(context)
        val pkg = packageName.trim()
        val edit = p.edit()
            .putString(KEY_DAY, dayKey())
            .putLong(KEY_TOTAL_MS, p.getLong(KEY_TOTAL_MS, 0L) + deltaMs)
        // A blank or whitespace-only package counts toward the total only. For example, addMs(ctx,
        // 1500, " ") adds 1500 ms to the total and creates no package key.
        if (pkg.isNotEmpty()) {
            val key = PKG_PREFIX + pkg
            edit.putLong(key, p.getLong(key, 0L) + deltaMs)
        }
        edit.apply()
    }

    fun getTodayTotalMs(context: Context): Long {
        rolloverIfNewDay(context)
        return prefs(context).getLong(KEY_TOTAL_MS, 0L)
    }

    fun getTodayByPackageMs(context: Context): Map<String, Long> {
        rolloverIfNewDay(context)
        val p = prefs(context)
        val out = mutableMapOf<String, Long>()
        for ((key, value) in p.all) {
            if (!key.startsWith(PKG_PREFIX)) continue
            val pkg = key.removePrefix(PKG_PREFIX)
            // Values may read back as Long or Int. Any other type counts as 0, and zero entries
            // are left out of the result map.
            val ms = (value as? Long) ?: (value as? Int)?.toLong() ?: 0L
            if (ms > 0L) out[pkg] = ms
        }
        return out
    }
}
