/*
 * Chooses and lays out the collapsed and expanded chrome of a sidebar overlay. The collapsed
 * chrome is one of three kinds: a classic strip on the old dock, a morph strip while a Bluetooth,
 * download or mindful feed handle is active, or a unified pill that scales between handle size and
 * expanded dock size. The expand and collapse animators feed progress t into
 * applyHsuiUnifiedShellAtT, which lays the pill out at rest or, while hsuiUnifiedShellMorphActive
 * is set, scales it from the dock edge and places it directly against the bezel. The functions
 * share service state: the morph flags, the cached strip background keys, the running animator and
 * the dock morph lock. Each animation takes the lock when it starts and releases it on cancel or
 * end.
 */
package com.brivotix.app.overlay

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import com.brivotix.app.SidebarOverlayService
import kotlin.math.roundToInt

/** Handle morph progress at which the morph strip drawable is fully shown. */
const val HSUI_MORPH_DRAWABLE_SWAP = 0.22f

/**
 * Easing curve shared by the expand and collapse shell animators.
 */
private val hsuiUnifiedShellInterpolator = PathInterpolator(0.33f, 0f, 0.2f, 1f)

/**
 * Tags of the pill's background layers; setHsuiPillShellBackgroundAlpha looks up each tag and sets
 * its alpha.
 */
private val hsuiPillShellBgTags = arrayOf(
    "expanded_dock_bg_sharp",
    "expanded_dock_bg_edge_ring",
    "expanded_dock_bg_blur",
    "expanded_dock_bg",
)

/**
 * Converts panelAlpha to a 0..255 byte by truncating: 0.5 gives 127 (from 127.5), and an
 * out-of-range 1.3 clamps to 255.
 */
internal fun SidebarOverlayService.collapsedStripPanelAlphaByte(): Int =
    (panelAlpha.coerceIn(0f, 1f) * 255f).toInt().coerceIn(0, 255)

/**
 * Branch order matters: useOldDock wins even when a handle morph is active, so the old dock always
 * reports CLASSIC_STRIP.
 */
internal fun SidebarOverlayService.collapsedChromeMode(): CollapsedChromeMode =
    when {
        useOldDock -> CollapsedChromeMode.CLASSIC_STRIP
        isCollapsedHandleMorphChromeActive() -> CollapsedChromeMode.MORPH_STRIP
        else -> CollapsedChromeMode.UNIFIED_PILL
    }

/**
 * Uses the largest of the three handle morph progresses, clamped: Bluetooth 0.1 with download 0.6
 * gives 0.6.
 */
internal fun SidebarOverlayService.collapsedHandleMorphT(): Float =
    maxOf(bluetoothHandleMorph, downloadProgressMorph, mindfulFeedMorph).coerceIn(0f, 1f)

internal fun SidebarOverlayService.isCollapsedHandleMorphChromeActive(): Boolean {
    // Mindful feed pill chrome takes precedence, so the morph strip stays off while it is shown.
    if (isHsuiMindfulFeedPillChrome()) return false
    // Mindful feed counts toward strip chrome only on the old dock; on the new dock it goes
    // through the pill path instead.
    val mindfulFeedStripActive = useOldDock && (mindfulFeedMorph > 0.01f || mindfulFeedHandleShowing)
    // The 0.01 threshold treats a tiny leftover progress as inactive, while the showing flags keep
    // the chrome active even at zero progress.
    return bluetoothHandleMorph > 0.01f ||
        downloadProgressMorph > 0.01f ||
        bluetoothHandleShowing ||
        downloadProgressHandleShowing ||
        mindfulFeedStripActive
}

/**
 * A null animator counts as not running.
 */
internal fun SidebarOverlayService.isCollapsedHandleMorphAnimating(): Boolean =
    bluetoothHandleMorphAnimator?.isRunning == true ||
        downloadProgressMorphAnimator?.isRunning == true ||
        mindfulFeedMorphAnimator?.isRunning == true

/** Puts the morph strip chrome above the unified shell. */
internal fun SidebarOverlayService.liftCollapsedHandleMorphChromeAboveUnifiedShell() {
    // Does nothing unless morph chrome is active.
    if (!isCollapsedHandleMorphChromeActive()) return
    showMorphStripChrome()
}

internal fun SidebarOverlayService.applyMorphStripDrawable(target: View) {
    // The mindful feed classic rectangle strip uses its own background and skips the drawable
    // cache below.
    if (shouldUseMindfulFeedClassicRectStrip()) {
        applyMindfulFeedClassicPauseStripBackground(target)
        return
    }
    val res = collapsedHandleDrawableRes()
    // A resource id of 0 means there is no handle drawable, so the current background is left as
    // it is.
    if (res == 0) return
    val tint = overlayBackgroundColor()
    val alpha = collapsedStripPanelAlphaByte()
    // Cache hit when resource, tint and alpha all match the last build and a background is still
    // set; only the alpha is reapplied.
    if (res == collapsedStripBgResId && tint == collapsedStripBgTint &&
        alpha == collapsedStripBgPanelAlpha && target.background != null
    ) {
        target.background?.alpha = alpha
        return
    }
    val raw = getDrawable(res) ?: return
    // Takes a new instance from the constant state and mutates it, so tint and alpha changes stay
    // on this view and do not reach other users of the resource.
    val drawable = (raw.constantState?.newDrawable(resources) ?: raw).mutate()
    // Clears any tint list before the single tint colour is set.
    drawable.setTintList(null)
    drawable.setTint(tint)
    drawable.alpha = alpha
    target.background = drawable
    // Records the cache keys; other functions reset collapsedStripBgResId to 0 to force a rebuild
    // on the next call.
    collapsedStripBgResId = res
    collapsedStripBgTint = tint
    collapsedStripBgPanelAlpha = alpha
}

