/*
 * Morphs an overlay window between a thin collapsed edge strip and an expanded dock pill, resizing
 * the window and scaling the views frame by frame. animateNewDockExpandInMorph and
 * animateNewDockExpandOutMorph drive a ValueAnimator. On each frame it writes newDockExpandMorph,
 * calls applyNewDockCollapseMorphWindowShell to size the window, and then calls
 * applyNewDockExpandMorphVisuals to scale the pill, fade the strip and counter-scale the icons. At
 * the start of a morph, window geometry is saved in the morphShell* fields. The sizing helpers
 * read those fields, treating any positive value as a saved value and zero as "recompute live",
 * and the fields are cleared when the morph ends. The icons container is cached in
 * newDockMorphIconsHost and is scaled by the inverse of the pill scale, so icons keep their
 * natural size while hsuiExpandIconFadeAlpha fades them in.
 */
package com.brivotix.app.overlay

import android.animation.Animator
import android.animation.ValueAnimator
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import com.brivotix.app.SidebarOverlayService
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * Collapse progress at or below which the pill is hidden and the strip is shown fully opaque;
 * applyNewDockExpandMorphVisuals checks it on every collapse frame.
 */
private const val NEW_DOCK_COLLAPSE_EDGE_HANDOFF_T = 0.10f
/**
 * The icon fade ramps linearly from 0 to 1 between these two progress values before smoothing. For
 * example, morphT 0.61 gives (0.61 - 0.34) / 0.54 = 0.5.
 */
private const val HSUI_ICON_FADE_START_T = 0.34f
private const val HSUI_ICON_FADE_END_T = 0.88f

/**
 * Cubic Bezier easing with control points (0.33, 0) and (0.2, 1), so motion starts gently and
 * settles slowly. Both the expand-in and the expand-out animators use it.
 */
private val newDockExpandMorphInterpolator: PathInterpolator =
    PathInterpolator(0.33f, 0f, 0.2f, 1f)

/** Icon fade-in alpha: gated by morph progress and by how far the shell has widened. */
fun hsuiExpandIconFadeAlpha(morphT: Float, shellScaleX: Float): Float {
    // Linear ramp on morph progress: 0 up to the start threshold, 1 from the end threshold onward,
    // proportional in between.
    val chromeIn =
        when {
            morphT <= HSUI_ICON_FADE_START_T -> 0f
            morphT >= HSUI_ICON_FADE_END_T -> 1f
            else ->
                (morphT - HSUI_ICON_FADE_START_T) /
                    (HSUI_ICON_FADE_END_T - HSUI_ICON_FADE_START_T)
        }
    // Gates the icons on shell width: 0 while scaleX is 0.68 or below, 1 at scaleX 1.0 and above.
    // For example, scaleX 0.84 gives (0.84 - 0.68) / 0.32 = 0.5.
    val windowGate = ((shellScaleX - 0.68f) / 0.32f).coerceIn(0f, 1f)
    // Both ramps must be open for the icons to show. Tracing morphT 0.61 with shellScaleX 0.84
    // gives smoothstep(0.5) * smoothstep(0.5) = 0.5 * 0.5 = 0.25.
    return smoothstep01(chromeIn) * smoothstep01(windowGate)
}

/**
 * Hermite smoothstep 3t² - 2t³ on an input clamped to [0, 1]. It maps 0 to 0, 0.5 to 0.5 and 1 to
 * 1, with zero slope at both ends, so fades start and stop softly.
 */
private fun smoothstep01(x: Float): Float {
    val t = x.coerceIn(0f, 1f)
    return t * t * (3f - 2f * t)
}

/**
 * Window top that centres a window of the given height on edgeBarCenterScreenYpx(). The halving
 * uses integer division, so centre 800 with height 301 gives 800 - 150 = 650.
 */
fun SidebarOverlayService.newDockEdgeAlignedWindowYpx(heightPx: Int): Int =
    edgeBarCenterScreenYpx() - heightPx / 2

/** Expanded dock height used for the window bounds. */
fun SidebarOverlayService.newDockExpandedOverlayHeightPx(): Int =
    expandedHeightEstimatePx() + brightnessDockModeExtraHeightPx()

/**
 * Width the pill is scaled against. It is floored at 1 because applyNewDockExpandMorphVisuals
 * divides by it.
 */
private fun SidebarOverlayService.newDockMorphExpandedPillWidthPx(): Float =
    expandedDockPillWidthPxForMorph().toFloat().coerceAtLeast(1f)

/**
 * Uses the height saved by captureNewDockMorphShellExtents when it is positive. A zero means
 * nothing was saved, so the live expanded height is used. The result is floored at 1 because it
 * serves as a divisor.
 */
private fun SidebarOverlayService.newDockMorphExpandedPillHeightPx(): Float {
    val snapshot = morphShellExpandedHeightPx.takeIf { it > 0 }?.toFloat()
    return (snapshot ?: newDockExpandedOverlayHeightPx().toFloat()).coerceAtLeast(1f)
}

/** Window width at morph end. */
fun SidebarOverlayService.newDockExpandedOverlayWindowWidthPx(): Int =
    dp(expandedWidthDp) + brightnessDockModeExtraWidthPx() + newAppLibraryExtraWidthPx()

/**
 * Same rule as the height: a positive saved width wins; otherwise the live expanded window width
 * is used, floored at 1.
 */
private fun SidebarOverlayService.newDockMorphExpandedShellWidthPx(): Float {
    val snapshot = morphShellExpandedWidthPx.takeIf { it > 0 }?.toFloat()
    return (snapshot ?: newDockExpandedOverlayWindowWidthPx().toFloat()).coerceAtLeast(1f)
}

/** Bar width at the start of a morph ([morphShellCollapsedBarWidthPx]). */
private fun SidebarOverlayService.newDockMorphCollapsedBarWidthPx(): Float =
    morphShellCollapsedBarWidthPx.takeIf { it > 0 }?.toFloat()
        ?: collapsedHandleWidthPx().toFloat().coerceAtLeast(1f)

/**
 * Collapsed window width: the saved value when positive, otherwise the live collapsed window
 * width.
 */
private fun SidebarOverlayService.newDockMorphCollapsedWidthPx(): Float =
    morphShellCollapsedWidthPx.takeIf { it > 0 }?.toFloat()
        ?: collapsedOverlayWindowWidthPx().toFloat()

