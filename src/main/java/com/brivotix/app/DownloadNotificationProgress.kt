/*
 * Estimates how far a running download has got, as a fraction, from a posted notification or from
 * DownloadManager. readLiveDownloadFraction asks several independent readers for candidate
 * fractions and returns the largest one. The readers cover Notification fields read by reflection,
 * progress keys in extras, progress-style extras, percent and byte-size text in extras, progress
 * bars in inflated RemoteViews, and RemoteViews actions read by reflection and through a Parcel.
 * Each reader clamps into 0.01..0.999 and returns null for indeterminate, zero, finished or
 * unreadable progress. A failing source therefore drops its candidate instead of throwing. The
 * reflection helpers at the end are shared by all of the readers.
 */
package com.brivotix.app

import android.app.DownloadManager
import android.app.Notification
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.service.notification.StatusBarNotification
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.RemoteViews
import java.lang.reflect.Field
import java.util.Locale

/**
 * Log tag; the debug line in readLiveDownloadFraction is only built when Log.isLoggable allows
 * DEBUG for this tag.
 */
private const val PROGRESS_LOG = "SidePlusProgress"

/**
 * Returns the largest fraction among running DownloadManager rows, or null if no row qualifies;
 * for example, a row with 30 of 120 bytes yields 0.25.
 */
fun Context.runningDownloadManagerFraction(): Float? {
    val dm = getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager ?: return null
    val query = DownloadManager.Query().setFilterByStatus(DownloadManager.STATUS_RUNNING)
    var best = 0f
    try {
        dm.query(query).use { cursor ->
            val idxTotal = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
            val idxSofar = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
            // If either column is missing, this leaves the use block with best still 0, so the
            // function returns null.
            if (idxTotal < 0 || idxSofar < 0) return@use
            while (cursor.moveToNext()) {
                val total = cursor.getLong(idxTotal)
                val sofar = cursor.getLong(idxSofar)
                // Skips rows with an unknown total (0 or less), rows with no bytes yet, and rows
                // already complete.
                if (total > 0L && sofar > 0L && sofar < total) {
                    val f = (sofar.toFloat() / total.toFloat()).coerceIn(0.01f, 0.999f)
                    if (f > best) best = f
                }
            }
        }
    } catch (_: Exception) {
    }
    // best starts at 0 and every accepted row is clamped to at least 0.01, so null means no row
    // qualified.
    return if (best >= 0.01f) best else null
}

/**
 * Collects every available candidate; order does not matter because only the maximum is kept.
 */
fun StatusBarNotification.readLiveDownloadFraction(context: Context): Float? {
    val n = notification
    val candidates = ArrayList<Float>(8)

    n.progressFromPublicFields()?.let { candidates.add(it) }
    n.progressFromExtras()?.let { candidates.add(it) }
    n.progressFromProgressStyle()?.let { candidates.add(it) }
    n.parsePercentFromAnyExtras()?.let { candidates.add(it) }
    n.parseBytesFractionFromAnyExtras()?.let { candidates.add(it) }

    // The RemoteViews are gathered once and shared by the inflation reader and the action reader.
    val remote = n.allRemoteViews(context, packageName)
    n.progressFromInflatedBars(context, packageName, remote)?.let { candidates.add(it) }
    progressFromRemoteViewActions(remote)?.let { candidates.add(it) }

    // Keeps the result inside the same 0.01..0.999 range that each reader clamps to.
    val filtered = candidates.filter { it in 0.01f..0.999f }
    val best = filtered.maxOrNull()

    if (Log.isLoggable(PROGRESS_LOG, Log.DEBUG)) {
        val extras = n.extras
        Log.d(
            PROGRESS_LOG,
            "pkg=$packageName extrasP=${extras?.progressNumber("android.progress")}/" +
                "${extras?.progressNumber("android.progressMax")} views=${remote.size} live=$best",
        )
    }

    return best
}

