/*
 * Drives the download-progress form of the collapsed sidebar handle. It sizes the handle, picks
 * its drawable, animates `downloadProgressMorph` between idle (0) and the full progress dock (1),
 * and attaches an arc overlay view once the morph is far enough along.
 * `syncDownloadProgressHandle` and `snapDownloadProgressHandleForCollapsedReveal` read the
 * download snapshot posted by the notification listener and switch the handle on or off. While the
 * handle is on, a one-second tick on `mainHandler` refreshes the fraction until the snapshot
 * disappears. Dock morphs or expansion pause this chrome; pausing cancels the animator and the
 * tick and detaches the overlay.
 */
package com.brivotix.app.overlay

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.graphics.Color
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import androidx.core.graphics.ColorUtils
import com.brivotix.app.PostedDownloadProgress
import com.brivotix.app.R
import com.brivotix.app.SidePlusMediaNotificationListener
import com.brivotix.app.SidebarOverlayService
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Morph fraction below which the arc overlay is detached instead of attached, checked by both the
 * attach and deferred-reveal paths.
 */
private const val ARC_ATTACH_MORPH = 0.38f
/**
 * Morph fraction at which the arc reveal starts rising from 0; the reveal reaches 1 at morph 1.
 */
private const val ARC_REVEAL_START = 0.42f
/**
 * Minimum uptime gap between notification rescans requested while no download snapshot is posted.
 */
private const val DOWNLOAD_IDLE_NOTIFICATION_SCAN_MS = 5_000L
/**
 * Delay between polls of the posted download snapshot while the handle is active.
 */
private const val DOWNLOAD_PROGRESS_TICK_MS = 1_000L

internal const val DOWNLOAD_PROGRESS_DOCK_HEIGHT_DP = 108
internal const val DOWNLOAD_PROGRESS_DOCK_WIDTH_DP = 26

/**
 * Morph value from which the progress dock drawable wins over the legacy and later fallback
 * choices.
 */
private const val DRAWABLE_SWAP_MORPH = 0.22f
/**
 * Easing for the 520 ms morph animator in `animateDownloadProgressMorph`.
 */
private val downloadHandleMorphInterpolator = PathInterpolator(0.16f, 1f, 0.30f, 1f)

/**
 * Rescales morph from [0.42, 1] to t in [0, 1], then eases out with 1-(1-t)^2. Example: morph 0.71
 * gives t = 0.29/0.58 = 0.5 and a reveal of 0.75; any morph at or below 0.42 gives 0.
 */
private fun arcRevealFromMorph(svc: SidebarOverlayService): Float {
    val t = ((svc.downloadProgressMorph - ARC_REVEAL_START) / (1f - ARC_REVEAL_START))
        .coerceIn(0f, 1f)
    return 1f - (1f - t) * (1f - t)
}

/**
 * Checks states in priority order and returns the first match, or 0 when none applies. The
 * Bluetooth and non-compact mindful feed drawables beat everything else, and a progress morph of
 * at least 0.22 beats the legacy edge bar.
 */
internal fun SidebarOverlayService.collapsedHandleDrawableRes(): Int {
    if (usesBluetoothHandleDrawable()) {
        return R.drawable.ic_overlay_colorpicker_dock
    }
    if (usesMindfulFeedDockDrawable() && !mindfulFeedUsesCompactPauseDock()) {
        return mindfulFeedDockDrawableRes()
    }
    if (downloadProgressMorph >= DRAWABLE_SWAP_MORPH) {
        return progressDockDrawableRes()
    }
    if (useOldDock) {
        return legacyCollapsedEdgeBarDrawableRes()
    }
    // The 0.01 thresholds keep a drawable in place while its morph is still winding down after the
    // showing flag has been cleared.
    if (bluetoothHandleShowing || bluetoothHandleMorph > 0.01f) {
        return R.drawable.ic_overlay_colorpicker_dock
    }
    if ((mindfulFeedHandleShowing || mindfulFeedMorph > 0.01f) && useOldDock) {
        return mindfulFeedDockDrawableRes()
    }
    // Reached only with a morph below 0.22, so this keeps the progress drawable during the last
    // part of a collapse, or while the handle is flagged as showing but has barely started to
    // grow.
    if (downloadProgressHandleShowing || downloadProgressMorph > 0.01f) {
        return progressDockDrawableRes()
    }
    return 0
}