/**
 * Collapsed height: the saved value when positive, otherwise the live handle height.
 */
private fun SidebarOverlayService.newDockMorphCollapsedHeightPx(): Float =
    morphShellCollapsedHeightPx.takeIf { it > 0 }?.toFloat()
        ?: collapsedHandleHeightPx().toFloat()

/** Window width between collapsed and expanded shell, rounded up and at least 1px. */
private fun SidebarOverlayService.newDockMorphShellWidthPx(morphExpandedT: Float): Int {
    // Clamps progress so interpolation never overshoots either end.
    val t = morphExpandedT.coerceIn(0f, 1f)
    val collapsedWidth = newDockMorphCollapsedWidthPx()
    // Linear interpolation from the collapsed to the expanded width, rounded up after subtracting
    // 0.01 so near-integer results do not gain a pixel. For example, collapsed 40, expanded 340
    // and t 0.5 give 190 - 0.01 = 189.99, which rounds up to 190.
    val width = ceil((newDockMorphExpandedShellWidthPx() - collapsedWidth) * t + collapsedWidth - 0.01f).toInt()
    // The window width never drops below 1px.
    return width.coerceAtLeast(1)
}

/** Counter-scales the icons host against the pill scale and fades it during the morph. */
private fun SidebarOverlayService.applyNewDockMorphIconStabilizer(
    pill: View,
    shellScaleX: Float,
    shellScaleY: Float,
    morphT: Float,
) {
    // Without an icons container there is nothing to stabilise.
    val host = findNewDockMorphIconsHost(pill) ?: return
    // While collapsing, the icons are removed from layout with their transform reset, so they play
    // no part in the shrinking pill.
    if (newDockCollapseMorphOut) {
        host.visibility = View.GONE
        host.alpha = 0f
        host.scaleX = 1f
        host.scaleY = 1f
        return
    }
    // The alpha depends on both progress and the current horizontal pill scale.
    val iconAlpha = hsuiExpandIconFadeAlpha(morphT, shellScaleX)
    // Faded-out icons become INVISIBLE rather than GONE, so they keep their layout space and the
    // scale is reset.
    if (iconAlpha <= 0.01f) {
        host.visibility = View.INVISIBLE
        host.alpha = 0f
        host.scaleX = 1f
        host.scaleY = 1f
        return
    }
    host.visibility = View.VISIBLE
    host.alpha = iconAlpha
    // Scales are floored at 0.08, which caps the counter-scale at 12.5x (1 / 0.08) when the pill
    // is nearly flat.
    val safeScaleY = shellScaleY.coerceAtLeast(0.08f)
    val safeScaleX = shellScaleX.coerceAtLeast(0.08f)
    // Inverse of the pill scale, so the icons keep their natural size inside the scaled pill. For
    // example, pill scaleX 0.5 gives host scaleX 2.
    host.scaleX = 1f / safeScaleX
    host.scaleY = 1f / safeScaleY
    // Pivots on the same side the pill pivots from, so the counter-scaled icons stay anchored to
    // the docked edge. Before the host is measured (width 0), the expanded pill width stands in.
    host.pivotX = hsuiMorphIconHostPivotX(
        hostWidthPx = host.width.takeIf { it > 0 }?.toFloat()
            ?: newDockMorphExpandedPillWidthPx(),
    )
    // Vertical pivot at the host's centre, using the expanded pill height until the host has a
    // measured height.
    host.pivotY = (host.height.takeIf { it > 0 }?.toFloat()
        ?: newDockMorphExpandedPillHeightPx()) / 2f
}

/** Snapshots collapsed and expanded window geometry at the start of a morph. */
fun SidebarOverlayService.captureNewDockMorphShellExtents() {
    // Saves both ends of the morph once at its start, so the per-frame interpolation uses fixed
    // endpoints even if the live sizes change mid-animation.
    morphShellCollapsedWidthPx = collapsedOverlayWindowWidthPx()
    morphShellCollapsedBarWidthPx = collapsedHandleWidthPx()
    morphShellCollapsedHeightPx = collapsedHandleHeightPx()
    morphShellExpandedWidthPx = newDockExpandedOverlayWindowWidthPx()
    morphShellExpandedHeightPx = newDockExpandedOverlayHeightPx()
    morphShellCollapsedYpx = collapsedHandleWindowYpx()
    // The expanded Y is derived from the expanded height saved on the line above, so the two stay
    // consistent.
    morphShellExpandedYpx = newDockEdgeAlignedWindowYpx(morphShellExpandedHeightPx)
}

/**
 * Snapshots the collapsed handle geometry with all handle morphs at rest, then the expanded
 * geometry at the given peak morphs; the current morph values are restored afterwards.
 */
fun SidebarOverlayService.captureHsuiCollapsedHandleMorphShellExtents(
    peakBluetoothMorph: Float,
    peakDownloadMorph: Float = 0f,
    peakMindfulMorph: Float = 0f,
) {
    // Y is read before the morph fields are zeroed, so it reflects the current handle state.
    morphShellCollapsedYpx = collapsedHandleWindowYpx()
    val savedBluetoothMorph = bluetoothHandleMorph
    val savedDownloadMorph = downloadProgressMorph
    val savedMindfulMorph = mindfulFeedMorph
    // With all three morphs at 0, the collapsed helpers below report the resting handle geometry.
    bluetoothHandleMorph = 0f
    downloadProgressMorph = 0f
    mindfulFeedMorph = 0f
    morphShellCollapsedBarWidthPx = collapsedHandleWidthPx()
    morphShellCollapsedWidthPx = collapsedOverlayWindowWidthPx()
    morphShellCollapsedHeightPx = collapsedHandleHeightPx()
    // Peaks are clamped to [0, 1] and set temporarily, so the expanded helpers report geometry at
    // the peak of the morph.
    bluetoothHandleMorph = peakBluetoothMorph.coerceIn(0f, 1f)
    downloadProgressMorph = peakDownloadMorph.coerceIn(0f, 1f)
    mindfulFeedMorph = peakMindfulMorph.coerceIn(0f, 1f)
    // Only a mindful peak above 0.01 on the new dock switches to the mindful pill window.
    // Otherwise the collapsed window width is taken again, this time under the peak morph values.
    morphShellExpandedWidthPx =
        if (!useOldDock && peakMindfulMorph > 0.01f) {
            hsuiMindfulFeedPillWindowWidthPx()
        } else {
            collapsedOverlayWindowWidthPx()
        }
    morphShellExpandedHeightPx =
        if (!useOldDock && peakMindfulMorph > 0.01f) {
            hsuiMindfulFeedPillWindowHeightPx()
        } else {
            collapsedHandleHeightPx()
        }
    morphShellExpandedYpx = newDockEdgeAlignedWindowYpx(morphShellExpandedHeightPx)
    // Restores the caller's morph values last, so the capture leaves no visible state change
    // behind.
    bluetoothHandleMorph = savedBluetoothMorph
    downloadProgressMorph = savedDownloadMorph
    mindfulFeedMorph = savedMindfulMorph
}