/**
 * Reads progress, progressMax and progressIndeterminate by reflection; if a field cannot be found,
 * the reflection helper returns null and so does this reader.
 */
private fun Notification.progressFromPublicFields(): Float? {
    @Suppress("DEPRECATION")
    val progress = readIntField(this, "progress") ?: return null
    @Suppress("DEPRECATION")
    val max = readIntField(this, "progressMax") ?: return null
    if (readBooleanField(this, "progressIndeterminate") == true) return null
    // Accepts only a strictly partial value; for example, progress 40 with max 200 gives 0.2.
    if (max <= 0 || progress <= 0 || progress >= max) return null
    return (progress.toFloat() / max.toFloat()).coerceIn(0.01f, 0.999f)
}

/**
 * Uses the standard progress and max extras, and falls back to scanning every key when that pair
 * is missing or out of range.
 */
private fun Notification.progressFromExtras(): Float? {
    val extras = extras ?: return null
    // Either indeterminate flag rejects the notification outright, even if the numeric keys are
    // set.
    if (extras.progressFlag(Notification.EXTRA_PROGRESS_INDETERMINATE) ||
        extras.progressFlag("android.progressIndeterminate")
    ) {
        return null
    }
    val max =
        extras.progressNumber(Notification.EXTRA_PROGRESS_MAX)
            ?: extras.progressNumber("android.progressMax")
    val progress =
        extras.progressNumber(Notification.EXTRA_PROGRESS)
            ?: extras.progressNumber("android.progress")
    // For example, progress 0 with max 100 fails this check and falls through to
    // progressPairFromKeys.
    if (max != null && progress != null && max > 0 && progress > 0 && progress < max) {
        return (progress.toFloat() / max.toFloat()).coerceIn(0.01f, 0.999f)
    }
    return extras.progressPairFromKeys()
}

/**
 * Active only from API level 36 and only when the template name contains ProgressStyle.
 */
private fun Notification.progressFromProgressStyle(): Float? {
    if (Build.VERSION.SDK_INT < 36) return null
    val extras = extras ?: return null
    val template = extras.getString(Notification.EXTRA_TEMPLATE).orEmpty()
    if (!template.contains("ProgressStyle")) return null
    val progress =
        extras.progressNumber(Notification.EXTRA_PROGRESS)
            ?: extras.progressNumber("android.progress")
    // Max defaults to 100 when absent, so a lone progress of 45 becomes 0.45.
    val max =
        extras.progressNumber(Notification.EXTRA_PROGRESS_MAX)
            ?: extras.progressNumber("android.progressMax")
            ?: 100
    if (progress == null || progress <= 0 || max <= 0 || progress >= max) return null
    return (progress.toFloat() / max.toFloat()).coerceIn(0.01f, 0.999f)
}

/**
 * Runs both action readers on each RemoteViews; they append to one shared list, and the largest
 * value wins.
 */
private fun progressFromRemoteViewActions(remote: List<RemoteViews>): Float? {
    val found = mutableListOf<Float>()
    for (rv in remote) {
        collectRemoteViewProgress(rv, found)
        collectRemoteViewProgressFromParcel(rv, found)
    }
    return found.maxOrNull()
}

/**
 * Walks the view tree depth-first and adds one fraction per determinate ProgressBar whose progress
 * lies strictly between 0 and max.
 */
private fun collectProgressBars(view: View, out: MutableList<Float>) {
    if (view is ProgressBar && !view.isIndeterminate) {
        val max = view.max
        val pos = view.progress
        if (max > 0 && pos > 0 && pos < max) {
            out.add((pos.toFloat() / max.toFloat()).coerceIn(0.01f, 0.999f))
        }
    }
    if (view is ViewGroup) {
        for (i in 0 until view.childCount) {
            collectProgressBars(view.getChildAt(i), out)
        }
    }
}