internal fun SidebarOverlayService.applyCollapsedStripOpacity() {
    // While expanded or transitioning, the pill background is fully opaque regardless of
    // panelAlpha.
    if (expanded || expandedTransitioning) {
        expandedPanel?.let { setHsuiPillShellBackgroundAlpha(it, 255) }
        return
    }
    when (collapsedChromeMode()) {
        CollapsedChromeMode.UNIFIED_PILL -> {
            val pill = expandedPanel ?: return
            // force makes the layout run even when other collapsed chrome is flagged, and skips
            // the edge bar hide and the raise; the panel alpha is then set explicitly.
            applyHsuiUnifiedShellAtT(pill, expandedT = 0f, showIconsDuringMorph = false, force = true)
            setHsuiPillShellBackgroundAlpha(pill, collapsedStripPanelAlphaByte())
        }
        CollapsedChromeMode.CLASSIC_STRIP, CollapsedChromeMode.MORPH_STRIP -> {
            // Prefers the separate strip visual and falls back to the strip itself.
            val target = collapsedStripVisual ?: collapsedStrip ?: return
            applyMorphStripDrawable(target)
        }
    }
}

internal fun SidebarOverlayService.presentCollapsedHandleMorphChromeIfNeeded() {
    // No collapsed chrome is presented while expanded, transitioning or during a new-dock expand
    // morph.
    if (expanded || expandedTransitioning || newDockExpandMorphActive) return
    if (isHsuiMindfulFeedPillChrome()) {
        applyHsuiMindfulFeedPillChrome()
        logHsuiChrome("present-mf-pill")
        return
    }
    // While the dock morph lock is held, only active morph chrome may proceed; otherwise the pill
    // is left untouched rather than restored mid-morph.
    if (isHsuiDockMorphLocked() && !isCollapsedHandleMorphChromeActive()) return
    if (!isCollapsedHandleMorphChromeActive()) {
        restoreHsuiUnifiedShellAtRest()
        return
    }
    applyCollapsedHandleMorphLayout()
    logHsuiChrome("present")
}

/** One frame of the collapsed handle morph; [morphOut] dismisses the handle back to the pill. */
internal fun SidebarOverlayService.presentHsuiCollapsedHandleMorphFrame(
    handleMorph: Float,
    morphOut: Boolean,
) {
    // The old dock has no window shell morph, so each frame only presents the strip chrome.
    if (useOldDock) {
        presentCollapsedHandleMorphChromeIfNeeded()
        return
    }
    // The first frame of a handle morph sets the flag and takes the dock morph lock once; later
    // frames skip this.
    if (!hsuiCollapsedHandleMorphShellActive) {
        hsuiCollapsedHandleMorphShellActive = true
        beginHsuiDockMorphLock()
    }
    hsuiCollapsedHandleMorphingOut = morphOut
    // The window shell is sized for this frame before any chrome is drawn into it.
    applyHsuiCollapsedHandleMorphWindowShell(handleMorph)
    // Morphing out takes the pill dismiss path and never presents the strip.
    if (morphOut) {
        presentHsuiCollapsedHandleMorphPillDismiss(handleMorph)
        return
    }
    presentCollapsedHandleMorphChromeIfNeeded()
}

/**
 * Morph-out only: hides the strip views and shows the HSUI pill at rest.
 * Below a handle morph of 0.38 the Bluetooth and download overlays are detached.
 */
internal fun SidebarOverlayService.presentHsuiCollapsedHandleMorphPillDismiss(handleMorph: Float) {
    if (useOldDock) return
    val pill = expandedPanel ?: return
    val strip = collapsedStrip
    val visual = collapsedStripVisual
    // Both strip views are hidden, and pending view animations are cancelled so they cannot change
    // the visual again.
    strip?.visibility = View.GONE
    visual?.animate()?.cancel()
    visual?.visibility = View.GONE
    visual?.alpha = 0f
    // Invalidates the background cache so the next applyMorphStripDrawable rebuilds the drawable.
    collapsedStripBgResId = 0
    // The overlays stay attached while the handle morph is at 0.38 or above; they are detached
    // only once it drops below.
    if (handleMorph < 0.38f) {
        detachBluetoothHandleOverlay()
        detachDownloadProgressOverlay()
    }
    // Resets the pill's transforms to rest before the collapsed layout is forced.
    pill.visibility = View.VISIBLE
    pill.alpha = 1f
    pill.scaleX = 1f
    pill.scaleY = 1f
    pill.translationX = 0f
    applyHsuiUnifiedShellAtT(pill, expandedT = 0f, showIconsDuringMorph = false, force = true)
}

