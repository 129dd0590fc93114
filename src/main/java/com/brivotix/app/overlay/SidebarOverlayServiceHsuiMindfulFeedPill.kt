/*
 * Sizes the dock pill as a mindful feed pill, with width and height interpolated between the
 * collapsed handle and the mindful feed target by mindfulFeedMorph clamped to 0..1.
 * applyMindfulFeedChromeLayout chooses a path: this pill chrome when isHsuiMindfulFeedPillChrome
 * holds, the collapsed handle morph layout for the old dock or an active feed morph, and otherwise
 * the resting shell. presentHsuiMindfulFeedPillMorphFrame is the per-frame path. It enables the
 * shell morph lock once, applies the window shell, then the chrome. The window size helpers use
 * the same interpolation so the window follows the pill.
 */
package com.brivotix.app.overlay

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.brivotix.app.R
import com.brivotix.app.SidebarOverlayService

fun SidebarOverlayService.applyHsuiMindfulFeedPillChrome() {
    if (!isHsuiMindfulFeedPillChrome()) return
    // Does nothing while the expanded dock is open, transitioning or in the new dock expand morph.
    if (expanded || expandedTransitioning || newDockExpandMorphActive) return
    val pill = expandedPanel as? FrameLayout ?: return
    val m = mindfulFeedMorph.coerceIn(0f, 1f)
    hideHsuiSeparateEdgeBarVisual()
    collapsedStrip?.visibility = View.GONE
    syncHsuiMindfulFeedPillBackgrounds(pill)
    hideHsuiUnifiedShellIconsForClose(pill)
    val minW = dp(collapsedWidthDp).toFloat()
    val minH = dp(collapsedHeightDp).toFloat()
    val maxW = mindfulFeedTargetWidthPx().toFloat()
    val maxH = mindfulFeedTargetHeightPx().toFloat()
    // Linear interpolation, for example minW 40, maxW 200 and m 0.5 give w = 120.
    val w = minW + (maxW - minW) * m
    val h = minH + (maxH - minH) * m
    val widthPx = Math.round(w).coerceAtLeast(1)
    val heightPx = Math.round(h).coerceAtLeast(1)
    val pillLp = pill.layoutParams as? FrameLayout.LayoutParams
    // Layout params are reassigned only when size or gravity changed, which avoids a relayout on
    // frames where nothing moved.
    if (pillLp != null && (pillLp.width != widthPx || pillLp.height != heightPx || pillLp.gravity != expandedDockPillGravity())) {
        pillLp.width = widthPx
        pillLp.height = heightPx
        pillLp.gravity = expandedDockPillGravity()
        pillLp.topMargin = 0
        pillLp.bottomMargin = 0
        pill.layoutParams = pillLp
    }
    // The pivot sits on the right edge when docked right and on the left edge otherwise. It uses
    // the unrounded size.
    pill.pivotX = if (dockRight) w else 0f
    pill.pivotY = h / 2f
    pill.scaleX = 1f
    pill.scaleY = 1f
    pill.translationX = 0f
    pill.translationY = 0f
    pill.visibility = View.VISIBLE
    pill.alpha = 1f
    // Children are clipped only mid-morph, so at m ≤ 0.02 or m ≥ 0.98 they draw unclipped.
    pill.clipChildren = m > 0.02f && m < 0.98f
    pill.clipToPadding = m > 0.02f && m < 0.98f
    applyHsuiExpandedDockBackgroundBezelPivot(pill)
    overlayRoot?.bringChildToFront(pill)
    pill.bringToFront()
    attachMindfulFeedPauseOverlay()
    if (!expanded && !expandedTransitioning && !newDockCollapseMorphOut) {
        hsuiUnifiedShellMorphActive = false
    }
    // While the handle morph shell is active, the window width is skipped here because
    // presentHsuiMindfulFeedPillMorphFrame applies the window shell first.
    if (!hsuiCollapsedHandleMorphShellActive) {
        updateOverlayWindowWidth()
    }
    if (!isCollapsedHandleMorphAnimating() && !hsuiCollapsedHandleMorphShellActive) {
        scheduleSnapCollapsedStripVisualToScreenEdge()
    }
    applyCollapsedGestureExclusion()
}