/**
 * Zero is the "not captured" marker that every reader checks with takeIf { it > 0 }, so after this
 * call all sizes fall back to live values.
 */
fun SidebarOverlayService.clearNewDockMorphShellExtents() {
    morphShellCollapsedWidthPx = 0
    morphShellCollapsedBarWidthPx = 0
    morphShellCollapsedHeightPx = 0
    morphShellExpandedWidthPx = 0
    morphShellExpandedHeightPx = 0
    morphShellCollapsedYpx = 0
    morphShellExpandedYpx = 0
}

/** Resizes the overlay window between the collapsed handle and its expanded shell. */
fun SidebarOverlayService.applyHsuiCollapsedHandleMorphWindowShell(handleMorphT: Float) {
    // The old dock layout never has its window resized by the handle morph.
    if (useOldDock) return
    val t = handleMorphT.coerceIn(0f, 1f)
    val lp = layoutParams ?: return
    val root = overlayRoot ?: return

    // Integer interpolation rounded to the nearest pixel.
    fun lerp(from: Int, to: Int, fraction: Float): Int = ((to - from) * fraction + from).roundToInt()

    // Each saved end falls back to a live value. The expanded ends fall back to the collapsed
    // ones, so with nothing saved the width and height do not change.
    val collapsedWidth = morphShellCollapsedWidthPx.takeIf { it > 0 } ?: collapsedOverlayWindowWidthPx()
    val expandedWidth = morphShellExpandedWidthPx.takeIf { it > 0 } ?: collapsedWidth
    val collapsedHeight = morphShellCollapsedHeightPx.takeIf { it > 0 } ?: collapsedHandleHeightPx()
    val expandedHeight = morphShellExpandedHeightPx.takeIf { it > 0 } ?: collapsedHeight
    // A saved Y of exactly 0 is treated as not captured and recomputed.
    val collapsedY = morphShellCollapsedYpx.takeIf { it > 0 } ?: collapsedHandleWindowYpx()
    val expandedY = morphShellExpandedYpx.takeIf { it > 0 }
        ?: newDockEdgeAlignedWindowYpx(expandedHeight)
    val width = lerp(collapsedWidth, expandedWidth, t)
    val height = lerp(collapsedHeight, expandedHeight, t)
    val y = lerp(collapsedY, expandedY, t)
    // X depends on the interpolated width, so it is computed after the width.
    val x = hsuiOverlayWindowXpx(width)
    // Skips the window update when nothing changed, avoiding a window relayout on frames that move
    // no pixel.
    if (lp.width == width && lp.height == height && lp.y == y && lp.x == x) return
    lp.width = width
    lp.height = height
    lp.y = y
    // Anchors the window to the top of the docked side, so width changes grow away from the screen
    // edge.
    lp.gravity = (if (dockRight) Gravity.END else Gravity.START) or Gravity.TOP
    applyHsuiOverlayWindowEdgeChrome(lp)
    // FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen bounds while it resizes.
    lp.flags = activeOverlayWindowFlags() or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
    // An exception from updateViewLayout, such as when the root is not attached, is ignored, and
    // the root layout is still requested.
    try {
        windowManager?.updateViewLayout(root, lp)
    } catch (e: Exception) {
    }
    root.requestLayout()
}

/** Resizes the overlay window along the new-dock expand/collapse morph (0 = collapsed, 1 = expanded). */
fun SidebarOverlayService.applyNewDockCollapseMorphWindowShell(morphExpandedT: Float) {
    val t = morphExpandedT.coerceIn(0f, 1f)
    val lp = layoutParams ?: return
    val root = overlayRoot ?: return

    fun lerp(from: Int, to: Int, fraction: Float): Int = ((to - from) * fraction + from).roundToInt()

    // The saved expanded width alone decides whether all six saved values are used together or all
    // are recomputed live.
    val hasExtents = morphShellExpandedWidthPx > 0
    // Declared var because the width may be replaced by the interpolated width below.
    var width = if (hasExtents) morphShellExpandedWidthPx else newDockExpandedOverlayWindowWidthPx()
    val expandedHeight = if (hasExtents) morphShellExpandedHeightPx else newDockExpandedOverlayHeightPx()
    val collapsedWidth = if (hasExtents) morphShellCollapsedWidthPx else collapsedOverlayWindowWidthPx()
    val collapsedHeight = if (hasExtents) morphShellCollapsedHeightPx else collapsedHandleHeightPx()
    val expandedY = if (hasExtents) morphShellExpandedYpx else newDockEdgeAlignedWindowYpx(expandedHeight)
    val collapsedY = if (hasExtents) morphShellCollapsedYpx else collapsedHandleWindowYpx()
    // Only the unified shell docked right on the new dock keeps the full expanded width for the
    // whole morph, with just the height and Y animating. Every other case interpolates the width
    // with rounding up.
    if (useOldDock || !hsuiUnifiedShellMorphActive || !dockRight) {
        width = newDockMorphShellWidthPx(t)
    }
    val height = lerp(collapsedHeight, expandedHeight, t)
    val y = lerp(collapsedY, expandedY, t)
    val x = hsuiOverlayWindowXpx(width)
    if (lp.width == width && lp.height == height && lp.y == y && lp.x == x) return
    lp.width = width
    lp.height = height
    lp.y = y
    lp.gravity = (if (dockRight) Gravity.END else Gravity.START) or Gravity.TOP
    applyHsuiOverlayWindowEdgeChrome(lp)
    // Flags are rebuilt on every call, and FLAG_LAYOUT_NO_LIMITS is added only while the unified
    // shell morph is active.
    lp.flags = activeOverlayWindowFlags()
    if (hsuiUnifiedShellMorphActive) {
        lp.flags = lp.flags or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
    }
    try {
        windowManager?.updateViewLayout(root, lp)
    } catch (e: Exception) {
    }
    // The unified shell relays out the root on every call. Otherwise the root relayout is skipped
    // while an expand or collapse morph runs, since those frames change only scales and alphas.
    if (hsuiUnifiedShellMorphActive) {
        root.requestLayout()
    } else if (!newDockExpandMorphActive && !newDockCollapseMorphOut) {
        root.requestLayout()
    }
}