/**
 * Returns false for the old dock, active morph chrome, a Bluetooth handle drawable, or download
 * progress above 0.05 or showing. The mindful feed pill returns true before the download check, so
 * it wins over download state.
 */
internal fun SidebarOverlayService.shouldUseHsuiUnifiedShell(): Boolean {
    if (useOldDock) return false
    if (isCollapsedHandleMorphChromeActive()) return false
    if (usesBluetoothHandleDrawable()) return false
    if (isHsuiMindfulFeedPillChrome()) return true
    if (downloadProgressMorph > 0.05f || downloadProgressHandleShowing) return false
    return true
}

internal fun SidebarOverlayService.restoreHsuiUnifiedShellAtRest() {
    val pill = expandedPanel ?: return
    // Only acts on the new dock at rest, and only after confirming that a pill exists.
    if (useOldDock || expanded || expandedTransitioning) return
    // Cancels and clears strip visual transforms left over from a handle morph.
    resetCollapsedHandleVisualAfterMorph()
    hideHsuiSeparateEdgeBarVisual()
    pill.visibility = View.VISIBLE
    pill.alpha = 1f
    pill.scaleX = 1f
    pill.scaleY = 1f
    pill.translationX = 0f
    applyHsuiUnifiedShellAtT(pill, expandedT = 0f, showIconsDuringMorph = false, force = true)
    // Resizes the overlay window to the collapsed pill after its layout is set.
    updateOverlayWindowWidth()
    // Snapping to the screen edge is scheduled only when no handle morph animator is running.
    if (!isCollapsedHandleMorphAnimating()) {
        scheduleSnapCollapsedStripVisualToScreenEdge()
    }
}

internal fun SidebarOverlayService.restoreCollapsedChromeAfterMorphEnd() {
    // Both the mindful feed pill and active morph chrome go through
    // presentCollapsedHandleMorphChromeIfNeeded; only the inactive case restores the pill.
    if (isHsuiMindfulFeedPillChrome()) {
        presentCollapsedHandleMorphChromeIfNeeded()
        return
    }
    if (!isCollapsedHandleMorphChromeActive()) {
        restoreHsuiUnifiedShellAtRest()
        return
    }
    presentCollapsedHandleMorphChromeIfNeeded()
}

internal fun SidebarOverlayService.restoreCollapsedStripVisualForEdgeBar() {
    // Acts only at rest; the chrome mode decides between the pill and the strip.
    if (expanded || expandedTransitioning) return
    when (collapsedChromeMode()) {
        CollapsedChromeMode.UNIFIED_PILL -> restoreHsuiUnifiedShellAtRest()
        CollapsedChromeMode.CLASSIC_STRIP, CollapsedChromeMode.MORPH_STRIP -> showMorphStripChrome()
    }
}

internal fun SidebarOverlayService.ensureMorphHandleUsesCollapsedStripChrome() {
    restoreCollapsedStripVisualForEdgeBar()
}

internal fun SidebarOverlayService.resetCollapsedHandleVisualAfterMorph() {
    // Cancels any view animation first, then returns the visual and the strip translation to
    // identity.
    collapsedStripVisual?.apply {
        animate().cancel()
        scaleX = 1f
        scaleY = 1f
        translationX = 0f
        translationY = 0f
        alpha = 1f
        collapsedStrip?.translationX = 0f
    }
}

internal fun SidebarOverlayService.applyHsuiUnifiedCollapsedAtRest(pill: View) {
    // The resting chrome is chosen in this order: mindful feed pill, then morph strip, then the
    // unified shell at t = 0.
    if (isHsuiMindfulFeedPillChrome()) {
        applyHsuiMindfulFeedPillChrome()
        return
    }
    if (collapsedChromeMode() == CollapsedChromeMode.MORPH_STRIP) {
        showMorphStripChrome()
        return
    }
    // Without force this can return early inside applyHsuiUnifiedShellAtT when other collapsed
    // chrome is flagged.
    applyHsuiUnifiedShellAtT(pill, expandedT = 0f, showIconsDuringMorph = false)
}

internal fun SidebarOverlayService.seatHsuiRightCollapsedPill() {
    val pill = expandedPanel ?: return
    freezeHsuiRightEdgeBar(pill)
}