fun SidebarOverlayService.applyMindfulFeedChromeLayout() {
    if (isHsuiMindfulFeedPillChrome()) {
        applyHsuiMindfulFeedPillChrome()
        return
    }
    if (useOldDock) {
        applyCollapsedHandleMorphLayout()
        return
    }
    // A morph above 0.01 counts as active, the same threshold used by isHsuiMindfulFeedPillChrome.
    if (mindfulFeedMorph > 0.01f || mindfulFeedHandleShowing) {
        applyCollapsedHandleMorphLayout()
        return
    }
    detachMindfulFeedPauseOverlay()
    expandedPanel?.let { syncExpandedDockPillBackgrounds(it) }
    restoreHsuiUnifiedShellAtRest()
}

/**
 * Matches the pill height interpolation, for example minH 40, target 120 and morph 0.25 give 60,
 * never below 1.
 */
fun SidebarOverlayService.hsuiMindfulFeedPillWindowHeightPx(): Int {
    val minH = dp(collapsedHeightDp)
    val tHeight = mindfulFeedMorph.coerceIn(0f, 1f)
    return Math.round(minH + (mindfulFeedTargetHeightPx() - minH) * tHeight).coerceAtLeast(1)
}

fun SidebarOverlayService.hsuiMindfulFeedPillWindowWidthPx(): Int {
    val minW = dp(collapsedWidthDp)
    val tWidth = mindfulFeedMorph.coerceIn(0f, 1f)
    return Math.round(minW + (mindfulFeedTargetWidthPx() - minW) * tWidth).coerceAtLeast(1)
}

/**
 * True only on the new dock without the compact pause dock, when the mindful feed handle shows or
 * morphs past 0.01, and when neither the bluetooth nor the download handle shows or morphs past
 * 0.01.
 */
fun SidebarOverlayService.isHsuiMindfulFeedPillChrome(): Boolean =
    !useOldDock &&
        !mindfulFeedUsesCompactPauseDock() &&
        (mindfulFeedHandleShowing || mindfulFeedMorph > 0.01f) &&
        !(bluetoothHandleMorph > 0.01f) &&
        !(downloadProgressMorph > 0.01f) &&
        !bluetoothHandleShowing &&
        !downloadProgressHandleShowing

fun SidebarOverlayService.presentHsuiMindfulFeedPillMorphFrame(handleMorph: Float) {
    if (useOldDock) return
    // The flag makes beginHsuiDockMorphLock run once per activation rather than on every frame.
    if (!hsuiCollapsedHandleMorphShellActive) {
        hsuiCollapsedHandleMorphShellActive = true
        beginHsuiDockMorphLock()
    }
    applyHsuiCollapsedHandleMorphWindowShell(handleMorph)
    applyHsuiMindfulFeedPillChrome()
}

fun SidebarOverlayService.syncHsuiMindfulFeedPillBackgrounds(pill: View) {
    if (useOldDock) return
    val frame = pill as? FrameLayout ?: return
    val bg = R.drawable.ic_dock_expanded_dock_single_element
    // When docked right, the background layers are mirrored horizontally with scaleX -1.
    val mirrorX = if (dockRight) -1f else 1f
    for (tag in arrayOf(
        "expanded_dock_bg_sharp",
        "expanded_dock_bg_edge_ring",
        "expanded_dock_bg_blur",
    )) {
        // Tags with no matching view, or a view that is not an ImageView, are skipped.
        val v = frame.findViewWithTag<View>(tag) as? ImageView ?: continue
        bindHsuiPureBlackShell(v, bg)
        v.scaleX = mirrorX
    }
    applyHsuiExpandedDockBackgroundBezelPivot(pill)
}