/**
 * Scans action objects by reflection, with later actions overwriting progress, max and
 * indeterminate from earlier ones. The result is at most one fraction per RemoteViews, built from
 * the last values seen, which may come from different actions.
 */
@Suppress("UNCHECKED_CAST")
private fun collectRemoteViewProgress(rv: RemoteViews, out: MutableList<Float>) {
    val actions = remoteViewActions(rv) ?: return

    var indeterminate = false
    var max: Int? = null
    var progress: Int? = null

    for (action in actions) {
        readIntField(action, "progress")?.let { progress = it }
        // Read after progress, so current wins when an action has both fields.
        readIntField(action, "current")?.let { progress = it }
        readIntField(action, "max")?.let { max = it }
        readBooleanField(action, "indeterminate")?.let { indeterminate = it }

        // Two spellings are tried for the method name and the value; the named setter then
        // overrides the field-based reads above.
        val methodName =
            readStringField(action, "mMethodName")
                ?: readStringField(action, "methodName")
        val value = readAnyField(action, "mValue") ?: readAnyField(action, "value")
        when (methodName) {
            "setProgressBar", "setProgress" -> (value as? Number)?.let { progress = it.toInt() }
            "setMax" -> (value as? Number)?.let { max = it.toInt() }
            "setIndeterminate" -> (value as? Boolean)?.let { indeterminate = it }
        }

        val nested =
            (
                readAnyField(action, "nestedViews") as? RemoteViews
                    ?: readAnyField(action, "mNestedViews") as? RemoteViews
                )
        // Nested views are searched recursively and add their own entries, without touching this
        // level's max or progress. The identity check stops a view from recursing into itself.
        if (nested != null && nested !== rv) {
            collectRemoteViewProgress(nested, out)
            collectRemoteViewProgressFromParcel(nested, out)
        }
    }

    // A single indeterminate action discards the whole RemoteViews.
    if (indeterminate) return
    val m = max
    val p = progress
    if (m != null && p != null && m > 0 && p > 0 && p < m) {
        out.add((p.toFloat() / m.toFloat()).coerceIn(0.01f, 0.999f))
    }
}

/** Reads progress actions from the parceled form of each RemoteViews action. */
private fun collectRemoteViewProgressFromParcel(rv: RemoteViews, out: MutableList<Float>) {
    val actions = remoteViewActions(rv) ?: return
    var indeterminate = false
    var max: Int? = null
    var progress: Int? = null

    for (action in actions) {
        // Only Parcelable actions can be serialised; all others are skipped.
        if (action !is Parcelable) continue
        val parcel = Parcel.obtain()
        try {
            action.writeToParcel(parcel, 0)
            parcel.setDataPosition(0)
            // Requires at least the two leading ints that are read and discarded before the method
            // name.
            if (parcel.dataAvail() < 8) continue
            parcel.readInt()
            parcel.readInt()
            // A failed or null method-name read skips the action. The continue still passes
            // through finally, so the parcel is recycled.
            val method = try {
                parcel.readString()
            } catch (_: Exception) {
                null
            } ?: continue

            when (method) {
                "setProgressBar", "setProgress" -> readParcelIntValue(parcel)?.let { progress = it }
                "setMax" -> readParcelIntValue(parcel)?.let { max = it }
                "setIndeterminate" -> readParcelBooleanValue(parcel)?.let { indeterminate = it }
            }
        } catch (_: Exception) {
        } finally {
            // Returns the Parcel to the pool on every path, including continue and exceptions.
            parcel.recycle()
        }
    }

    if (indeterminate) return
    val m = max
    val p = progress
    if (m != null && p != null && m > 0 && p > 0 && p < m) {
        out.add((p.toFloat() / m.toFloat()).coerceIn(0.01f, 0.999f))
    }
}

/**
 * Reads a type tag and then reads the value in the width that tag selects; unknown tags give null.
 * Float values are truncated, so 42.7 becomes 42.
 */