/** Pivots the expanded dock background layers on the docked edge (centre when mirrored). */
fun SidebarOverlayService.applyHsuiExpandedDockBackgroundBezelPivot(pill: View) {
    // The old dock has no bezel layers to pivot.
    if (useOldDock) return
    // Only a FrameLayout pill is searched. Its measured size is used when known, otherwise the
    // morph sizes.
    val root = pill as? FrameLayout ?: return
    val pillWidth = root.width.takeIf { it > 0 } ?: expandedDockPillWidthPxForMorph()
    val pivotY = (root.height.takeIf { it > 0 } ?: expandedDockOverlayHeightPxForMorph()) / 2f
    // Each background layer is found by tag, and layers that are absent are skipped.
    for (tag in listOf(
        "expanded_dock_bg_sharp",
        "expanded_dock_bg_edge_ring",
        "expanded_dock_bg_blur",
        "expanded_dock_bg",
    )) {
        val background = root.findViewWithTag<View>(tag) ?: continue
        // A horizontally mirrored layer (negative scaleX) pivots at its centre so the flip stays
        // in place. Otherwise the pivot is on the docked edge so scaling shrinks toward the screen
        // edge; for example, width 300 docked right gives pivotX 300.
        background.pivotX = when {
            background.scaleX < 0f -> pillWidth / 2f
            dockRight -> pillWidth.toFloat()
            else -> 0f
        }
        background.pivotY = pivotY
    }
}

/** Fades the icons host in with the slide-expand progress. */
fun SidebarOverlayService.applyHsuiSlideExpandIconFade(pill: View, slideProgress: Float) {
    // Passing shell scale 1 opens the width gate fully, so only slide progress matters. For
    // example, progress 0.61 gives alpha 0.5.
    val iconAlpha = hsuiExpandIconFadeAlpha(slideProgress.coerceIn(0f, 1f), 1f)
    val host = findNewDockMorphIconsHost(pill)
    if (host != null) {
        when {
            iconAlpha <= 0.01f -> {
                host.visibility = View.INVISIBLE
                host.alpha = 0f
            }
            else -> {
                host.visibility = View.VISIBLE
                host.alpha = iconAlpha
            }
        }
    }
    // The brightness strip is faded even when no icons container is found.
    applyHsuiBrightnessStripSlideFade(pill, slideProgress)
}

/**
 * HSUI unified-shell morph: stabilize icon host scale / alpha without touching legacy pill scales.
 */
fun SidebarOverlayService.applyHsuiUnifiedShellIconStabilizer(
    pill: View,
    shellScaleX: Float,
    shellScaleY: Float,
    morphT: Float,
    iconsVisible: Boolean,
) {
    // Same behaviour as applyNewDockMorphIconStabilizer, except that the caller decides through
    // iconsVisible whether the icons are shown at all.
    val host = findNewDockMorphIconsHost(pill) ?: return
    // Hidden icons are GONE with their transform reset, so nothing is counter-scaled.
    if (!iconsVisible) {
        host.visibility = View.GONE
        host.alpha = 0f
        host.scaleX = 1f
        host.scaleY = 1f
        return
    }
    val iconAlpha = hsuiExpandIconFadeAlpha(morphT, shellScaleX)
    when {
        iconAlpha <= 0.01f -> {
            host.visibility = View.INVISIBLE
            host.alpha = 0f
            host.scaleX = 1f
            host.scaleY = 1f
            return
        }
        else -> {
            host.visibility = View.VISIBLE
            host.alpha = iconAlpha
        }
    }
    // Counter-scale against the shell, floored at 0.08 per axis as in the legacy stabiliser.
    val safeScaleY = shellScaleY.coerceAtLeast(0.08f)
    val safeScaleX = shellScaleX.coerceAtLeast(0.08f)
    host.scaleX = 1f / safeScaleX
    host.scaleY = 1f / safeScaleY
    host.pivotX = hsuiMorphIconHostPivotX(
        hostWidthPx = host.width.takeIf { it > 0 }?.toFloat()
            ?: newDockMorphExpandedPillWidthPx(),
    )
    host.pivotY = (host.height.takeIf { it > 0 }?.toFloat()
        ?: newDockMorphExpandedPillHeightPx()) / 2f
}

/**
 * Pivot X for the icons container: the centre for a single-element shell, the right edge when
 * docked right, and the left edge otherwise.
 */
private fun SidebarOverlayService.hsuiMorphIconHostPivotX(hostWidthPx: Float): Float =
    when {
        isSingleElementExpandedDockShell -> hostWidthPx / 2f
        dockRight -> hostWidthPx
        else -> 0f
    }

/** Ends the collapsed-handle morph shell and clears the captured extents. */
fun SidebarOverlayService.endHsuiCollapsedHandleMorphShell() {
    // Clears both handle-morph flags before releasing the morph lock, then drops the saved
    // geometry.
    hsuiCollapsedHandleMorphShellActive = false
    hsuiCollapsedHandleMorphingOut = false
    endHsuiDockMorphLock()
    clearNewDockMorphShellExtents()
}

private fun SidebarOverlayService.findNewDockMorphIconsHost(pill: View): View? {
    // A cached container is returned as-is. Callers set newDockMorphIconsHost to null when a morph
    // starts or content is reset, which forces a fresh lookup.
    newDockMorphIconsHost?.let { return it }
    val root = pill as? android.widget.FrameLayout ?: return null
    // The icons container is preferred, with the scroll container as the fallback.
    val host = root.findViewWithTag<View>("expanded_dock_icons")
        ?: root.findViewWithTag<View>("expanded_dock_scroll")
    // Only a found view is cached, so a miss is retried on the next call.
    if (host != null) {
        newDockMorphIconsHost = host
    }
    return host
}