/**
 * The Bluetooth drawable pivots on its centre and is mirrored with scaleX -1 on a right dock. The
 * other cases pivot on the screen-side edge. The final branch resets scale to 1, which clears any
 * mirror or shell scale left by a previous state.
 */
internal fun SidebarOverlayService.applyCollapsedHandleVisualTransform(visual: View) {
    if (usesBluetoothHandleDrawable()) {
        visual.pivotX = collapsedHandleWidthPx() / 2f
        visual.pivotY = collapsedHandleHeightPx() / 2f
        visual.scaleX = if (dockRight) -1f else 1f
        visual.scaleY = 1f
        return
    }
    if (usesMindfulFeedDockDrawable() && !mindfulFeedUsesCompactPauseDock()) {
        visual.pivotX = if (dockRight) collapsedHandleWidthPx().toFloat() else 0f
        visual.pivotY = collapsedHandleHeightPx() / 2f
        visual.scaleX = mindfulFeedHsuiShellScaleX()
        visual.scaleY = 1f
        return
    }
    visual.pivotX = if (dockRight) collapsedHandleWidthPx().toFloat() else 0f
    visual.pivotY = collapsedHandleHeightPx() / 2f
    visual.scaleX = 1f
    visual.scaleY = 1f
}

/**
 * Each morph contributes its progress times the gap between its target and the idle width, and the
 * largest contribution wins. Example: with a download morph of 0.5 and no other morph, the width
 * sits halfway between the idle width and 26 dp. The result never drops below 1 px.
 */
internal fun SidebarOverlayService.collapsedHandleWidthPx(): Int {
    val minW = dp(collapsedWidthDp)
    val progressW = dp(DOWNLOAD_PROGRESS_DOCK_WIDTH_DP)
    val bluetoothW = dp(44)
    val mindfulTargetW = mindfulFeedTargetWidthPx()
    // Grow from the idle width towards whichever morph target is furthest along.
    val grow = maxOf(
        maxOf(downloadProgressMorph * (progressW - minW), bluetoothHandleMorph * (bluetoothW - minW)),
        mindfulFeedMorphSizeFactor() * (mindfulTargetW - minW),
    )
    return (minW + grow).roundToInt().coerceAtLeast(1)
}

/**
 * The outer maxOf with 0f keeps growth non-negative if a target is smaller than the idle height.
 * The mindful feed does not add growth here; it only caps the result.
 */
internal fun SidebarOverlayService.collapsedHandleHeightPx(): Int {
    val minH = dp(collapsedHeightDp)
    val progressH = dp(DOWNLOAD_PROGRESS_DOCK_HEIGHT_DP)
    val bluetoothH = dp(200)
    val mindfulTarget = mindfulFeedTargetHeightPx()
    val grow = maxOf(
        maxOf(downloadProgressMorph * (progressH - minH), bluetoothHandleMorph * (bluetoothH - minH)),
        0f,
    )
    val unclampedHeight = (grow + minH).roundToInt()
    val sizeFactor = mindfulFeedMorphSizeFactor()
    return if (sizeFactor <= 0f) {
        unclampedHeight.coerceAtLeast(1)
    } else {
        // The mindful feed dock caps the height reached by the other morphs.
        val restFractionH = ((mindfulTarget - minH) * sizeFactor + minH).roundToInt()
        minOf(restFractionH, unclampedHeight).coerceAtLeast(1)
    }
}

/**
 * In landscape the top depends on the current handle height, so it changes as the morph resizes
 * the handle; otherwise it is the fixed `offsetYDp`.
 */
internal fun SidebarOverlayService.collapsedHandleWindowYpx(): Int {
    return if (isLandscapeBrivoTixAllowed()) {
        landscapeBrivoTixWindowTopYpx(collapsedHandleHeightPx())
    } else {
        dp(offsetYDp)
    }
}

internal fun SidebarOverlayService.applyDownloadProgressHandleLayout() {
    applyCollapsedHandleMorphLayout()
}

/**
 * Animates the morph toward the target, or snaps when already within 0.01. Reaching a target at or
 * below 0.01 tears the handle down completely: flag off, overlay detached, visual and chrome
 * restored.
 */
