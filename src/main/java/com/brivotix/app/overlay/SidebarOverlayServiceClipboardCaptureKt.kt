/*
 * Reads the first clipboard item as text when the dock opens and appends it to
 * SidePlusClipboardCaptureStore. For the read, the overlay drops FLAG_NOT_FOCUSABLE and requests
 * focus, and a finally block restores the original flags and focus settings. Captures are skipped
 * when the store is disabled or shouldIgnoreClipboardForOemHide is true, and they are debounced by
 * 600 ms through lastOverlayClipboardCaptureAtMs.
 */
package com.brivotix.app.overlay

import android.content.ClipboardManager
import android.content.Context
import android.os.SystemClock
import android.view.WindowManager
import com.brivotix.app.SidebarOverlayService
import com.brivotix.app.clipboard.SidePlusClipboardCaptureStore

fun SidebarOverlayService.scheduleCaptureClipboardWhenDockOpens() {
    // Posted to mainHandler because view focus and window layout changes must run on the UI
    // thread.
    mainHandler.post {
        captureClipboardWhenDockOpensWithBriefFocus()
    }
}

private fun SidebarOverlayService.captureClipboardWhenDockOpensWithBriefFocus() {
    if (!SidePlusClipboardCaptureStore.isEnabled(this)) return
    if (SidebarOverlayService.shouldIgnoreClipboardForOemHide()) return
    val nowMs = SystemClock.uptimeMillis()
    // The timestamp is set before the overlay checks, so a call that returns early for a missing
    // root still starts the 600 ms window.
    if (nowMs - lastOverlayClipboardCaptureAtMs < CLIPBOARD_CAPTURE_DEBOUNCE_MS) return
    lastOverlayClipboardCaptureAtMs = nowMs

    val root = overlayRoot ?: return
    val params = layoutParams ?: return
    val wm = windowManager ?: return
    // Saved before any change, so finally can restore them exactly even if a layout update or the
    // read throws.
    val originalFlags = params.flags
    val originalFocusable = root.isFocusable
    val originalFocusableInTouchMode = root.isFocusableInTouchMode
    try {
        // Briefly make the overlay focusable so the clipboard can be read.
        params.flags = params.flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE.inv()
        wm.updateViewLayout(root, params)
        root.isFocusable = true
        root.isFocusableInTouchMode = true
        root.requestFocus()
        val captured = readPrimaryClipPlainText()
        // Null or blank text is discarded and nothing is stored.
        if (!captured.isNullOrBlank()) {
            SidePlusClipboardCaptureStore.appendTextCapture(this, captured)
        }
    } catch (_: Exception) {
    } finally {
        params.flags = originalFlags
        root.isFocusable = originalFocusable
        root.isFocusableInTouchMode = originalFocusableInTouchMode
        // Reapplies the restored flags; a failure here is swallowed so it cannot escape from
        // finally.
        try {
            wm.updateViewLayout(root, params)
        } catch (_: Exception) {
        }
    }
}

private fun SidebarOverlayService.readPrimaryClipPlainText(): String? {
    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return null
    if (!clipboard.hasPrimaryClip()) return null
    val clip = clipboard.primaryClip ?: return null
    // Only item 0 is read, so a clip with several items keeps just the first.
    if (clip.itemCount <= 0) return null
    return try {
        // coerceToText turns non-text items into text; a result that is empty after trimming
        // becomes null.
        clip.getItemAt(0).coerceToText(this)?.toString()?.trim()?.takeIf { it.isNotEmpty() }
    } catch (_: Exception) {
        null
    }
}

private const val CLIPBOARD_CAPTURE_DEBOUNCE_MS = 600L
