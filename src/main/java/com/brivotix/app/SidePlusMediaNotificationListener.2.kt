/*
 * Estimates download progress from other apps' posted notifications and from a running-download
 * fraction, and recognizes media notifications. computePostedDownloadProgress reads the listener's
 * active notifications, filters each one through downloadProgressOrNull, adds the value from
 * runningDownloadManagerFraction if there is one, and returns a single best estimate. A
 * notification counts only if it is not this app's own, not a media notification, and not showing
 * a completion phrase. It also needs a downloader-like package or a download word in its flattened
 * text. notificationTextBlob produces that text, and isMediaNotification relies on
 * mediaSessionToken.
 */
package com.brivotix.app

import android.app.Notification
import android.content.Context
import android.media.session.MediaSession
import android.os.Build
import android.service.notification.StatusBarNotification
import java.util.Locale

private val knownDownloaderPackages: Set<String> =
    setOf(
        "com.android.vending",
        "com.android.chrome",
        "com.chrome.beta",
        "com.chrome.dev",
        "com.chrome.canary",
        "com.google.android.apps.chrome",
        "com.android.providers.downloads",
        "com.android.providers.downloads.ui",
        "com.google.android.packageinstaller",
        "com.google.android.apps.nbu.files",
        "com.google.android.apps.docs",
        "org.mozilla.firefox",
        "org.mozilla.firefox_beta",
        "com.brave.browser",
        "com.microsoft.emmx",
        "com.sec.android.app.sbrowser",
        "com.sec.android.app.samsungapps",
    )

private val downloadHintTokens: List<String> =
    listOf("download", "downloading", "installing", "receiving")

private val downloadDoneTokens: List<String> =
    listOf("downloaded", "download complete", "install complete", "installed")

internal fun computePostedDownloadProgress(listener: SidePlusMediaNotificationListener): PostedDownloadProgress? {
    // If reading the active notifications throws, the scan goes on as if none were posted.
    val actives = try {
        listener.activeNotifications
    } catch (_: Exception) {
        emptyArray<StatusBarNotification>()
    }
    val fromPosted = mutableListOf<PostedDownloadProgress>()
    for (sbn in actives) {
        downloadProgressOrNull(sbn, listener.packageName, listener)?.let { fromPosted.add(it) }
    }

    // Hints are gathered in a copy so the running-download value can be added without altering
    // fromPosted.
    val hints = fromPosted.toMutableList()
    runningDownloadManagerFraction(listener)?.let { dmFrac ->
        hints.add(PostedDownloadProgress(dmFrac.toFloat(), indeterminate = false))
    }

    // Prefer the largest determinate progress; fall back to the first indeterminate one.
    val definite =
        hints.filter { d -> !d.indeterminate && d.fraction >= 0.01f }.maxByOrNull { it.fraction }
    if (definite != null) return definite

    return hints.firstOrNull { it.indeterminate }
}

private fun downloadProgressOrNull(
    sbn: StatusBarNotification,
    selfPackage: String,
    context: Context,
): PostedDownloadProgress? {
    if (sbn.packageName == selfPackage) return null

    val notif = sbn.notification
    if (notif.isMediaNotification()) return null

    val text = notif.notificationTextBlob().lowercase(Locale.ROOT)
    // Completion phrases are checked first because "downloaded" also contains the hint token
    // "download", so a finished notification would otherwise count as active.
    if (downloadDoneTokens.any { text.contains(it) }) return null

    val knownDownloaderPkg = isKnownDownloader(sbn.packageName)
    val hitDownloadHint = downloadHintTokens.any { text.contains(it) }
    if (!knownDownloaderPkg && !hitDownloadHint) return null

    // A non-null live fraction wins over every flag-based guess below.
    val live = readLiveDownloadFraction(sbn, context)
    if (live != null) return PostedDownloadProgress(live, indeterminate = false)

    val extras = notif.extras
    // A missing extras bundle or missing flag compares unequal to true, so indet is false.
    val indet = extras?.let { progressFlag(it, "android.progressIndeterminate") } == true
    val ongoing = (notif.flags and Notification.FLAG_ONGOING_EVENT) != 0
    val progressCategory = notif.category == Notification.CATEGORY_PROGRESS
    // Both the progress maximum and the current progress must be above zero; a zero or missing
    // value in either leaves this false.
    val hasProgressExtra =
        extras?.let { progressNumber(it, "android.progressMax") }?.let { it > 0 } == true &&
            extras.let { progressNumber(it, "android.progress") }?.let { it > 0 } == true

    // These cases report activity without a usable number, so they yield an indeterminate 0f.
    if (progressCategory || indet || hasProgressExtra) {
        return PostedDownloadProgress(0f, indeterminate = true)
    }
    // An ongoing notification alone is not enough; it must also come from a known downloader and
    // mention a download word.
    if (ongoing && knownDownloaderPkg && hitDownloadHint) {
        return PostedDownloadProgress(0f, indeterminate = true)
    }
    return null
}

