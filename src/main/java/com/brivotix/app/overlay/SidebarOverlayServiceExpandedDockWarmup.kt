/*
 * Prepares the expanded dock before it opens. It loads the tool drawables, measures and lays out
 * the pill at its expanded size, draws it once while hidden, and fills the shortcut icon bitmaps
 * for external app packages. scheduleExpandedDockContentPrewarm posts the view work to mainHandler
 * and starts a background thread for the icons. scheduleExpandedDockPrewarmWhenIdle runs the work
 * once when the main looper is idle, and ensureExpandedDockContentReadyForMorph runs it right
 * away. Each path first checks that the pill is still expandedPanel and that overlayRoot exists.
 */
package com.brivotix.app.overlay

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import com.brivotix.app.R
import com.brivotix.app.SidebarOverlayService

private val overlayToolDrawableResIds =
    intArrayOf(
        R.drawable.ic_overlay_autocrop,
        R.drawable.ic_overlay_summarizer,
        R.drawable.ic_overlay_audioflow,
        R.drawable.ic_overlay_color,
        R.drawable.ic_overlay_coin,
        R.drawable.ic_overlay_counter_handle,
        R.drawable.ic_overlay_scuttle_run,
        R.drawable.ic_overlay_snippets,
        R.drawable.ic_overlay_clipboard,
        R.drawable.ic_overlay_pocket,
        R.drawable.ic_overlay_notes,
        R.drawable.ic_coffee_cup,
        R.drawable.ic_adguard,
        R.drawable.ic_overlay_alarm,
        R.drawable.ic_overlay_player,
        R.drawable.ic_overlay_brightness,
        R.drawable.ic_overlay_compass,
        R.drawable.ic_overlay_torch,
        R.drawable.ic_overlay_apps,
        R.drawable.ic_sidebar_hide,
    )

/**
 * Runs on the background prewarm thread. An exception for one package is swallowed, so the
 * remaining packages are still warmed.
 */
private fun warmExternalShortcutIcons(
    pkgs: List<String>,
    dockSvc: SidebarOverlayService,
    iconPx: Int,
) {
    for (pkg in pkgs) {
        try {
            dockSvc.warmShortcutIconBitmap(pkg, iconPx)
        } catch (_: Exception) {
        }
    }
}

/**
 * Skips the work while the dock is expanded or mid-transition, or if the pill has been replaced.
 */
private fun onIdleExpandedDockPrewarm(
    expandedPill: View,
    svc: SidebarOverlayService,
): Boolean {
    if (svc.expandedPanel !== expandedPill || svc.overlayRoot == null ||
        svc.expanded || svc.expandedTransitioning
    ) {
        return false
    }
    svc.ensureExpandedDockContentReadyForMorph(expandedPill)
    // Both paths return false, which removes this idle handler, so it runs at most once per
    // scheduling call.
    return false
}

fun SidebarOverlayService.ensureExpandedDockContentReadyForMorph(expandedPill: View) {
    if (expandedPanel !== expandedPill || overlayRoot == null) return
    // The old dock does no prewarming at all.
    if (useOldDock) {
        return
    }
    warmShortcutIconsOnMainThread()
    prewarmExpandedDockContentOnMainThread(expandedPill)
}

private fun SidebarOverlayService.prewarmExpandedDockContentOnMainThread(expandedPill: View) {
    if (expandedPanel !== expandedPill || overlayRoot == null) return
    // Calling mutate forces each drawable to be loaded; the drawable it returns is discarded.
    for (resId in overlayToolDrawableResIds) {
        getDrawable(resId)?.mutate()
    }
    var w = expandedDockPillWidthPx()
    var h = expandedDockPillHeightPx()
    // Sizes are clamped to at least 1, so a dock width of 0 measures and lays out as 1 pixel.
    if (w < 1) w = 1
    if (h < 1) h = 1
    expandedPill.measure(
        View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY),
    )
    expandedPill.layout(0, 0, w, h)
    val oldVis = expandedPill.visibility
    val oldAlpha = expandedPill.alpha
    // The pill is hidden and fully transparent so the warmup draw cannot show, and both values are
    // restored in finally.
    expandedPill.visibility = View.INVISIBLE
    expandedPill.alpha = 0f
    try {
        // Draw the hidden pill once into a 1x1 bitmap to warm up its rendering.
        expandedPill.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        val bmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        expandedPill.draw(canvas)
        bmp.recycle()
    } catch (_: Exception) {
    } finally {
        // This reset runs even if the draw throws, so the pill never stays on a hardware layer or
        // hidden.
        expandedPill.setLayerType(View.LAYER_TYPE_NONE, null)
        expandedPill.visibility = oldVis
        expandedPill.alpha = oldAlpha
    }
}

private fun SidebarOverlayService.prewarmExternalShortcutIconsOffMain() {
    val iconPx = overlayToolIconPx()
    val pkgs = externalAppShortcutPackagesForPrewarm()
    if (pkgs.isEmpty()) return
    // The package list and icon size are read on the calling thread before the worker starts.
    Thread({ warmExternalShortcutIcons(pkgs, this, iconPx) }, "expanded-dock-icon-prewarm")
        .start()
}

fun SidebarOverlayService.scheduleExpandedDockContentPrewarm(expandedPill: View) {
    // The view work must run on the main thread, while icon bitmaps are warmed at the same time
    // off it.
    mainHandler.post { prewarmExpandedDockContentOnMainThread(expandedPill) }
    prewarmExternalShortcutIconsOffMain()
}

fun SidebarOverlayService.scheduleExpandedDockPrewarmWhenIdle(expandedPill: View) {
    Looper.getMainLooper().queue.addIdleHandler {
        onIdleExpandedDockPrewarm(expandedPill, this)
    }
}

private fun SidebarOverlayService.warmShortcutIconsOnMainThread() {
    val iconPx = overlayToolIconPx()
    for (pkg in externalAppShortcutPackagesForPrewarm()) {
        try {
            warmShortcutIconBitmap(pkg, iconPx)
        } catch (_: Exception) {
        }
    }
}