/** Hides both icon containers of the expanded dock before a close. */
fun SidebarOverlayService.hideHsuiUnifiedShellIconsForClose(pill: View) {
    // The cache is cleared first so the next lookup finds the container again.
    newDockMorphIconsHost = null
    val root = pill as? FrameLayout ?: return
    // Hides both containers, not only the one a lookup would choose.
    for (tag in listOf("expanded_dock_icons", "expanded_dock_scroll")) {
        root.findViewWithTag<View>(tag)?.apply {
            visibility = View.GONE
            alpha = 0f
            scaleX = 1f
            scaleY = 1f
        }
    }
}

/**
 * Sets the window shell to the fully expanded end of the morph.
 */
private fun SidebarOverlayService.snapNewDockExpandMorphWindowShell() {
    applyNewDockCollapseMorphWindowShell(1f)
}

/**
 * The cached host is reset before the cache is cleared, so the transform lands on the same view
 * the morph was scaling.
 */
fun SidebarOverlayService.resetHsuiUnifiedShellIconHost(pill: View) {
    resetNewDockMorphIconsHostTransform(pill)
    newDockMorphIconsHost = null
    resetHsuiUnifiedShellBrightnessStrip(pill)
}

/**
 * Restores the icons container to an untransformed, opaque, visible state.
 */
private fun SidebarOverlayService.resetNewDockMorphIconsHostTransform(pill: View) {
    findNewDockMorphIconsHost(pill)?.apply {
        scaleX = 1f
        scaleY = 1f
        alpha = 1f
        visibility = View.VISIBLE
    }
}

/** Sets the icons host alpha and visibility during the morph. */
private fun SidebarOverlayService.setExpandedDockMorphContentAlpha(
    pill: View,
    alpha: Float,
    hideWhenEmpty: Boolean = false,
) {
    // Same lookup and caching as findNewDockMorphIconsHost; without a FrameLayout pill or a match,
    // the function returns.
    val host: View = newDockMorphIconsHost ?: run {
        val root = pill as? FrameLayout ?: return
        val match = root.findViewWithTag<View>("expanded_dock_icons")
            ?: root.findViewWithTag<View>("expanded_dock_scroll")
        if (match != null) {
            newDockMorphIconsHost = match
        }
        match
    } ?: return
    // Alphas of 0.01 or less count as hidden.
    val visible = alpha > 0.01f
    val targetVisibility =
        if (visible) {
            View.VISIBLE
        } else if (hideWhenEmpty) {
            View.GONE
        } else {
            View.INVISIBLE
        }
    // During an expand (not a collapse), only VISIBLE and INVISIBLE are used and hideWhenEmpty is
    // ignored, so the container keeps its layout space while it fades.
    if (newDockExpandMorphActive && !newDockCollapseMorphOut) {
        if (visible) {
            if (host.visibility != View.VISIBLE) {
                host.visibility = View.VISIBLE
            }
        } else if (host.visibility != View.INVISIBLE) {
            host.visibility = View.INVISIBLE
        }
    } else if (host.visibility != targetVisibility) {
        host.visibility = targetVisibility
    }
    val targetAlpha = if (visible) alpha else 0f
    // Alpha is written only when it differs; hidden containers always end at alpha 0.
    if (host.alpha != targetAlpha) {
        host.alpha = targetAlpha
    }
}

/**
 * Returns the pill, strip and icons to their resting, untransformed state with morph progress 0.
 */
fun SidebarOverlayService.resetNewDockExpandMorphVisuals(strip: View?, pill: View) {
    newDockExpandMorph = 0f
    resetNewDockMorphIconsHostTransform(pill)
    newDockMorphIconsHost = null
    pill.scaleX = 1f
    pill.scaleY = 1f
    pill.translationX = 0f
    pill.translationY = 0f
    pill.alpha = 1f
    strip?.alpha = 1f
    collapsedStripVisual?.alpha = 1f
    // Runs after the cache is cleared, so the container is looked up again and shown at full
    // alpha.
    setExpandedDockMorphContentAlpha(pill, 1f)
    applyHsuiExpandedDockBackgroundBezelPivot(pill)
    if (strip != null) {
        // The collapsed strip layout is reapplied only when a strip is passed.
        applyCollapsedStripLayout()
    }
}

fun SidebarOverlayService.cancelNewDockExpandMorph(strip: View?, pill: View) {
    // Cancelling a running animator calls its onAnimationCancel and then its onAnimationEnd. The
    // cancelled flag limits that end handler to restoring root clipping, so this function performs
    // the rest of the cleanup.
    newDockExpandMorphAnimator?.cancel()
    newDockExpandMorphAnimator = null
    // Releases the hardware layer taken for the morph.
    pill.setLayerType(View.LAYER_TYPE_NONE, null)
    newDockExpandMorphActive = false
    endHsuiDockMorphLock()
    newDockCollapseMorphOut = false
    newDockCollapseIconsGone = false
    newDockCollapseRestStripLayoutApplied = false
    resetNewDockExpandMorphVisuals(strip, pill)
    // Recomputes the window width once the morph state has been cleared.
    updateOverlayWindowWidth()
}

