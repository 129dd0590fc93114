package com.brivotix.app

import android.media.session.MediaSession
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import com.brivotix.app.overlay.syncDownloadProgressHandle
import com.brivotix.app.overlay.syncEdgeBarMediaProgress
import java.util.LinkedHashSet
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
            if (sbn.packageName.isIgnoredVideoPackage()) continue
            if (!sbn.notification.isMediaNotification()) continue
            packages.add(sbn.packageName)
            sbn.notification.mediaSessionToken()?.let { tokens.add(it) }
        }
        // The snapshot is replaced whole, so readers of the volatile field never see tokens and
        // packages from different scans.
        postedMedia = PostedMediaNotifications(tokens = tokens, packages = packages)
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
        postedMedia = PostedMediaNotifications()
        postedDownload = null
        syncProgress()
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        if (sbn == null) return
        if (isProgressToolEnabled) {
            scheduleDownloadRefresh()
        }
        when {
            // Only media posts or posts from ignored video packages rebuild the snapshot.
            sbn.packageName.isIgnoredVideoPackage() -> refreshPostedMediaNotifications()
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
        var postedMedia: PostedMediaNotifications = PostedMediaNotifications()
            private set

        @Volatile
        var postedDownload: PostedDownloadProgress? = null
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