private fun readParcelIntValue(parcel: Parcel): Int? {
    return try {
        when (parcel.readInt()) {
            5 -> parcel.readLong().toInt()
            6 -> parcel.readFloat().toInt()
            4 -> parcel.readInt()
            else -> null
        }
    } catch (_: Exception) {
        null
    }
}

private fun readParcelBooleanValue(parcel: Parcel): Boolean? {
    return try {
        // Accepts the value only after a leading int equal to 1; any nonzero int that follows
        // counts as true.
        if (parcel.readInt() != 1) return null
        parcel.readInt() != 0
    } catch (_: Exception) {
        null
    }
}

/**
 * Looks up mActions, then actions, anywhere in the class hierarchy; a value that is not a List
 * yields null.
 */
private fun remoteViewActions(rv: RemoteViews): List<Any>? {
    val field =
        findField(rv.javaClass, "mActions")
            ?: findField(rv.javaClass, "actions")
            ?: return null
    field.isAccessible = true
    return try {
        field.get(rv) as? List<Any>
    } catch (_: Exception) {
        null
    }
}

/**
 * Gathers the three standard views, any RemoteViews found in extras, and the views regenerated
 * from a recovered builder. The linked set drops repeats and keeps insertion order.
 */
private fun Notification.allRemoteViews(context: Context, pkg: String): List<RemoteViews> {
    val out = linkedSetOf<RemoteViews>()
    listOfNotNull(contentView, bigContentView, headsUpContentView).forEach { out.add(it) }
    extras?.let { collectRemoteViews(it, out) }

    // Prefers the posting app's own context so that its resources resolve, and falls back to the
    // caller's context.
    val pkgContext =
        try {
            context.createPackageContext(pkg, Context.CONTEXT_IGNORE_SECURITY)
        } catch (_: Exception) {
            context
        }
    try {
        val builder = Notification.Builder.recoverBuilder(pkgContext, this)
        listOfNotNull(
            builder.createContentView(),
            builder.createBigContentView(),
            builder.createHeadsUpContentView(),
        ).forEach { out.add(it) }
    } catch (_: Exception) {
        // A builder failure under the package context is retried once with the caller's context;
        // if that also fails, only the views gathered so far are returned.
        try {
            val builder = Notification.Builder.recoverBuilder(context, this)
            listOfNotNull(
                builder.createContentView(),
                builder.createBigContentView(),
                builder.createHeadsUpContentView(),
            ).forEach { out.add(it) }
        } catch (_: Exception) {
        }
    }
    return out.toList()
}

/**
 * Inflates each RemoteViews against a throwaway FrameLayout and reads progress from the real
 * ProgressBar views it produces.
 */
private fun Notification.progressFromInflatedBars(
    context: Context,
    pkg: String,
    remote: List<RemoteViews>,
): Float? {
    // Skips creating the host view when there is nothing to inflate.
    if (remote.isEmpty()) return null
    val host = FrameLayout(context)
    val fromBars = mutableListOf<Float>()
    val pkgContext =
        try {
            context.createPackageContext(pkg, Context.CONTEXT_IGNORE_SECURITY)
        } catch (_: Exception) {
            context
        }
    for (rv in remote) {
        val root =
            try {
                // Tries the package context first and then the caller's context; a view that fails
                // both ways is skipped.
                rv.apply(pkgContext, host)
            } catch (_: Exception) {
                try {
                    rv.apply(context, host)
                } catch (_: Exception) {
                    null
                }
            }
        if (root != null) {
            collectProgressBars(root, fromBars)
        }
    }
    return fromBars.maxOrNull()
}

/**
 * Joins every text value in extras, including arrays of text and nested bundles, into one
 * space-separated string.
 */
private fun Notification.extrasBlob(): String {
    val sb = StringBuilder()
    extras?.let { appendExtras(sb, it) }
    return sb.toString()
}

/**
 * Takes the largest percentage from 1 to 99 found in the text; for example, "37% ... 5%" gives
 * 0.37.
 */