/** Right-edge resting pill: scaled down to the collapsed handle size, pinned to the bezel. */
internal fun SidebarOverlayService.freezeHsuiRightEdgeBar(pill: View) {
    // Acts only on the new dock, docked right, fully collapsed, with no shell morph running.
    if (useOldDock || !dockRight || expanded || expandedTransitioning || hsuiUnifiedShellMorphActive) return
    // Sizes are floored at 1 so the scale divisions below never divide by zero.
    val pillW = hsuiRightCollapsedPillWidthPx().coerceAtLeast(1)
    val pillH = hsuiRightCollapsedPillHeightPx().coerceAtLeast(1)
    val barW = collapsedHandleWidthPx().toFloat().coerceAtLeast(1f)
    val barH = collapsedHandleHeightPx().toFloat().coerceAtLeast(1f)
    (pill.layoutParams as? FrameLayout.LayoutParams)?.let { lp ->
        lp.width = pillW
        lp.height = pillH
        lp.gravity = expandedDockPillGravity()
        lp.marginStart = 0
        lp.marginEnd = 0
        lp.topMargin = 0
        lp.bottomMargin = 0
        pill.layoutParams = lp
    }
    // Pivots at the right edge and the vertical centre, so the shrunken pill hugs the bezel.
    // Example: a 200x600 pill with a 20x120 handle gets scaleX 0.1 and scaleY 0.2, showing a
    // centred 20x120 bar.
    pill.pivotX = pillW.toFloat()
    pill.pivotY = pillH.toFloat() / 2f
    pill.scaleX = (barW / pillW.toFloat()).coerceAtLeast(0.01f)
    pill.scaleY = (barH / pillH.toFloat()).coerceAtLeast(0.01f)
    pill.translationX = 0f
    pill.translationY = 0f
    pill.alpha = 1f
    pill.visibility = View.VISIBLE
    // Lays the pill out at full size against the bezel; the scale just set supplies its visible
    // bar size.
    pinHsuiUnifiedPillToBezel(pill, pillW, pillH)
    // Icons are hidden because the pill is shown only as a bar.
    hideHsuiUnifiedShellIconsForClose(pill)
    setHsuiPillShellBackgroundAlpha(pill, collapsedStripPanelAlphaByte())
    hideHsuiSeparateEdgeBarVisual()
    // Routes touches to the pill; on the right edge this also keeps a near-transparent strip
    // visual as a touch target.
    applyHsuiUnifiedCollapsedTouchRouting()
    collapsedStrip?.visibility = View.VISIBLE
    // The pill is raised above the strip views.
    pill.bringToFront()
    overlayRoot?.alpha = 1f
}

/** Stops a running expand/collapse shell morph and releases the dock morph lock. */
internal fun SidebarOverlayService.cancelHsuiUnifiedShellMorph(@Suppress("UNUSED_PARAMETER") pill: View) {
    // Cancelling runs the animator's cancel listener synchronously; the fields are cleared here as
    // well, which also covers the case where no animator is set.
    hsuiUnifiedShellAnimator?.cancel()
    hsuiUnifiedShellAnimator = null
    hsuiUnifiedShellMorphActive = false
    hsuiUnifiedShellCollapseOut = false
    hsuiUnifiedShellMorphT = null
    // Releases the dock morph lock; the expand and collapse functions call this and then take the
    // lock again.
    endHsuiDockMorphLock()
}

internal fun SidebarOverlayService.animateHsuiUnifiedShellExpandIn(
    durationMs: Long,
    strip: View,
    pill: View,
    onEnd: () -> Unit,
) {
    // The old morph is cancelled first, so its listener resets run before this morph sets its
    // flags and cannot clear them afterwards.
    cancelHsuiUnifiedShellMorph(pill)
    cancelNewDockSlideTransition(strip, pill)
    beginHsuiDockMorphLock()
    hsuiUnifiedShellMorphActive = true
    hsuiUnifiedShellCollapseOut = false
    newDockCollapseSettled = false
    // Captures the shell extents used by the window shell morph; they are cleared when the morph
    // ends.
    captureNewDockMorphShellExtents()
    pauseDownloadProgressChrome()
    playDockOpenSfx()
    hideHsuiSeparateEdgeBarVisual()
    syncExpandedDockPillBackgrounds(pill)
    hideHsuiUnifiedShellIconsForClose(pill)
    // Clipping is turned off so the scaling pill can draw outside its parents; cancel and end turn
    // it back on.
    overlayRoot?.apply {
        clipChildren = false
        clipToPadding = false
    }
    // Uses a hardware layer for the duration of the animation; it is removed on cancel and on end.
    pill.setLayerType(View.LAYER_TYPE_HARDWARE, null)
    // Seeds frame zero before start, so the window and the pill already match t = 0 when the first
    // frame is drawn.
    applyHsuiUnifiedShellAtT(pill, expandedT = 0f, showIconsDuringMorph = true)
    applyNewDockCollapseMorphWindowShell(0f)
    val anim = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = durationMs
        interpolator = hsuiUnifiedShellInterpolator
        addUpdateListener {
            // t is the eased progress from 0 to 1.
            val t = it.animatedValue as Float
            applyHsuiUnifiedShellAtT(pill, expandedT = t, showIconsDuringMorph = true)
            applyNewDockCollapseMorphWindowShell(t)
        }
        addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationCancel(animation: Animator) {
                hsuiUnifiedShellAnimator = null
                hsuiUnifiedShellMorphActive = false
                hsuiUnifiedShellMorphT = null
                pill.setLayerType(View.LAYER_TYPE_NONE, null)
                endHsuiDockMorphLock()
                overlayRoot?.apply {
                    clipChildren = true
                    clipToPadding = true
                }
            }

            override fun onAnimationEnd(animation: Animator) {
                hsuiUnifiedShellAnimator = null
                hsuiUnifiedShellMorphActive = false
                hsuiUnifiedShellMorphT = null
                // The morph flag is already cleared, so this forced call takes the rest branch: at
                // t = 1 it restores the icon host and makes the background opaque.
                applyHsuiUnifiedShellAtT(pill, expandedT = 1f, showIconsDuringMorph = true, force = true)
                resetHsuiUnifiedShellIconHost(pill)
                pill.setLayerType(View.LAYER_TYPE_NONE, null)
                pill.translationX = 0f
                // Commits the overlay window at expanded size.
                commitHsuiUnifiedShellOverlayWindowAtRest(1f)
                clearNewDockMorphShellExtents()
                endHsuiDockMorphLock()
                presentCollapsedHandleMorphChromeIfNeeded()
                overlayRoot?.apply {
                    clipChildren = true
                    clipToPadding = true
                }
                // onEnd runs last, after all shell state has been cleaned up.
                onEnd()
            }
        })
    }
    hsuiUnifiedShellAnimator = anim
    anim.start()
}