private fun SidebarOverlayService.animateDownloadProgressMorph(target: Float) {
    if (shouldPauseDownloadProgressChrome()) {
        pauseDownloadProgressChrome()
        return
    }
    val current = downloadProgressMorph
    if (abs(current - target) < 0.01f) {
        downloadProgressMorph = target
        if (target <= 0.01f) {
            downloadProgressHandleShowing = false
            detachDownloadProgressOverlay()
            resetCollapsedHandleVisualAfterMorph()
            restoreCollapsedChromeAfterMorphEnd()
        } else {
            applyDownloadProgressHandleLayout()
        }
        return
    }
    // A collapse clears the showing flag up front, so only the shrinking morph value keeps the
    // progress drawable during the shrink.
    val collapsingHandle = target < current
    if (collapsingHandle) {
        downloadProgressHandleShowing = false
    }
    // The old animator must be cancelled before the new one is stored. Its cancel callback nulls
    // `downloadProgressMorphAnimator`, and running that callback later would wipe the reference to
    // the new animator.
    downloadProgressMorphAnimator?.cancel()
    if (!useOldDock) {
        // Shell extents span from 0 to the larger of the current and target values, so one capture
        // covers the whole range of the animation.
        captureHsuiCollapsedHandleMorphShellExtents(
            0f,
            if (current < target) target else current,
        )
    }
    val morphAnimator = ValueAnimator.ofFloat(current, target).apply {
        duration = 520L
        interpolator = downloadHandleMorphInterpolator
        addUpdateListener { animator ->
            downloadProgressMorph = animator.animatedValue as Float
            if (!useOldDock) {
                presentHsuiCollapsedHandleMorphFrame(
                    downloadProgressMorph,
                    collapsingHandle,
                )
            } else {
                presentCollapsedHandleMorphChromeIfNeeded()
            }
        }
        addListener(object : AnimatorListenerAdapter() {
            // Android calls onAnimationEnd after onAnimationCancel. This flag stops a cancelled
            // run from applying its end-state teardown or layout.
            private var cancelled = false

            override fun onAnimationEnd(animation: Animator) {
                if (cancelled) return
                downloadProgressMorphAnimator = null
                downloadProgressMorph = target
                if (!useOldDock) {
                    endHsuiCollapsedHandleMorphShell()
                }
                if (target <= 0.01f) {
                    downloadProgressHandleShowing = false
                    detachDownloadProgressOverlay()
                    resetCollapsedHandleVisualAfterMorph()
                    restoreCollapsedChromeAfterMorphEnd()
                } else {
                    applyDownloadProgressHandleLayout()
                }
            }

            override fun onAnimationCancel(animation: Animator) {
                cancelled = true
                downloadProgressMorphAnimator = null
                if (!useOldDock) {
                    endHsuiCollapsedHandleMorphShell()
                }
            }
        })
    }
    downloadProgressMorphAnimator = morphAnimator
    morphAnimator.start()
}

/**
 * Ignored while a dock morph holds the lock, unless collapsed morph chrome is already active.
 * Activation snaps to 1 when the call is immediate or the morph is already at 0.99 or more;
 * otherwise it animates. Deactivation without immediate only animates if something is still
 * visible.
 */
private fun SidebarOverlayService.setDownloadProgressHandleActive(active: Boolean, immediate: Boolean) {
    if (isHsuiDockMorphLocked() && !isCollapsedHandleMorphChromeActive()) {
        return
    }
    if (active) {
        downloadProgressHandleShowing = true
        restoreCollapsedStripVisualForEdgeBar()
        if (immediate || downloadProgressMorph >= 0.99f) {
            downloadProgressMorphAnimator?.cancel()
            downloadProgressMorphAnimator = null
            downloadProgressMorph = 1f
            applyDownloadProgressHandleLayout()
        } else {
            animateDownloadProgressMorph(1f)
        }
    } else {
        // An immediate deactivation skips the teardown helpers that the animated path runs on
        // finish; it only lays out and detaches the overlay.
        if (immediate) {
            downloadProgressMorphAnimator?.cancel()
            downloadProgressMorphAnimator = null
            downloadProgressMorph = 0f
            downloadProgressHandleShowing = false
            applyDownloadProgressHandleLayout()
            detachDownloadProgressOverlay()
        } else if (downloadProgressHandleShowing || downloadProgressMorph > 0.01f) {
            animateDownloadProgressMorph(0f)
        }
    }
}

/**
 * True during any dock morph lock, new-dock expand morph, expanded transition or unified shell
 * morph. Each of these makes the download chrome step aside.
 */
internal fun SidebarOverlayService.shouldPauseDownloadProgressChrome(): Boolean {
    return isHsuiDockMorphLocked() ||
        newDockExpandMorphActive ||
        expandedTransitioning ||
        hsuiUnifiedShellMorphActive
}