fun Notification.parsePercentFromAnyExtras(): Float? {
    val raw = extrasBlob()
    return percentRegex.findAll(raw)
        .mapNotNull { it.percentFromMatch() }
        .maxOrNull()
        ?.let { (it / 100f).coerceIn(0.01f, 0.999f) }
}

private fun MatchResult.percentFromMatch(): Int? {
    val n = groupValues[1].toIntOrNull() ?: return null
    // Rejects 0 and anything from 100 up, so finished or nonsensical percentages are ignored.
    return n.takeIf { it in 1..99 }
}

private val percentRegex = Regex("""(\d{1,3})\s*%""")
/**
 * Matches text such as "12.5 MB of 100 MB", with "of", "/" or "-" between the two sizes; case is
 * ignored.
 */
private val bytesRegex = Regex(
    """(\d+(?:\.\d+)?)\s*(KB|MB|GB)\s*(?:of|/|-)\s*(\d+(?:\.\d+)?)\s*(KB|MB|GB)""",
    RegexOption.IGNORE_CASE,
)

fun Notification.parseBytesFractionFromAnyExtras(): Float? {
    val raw = extrasBlob()
    // Only the first size pair in the text is used.
    val m = bytesRegex.find(raw) ?: return null
    val have = parseByteCount(m.groupValues[1], m.groupValues[2]) ?: return null
    val total = parseByteCount(m.groupValues[3], m.groupValues[4]) ?: return null
    if (total <= 0.0 || have <= 0.0 || have >= total) return null
    return (have / total).toFloat().coerceIn(0.01f, 0.999f)
}

/**
 * Converts to bytes using powers of 1024 so that mixed units compare correctly; for example, 512
 * KB of 2 MB gives 524288 / 2097152 = 0.25.
 */
private fun parseByteCount(raw: String, unit: String): Double? {
    val n = raw.replace(",", "").toDoubleOrNull() ?: return null
    val multiplier =
        when (unit.uppercase()) {
            "KB" -> 1024.0
            "MB" -> 1024.0 * 1024.0
            "GB" -> 1024.0 * 1024.0 * 1024.0
            else -> 1.0
        }
    return n * multiplier
}

/**
 * A missing key, or a value that cannot be read as a boolean, gives false.
 */
fun Bundle.progressFlag(key: String): Boolean =
    try {
        getBoolean(key, false)
    } catch (_: Exception) {
        false
    }

/**
 * Converts any numeric type by truncation; strings keep only digits and minus signs, so "45%"
 * gives 45, and anything else falls back to getInt. Int.MIN_VALUE is the not-found marker for that
 * fallback, so it is never returned.
 */
fun Bundle.progressNumber(key: String): Int? {
    if (!containsKey(key)) return null
    return try {
        when (val v = get(key)) {
            is Int -> v
            is Long -> v.toInt()
            is Float -> v.toInt()
            is Double -> v.toInt()
            is Number -> v.toInt()
            is String -> v.filter { it.isDigit() || it == '-' }.toIntOrNull()
            else -> getInt(key, Int.MIN_VALUE).takeIf { it != Int.MIN_VALUE }
        }
    } catch (_: Exception) {
        null
    }
}

/**
 * Scans keys whose names contain "progress" in any case, skipping those that also contain
 * "indeterminate". Names containing "max" set the maximum and others set the progress; when
 * several keys match, the last one in keySet order wins.
 */
private fun Bundle.progressPairFromKeys(): Float? {
    var bestProgress: Int? = null
    var bestMax: Int? = null
    for (key in keySet()) {
        val k = key.lowercase(Locale.ROOT)
        if (!k.contains("progress") || k.contains("indeterminate")) continue
        val value = progressNumber(key)?.takeIf { it > 0 } ?: continue
        when {
            k.contains("max") -> bestMax = value
            else -> bestProgress = value
        }
    }
    // Without a max key, a progress value from 1 to 99 is treated as a percentage of 100, so 62
    // gives 0.62; any other lone value gives null.
    val max = bestMax ?: bestProgress?.takeIf { it in 1..99 }?.let { 100 } ?: return null
    val progress = bestProgress ?: return null
    if (max <= 0 || progress <= 0 || progress >= max) return null
    return (progress.toFloat() / max.toFloat()).coerceIn(0.01f, 0.999f)
}