/** Drives pill scale and collapsed strip fade for the new-dock expand and collapse morph. */
fun SidebarOverlayService.applyNewDockExpandMorphVisuals(strip: View?, pill: View) {
    // Shared progress: 0 is the collapsed bar and 1 is the expanded pill, for both directions.
    val t = newDockExpandMorph.coerceIn(0f, 1f)
    val expandedMaxW = newDockMorphExpandedPillWidthPx()
    val expandedMaxH = newDockMorphExpandedPillHeightPx()
    val collapsedPillW = newDockMorphCollapsedBarWidthPx()
    val collapsedPillH = newDockMorphCollapsedHeightPx()
    // Uses the collapsed strip visual when present, otherwise the strip itself, in which case the
    // same view receives each property twice.
    val stripVisual = collapsedStripVisual ?: strip

    // Pivots on the docked edge and at vertical centre, so scaling shrinks toward the screen edge.
    pill.pivotX = if (dockRight) expandedMaxW else 0f
    pill.pivotY = expandedMaxH / 2f
    val chromeTranslationX = hsuiMorphChromeTranslationX()
    pill.translationY = 0f

    if (!newDockCollapseMorphOut) {
        // Scales the full-size pill so its apparent size moves from the collapsed bar to the
        // expanded pill. For example, expanded 300x600, collapsed 20x120 and t 0.5 give 160x360,
        // so the scales are 0.533 and 0.6.
        val baseWidth = (expandedMaxW - collapsedPillW) * t + collapsedPillW
        val baseHeight = (expandedMaxH - collapsedPillH) * t + collapsedPillH
        pill.scaleX = baseWidth / expandedMaxW
        pill.scaleY = baseHeight / expandedMaxH

        // Child clipping is turned off mid-morph, so scaled content may draw outside the pill's
        // bounds.
        if (t < 0.98f && t > 0.02f) {
            (pill as? ViewGroup)?.apply {
                clipChildren = false
                clipToPadding = false
            }
        }

        pill.visibility = View.VISIBLE
        pill.alpha = 1f

        // The strip stays opaque until t 0.04 and is transparent by t 0.24. For example, t 0.14
        // gives 1 - 0.10 / 0.20 = 0.5.
        val collapsedAlpha = (1f - (t - 0.04f) / 0.20f).coerceIn(0f, 1f)

        when {
            // Below 0.02 the strip and its visual are made GONE rather than drawn
            // near-transparent.
            collapsedAlpha > 0.02f -> {
                strip?.visibility = View.VISIBLE
                stripVisual?.visibility = View.VISIBLE
                strip?.alpha = collapsedAlpha
                stripVisual?.alpha = collapsedAlpha
            }
            else -> {
                strip?.visibility = View.GONE
                stripVisual?.visibility = View.GONE
                strip?.alpha = 0f
                stripVisual?.alpha = 0f
            }
        }

        // Counter-scales the icons against the scale just applied to the pill.
        applyNewDockMorphIconStabilizer(pill, pill.scaleX, pill.scaleY, t)
        applyHsuiExpandedDockBackgroundBezelPivot(pill)
        // The same horizontal offset is applied to the pill and both strip views, so they move
        // together.
        pill.translationX = chromeTranslationX
        stripVisual?.translationX = chromeTranslationX
        strip?.translationX = chromeTranslationX
        return
    }

    // The icons are hidden only on the first collapse frame; the flag keeps later frames from
    // repeating it. With newDockCollapseMorphOut set, the stabiliser call makes the container GONE
    // with its scale reset.
    if (!newDockCollapseIconsGone) {
        newDockCollapseIconsGone = true
        setExpandedDockMorphContentAlpha(pill, 0f, hideWhenEmpty = true)
        applyNewDockMorphIconStabilizer(pill, 1f, 1f, 0f)
    }

    (pill as? ViewGroup)?.apply {
        clipChildren = false
        clipToPadding = false
    }

    // Same size interpolation as the expand path, applied while the pill shrinks back to the bar.
    val barW = (expandedMaxW - collapsedPillW) * t + collapsedPillW
    val pillH = (expandedMaxH - collapsedPillH) * t + collapsedPillH
    pill.scaleX = barW / expandedMaxW
    pill.scaleY = pillH / expandedMaxH
    pill.translationX = chromeTranslationX

    applyHsuiExpandedDockBackgroundBezelPivot(pill)

    // The strip fades in over the first 40% of the collapse: 0 at t 1, 0.5 at t 0.8, and 1 from t
    // 0.6 down.
    val edgeReveal = ((1f - t) / 0.4f).coerceIn(0f, 1f)
    when {
        edgeReveal > 0.02f -> {
            // The strip's morph layout and background are prepared once per collapse, guarded by
            // newDockCollapseRestStripLayoutApplied.
            if (strip != null && !newDockCollapseRestStripLayoutApplied) {
                prepareNewDockExpandMorphStripLayout(strip, morphPhase = true)
                applyCollapsedStripBackground()
                newDockCollapseRestStripLayoutApplied = true
            }
            strip?.visibility = View.VISIBLE
            stripVisual?.visibility = View.VISIBLE
            strip?.alpha = edgeReveal
            stripVisual?.alpha = edgeReveal
            stripVisual?.translationX = chromeTranslationX
            strip?.translationX = chromeTranslationX
            // Brought to the front so the strip draws over the shrinking pill.
            strip?.bringToFront()
            stripVisual?.bringToFront()
        }
        else -> {
            // Once fully hidden, the strip and its visual also drop their offset.
            strip?.visibility = View.GONE
            strip?.alpha = 0f
            stripVisual?.visibility = View.GONE
            stripVisual?.alpha = 0f
            stripVisual?.translationX = 0f
            strip?.translationX = 0f
        }
    }

    // Near the end of the collapse the strip takes over from the pill.
    when {
        // At t 0.10 or below the strip is fully shown in front and the pill is hidden, overriding
        // the fade result above.
        t <= NEW_DOCK_COLLAPSE_EDGE_HANDOFF_T -> {
            strip?.visibility = View.VISIBLE
            stripVisual?.visibility = View.VISIBLE
            strip?.alpha = 1f
            stripVisual?.alpha = 1f
            stripVisual?.translationX = chromeTranslationX
            strip?.translationX = chromeTranslationX
            strip?.bringToFront()
            stripVisual?.bringToFront()
            pill.visibility = View.INVISIBLE
            pill.alpha = 0f
        }
        else -> {
            pill.visibility = View.VISIBLE
            pill.alpha = 1f
        }
    }
}

/**
 * Settles the overlay in the collapsed state once the collapse morph finishes.
 */