/** A dock morph in flight owns the collapsed chrome, so handle syncs wait until it settles. */
internal fun SidebarOverlayService.shouldDeferCollapsedHandleChromeSync(): Boolean =
    isHsuiDockMorphLocked() || newDockExpandMorphActive || hsuiUnifiedShellMorphActive

internal fun SidebarOverlayService.shouldDeferDownloadProgressChromeSync(): Boolean = shouldDeferCollapsedHandleChromeSync()

/**
 * Attaches the arc overlay only when the arc is not deferred, chrome is not paused, the morph is
 * at least 0.38 and the Bluetooth morph is at most 0.2. Failing any of these detaches the overlay
 * instead.
 */
internal fun SidebarOverlayService.attachDownloadProgressOverlay() {
    if (downloadProgressArcDeferred || shouldPauseDownloadProgressChrome() ||
        downloadProgressMorph < ARC_ATTACH_MORPH
    ) {
        detachDownloadProgressOverlay()
        return
    }
    if (bluetoothHandleMorph > 0.2f) {
        detachDownloadProgressOverlay()
        return
    }
    val strip = collapsedStrip ?: return
    val visual = collapsedStripVisual ?: return
    // Hosts the arc in the visual when it is a FrameLayout, otherwise in the strip.
    val host = visual as? FrameLayout ?: strip
    // Reuses the stored overlay view or creates one that accessibility and touch skip, and stores
    // it for later calls.
    val view = edgeBarDownloadProgressView ?: EdgeBarDownloadProgressView(this).apply {
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        isClickable = false
        isFocusable = false
        edgeBarDownloadProgressView = this
    }
    val lp = FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT,
    ).apply {
        gravity = if (dockRight) Gravity.END else Gravity.START
    }
    // Compares by reference: a view under another parent is moved, while a view already in place
    // only gets fresh layout params.
    if (view.parent !== host) {
        (view.parent as? FrameLayout)?.removeView(view)
        host.addView(view, lp)
    } else {
        view.layoutParams = lp
    }
    applyDownloadProgressOverlayState()
    view.visibility = View.VISIBLE
    // The arc replaces the media progress indicator on the handle while the Bluetooth morph is
    // small.
    if (bluetoothHandleMorph < 0.2f) {
        edgeBarMediaProgressView?.visibility = View.INVISIBLE
    }
}

/**
 * Drops the stored reference, so the next attach builds a new overlay view. The media progress
 * view comes back only when that feature is enabled, and stays invisible while the panel is
 * expanded or transitioning.
 */
internal fun SidebarOverlayService.detachDownloadProgressOverlay() {
    edgeBarDownloadProgressView?.let { view ->
        (view.parent as? FrameLayout)?.removeView(view)
    }
    edgeBarDownloadProgressView = null
    if (mediaEdgeProgressEnabled) {
        edgeBarMediaProgressView?.visibility = when {
            expanded || expandedTransitioning -> View.INVISIBLE
            else -> View.VISIBLE
        }
    }
}

internal fun SidebarOverlayService.applyDownloadProgressOverlayState() {
    // The reveal follows the current morph, so repeated calls during the animation grow the arc
    // along with the handle.
    if (downloadProgressArcDeferred || shouldPauseDownloadProgressChrome()) return
    val view = edgeBarDownloadProgressView ?: return
    view.setDockRight(dockRight)
    view.setStrokeColor(downloadProgressStrokeColor())
    view.setStrokeAlpha(1f)
    view.setReveal(arcRevealFromMorph(this))
    view.setProgress(downloadProgressFraction, downloadProgressIndeterminate)
}

internal fun SidebarOverlayService.revealDeferredDownloadProgressArc() {
    // The flag is cleared first because attach and apply both return early while it is set.
    downloadProgressArcDeferred = false
    if (!downloadProgressHandleEnabled || expanded || expandedTransitioning) return
    if (downloadProgressMorph < ARC_ATTACH_MORPH) return
    attachDownloadProgressOverlay()
    applyDownloadProgressOverlayState()
    presentCollapsedHandleMorphChromeIfNeeded()
}

internal fun SidebarOverlayService.progressDockDrawableRes(): Int {
    return if (dockRight) {
        R.drawable.ic_overlay_progress_dock
    } else {
        R.drawable.ic_overlay_progress_dock_left
    }
}