internal fun SidebarOverlayService.animateHsuiUnifiedShellExpandOut(
    durationMs: Long,
    strip: View,
    pill: View,
    onEnd: () -> Unit,
) {
    // Same preparation as the expand-in path, but marks the morph as a collapse.
    cancelHsuiUnifiedShellMorph(pill)
    cancelNewDockSlideTransition(strip, pill)
    beginHsuiDockMorphLock()
    captureNewDockMorphShellExtents()
    hsuiUnifiedShellMorphActive = true
    hsuiUnifiedShellCollapseOut = true
    pauseDownloadProgressChrome()
    playDockCloseSfx()
    hideHsuiSeparateEdgeBarVisual()
    hideHsuiUnifiedShellIconsForClose(pill)
    overlayRoot?.apply {
        clipChildren = false
        clipToPadding = false
    }
    pill.setLayerType(View.LAYER_TYPE_HARDWARE, null)
    // Starts from the expanded layout with icons hidden for the whole collapse.
    applyHsuiUnifiedShellAtT(pill, expandedT = 1f, showIconsDuringMorph = false)
    applyNewDockCollapseMorphWindowShell(1f)
    val anim = ValueAnimator.ofFloat(1f, 0f).apply {
        duration = durationMs
        interpolator = hsuiUnifiedShellInterpolator
        addUpdateListener {
            val t = it.animatedValue as Float
            applyHsuiUnifiedShellAtT(pill, expandedT = t, showIconsDuringMorph = false)
            applyNewDockCollapseMorphWindowShell(t)
        }
        addListener(object : AnimatorListenerAdapter() {
            // Android calls onAnimationEnd after onAnimationCancel; this flag keeps a cancelled
            // collapse from running the completion path.
            private var cancelled = false

            override fun onAnimationCancel(animation: Animator) {
                cancelled = true
                hsuiUnifiedShellAnimator = null
                hsuiUnifiedShellMorphActive = false
                hsuiUnifiedShellMorphT = null
                pill.setLayerType(View.LAYER_TYPE_NONE, null)
                endHsuiDockMorphLock()
                overlayRoot?.apply {
                    clipChildren = true
                    clipToPadding = true
                }
            }

            override fun onAnimationEnd(animation: Animator) {
                if (cancelled) return
                hsuiUnifiedShellAnimator = null
                hsuiUnifiedShellMorphActive = false
                hsuiUnifiedShellCollapseOut = false
                hsuiUnifiedShellMorphT = null
                // Expanded state is cleared before the rest layout, because the rest functions
                // return early while expanded or transitioning.
                expanded = false
                expandedTransitioning = false
                clearNewDockMorphShellExtents()
                clearNewDockEdgeBarAnchorCenterYpx()
                overlayRoot?.alpha = 1f
                pill.alpha = 1f
                // On the right edge the bar is frozen now and again after the next layout pass,
                // since pinning needs the parent's laid-out size.
                if (dockRight) {
                    freezeHsuiRightEdgeBar(pill)
                    // Seat again after the next layout pass.
                    overlayRoot?.post { freezeHsuiRightEdgeBar(pill) }
                } else {
                    // On the left edge the collapsed chrome is applied and the window is committed
                    // at t = 0.
                    applyHsuiUnifiedCollapsedAtRest(pill)
                    commitHsuiUnifiedShellOverlayWindowAtRest(0f)
                }
                presentCollapsedHandleMorphChromeIfNeeded()
                pill.translationX = 0f
                endHsuiDockMorphLock()
                // The hardware layer is dropped on a later message, after the rest layout has been
                // applied.
                pill.post { pill.setLayerType(View.LAYER_TYPE_NONE, null) }
                overlayRoot?.apply {
                    clipChildren = true
                    clipToPadding = true
                }
                onEnd()
            }
        })
    }
    hsuiUnifiedShellAnimator = anim
    anim.start()
}

/**
 * Applies the final window shell, then calls updateOverlayWindowWidth only when the window params
 * differ from the computed size.
 */
