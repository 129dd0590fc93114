package com.brivotix.app

import android.app.Notification
import android.content.Context
import android.media.session.MediaSession
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import com.brivotix.app.overlay.syncDownloadProgressHandle
import com.brivotix.app.overlay.syncEdgeBarMediaProgress
import java.util.LinkedHashSet
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

class SidePlusMediaNotificationListener : NotificationListenerService() {

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single thread runs scans one at a time, off the main thread.
     */
    private val downloadRefreshExecutor = Executors.newSingleThreadExecutor()
    /**
     * Each async refresh takes a number; only the newest one may publish its result.
     */
    private val downloadRefreshSeq = AtomicInteger(0)
    private var downloadRefreshCoalesce: Runnable? = null
    private var lastDownloadScanUptimeMs = 0L

    private val isProgressToolEnabled: Boolean
        get() = SidebarOverlayService.instance?.downloadProgressHandleEnabled == true

    private fun refreshPostedMediaNotifications() {
        // Linked sets drop duplicate tokens and packages while keeping notification order.
        val tokens = LinkedHashSet<MediaSession.Token>()
        val packages = LinkedHashSet<String>()
        // A failed read counts as no notifications, which clears the posted media.
        val active = try {
            activeNotifications
        } catch (e: Exception) {
            emptyArray<StatusBarNotification>()
        }
        for (sbn in active) {
            if (isIgnoredVideoPackage(sbn.packageName)) continue
            if (!sbn.notification.isMediaNotification()) continue
            packages.add(sbn.packageName)
            sbn.notification.mediaSessionToken()?.let { tokens.add(it) }
        }
        // The snapshot is replaced whole, so readers of the volatile field never see tokens and
        // packages from different scans.
        postedMedia = PostedMediaNotifications(sessionTokens = tokens, packages = packages)
    }

    private fun refreshPostedDownloadProgressAsync() {
        if (!isProgressToolEnabled) {
            postedDownload = null
            return
        }
        val seq = downloadRefreshSeq.incrementAndGet()
        downloadRefreshExecutor.execute {
            val progress = computePostedDownloadProgress(this)
            mainHandler.post {
                // Ignore results superseded by a newer refresh.
                if (seq == downloadRefreshSeq.get()) {
                    postedDownload = progress
                    SidebarOverlayService.instance?.takeIf { it.downloadProgressHandleEnabled }
                        ?.syncDownloadProgressHandle()
                }
            }
        }
    }

    private fun scheduleDownloadRefresh(immediate: Boolean = false) {
        if (!isProgressToolEnabled) {
            postedDownload = null
            return
        }
        // Non-immediate requests within 1500 ms of the last scan are dropped, not deferred. With
        // the last scan at 10000 ms, a request at 11000 is ignored and one at 11600 runs 48 ms
        // later.
        val now = android.os.SystemClock.uptimeMillis()
        if (!immediate && now - lastDownloadScanUptimeMs < DOWNLOAD_SCAN_MIN_INTERVAL_MS) {
            return
        }
        // Replacing the pending run collapses a burst of posts into a single scan.
        downloadRefreshCoalesce?.let { mainHandler.removeCallbacks(it) }
        val run = Runnable {
            downloadRefreshCoalesce = null
            // The throttle time is taken when the scan starts, not when it is scheduled.
            lastDownloadScanUptimeMs = SystemClock.uptimeMillis()
            refreshPostedDownloadProgressAsync()
        }
        downloadRefreshCoalesce = run
        if (immediate) {
            mainHandler.post(run)
        } else {
            mainHandler.postDelayed(run, 48L)
        }
    }

    private fun syncProgress() {
        val overlay = SidebarOverlayService.instance ?: return
        overlay.mainHandler.post {
            overlay.syncEdgeBarMediaProgress()
            if (overlay.downloadProgressHandleEnabled) {
                overlay.syncDownloadProgressHandle()
            }
        }
    }

    override fun onListenerConnected() {
        instance = this
        refreshPostedMediaNotifications()
        scheduleDownloadRefresh(true)
        syncProgress()
    }

    override fun onListenerDisconnected() {
        // Cleared only if this is still the registered listener, so a newer connection is not
        // unset.
        if (instance === this) {
            instance = null
        }
        downloadRefreshCoalesce?.let { mainHandler.removeCallbacks(it) }
        downloadRefreshCoalesce = null
        downloadRefreshSeq.incrementAndGet()
        postedMedia = PostedMediaNotifications()
        postedDownload = null
        syncProgress()
    }

    override fun onDestroy() {
        downloadRefreshCoalesce?.let { mainHandler.removeCallbacks(it) }
        downloadRefreshCoalesce = null
        downloadRefreshSeq.incrementAndGet()
        if (instance === this) {
            instance = null
        }
        downloadRefreshExecutor.shutdown()
        super.onDestroy()
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        if (sbn == null) return
        if (isProgressToolEnabled) {
            scheduleDownloadRefresh()
        }
        when {
            // Only media posts or posts from ignored video packages rebuild the snapshot.
            isIgnoredVideoPackage(sbn.packageName) -> refreshPostedMediaNotifications()
            sbn.notification.isMediaNotification() -> refreshPostedMediaNotifications()
        }
        syncProgress()
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification?) {
        // Every removal rebuilds, because the removed notification may have been media.
        refreshPostedMediaNotifications()
        if (isProgressToolEnabled) {
            scheduleDownloadRefresh()
        }
        syncProgress()
    }

    companion object {
        private const val DOWNLOAD_SCAN_MIN_INTERVAL_MS = 1_500L

        @Volatile
        internal var postedMedia: PostedMediaNotifications = PostedMediaNotifications()
            private set

        @Volatile
        internal var postedDownload: PostedDownloadProgress? = null
            private set

        @Volatile
        private var instance: SidePlusMediaNotificationListener? = null

        /**
         * Does nothing while no listener is connected.
         */
        fun refreshDownloadSnapshot() {
            instance?.scheduleDownloadRefresh(immediate = true)
        }

        fun scheduleDownloadRefresh() {
            instance?.scheduleDownloadRefresh(immediate = false)
        }
    }
}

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
    listener.runningDownloadManagerFraction()?.let { dmFrac ->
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
    val live = sbn.readLiveDownloadFraction(context)
    if (live != null) return PostedDownloadProgress(live, indeterminate = false)

    val extras = notif.extras
    // A missing extras bundle or missing flag compares unequal to true, so indet is false.
    val indet = extras?.let { it.progressFlag("android.progressIndeterminate") } == true
    val ongoing = (notif.flags and Notification.FLAG_ONGOING_EVENT) != 0
    val progressCategory = notif.category == Notification.CATEGORY_PROGRESS
    // Both the progress maximum and the current progress must be above zero; a zero or missing
    // value in either leaves this false.
    val hasProgressExtra =
        extras?.let { it.progressNumber("android.progressMax") }?.let { it > 0 } == true &&
            extras.let { it.progressNumber("android.progress") }?.let { it > 0 } == true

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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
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
    val extras = this.extras ?: return ""
    fun add(key: String) {
        val s = extras.getCharSequence(key)?.toString()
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
    extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)?.forEach { cs ->
        val s = cs?.toString()
        if (s != null) {
            if (sb.isNotEmpty()) sb.append(' ')
            sb.append(s)
        }
    }
    return sb.toString()
}