internal fun SidebarOverlayService.legacyCollapsedEdgeBarDrawableRes(): Int {
    return if (dockRight) {
        R.drawable.ic_overlay_edgebar_right
    } else {
        R.drawable.ic_overlay_edgebar
    }
}

private fun SidebarOverlayService.currentDownloadProgressSnapshot(): PostedDownloadProgress? =
    SidePlusMediaNotificationListener.postedDownload

private fun SidebarOverlayService.downloadProgressStrokeColor(): Int {
    // White stroke on backgrounds with luminance below 0.45, the dark colour otherwise, to keep
    // contrast with the overlay background.
    return if (ColorUtils.calculateLuminance(overlayBackgroundColor()) < 0.45) Color.WHITE else Color.parseColor("#111111")
}

/**
 * Does nothing on the old dock. The pre-draw listener removes itself on its first call, so the
 * snap runs once after the forced layout pass.
 */
internal fun SidebarOverlayService.scheduleSnapCollapsedStripVisualToScreenEdge() {
    if (useOldDock) return
    val root = overlayRoot ?: return
    // Snap once the next layout pass has measured the strip.
    root.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
        override fun onPreDraw(): Boolean {
            root.viewTreeObserver.removeOnPreDrawListener(this)
            snapCollapsedStripVisualToScreenEdge()
            return true
        }
    })
    root.requestLayout()
}

/**
 * Translates the collapsed chrome so it touches the screen edge. Example on a right dock: a parent
 * 1080 px wide with the view's right at 1070 gives an offset of 10, shifting the view 10 px right.
 */
internal fun SidebarOverlayService.snapCollapsedStripVisualToScreenEdge() {
    if (expanded || expandedTransitioning) return
    val view: View = when (collapsedChromeMode()) {
        CollapsedChromeMode.UNIFIED_PILL -> expandedPanel ?: return
        else -> collapsedStripVisual ?: collapsedStrip ?: return
    }
    val parent = view.parent as? View ?: return
    if (view.width == 0 || parent.width == 0) {
        // Not measured yet; retry after layout.
        view.post { snapCollapsedStripVisualToScreenEdge() }
        return
    }
    // A right-docked unified pill always stays untranslated.
    if (dockRight && collapsedChromeMode() == CollapsedChromeMode.UNIFIED_PILL) {
        if (view.translationX != 0f) {
            view.translationX = 0f
        }
        return
    }
    val offset = if (dockRight) (parent.width - view.right).toFloat() else (-view.left).toFloat()
    // An offset of 1 px or less counts as snapped. On a right dock, a view already past the edge
    // by more than 1 px has its translation reset rather than shifted back.
    if (dockRight && offset < -1f) {
        if (view.translationX != 0f) {
            view.translationX = 0f
        }
    } else if (abs(offset) <= 1f) {
        if (view.translationX != 0f) {
            view.translationX = 0f
        }
    } else {
        view.translationX = offset
        // When the visual is moved, the strip's translation is zeroed so the two shifts do not add
        // up.
        if (view !== collapsedStrip) {
            collapsedStrip?.translationX = 0f
        }
    }
}

private fun SidebarOverlayService.stopDownloadProgressTick() {
    downloadProgressTick?.let(mainHandler::removeCallbacks)
    downloadProgressTick = null
}

/**
 * Does nothing if a tick is already pending. Each run reposts itself. It stops, and clears the
 * stored runnable without reposting, when the handle is disabled, expanded or paused, or when the
 * snapshot is gone. In that last case it also animates the handle away and asks for a rescan.
 */
private fun SidebarOverlayService.startDownloadProgressTick() {
    if (downloadProgressTick != null) return
    val tick = object : Runnable {
        override fun run() {
            if (!downloadProgressHandleEnabled || expanded || expandedTransitioning ||
                shouldPauseDownloadProgressChrome()
            ) {
                downloadProgressTick = null
                return
            }
            val snapshot = currentDownloadProgressSnapshot()
            if (snapshot == null) {
                downloadProgressTick = null
                setDownloadProgressHandleActive(active = false, immediate = false)
                scheduleDownloadNotificationScanIfIdle()
                return
            }
            downloadProgressFraction = snapshot.fraction
            downloadProgressIndeterminate = snapshot.indeterminate
            applyDownloadProgressOverlayState()
            mainHandler.postDelayed(this, DOWNLOAD_PROGRESS_TICK_MS)
        }
    }
    downloadProgressTick = tick
    mainHandler.postDelayed(tick, DOWNLOAD_PROGRESS_TICK_MS)
}