private fun appendExtras(sb: StringBuilder, bundle: Bundle, depth: Int = 0) {
    // Stops recursion below four levels of nested bundles.
    if (depth > 3) return
    for (key in bundle.keySet()) {
        val value = try {
            bundle.get(key)
        } catch (_: Exception) {
            null
        } ?: continue
        when (value) {
            is CharSequence -> {
                if (sb.isNotEmpty()) sb.append(' ')
                sb.append(value)
            }
            is Array<*> -> {
                for (item in value) {
                    if (item is CharSequence) {
                        if (sb.isNotEmpty()) sb.append(' ')
                        sb.append(item)
                    }
                }
            }
            is Bundle -> appendExtras(sb, value, depth + 1)
        }
    }
}

/**
 * Walks nested bundles, arrays and collections with no depth limit, adding every RemoteViews it
 * finds.
 */
private fun collectRemoteViews(bundle: Bundle, out: MutableSet<RemoteViews>) {
    for (key in bundle.keySet()) {
        val value = try {
            bundle.get(key)
        } catch (_: Exception) {
            null
        } ?: continue
        collectRemoteViewsFromValue(value, out)
    }
}

private fun collectRemoteViewsFromValue(value: Any, out: MutableSet<RemoteViews>) {
    when (value) {
        is RemoteViews -> out.add(value)
        is Bundle -> collectRemoteViews(value, out)
        is Array<*> -> for (item in value) {
            if (item != null) collectRemoteViewsFromValue(item, out)
        }
        is Collection<*> -> for (item in value) {
            if (item != null) collectRemoteViewsFromValue(item, out)
        }
    }
}

/**
 * Climbs the superclass chain, because getDeclaredField only sees fields declared on the exact
 * class, including private ones.
 */
private fun findField(start: Class<*>, name: String): Field? {
    var cls: Class<*>? = start
    while (cls != null) {
        try {
            return cls.getDeclaredField(name)
        } catch (_: NoSuchFieldException) {
            cls = cls.superclass
        }
    }
    return null
}

/**
 * getInt fails for fields that are not int, so the fallback accepts any boxed Number, for example
 * a long, and truncates it.
 */
private fun readIntField(target: Any, name: String): Int? {
    val field = findField(target.javaClass, name) ?: return null
    return try {
        field.isAccessible = true
        field.getInt(target)
    } catch (_: Exception) {
        try {
            (field.get(target) as? Number)?.toInt()
        } catch (_: Exception) {
            null
        }
    }
}

/**
 * Same pattern as readIntField, with a boxed Boolean as the fallback.
 */
private fun readBooleanField(target: Any, name: String): Boolean? {
    val field = findField(target.javaClass, name) ?: return null
    return try {
        field.isAccessible = true
        field.getBoolean(target)
    } catch (_: Exception) {
        try {
            (field.get(target) as? Boolean)
        } catch (_: Exception) {
            null
        }
    }
}

/**
 * A field that cannot be read, or a value that is not a String, gives null.
 */
private fun readStringField(target: Any, name: String): String? {
    val field = findField(target.javaClass, name) ?: return null
    return try {
        field.isAccessible = true
        field.get(target) as? String
    } catch (_: Exception) {
        null
    }
}

/**
 * Any failure to find or read the field gives null.
 */
private fun readAnyField(target: Any, name: String): Any? {
    val field = findField(target.javaClass, name) ?: return null
    return try {
        field.isAccessible = true
        field.get(target)
    } catch (_: Exception) {
        null
    }
}