private fun SidebarOverlayService.commitHsuiUnifiedShellOverlayWindowAtRest(expandedT: Float) {
    applyNewDockCollapseMorphWindowShell(expandedT.coerceIn(0f, 1f))
    val lp = layoutParams ?: return
    val w = overlayWindowWidthPx()
    val h = overlayWindowHeightPx()
    if (lp.width != w || lp.height != h) {
        updateOverlayWindowWidth()
    }
}

/** Classic or morph strip on the collapsed handle. */
internal fun SidebarOverlayService.showMorphStripChrome() {
    // On the new dock, while a handle morphs out, the pill dismiss path owns the chrome and the
    // strip is not shown.
    if (!useOldDock && hsuiCollapsedHandleMorphingOut) return
    val strip = collapsedStrip ?: return
    val visual = collapsedStripVisual ?: strip
    val root = overlayRoot
    val w = collapsedHandleWidthPx().coerceAtLeast(1)
    val h = collapsedHandleHeightPx().coerceAtLeast(1)
    // The strip is centred vertically against the docked edge.
    val gravity = Gravity.CENTER_VERTICAL or (if (dockRight) Gravity.END else Gravity.START)
    (strip.layoutParams as? FrameLayout.LayoutParams)?.let { lp ->
        if (lp.width != w || lp.height != h || lp.gravity != gravity) {
            lp.width = w
            lp.height = h
            lp.gravity = gravity
            strip.layoutParams = lp
        }
    }
    // A separate visual gets the handle width and the full strip height.
    if (visual != strip) {
        (visual.layoutParams as? FrameLayout.LayoutParams)?.let { lp ->
            if (lp.width != w || lp.height != MATCH_PARENT || lp.gravity != gravity) {
                lp.width = w
                lp.height = MATCH_PARENT
                lp.gravity = gravity
                visual.layoutParams = lp
            }
        }
    }
    applyMorphStripDrawable(visual)
    strip.visibility = View.VISIBLE
    visual.visibility = View.VISIBLE
    visual.translationY = 0f
    strip.translationX = 0f
    visual.translationX = 0f
    val pill = expandedPanel
    if (!useOldDock && pill != null) {
        val handleT = collapsedHandleMorphT()
        // Fades in over the first 0.22 of handle progress: handleT 0.11 gives the strip alpha 0.5
        // and the pill alpha 0.5; at 0.22 or more the strip is opaque and the pill is gone.
        val handleAlpha = if (handleT >= HSUI_MORPH_DRAWABLE_SWAP) {
            1f
        } else {
            (handleT / HSUI_MORPH_DRAWABLE_SWAP).coerceIn(0f, 1f)
        }
        visual.alpha = handleAlpha
        if (handleAlpha < 1f) {
            // Cross-fade: the resting pill fades out while the strip fades in.
            applyHsuiUnifiedShellAtT(pill, expandedT = 0f, showIconsDuringMorph = false, force = true)
            pill.visibility = View.VISIBLE
            pill.alpha = 1f - handleAlpha
        } else {
            // The pill's alpha is reset to 1 so its next appearance starts opaque.
            pill.visibility = View.GONE
            pill.alpha = 1f
        }
    } else {
        visual.alpha = 1f
    }
    // In strip chrome the strip takes touches, the reverse of
    // applyHsuiUnifiedCollapsedTouchRouting.
    strip.isClickable = true
    strip.isEnabled = true
    strip.isFocusable = false
    visual.isClickable = true
    visual.isEnabled = true
    root?.bringChildToFront(strip)
    strip.bringToFront()
    // Edge snapping is skipped while any handle animator or handle morph shell is active.
    if (!isCollapsedHandleMorphAnimating() && !hsuiCollapsedHandleMorphShellActive) {
        snapCollapsedStripVisualToScreenEdge()
    }
    // During a handle morph shell the per-frame window shell sizes the window, so the width update
    // is skipped.
    if (!hsuiCollapsedHandleMorphShellActive) {
        updateOverlayWindowWidth()
    }
}