/**
 * Throttles rescans. Example: with a last scan at 10,000 ms uptime, a call at 13,000 is skipped
 * (gap 3,000 < 5,000), while a call at 15,000 records the time and schedules a refresh.
 */
internal fun SidebarOverlayService.scheduleDownloadNotificationScanIfIdle() {
    if (!downloadProgressHandleEnabled) return
    val now = SystemClock.uptimeMillis()
    if (now - lastDownloadNotificationScanUptimeMs < DOWNLOAD_IDLE_NOTIFICATION_SCAN_MS) return
    lastDownloadNotificationScanUptimeMs = now
    SidePlusMediaNotificationListener.scheduleDownloadRefresh()
}

/**
 * Uses only immediate state changes, so a collapsed reveal shows the handle at its final size with
 * no animation.
 */
internal fun SidebarOverlayService.snapDownloadProgressHandleForCollapsedReveal() {
    if (expanded || expandedTransitioning) return
    if (!downloadProgressHandleEnabled) {
        setDownloadProgressHandleActive(active = false, immediate = true)
        return
    }
    val snapshot = currentDownloadProgressSnapshot()
    if (snapshot == null) {
        setDownloadProgressHandleActive(active = false, immediate = true)
        scheduleDownloadNotificationScanIfIdle()
        return
    }
    downloadProgressFraction = snapshot.fraction
    downloadProgressIndeterminate = snapshot.indeterminate
    setDownloadProgressHandleActive(active = true, immediate = true)
    startDownloadProgressTick()
}

internal fun SidebarOverlayService.stopDownloadProgressHandle() {
    stopDownloadProgressTick()
    setDownloadProgressHandleActive(active = false, immediate = true)
}

/**
 * Does nothing while a dock morph owns the chrome. After that, any of the nine dock overlay views,
 * an expanded panel, a disabled setting or a Bluetooth morph above 0.2 keeps the handle off.
 */
internal fun SidebarOverlayService.syncDownloadProgressHandle() {
    if (shouldDeferDownloadProgressChromeSync()) {
        return
    }
    val hasFloatingOverlay = brightnessDockView != null ||
        mediaControllerDockView != null ||
        timerDockView != null ||
        coinFlipOverlayView != null ||
        counterDockView != null ||
        scuttleRunDockView != null ||
        compassDockView != null ||
        torchDockView != null ||
        audioFlowDockView != null
    if (shouldPauseDownloadProgressChrome() ||
        !downloadProgressHandleEnabled ||
        expanded ||
        expandedTransitioning ||
        hasFloatingOverlay ||
        bluetoothHandleMorph > 0.2f
    ) {
        // Tear the handle down while collapsed and idle; otherwise just pause its chrome.
        if (!shouldPauseDownloadProgressChrome() && !expanded && !expandedTransitioning) {
            stopDownloadProgressTick()
            setDownloadProgressHandleActive(active = false, immediate = true)
            return
        }
        pauseDownloadProgressChrome()
        return
    }
    // `snapCollapsedHandleChromeOnly` chooses between an instant switch and an animated morph.
    val compact = snapCollapsedHandleChromeOnly
    val snapshot = currentDownloadProgressSnapshot()
    if (snapshot == null) {
        stopDownloadProgressTick()
        setDownloadProgressHandleActive(active = false, immediate = compact)
        scheduleDownloadNotificationScanIfIdle()
        return
    }
    downloadProgressFraction = snapshot.fraction
    downloadProgressIndeterminate = snapshot.indeterminate
    // Activation comes first, so the morph value is set before chrome presentation, tick start and
    // arc refresh read it.
    setDownloadProgressHandleActive(active = true, immediate = compact)
    presentCollapsedHandleMorphChromeIfNeeded()
    startDownloadProgressTick()
    applyDownloadProgressOverlayState()
}

/**
 * Always cancels the animator and tick and detaches the overlay. The morph and showing flag are
 * reset to 0 only while still paused or expanded; otherwise they keep their values.
 */
internal fun SidebarOverlayService.pauseDownloadProgressChrome() {
    downloadProgressMorphAnimator?.cancel()
    downloadProgressMorphAnimator = null
    stopDownloadProgressTick()
    detachDownloadProgressOverlay()
    if (!shouldPauseDownloadProgressChrome() && !expanded) return
    downloadProgressMorph = 0f
    downloadProgressHandleShowing = false
}