fun SidebarOverlayService.finalizeNewDockCollapseMorph(strip: View, pill: View) {
    // Cancels any view animations on the strip and its visual before their properties are reset.
    strip.animate().cancel()
    collapsedStripVisual?.animate()?.cancel()
    strip.translationX = 0f
    strip.translationY = 0f
    collapsedStripVisual?.translationY = 0f
    endHsuiDockMorphLock()
    newDockExpandMorph = 0f
    newDockExpandMorphActive = false
    newDockExpandMorphAnimator = null
    newDockMorphIconsHost = null
    newDockStripRevealPending = false
    oldDockStripRevealPending = false

    (pill as? ViewGroup)?.apply {
        clipChildren = true
        clipToPadding = true
    }
    // Drops the hardware layer taken by the morph, restores pill clipping, and resets the pill to
    // an unscaled, hidden state.
    pill.setLayerType(View.LAYER_TYPE_NONE, null)
    pill.visibility = View.GONE
    pill.scaleX = 1f
    pill.scaleY = 1f
    pill.translationX = 0f
    pill.translationY = 0f
    pill.alpha = 1f
    pill.elevation = 0f
    val visual = collapsedStripVisual
    strip.elevation = 0f
    visual?.elevation = 0f
    strip.visibility = View.VISIBLE
    visual?.visibility = View.VISIBLE
    strip.alpha = 1f
    visual?.alpha = 1f
    strip.translationX = 0f
    strip.translationY = 0f
    visual?.translationX = 0f
    // Sizes the window to the collapsed end while the saved geometry still exists; the saved
    // values are cleared a few steps later.
    applyNewDockCollapseMorphWindowShell(0f)

    newDockCollapseMorphOut = false
    // Marks the dock as collapsed before the window width is recomputed from that state.
    expanded = false
    expandedTransitioning = false
    updateOverlayWindowWidth()
    clearNewDockMorphShellExtents()
    clearNewDockEdgeBarAnchorCenterYpx()
    applyCollapsedStripHostInlandTouchPadding(strip)
    applyCollapsedStripLayout(true, true, true, true)
    applyCollapsedStripBackground()
    visual?.let { sharp ->
        sharp.scaleY = 1f
        applyCollapsedHandleVisualTransform(sharp)
        // The handle visual is mirrored horizontally when the Bluetooth drawable is used on the
        // right side. This runs after applyCollapsedHandleVisualTransform so the mirror is not
        // overwritten.
        if (usesBluetoothHandleDrawable() && dockRight) sharp.scaleX = -1f
    }
    newDockCollapseRestStripLayoutApplied = false
    newDockCollapseIconsGone = false
    // Records that the collapse has settled; animateNewDockExpandOutMorph sets this false when it
    // starts.
    newDockCollapseSettled = true
    syncExpandedDockLayerOrder()
    scheduleSnapCollapsedStripVisualToScreenEdge()
}

/** Expand-in: morphs the collapsed strip into the expanded pill over [durationMs]. */
fun SidebarOverlayService.animateNewDockExpandInMorph(
    durationMs: Long,
    strip: View,
    pill: View,
    onEnd: () -> Unit,
) {
    // Cancels a previous morph before the root clipping is read below. The old end handler has
    // then already restored the root flags, so the values saved here are the pre-morph ones.
    newDockExpandMorphAnimator?.cancel()
    beginHsuiDockMorphLock()
    newDockExpandMorph = 0f
    newDockExpandMorphActive = true
    newDockCollapseMorphOut = false
    // The anchor and geometry are captured before any sizing is applied, so every frame
    // interpolates between fixed endpoints.
    captureNewDockEdgeBarAnchorCenterYpx()
    captureNewDockMorphShellExtents()
    playDockOpenSfx()
    pauseDownloadProgressChrome()

    // Root clipping is turned off so the scaling pill can draw outside; the end handler restores
    // it even after a cancel.
    val root = overlayRoot
    val prevRootClipChildren = root?.clipChildren ?: true
    val prevRootClipToPadding = root?.clipToPadding ?: true
    root?.clipChildren = false
    root?.clipToPadding = false

    strip.visibility = View.VISIBLE
    strip.background = null
    collapsedStripVisual?.background = null
    applyCollapsedStripBackground()
    pill.visibility = View.VISIBLE
    pill.alpha = 1f
    pill.elevation = 0f
    // The strip starts above the pill, through elevation and draw order, because the expand begins
    // looking like the strip.
    strip.elevation = dp(2).toFloat()
    collapsedStripVisual?.elevation = dp(2).toFloat()
    strip.bringToFront()
    collapsedStripVisual?.bringToFront()

    prepareNewDockExpandMorphStripLayout(strip)
    newDockMorphIconsHost = null

    (pill.layoutParams as? android.widget.FrameLayout.LayoutParams)?.let { lp ->
        lp.width = expandedDockPillWidthPx()
        lp.height = newDockExpandedOverlayHeightPx()
        lp.gravity = expandedDockPillGravity()
        lp.topMargin = 0
        lp.bottomMargin = 0
        pill.layoutParams = lp
    }

    // A hardware layer is used for the scaled pill while the morph runs. It is released in the end
    // listener, in cancelNewDockExpandMorph or in finalizeNewDockCollapseMorph.
    pill.setLayerType(View.LAYER_TYPE_HARDWARE, null)
    // Applies the t = 0 frame before starting, so the first drawn frame matches the collapsed
    // geometry.
    applyHsuiExpandedDockBackgroundBezelPivot(pill)
    applyNewDockExpandMorphVisuals(strip, pill)
    applyNewDockCollapseMorphWindowShell(0f)
    clearOverlayTouchableRegionForMorph()

    // Progress runs from 0 to 1 over durationMs with the shared easing.
    val anim = ValueAnimator.ofFloat(0f, 1f).apply {
        this.duration = durationMs
        interpolator = newDockExpandMorphInterpolator
        // Each frame sizes the window first, then applies the visuals for the same progress.
        addUpdateListener { a ->
            newDockExpandMorph = a.animatedValue as Float
            applyNewDockCollapseMorphWindowShell(newDockExpandMorph)
            applyNewDockExpandMorphVisuals(strip, pill)
        }
        addListener(object : Animator.AnimatorListener {
            private var cancelled = false

            override fun onAnimationEnd(animation: Animator) {
                root?.clipChildren = prevRootClipChildren
                root?.clipToPadding = prevRootClipToPadding
                // A cancelled run stops after restoring clipping; the code that cancelled it
                // handles the rest of the cleanup.
                if (cancelled) return
                // On a natural finish the strip is hidden, the hardware layer and lock are
                // released, and onEnd runs last.
                strip.visibility = View.INVISIBLE
                pill.setLayerType(View.LAYER_TYPE_NONE, null)
                newDockExpandMorphActive = false
                endHsuiDockMorphLock()
                newDockExpandMorphAnimator = null
                onEnd()
            }
            override fun onAnimationCancel(animation: Animator) {
                cancelled = true
            }
            override fun onAnimationRepeat(animation: Animator) = Unit
            override fun onAnimationStart(animation: Animator) = Unit
        })
    }
    newDockExpandMorphAnimator = anim
    anim.start()
}