private fun isKnownDownloader(packageName: String?): Boolean {
    val pkg = packageName?.trim().orEmpty()
    if (pkg.isEmpty()) return false
    if (pkg in knownDownloaderPackages) return true
    // Unlisted packages still match when the name contains "download" in any case.
    return pkg.contains("download", ignoreCase = true)
}

/**
 * Matches a fixed set of exact package names plus one prefix, after trimming; null or blank gives
 * false.
 */
fun isIgnoredVideoPackage(packageName: String?): Boolean {
    val pkg = packageName?.trim().orEmpty()
    if (pkg.isEmpty()) return false
    if (pkg == "com.google.android.youtube") return true
    if (pkg == "com.google.android.youtube.tv") return true
    if (pkg == "com.google.android.apps.youtube.kids") return true
    if (pkg == "com.google.android.apps.youtube.unplugged") return true
    if (pkg == "com.google.android.apps.youtube.creator") return true
    if (pkg == "com.vanced.android.youtube") return true
    if (pkg.startsWith("app.revanced.android.youtube")) return true
    return false
}

internal fun Notification.isMediaNotification(): Boolean {
    val extras = this.extras ?: return false
    // A media session token is enough on its own; otherwise the template name is checked.
    if (mediaSessionToken() != null) return true
    val template = extras.getString(Notification.EXTRA_TEMPLATE)
    // A substring test, so any template name containing "MediaStyle" matches.
    if (template != null && template.contains("MediaStyle")) return true
    return false
}

internal fun Notification.mediaSessionToken(): MediaSession.Token? {
    val extras = this.extras ?: return null
    return try {
        // From API 33 the typed getParcelable overload is used, and the deprecated one before
        // that; any exception while reading gives null.
        if (Build.VERSION.SDK_INT >= 33) {
            extras.getParcelable(Notification.EXTRA_MEDIA_SESSION, MediaSession.Token::class.java)
        } else {
            @Suppress("DEPRECATION")
            extras.getParcelable<MediaSession.Token>(Notification.EXTRA_MEDIA_SESSION)
        }
    } catch (_: Exception) {
        null
    }
}

/**
 * Joins title, text, sub text, big text, info text and then each text line, separated by single
 * spaces and skipping absent values. For a title "Store" and text "Installing app", the result is
 * "Store Installing app". With no extras it returns an empty string.
 */
fun Notification.notificationTextBlob(): String {
    val sb = StringBuilder()
    val e = extras ?: return ""
    fun add(key: String) {
        val s = e.getCharSequence(key)?.toString()
        if (s != null) {
            if (sb.isNotEmpty()) sb.append(' ')
            sb.append(s)
        }
    }
    add(Notification.EXTRA_TITLE)
    add(Notification.EXTRA_TEXT)
    add(Notification.EXTRA_SUB_TEXT)
    add(Notification.EXTRA_BIG_TEXT)
    add(Notification.EXTRA_INFO_TEXT)
    e.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)?.forEach { cs ->
        val s = cs?.toString()
        if (s != null) {
            if (sb.isNotEmpty()) sb.append(' ')
            sb.append(s)
        }
    }
    return sb.toString()
}
