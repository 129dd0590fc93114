package com.brivotix.app.overlay

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.brivotix.app.AutocropDrawActivity
import com.brivotix.app.SidePlusAccessibilityService
import com.brivotix.app.SidePlusScreenCaptureModule
import com.brivotix.app.SidebarOverlayService

/** At most this long hidden; the crop screen, or the capture's end, restores the overlay first. */
private const val CAPTURE_HIDE_MAX_MS = 60_000L

/** The hidden overlay leaves the screen before the picture is taken. */
private const val CAPTURE_AFTER_HIDE_MS = 150L

/**
 * The autocrop and summarizer tools: the overlay hides, the accessibility service takes a PNG of the
 * screen, then the crop screen opens on it ([summarizer] false) or the app gets it for the summarizer.
 * With the accessibility service off, its settings open and the overlay comes back.
 */
fun SidebarOverlayService.beginScreenCaptureFromTool(summarizer: Boolean) {
    hideSidebarFor(CAPTURE_HIDE_MAX_MS)
    val a11y = SidePlusAccessibilityService.instance
    if (a11y == null) {
        // As SidePlusScreenCaptureModule.openAccessibilitySettings.
        try {
            startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) {
        }
        restoreOverlayAfterCapture()
        return
    }
    mainHandler.postDelayed({
        a11y.captureDisplayToPngAsync { path -> onToolCaptureTaken(path, summarizer) }
    }, CAPTURE_AFTER_HIDE_MS)
}

private fun SidebarOverlayService.onToolCaptureTaken(path: String?, summarizer: Boolean) {
    if (path == null) return restoreOverlayAfterCapture()
    if (!summarizer) {
        // The crop screen restores the overlay when it closes.
        startActivity(
            Intent(this, AutocropDrawActivity::class.java)
                .putExtra(AutocropDrawActivity.EXTRA_CAPTURE_PATH, path)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        return
    }
    getSharedPreferences(SidePlusScreenCaptureModule.PREFS_CAPTURE, Context.MODE_PRIVATE).edit()
        .putString(SidePlusScreenCaptureModule.KEY_PENDING_SUMMARIZER, path)
        .apply()
    // In the form of the crop screen's deep link, kept inside this app.
    startActivity(
        Intent(Intent.ACTION_VIEW, Uri.parse("sideplus://open-summarizer?pending=1")).apply {
            setPackage(packageName)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        },
    )
    restoreOverlayAfterCapture()
}