/** Expand-out: morphs the expanded pill back into the collapsed strip over [durationMs]. */
fun SidebarOverlayService.animateNewDockExpandOutMorph(
    durationMs: Long,
    strip: View,
    pill: View,
    onEnd: () -> Unit,
) {
    newDockExpandMorphAnimator?.cancel()
    beginHsuiDockMorphLock()
    // The collapse starts at full progress, with all of its one-shot flags reset so
    // applyNewDockExpandMorphVisuals redoes each step once.
    newDockExpandMorph = 1f
    newDockExpandMorphActive = true
    newDockCollapseMorphOut = true
    newDockCollapseIconsGone = false
    newDockCollapseRestStripLayoutApplied = false
    newDockCollapseSettled = false
    snapCollapsedHandleChromeOnly = true
    captureNewDockMorphShellExtents()
    // Sets a suppression deadline of 600 ms past the morph's end, in uptime milliseconds.
    suppressFreshEdgeBarSlideInUntilMs = SystemClock.uptimeMillis() + durationMs + 600L
    playDockCloseSfx()
    pauseDownloadProgressChrome()

    val root = overlayRoot
    val prevRootClipChildren = root?.clipChildren ?: true
    val prevRootClipToPadding = root?.clipToPadding ?: true
    root?.clipChildren = false
    root?.clipToPadding = false

    strip.visibility = View.VISIBLE
    // The strip starts transparent; edgeReveal fades it in as t falls.
    strip.alpha = 0f
    strip.background = null
    collapsedStripVisual?.background = null
    collapsedStripVisual?.alpha = 0f
    prepareNewDockExpandMorphStripLayout(strip, morphPhase = true)
    applyCollapsedStripBackground()
    pill.visibility = View.VISIBLE
    pill.alpha = 1f
    pill.elevation = 0f
    strip.elevation = 0f
    collapsedStripVisual?.elevation = 0f
    // The pill draws in front at the start, and the strip is brought forward later by the visuals
    // pass.
    pill.bringToFront()
    (pill as? ViewGroup)?.apply {
        clipChildren = false
        clipToPadding = false
    }

    newDockMorphIconsHost = null
    (pill.layoutParams as? android.widget.FrameLayout.LayoutParams)?.let { lp ->
        lp.width = expandedDockPillWidthPx()
        lp.height = newDockExpandedOverlayHeightPx()
        lp.gravity = expandedDockPillGravity()
        lp.topMargin = 0
        lp.bottomMargin = 0
        pill.layoutParams = lp
    }

    pill.setLayerType(View.LAYER_TYPE_HARDWARE, null)
    applyHsuiExpandedDockBackgroundBezelPivot(pill)
    newDockCollapseIconsGone = false
    applyNewDockExpandMorphVisuals(strip, pill)
    // Sizes the window to the expanded end before the first frame is drawn.
    applyNewDockCollapseMorphWindowShell(1f)
    clearOverlayTouchableRegionForMorph()

    // Progress runs from 1 down to 0 over durationMs with the shared easing.
    val anim = ValueAnimator.ofFloat(1f, 0f).apply {
        this.duration = durationMs
        interpolator = newDockExpandMorphInterpolator
        addUpdateListener { a ->
            newDockExpandMorph = a.animatedValue as Float
            applyNewDockCollapseMorphWindowShell(newDockExpandMorph)
            applyNewDockExpandMorphVisuals(strip, pill)
        }
        addListener(object : Animator.AnimatorListener {
            private var cancelled = false

            override fun onAnimationEnd(animation: Animator) {
                root?.clipChildren = prevRootClipChildren
                root?.clipToPadding = prevRootClipToPadding
                if (cancelled) return
                // On a natural finish, finalizeNewDockCollapseMorph settles the collapsed state
                // before onEnd runs.
                finalizeNewDockCollapseMorph(strip, pill)
                endHsuiDockMorphLock()
                newDockExpandMorphAnimator = null
                onEnd()
            }
            override fun onAnimationCancel(animation: Animator) {
                cancelled = true
            }
            override fun onAnimationRepeat(animation: Animator) = Unit
            override fun onAnimationStart(animation: Animator) = Unit
        })
    }
    newDockExpandMorphAnimator = anim
    anim.start()
}

/** Lays out the strip host and its visual on the docked edge; [morphPhase] shrinks them to the bar. */
private fun SidebarOverlayService.prepareNewDockExpandMorphStripLayout(strip: View, morphPhase: Boolean = false) {
    // Both the strip host and its visual hug the docked side.
    val gravity = if (dockRight) Gravity.END else Gravity.START
    (strip.layoutParams as? android.widget.FrameLayout.LayoutParams)?.let { lp ->
        lp.gravity = gravity
        lp.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT
        // During the morph the host is only handle-tall; otherwise it fills the parent.
        lp.height = when {
            morphPhase -> collapsedHandleHeightPx()
            else -> android.view.ViewGroup.LayoutParams.MATCH_PARENT
        }
        strip.layoutParams = lp
        when {
            // Padding is removed during the morph; at rest the inland touch padding is applied.
            morphPhase -> strip.setPadding(0, 0, 0, 0)
            else -> applyCollapsedStripHostInlandTouchPadding(strip)
        }
        collapsedStripVisual?.let { sharp ->
            (sharp.layoutParams as? android.widget.FrameLayout.LayoutParams)?.let { slp ->
                slp.width = if (morphPhase) {
                    // During the morph the visual is the bar width, rounded to the nearest pixel;
                    // at rest it is the full collapsed window width.
                    newDockMorphCollapsedBarWidthPx().roundToInt()
                } else {
                    collapsedOverlayWindowWidthPx()
                }
                slp.height = collapsedHandleHeightPx()
                slp.gravity = gravity or Gravity.CENTER_VERTICAL
                sharp.layoutParams = slp
                // Reapplies the handle visual transform after every layout change.
                applyCollapsedHandleVisualTransform(sharp)
            }
        }
    }
}