/** Lays out the unified pill shell; [expandedT] 0 = collapsed handle, 1 = expanded dock. */
internal fun SidebarOverlayService.applyHsuiUnifiedShellAtT(
    pill: View,
    expandedT: Float,
    showIconsDuringMorph: Boolean = true,
    force: Boolean = false,
) {
    val clampedT = expandedT.coerceIn(0f, 1f)
    // The morph t is recorded only while a shell morph runs; otherwise it is null.
    hsuiUnifiedShellMorphT = if (hsuiUnifiedShellMorphActive) clampedT else null
    val expW = expandedDockPillWidthPxForMorph().toFloat().coerceAtLeast(1f)
    val expH = expandedDockOverlayHeightPxForMorph().toFloat().coerceAtLeast(1f)
    val colW = collapsedHandleWidthPx().toFloat().coerceAtLeast(1f)
    val colH = collapsedHandleHeightPx().toFloat().coerceAtLeast(1f)
    val pillW = expandedDockPillWidthPxForMorph()
    val pillH = expandedDockOverlayHeightPxForMorph()

    (pill.layoutParams as? FrameLayout.LayoutParams)?.let { lp ->
        val syncRest = !hsuiUnifiedShellMorphActive && clampedT <= 0.001f
        // At rest with t near 0, the layout shrinks to the handle size; otherwise it uses the full
        // expanded size. Example: handle 24 px and pill 320 px give a width of 24 at rest.
        val targetPillW = if (syncRest) colW.roundToInt() else pillW
        val targetPillH = if (syncRest) colH.roundToInt() else pillH
        // Params are reassigned only when the size changes, because setting layoutParams requests
        // a new layout.
        if (lp.width != targetPillW || lp.height != targetPillH) {
            lp.width = targetPillW
            lp.height = targetPillH
            lp.gravity = expandedDockPillGravity()
            lp.topMargin = 0
            lp.bottomMargin = 0
            pill.layoutParams = lp
        }
    }
    // Rest path: no morph is running, so the pill is placed without scaling.
    if (!hsuiUnifiedShellMorphActive) {
        when {
            // A collapsed right-docked pill becomes the frozen bar, unless the mindful feed pill
            // is showing.
            dockRight && clampedT <= 0.001f && !isHsuiMindfulFeedPillChrome() -> {
                freezeHsuiRightEdgeBar(pill)
                return
            }
            // Without force, the pill is left alone while strip or mindful feed chrome owns the
            // collapsed visuals.
            !force && (isCollapsedHandleMorphChromeActive() || isHsuiMindfulFeedPillChrome()) -> {
                return
            }
        }
    }
    if (!hsuiUnifiedShellMorphActive) {
        pill.scaleX = 1f
        pill.scaleY = 1f
        pill.translationX = 0f
        pill.translationY = 0f
        // Icons are shown only when the pill is essentially fully expanded.
        if (clampedT >= 0.999f) {
            resetHsuiUnifiedShellIconHost(pill)
        } else {
            hideHsuiUnifiedShellIconsForClose(pill)
        }
        pill.visibility = View.VISIBLE
        pill.alpha = 1f
        (pill as? ViewGroup)?.apply {
            clipChildren = true
            clipToPadding = true
        }
        applyHsuiExpandedDockBackgroundBezelPivot(pill)
        // For t strictly between the two thresholds, the background alpha is left unchanged.
        when {
            clampedT <= 0.001f -> {
                setHsuiPillShellBackgroundAlpha(pill, collapsedStripPanelAlphaByte())
                applyHsuiUnifiedCollapsedTouchRouting()
                syncExpandedDockBrightnessStripVisibility(pill)
            }
            clampedT >= 0.999f -> {
                setHsuiPillShellBackgroundAlpha(pill, 255)
            }
        }
        // force skips hiding the edge bar and raising the pill, leaving that layering to the
        // caller.
        if (!force) {
            hideHsuiSeparateEdgeBarVisual()
            collapsedStrip?.visibility = View.VISIBLE
            pill.bringToFront()
        }
        // The brightness strip stabilizer is passed the rest scale of 1 and false.
        applyHsuiUnifiedShellBrightnessStripStabilizer(pill, pill.scaleX, pill.scaleY, clampedT, false)
        return
    }

    // Interpolates the drawn size linearly: expW 320, colW 24 and t 0.5 give 172, so scaleX is 172
    // / 320 = 0.5375.
    val drawW = (expW - colW) * clampedT + colW
    val drawH = (expH - colH) * clampedT + colH
    (pill.layoutParams as? FrameLayout.LayoutParams)?.let { lp ->
        if (lp.width != pillW || lp.height != pillH) {
            lp.width = pillW
            lp.height = pillH
            lp.gravity = expandedDockPillGravity()
            lp.topMargin = 0
            lp.bottomMargin = 0
            pill.layoutParams = lp
        }
    }
    // Scale from the active dock edge so the near edge stays pinned while collapsing.
    pill.pivotX = if (dockRight) pillW.toFloat() else 0f
    pill.pivotY = pillH / 2f
    // Scale is floored at 0.01 so the pill never collapses to zero size.
    pill.scaleX = (drawW / expW).coerceAtLeast(0.01f)
    pill.scaleY = (drawH / expH).coerceAtLeast(0.01f)
    pill.translationX = 0f
    pill.translationY = 0f
    // The pill is placed again at full size on every frame; its visible size comes only from
    // scale.
    pinHsuiUnifiedPillToBezel(pill, pillW, pillH)
    pill.visibility = View.VISIBLE
    pill.alpha = 1f
    // Child clipping is turned off only mid-morph; near the endpoints it keeps whatever value the
    // rest path set.
    if (clampedT > 0.02f && clampedT < 0.98f) {
        (pill as? ViewGroup)?.apply {
            clipChildren = false
            clipToPadding = false
        }
    }
    // The stabilizers are passed the scale just set and the current t.
    applyHsuiUnifiedShellIconStabilizer(pill, pill.scaleX, pill.scaleY, clampedT, showIconsDuringMorph)
    applyHsuiUnifiedShellBrightnessStripStabilizer(pill, pill.scaleX, pill.scaleY, clampedT, true)
    applyHsuiExpandedDockBackgroundBezelPivot(pill)
    hideHsuiSeparateEdgeBarVisual()
    collapsedStrip?.visibility = View.VISIBLE
    pill.bringToFront()
}

/** Lays the pill out at full size against the dock edge, vertically centred in its parent. */
private fun SidebarOverlayService.pinHsuiUnifiedPillToBezel(pill: View, fullW: Int, fullH: Int) {
    // Needs a parent view that has already been laid out.
    val parent = pill.parent as? View ?: return
    val parentW = parent.width
    val parentH = parent.height
    // Skips placement when any size is zero, as happens before the first layout.
    if (parentW <= 0 || parentH <= 0 || fullW <= 0 || fullH <= 0) return
    // Example: parent 400x1000 with a 320x600 pill, docked right, gives left 80 and top 200.
    val left = if (dockRight) parentW - fullW else 0
    val top = ((parentH - fullH) / 2f).roundToInt()
    // The pill is placed directly, at full size, with scale supplying the visible size. It is
    // measured first, so a layout its icons asked for is not dropped.
    pill.measure(View.MeasureSpec.makeMeasureSpec(fullW, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(fullH, View.MeasureSpec.EXACTLY))
    pill.layout(left, top, fullW + left, fullH + top)
}

internal fun SidebarOverlayService.applyHsuiUnifiedCollapsedTouchRouting() {
    // Acts only when the unified shell is the collapsed chrome.
    if (!shouldUseHsuiUnifiedShell()) return
    val strip = collapsedStrip ?: return
    val pill = expandedPanel ?: return
    // The strip is disabled so touches go to the pill.
    strip.apply {
        isClickable = false
        isEnabled = false
        isFocusable = false
    }
    collapsedStripVisual?.isClickable = false
    collapsedStripVisual?.isEnabled = false
    pill.apply {
        isClickable = true
        isEnabled = true
        overlayTouchListener?.let { setOnTouchListener(it) }
    }
    // On the right at rest, the visual becomes a background-less, near-transparent, full-height
    // target at the end edge, with the overlay touch listener, raised above the strip.
    if (dockRight && !expanded && !expandedTransitioning) {
        collapsedStripVisual?.apply {
            animate().cancel()
            background = null
            alpha = 0.01f
            translationX = 0f
            translationY = 0f
            scaleX = 1f
            scaleY = 1f
            visibility = View.VISIBLE
            isEnabled = true
            isClickable = true
            (layoutParams as? FrameLayout.LayoutParams)?.let { lp ->
                lp.width = collapsedHandleWidthPx()
                lp.height = MATCH_PARENT
                lp.gravity = Gravity.END
                layoutParams = lp
            }
            overlayTouchListener?.let { setOnTouchListener(it) }
            strip.bringToFront()
            bringToFront()
        }
    }
}

/**
 * Does nothing on the old dock. Each tagged layer is made visible with view alpha 1, so
 * transparency comes only from imageAlpha, and only ImageView layers receive it.
 */
internal fun SidebarOverlayService.setHsuiPillShellBackgroundAlpha(pill: View, alphaByte: Int) {
    if (useOldDock) return
    (pill as? ViewGroup)?.run {
        val alpha = alphaByte.coerceIn(0, 255)
        for (tag in hsuiPillShellBgTags) {
            findViewWithTag<View>(tag)?.apply {
                visibility = View.VISIBLE
                this.alpha = 1f
                (this as? ImageView)?.imageAlpha = alpha
            }
        }
    }
}

/**
 * Hides the separate edge bar visual while the unified pill is the collapsed chrome;
 * on the right edge at rest it is kept as a near-transparent touch target instead.
 */
internal fun SidebarOverlayService.hideHsuiSeparateEdgeBarVisual() {
    // Acts only when the unified pill is the collapsed chrome.
    if (collapsedChromeMode() != CollapsedChromeMode.UNIFIED_PILL) return
    // On the right at rest the visual is kept as a touch target instead of being hidden.
    if (dockRight && !expanded && !expandedTransitioning && !hsuiUnifiedShellMorphActive) {
        applyHsuiUnifiedCollapsedTouchRouting()
        return
    }
    collapsedStripVisual?.apply {
        animate().cancel()
        background = null
        visibility = View.GONE
        alpha = 1f
        translationX = 0f
        translationY = 0f
        // Resets the background cache; a panel alpha of -1 can never match a real 0..255 byte, so
        // the next build is forced.
        collapsedStripBgResId = 0
        collapsedStripBgPanelAlpha = -1
    }
}

/** Chrome state trace hook; [tag] names the call site. */
internal fun SidebarOverlayService.logHsuiChrome(@Suppress("UNUSED_PARAMETER") tag: String) {
    fun d(label: String, v: View?): String {
        if (v == null) return "$label=null"
        val vis = when (v.visibility) {
            View.VISIBLE -> "V"
            View.INVISIBLE -> "I"
            else -> "G"
        }
        val alpha = "%.2f".format(v.alpha)
        return "$label[vis=$vis a=$alpha ${v.width}x${v.height} bg=${v.background != null}" +
            " tx=${v.translationX} l=${v.left} r=${v.right} pw=${(v.parent as? View)?.width}]"
    }
}
