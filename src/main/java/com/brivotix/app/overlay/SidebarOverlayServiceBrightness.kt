/*
 * Builds and drives the overlay's screen-brightness controls, which are a standalone brightness
 * dock and an inline strip inside the expanded dock, and keeps the overlay's size and edge-bar
 * state in step with them. Both controls turn a vertical drag into a fraction from 0 to 1, write
 * it to the system brightness setting as a level from 1 to 255, and set the fill height from that
 * fraction. The standalone dock's views are found again through their tags; updateBrightnessSlider
 * finds them only after brightnessDockContentView is set. The service's flags brightnessDockView,
 * brightnessDockVisible, brightnessDockTransitioning, brightnessDockTouchActive and
 * brightnessUiFraction hold the dock's state. Showing, hiding, screen-off pausing and morph
 * helpers all read and reset these flags.
 */
package com.brivotix.app.overlay

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import com.brivotix.app.R
import com.brivotix.app.SidebarOverlayService
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Sizes in dp, turned into pixels through dp() where they are used; the classic values apply when
 * useOldDock is set.
 */
private const val BRIGHTNESS_TRACK_W_DP = 36
private const val BRIGHTNESS_DOCK_WIDTH_DP = 50
private const val BRIGHTNESS_DOCK_HEIGHT_DP = 268
private const val BRIGHTNESS_DOCK_CLASSIC_WIDTH_DP = 52
private const val BRIGHTNESS_DOCK_CLASSIC_HEIGHT_DP = 148
private const val BRIGHTNESS_DOCK_CLASSIC_HORIZONTAL_GAP_DP = 8
private const val BRIGHTNESS_TRACK_CORNER_DP = 12
private const val BRIGHTNESS_SLIDER_LIFT_DP = 4
private const val BRIGHTNESS_TRACK_EDGE_INSET_DP = 4
private const val BRIGHTNESS_FILL_PARTIAL_TOP_CORNER_DP = 5
private const val BRIGHTNESS_ICON_DP = 22
private const val BRIGHTNESS_ICON_PAD_DP = 6
private const val BRIGHTNESS_CLASSIC_TRACK_W_DP = 32
private const val BRIGHTNESS_CLASSIC_TRACK_V_PAD_DP = 18
/** Height of the channel viewport the track insets are measured in. */
private const val BRIGHTNESS_CHANNEL_VIEWPORT_H = 153f
/** Channel top edge (viewport units, y from top). */
private const val BRIGHTNESS_CHANNEL_TOP_VP = 36f
/** Channel bottom edge (viewport units, y from top). */
private const val BRIGHTNESS_CHANNEL_BOTTOM_VP = 120f
/**
 * Inline-strip sizes: the grey track is 6 dp wide, the resting fill 10 dp, and both the container
 * and the fill while dragging are 14 dp.
 */
private const val BRIGHTNESS_DOCK_STRIP_TRACK_W_DP = 6
private const val BRIGHTNESS_DOCK_STRIP_FILL_W_DP = 10
private const val BRIGHTNESS_DOCK_STRIP_GAP_DP = 14
/**
 * Share of the strip height the track takes when not anchored classic-inward, later clamped to at
 * least 48 dp.
 */
private const val BRIGHTNESS_DOCK_STRIP_TRACK_FRACTION = 0.52f
private const val BRIGHTNESS_DOCK_STRIP_OUTER_PAD_DP = 4
private const val BRIGHTNESS_DOCK_STRIP_FILL_ACTIVE_W_DP = 14
private const val BRIGHTNESS_DOCK_STRIP_CORNER_DP = 3
private const val BRIGHTNESS_DOCK_CONTENT_Y_NUDGE_DP = 0
/**
 * Length of the fill widen and narrow animation on touch down and release.
 */
private const val BRIGHTNESS_DOCK_STRIP_FILL_WIDTH_ANIM_MS = 160L

/**
 * Returns a white rounded rectangle whose top two corners use topCornerPx and whose bottom two use
 * bottomCornerPx, so only the top edge of a partial fill changes shape.
 */
private fun brightnessFillBackground(topCornerPx: Float, bottomCornerPx: Float): GradientDrawable =
    GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        // GradientDrawable takes x and y radius pairs in the order top-left, top-right,
        // bottom-right, bottom-left, so the first four values round the top edge.
        cornerRadii = floatArrayOf(
            topCornerPx, topCornerPx,
            topCornerPx, topCornerPx,
            bottomCornerPx, bottomCornerPx,
            bottomCornerPx, bottomCornerPx
        )
        setColor(Color.WHITE)
    }

/**
 * Replaces the fill's background with a new drawable sized for the current fill height, so it must
 * run again each time the height changes.
 */
private fun SidebarOverlayService.applyBrightnessFillCorners(fillView: View, fillHeightPx: Int, trackHeightPx: Int) {
    val (top, bottom) = levelFillCornerRadiiPx(
        fillHeightPx,
        trackHeightPx,
        dp(BRIGHTNESS_TRACK_CORNER_DP).toFloat(),
        dp(BRIGHTNESS_FILL_PARTIAL_TOP_CORNER_DP).toFloat()
    )
    fillView.background = brightnessFillBackground(top, bottom)
}

/**
 * Animates the standalone dock's fill height from its current layout height to targetH over 120
 * ms, and reshapes the corners on each frame.
 */
private fun SidebarOverlayService.animateBrightnessDockFill(
    fillView: View,
    lp: FrameLayout.LayoutParams,
    targetH: Int,
    trackH: Int
) {
    val minH = brightnessMinFillHeightPx()
    // Clamps the start to the minimum fill height, so an unset or too small layout height still
    // starts from a height where the icon fits.
    val startH = lp.height.coerceAtLeast(minH)
    // Skips the animation when already at the target, so an equal update does not cancel an
    // animation that is running.
    if (startH == targetH) return
    // Only one fill animation runs at a time; the new one starts from the height the cancelled one
    // reached.
    brightnessDockFillAnimator?.cancel()
    brightnessDockFillAnimator = ValueAnimator.ofInt(startH, targetH).apply {
        duration = 120L
        interpolator = PathInterpolator(0.22f, 0.9f, 0.18f, 1f)
        addUpdateListener { anim ->
            lp.height = (anim.animatedValue as Int).coerceAtLeast(minH)
            // Setting layoutParams again is what asks for a new layout, since changing lp.height
            // alone does not.
            fillView.layoutParams = lp
            applyBrightnessFillCorners(fillView, lp.height, trackH)
        }
        start()
    }
}

/** Fill never shrinks below the icon plus its bottom padding. */
private fun SidebarOverlayService.brightnessMinFillHeightPx(): Int =
    (dp(BRIGHTNESS_ICON_DP) + dp(BRIGHTNESS_ICON_PAD_DP)).coerceAtLeast(dp(4))

/** Extra dock width taken by the brightness strip (old dock: strip plus gap). */
fun SidebarOverlayService.brightnessDockModeExtraWidthPx(): Int {
    // Mode off means no extra width. The classic dock adds the gap and the 14 dp strip; the new
    // dock adds 28 dp only while its shell layout is active.
    if (!brightnessDockModeEnabled) return 0
    return if (useOldDock) {
        brightnessDockClassicHorizontalGapPx() + brightnessDockClassicStripWidthPx()
    } else {
        if (!brightnessDockNewShellLayoutActive()) 0
        else dp(BRIGHTNESS_DOCK_MODE_WIDTH_EXTRA_DP)
    }
}

/**
 * Extra width and height the new dock's shell gains when brightness mode is on, used in the size
 * helpers above and below.
 */
private const val BRIGHTNESS_DOCK_MODE_WIDTH_EXTRA_DP = 28
private const val BRIGHTNESS_DOCK_MODE_HEIGHT_EXTRA_DP = 44

/**
 * The classic gap is 8 dp only when brightness mode and the old dock are both on; the
 * container-end and tools gaps below return this same value.
 */
fun SidebarOverlayService.brightnessDockClassicHorizontalGapPx(): Int =
    if (brightnessDockModeEnabled && useOldDock) dp(BRIGHTNESS_DOCK_CLASSIC_HORIZONTAL_GAP_DP) else 0

fun SidebarOverlayService.brightnessDockClassicContainerEndGapPx(): Int =
    brightnessDockClassicHorizontalGapPx()

fun SidebarOverlayService.brightnessDockClassicToolsGapPx(): Int =
    brightnessDockClassicHorizontalGapPx()

private fun SidebarOverlayService.brightnessDockClassicStripWidthPx(): Int =
    dp(BRIGHTNESS_DOCK_STRIP_FILL_ACTIVE_W_DP)

/**
 * True only for the new dock with brightness mode on and the panel expanded or in one of the
 * expand, collapse or morph transitions.
 */
fun SidebarOverlayService.brightnessDockNewShellLayoutActive(): Boolean {
    if (!brightnessDockModeEnabled || useOldDock) return false
    return expanded || expandedTransitioning || hsuiUnifiedShellMorphActive ||
        newDockExpandMorphActive || newDockCollapseMorphOut
}

fun SidebarOverlayService.brightnessDockShowsInlineStrip(): Boolean {
    if (!brightnessDockNewShellLayoutActive()) return false
    /** Hidden while the unified shell collapses. */
    if (hsuiUnifiedShellCollapseOut) return false
    return true
}

fun SidebarOverlayService.brightnessDockStripGapPx(): Int =
    if (brightnessDockModeEnabled && !useOldDock) dp(BRIGHTNESS_DOCK_STRIP_GAP_DP) else 0

fun SidebarOverlayService.expandedDockPillWidthPxForMorph(): Int =
    expandedDockPillWidthPx()

fun SidebarOverlayService.expandedDockOverlayHeightPxForMorph(): Int =
    newDockExpandedOverlayHeightPx()

/**
 * Slot width adds the app-library extra width on top of the pill width below; both add 28 dp for
 * the new brightness dock.
 */
fun SidebarOverlayService.hsuiRightCollapsedSlotWidthPx(): Int {
    val brightnessExtra = if (brightnessDockModeEnabled && !useOldDock) dp(BRIGHTNESS_DOCK_MODE_WIDTH_EXTRA_DP) else 0
    return dp(expandedWidthDp) + brightnessExtra + newAppLibraryExtraWidthPx()
}

fun SidebarOverlayService.hsuiRightCollapsedPillWidthPx(): Int {
    val brightnessExtra = if (brightnessDockModeEnabled && !useOldDock) dp(BRIGHTNESS_DOCK_MODE_WIDTH_EXTRA_DP) else 0
    return dp(expandedWidthDp) + brightnessExtra
}

fun SidebarOverlayService.hsuiRightCollapsedPillHeightPx(): Int {
    // The long dock gets no extra height; with the new dock and brightness mode it is 44 dp.
    val brightnessExtra = if (brightnessDockModeEnabled && !useOldDock && !useLongDock) {
        dp(BRIGHTNESS_DOCK_MODE_HEIGHT_EXTRA_DP)
    } else {
        0
    }
    return expandedHeightEstimatePx() + brightnessExtra
}

/**
 * Checks run in order, so the mode and old-dock check comes before the long-dock and shell-layout
 * checks; the height is added only when all three pass.
 */
fun SidebarOverlayService.brightnessDockModeExtraHeightPx(): Int =
    when {
        !brightnessDockModeEnabled || useOldDock -> 0
        useLongDock -> 0
        !brightnessDockNewShellLayoutActive() -> 0
        else -> dp(BRIGHTNESS_DOCK_MODE_HEIGHT_EXTRA_DP)
    }

fun SidebarOverlayService.brightnessDockContentYNudgePx(): Int =
    if (brightnessDockModeEnabled && !useOldDock && !useLongDock) {
        dp(BRIGHTNESS_DOCK_CONTENT_Y_NUDGE_DP)
    } else {
        0
    }

fun SidebarOverlayService.brightnessDockModeContentHeightPx(): Int {
    if (brightnessDockModeEnabled && !useOldDock) {
        return expandedHeightEstimatePx()
    }
    return expandedHeightEstimatePx()
}

/**
 * Builds the standalone dock: dock, then shell with background and contentRoot, then slider
 * wrapper, then track stack with grey track and white fill holding the icon. It stores contentRoot
 * for later slider updates and attaches its own drag handler. The oldLp argument is not read here.
 */
fun SidebarOverlayService.buildBrightnessDock(oldLp: FrameLayout.LayoutParams? = null): FrameLayout {
    val dockW = dp(if (useOldDock) BRIGHTNESS_DOCK_CLASSIC_WIDTH_DP else BRIGHTNESS_DOCK_WIDTH_DP)
    val dockH = dp(if (useOldDock) BRIGHTNESS_DOCK_CLASSIC_HEIGHT_DP else BRIGHTNESS_DOCK_HEIGHT_DP)
    val trackW = dp(if (useOldDock) BRIGHTNESS_CLASSIC_TRACK_W_DP else BRIGHTNESS_TRACK_W_DP)
    // Classic track height is the dock height less 18 dp padding at top and bottom, at least 72
    // dp. For a 148 px dock with 1 px per dp this gives 148 - 36 = 112.
    val insetTrackH = if (useOldDock) {
        (dockH - 2 * dp(BRIGHTNESS_CLASSIC_TRACK_V_PAD_DP)).coerceAtLeast(dp(72))
    } else {
        /** Track spans the channel between its top and bottom edges. */
        val slideTop = (dockH * (BRIGHTNESS_CHANNEL_TOP_VP / BRIGHTNESS_CHANNEL_VIEWPORT_H)).roundToInt()
        // The channel constants are scaled to the dock height. For a 268 px dock, the top is
        // 268*36/153 ≈ 63, the bottom is 268*33/153 ≈ 58 and the track is 268-63-58 = 147, never
        // below 64 dp.
        val slideBottom = (dockH * ((BRIGHTNESS_CHANNEL_VIEWPORT_H - BRIGHTNESS_CHANNEL_BOTTOM_VP) / BRIGHTNESS_CHANNEL_VIEWPORT_H)).roundToInt()
        (dockH - slideTop - slideBottom).coerceAtLeast(dp(64))
    }
    // Bottom margin that lifts the new dock's slider above the channel's bottom edge by 4 dp more.
    // In the 268 px example it is 58 + 4 = 62.
    val sliderWrapperBottomPx = if (useOldDock) 0 else {
        val bottom = (dockH * ((BRIGHTNESS_CHANNEL_VIEWPORT_H - BRIGHTNESS_CHANNEL_BOTTOM_VP) / BRIGHTNESS_CHANNEL_VIEWPORT_H)).roundToInt()
        bottom + dp(BRIGHTNESS_SLIDER_LIFT_DP)
    }
    val cornerPx = dp(BRIGHTNESS_TRACK_CORNER_DP).toFloat()
    val edgeInsetPx = if (useOldDock) 0 else dp(BRIGHTNESS_DOCK_STRIP_OUTER_PAD_DP)

    // Sets the first fill height; drag start values are kept in variables the touch listener
    // captures, one set per built dock.
    val brightnessFraction = getSystemBrightnessFraction()
    var dragStartY = 0f
    var fractionAtDragStart = brightnessFraction

    val dock = FrameLayout(this).apply {
        layoutParams = FrameLayout.LayoutParams(dockW, dockH).apply {
            // Horizontal side and vertical anchor come from toolDockLayoutGravity; the top margin
            // is cleared.
            gravity = toolDockLayoutGravity()
            topMargin = 0
        }
        clipChildren = true
        clipToPadding = true
        elevation = dp(6).toFloat()
        isClickable = true
        isFocusable = true
        // The whole dock is the drag surface: moving up raises brightness and moving down lowers
        // it, relative to where the finger went down.
        setOnTouchListener { view, ev ->
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    brightnessDockTouchActive = true
                    dragStartY = ev.rawY
                    // Starts from the shown fraction, which may be a value still held from a drag,
                    // so a new drag does not jump to the system value.
                    fractionAtDragStart = currentBrightnessDisplayFraction()
                    // Stops the parent and the overlay root from taking the gesture while the
                    // finger drags.
                    view.parent?.requestDisallowInterceptTouchEvent(true)
                    overlayRoot?.requestDisallowInterceptTouchEvent(true)
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    // rawY falls as the finger moves up, so a positive delta means brighter.
                    val dragDelta = dragStartY - ev.rawY
                    // Uses the measured stack height when laid out and the computed track height
                    // before the first layout, so the divisor is never zero.
                    val trackH = (brightnessDockContentView?.findViewWithTag<FrameLayout>("brightness_track_stack")
                        ?.height?.takeIf { it > 0 }) ?: insetTrackH
                    // Example: a 30 px upward drag on a 147 px track is about 0.204; from 0.5 this
                    // gives 0.704, which becomes level round(179.5) = 180.
                    val deltaFrac = dragDelta / trackH
                    val nextFrac = (fractionAtDragStart + deltaFrac).coerceIn(0f, 1f)
                    // Holds the finger's fraction so the fill follows the finger and not the
                    // system level rounded to 255 steps.
                    brightnessUiFraction = nextFrac
                    updateBrightnessSlider(animate = false)
                    // The current level is read before writing, both to compare rounding and to
                    // decide on haptics afterwards.
                    val beforeFrac = getSystemBrightnessFraction()
                    val beforeLevel = (beforeFrac * 255f).roundToInt()
                    // The target level is kept between 1 and 255, so a drag to the bottom never
                    // writes 0.
                    val targetLevel = (nextFrac * 255f).roundToInt().coerceIn(1, 255)
                    /** A small drag that rounds to the current level still moves it by one step. */
                    val appliedLevel = if (targetLevel == beforeLevel) {
                        when {
                            // If the target rounds to the current level but the drag passed this
                            // threshold, the level moves one step in the drag's direction, unless
                            // it is already at 255 or 1.
                            deltaFrac >= 0.0013725491f && beforeLevel < 255 -> beforeLevel + 1
                            deltaFrac <= -0.0013725491f && beforeLevel > 1 -> beforeLevel - 1
                            else -> beforeLevel
                        }
                    } else {
                        targetLevel
                    }
                    // Returns false without writing permission or on failure; in that case no
                    // haptics play but the fill still follows the finger.
                    val applied = setSystemBrightnessFraction(appliedLevel / 255f)
                    if (applied) {
                        val afterFrac = getSystemBrightnessFraction()
                        when {
                            // A real change of more than 0.001 gives a tick. Otherwise, if the
                            // level was already at 255 or at 1 and the drag pushes further, it is
                            // treated as hitting the end.
                            abs(afterFrac - beforeFrac) > 0.001f ->
                                view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                            (appliedLevel >= 255 && beforeLevel >= 255) || (appliedLevel <= 1 && beforeLevel <= 1) -> {
                                // The end feedback (vibration, reject or long-press haptic, and a
                                // shake) runs at most once every 600 ms, so holding past the end
                                // does not repeat it on each move event.
                                if (SystemClock.uptimeMillis() > brightnessBoundaryHapticUntilMs) {
                                    brightnessBoundaryHapticUntilMs = SystemClock.uptimeMillis() + 600L
                                    vibrateDevice()
                                    // REJECT is available from API 30; older versions use
                                    // LONG_PRESS.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                        view.performHapticFeedback(HapticFeedbackConstants.REJECT)
                                    } else {
                                        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                                    }
                                    shakeBrightnessDock()
                                }
                            }
                        }
                    }
                    // Redraws the fill after the write and haptics, still at the held finger
                    // fraction.
                    updateBrightnessSlider(animate = false)
                    true
                }
                // On release or cancel the held fraction is cleared, so the shown value returns to
                // the system level and the fill animates there.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    brightnessDockTouchActive = false
                    brightnessUiFraction = null
                    view.parent?.requestDisallowInterceptTouchEvent(false)
                    overlayRoot?.requestDisallowInterceptTouchEvent(false)
                    updateBrightnessSlider(animate = true)
                    true
                }
                else -> false
            }
        }
    }

    val contentRoot = FrameLayout(this).apply {
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        isClickable = false
        clipChildren = true
        clipToPadding = true
    }

    // The shell's tag lets the dock helpers find it; its first child is the shared dock
    // background.
    val dockShell = FrameLayout(this).apply {
        tag = "tool_dock_shell"
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        clipChildren = true
        clipToPadding = true
        addView(this@buildBrightnessDock.createToolDockShellBackground(R.drawable.ic_overlay_expanded_vol))
    }
    // contentRoot is added after the background so the slider draws on top of it.
    dockShell.addView(contentRoot)
    dock.addView(dockShell)
    // updateBrightnessSlider and the move handler search this view for the stack's tag; until it
    // is set, slider updates do nothing.
    brightnessDockContentView = contentRoot

    // The stack's size is fixed to the track width and computed height; its measured height is
    // later the trackH for drag and fill calculations.
    val stack = FrameLayout(this).apply {
        tag = "brightness_track_stack"
        layoutParams = FrameLayout.LayoutParams(trackW, insetTrackH).apply {
            gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
        }
        clipChildren = true
        clipToPadding = true
    }

    val track = View(this).apply {
        tag = "brightness_track"
        isClickable = false
        background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = cornerPx
            setColor(Color.parseColor("#505050"))
        }
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
    }

    // The minimum is the icon plus its padding, capped at the track height so the clamp range
    // below stays valid on very short tracks.
    val fillMinH = brightnessMinFillHeightPx().coerceAtMost(insetTrackH)
    // Example: fraction 0.3 on a 147 px track gives 44 px, kept between that minimum and 147.
    val fillStartH = (brightnessFraction * insetTrackH).toInt().coerceIn(fillMinH, insetTrackH)
    val fill = FrameLayout(this).apply {
        tag = "brightness_fill"
        isClickable = false
        // Pivot is at the fill's bottom, on its outer side for the new dock and centred for the
        // classic one.
        pivotY = insetTrackH.toFloat()
        // For the new dock the pivot sits on the screen-edge side: right when dockRight, left
        // otherwise.
        pivotX = if (useOldDock) trackW / 2f else if (dockRight) trackW.toFloat() else 0f
        clipChildren = true
        clipToPadding = true
        applyBrightnessFillCorners(this, fillStartH, insetTrackH)
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            fillStartH
        ).apply {
            gravity = Gravity.BOTTOM
        }
    }

    // The icon is a child of the fill and sits at its bottom, so it moves with the fill and the
    // minimum height keeps it inside.
    val sliderIcon = ImageView(this).apply {
        tag = "brightness_icon"
        isClickable = false
        setImageResource(R.drawable.ic_overlay_brightness)
        scaleType = ImageView.ScaleType.FIT_CENTER
        setColorFilter(Color.parseColor("#111111"), PorterDuff.Mode.SRC_IN)
        layoutParams = FrameLayout.LayoutParams(
            dp(BRIGHTNESS_ICON_DP),
            dp(BRIGHTNESS_ICON_DP)
        ).apply {
            gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
            bottomMargin = dp(BRIGHTNESS_ICON_PAD_DP)
        }
    }

    fill.addView(sliderIcon)
    stack.addView(track)
    stack.addView(fill)
    // The wrapper is as large as the track: centred in the classic dock, and in the new dock
    // placed at the bottom on the edge side with the lift margin and a 4 dp edge inset.
    val sliderInset = FrameLayout(this).apply {
        layoutParams = FrameLayout.LayoutParams(trackW, insetTrackH).apply {
            gravity = if (useOldDock) {
                Gravity.CENTER
            } else {
                Gravity.BOTTOM or if (dockRight) Gravity.END else Gravity.START
            }
            if (!useOldDock) {
                bottomMargin = sliderWrapperBottomPx
                marginEnd = if (dockRight) edgeInsetPx else 0
                marginStart = if (!dockRight) edgeInsetPx else 0
            }
        }
    }
    sliderInset.addView(stack)
    contentRoot.addView(sliderInset)

    return dock
}

/**
 * Returns the top and bottom corner radii of the fill. The bottom always matches the track's
 * corner; the top is the smaller partial radius until the fill is within 1 px of full.
 */
private fun levelFillCornerRadiiPx(
    fillHeightPx: Int,
    trackHeightPx: Int,
    trackCornerPx: Float,
    partialTopCornerPx: Float
): Pair<Float, Float> {
    // Example: with a 147 px track, fills of 146 or 147 px count as full and get the full track
    // radius, so the top blends into the track's rounded end.
    val isAtOrNearFull = trackHeightPx > 0 && fillHeightPx >= trackHeightPx - 1
    val topRadius = when {
        isAtOrNearFull -> trackCornerPx
        // The partial top radius is never larger than the track's corner.
        partialTopCornerPx > trackCornerPx -> trackCornerPx
        else -> partialTopCornerPx
    }
    return topRadius to trackCornerPx
}

/**
 * Builds the inline strip in the expanded dock: a 14 dp container with a 6 dp grey track and a 10
 * dp white fill. Dragging it writes system brightness directly, and it widens the fill while
 * pressed.
 */
fun SidebarOverlayService.buildExpandedDockBrightnessStrip(
    iconSizePx: Int,
    stripH: Int,
    anchorOnOuterBezel: Boolean = false,
    anchorOnClassicInward: Boolean = false
): FrameLayout {
    val trackW = dp(BRIGHTNESS_DOCK_STRIP_TRACK_W_DP)
    val fillW = dp(BRIGHTNESS_DOCK_STRIP_FILL_W_DP)
    val stripW = dp(BRIGHTNESS_DOCK_STRIP_FILL_ACTIVE_W_DP)
    val cornerPx = dp(BRIGHTNESS_DOCK_STRIP_CORNER_DP).toFloat()
    // The fill's corner is the track's corner scaled by width, 10*3/6 = 5 in dp terms, and never
    // less than the track's corner.
    val scaledCornerPx = fillW.toFloat() * cornerPx / trackW.toFloat()
    val minFillCornerPx = if (scaledCornerPx >= cornerPx) scaledCornerPx else cornerPx
    // Classic-inward uses the whole strip height, at least 24 dp. Otherwise the height is 52% of
    // stripH, between 48 dp and stripH less 24 dp. For example, a 200 px strip gives 104 px; an 80
    // px strip gives 42, which is raised to 48.
    val trackH = if (anchorOnClassicInward) {
        stripH.coerceAtLeast(dp(24))
    } else {
        (stripH * BRIGHTNESS_DOCK_STRIP_TRACK_FRACTION).roundToInt()
            .coerceIn(dp(48), (stripH - dp(24)).coerceAtLeast(dp(48)))
    }
    // Offset from the anchored edge: 4 dp on the outer bezel, the icon size plus the strip gap
    // next to the icons, and none for classic-inward.
    val stripGapPx = brightnessDockStripGapPx()
    /** Distance of the strip from the dock edge it is anchored to. */
    val stripOffsetPx = if (!anchorOnClassicInward) {
        if (anchorOnOuterBezel) {
            dp(BRIGHTNESS_DOCK_STRIP_OUTER_PAD_DP)
        } else {
            (iconSizePx + stripGapPx).coerceAtLeast(0)
        }
    } else {
        0
    }
    // As with the dock, the drag start values are per-strip variables captured by the listener
    // below.
    val brightnessFraction = getSystemBrightnessFraction()
    var dragStartY = 0f
    var fractionAtDragStart = brightnessFraction
    // Not clipped, so the fill can widen past the 6 dp track within the 14 dp container without
    // being cut off.
    val container = FrameLayout(this).apply {
        tag = "expanded_dock_brightness_strip"
        // Classic-inward fills the parent's width at stripH; the other modes are 14 dp wide,
        // centred vertically, with the offset as a margin on the dock's side.
        layoutParams = if (anchorOnClassicInward) {
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, stripH)
        } else {
            FrameLayout.LayoutParams(stripW, stripH).apply {
                gravity = (if (dockRight) Gravity.END else Gravity.START) or Gravity.CENTER_VERTICAL
                if (dockRight) {
                    marginEnd = stripOffsetPx
                } else {
                    marginStart = stripOffsetPx
                }
            }
        }
        // A non-zero nudge moves the strip down with translationY; for the old dock or the long
        // dock the nudge is 0.
        val nudge = brightnessDockContentYNudgePx()
        if (nudge != 0) translationY = nudge.toFloat()
        clipChildren = false
        clipToPadding = false
        isClickable = true
        isFocusable = true
    }
    // The track container carries the tag that refreshExpandedDockBrightnessStrip uses to find it,
    // and its height is the trackH used by the drag.
    val trackContainer = FrameLayout(this).apply {
        tag = "brightness_dock_strip_track"
        layoutParams = FrameLayout.LayoutParams(stripW, trackH).apply {
            gravity = if (anchorOnClassicInward) {
                (if (dockRight) Gravity.END else Gravity.START) or Gravity.TOP
            } else {
                Gravity.CENTER
            }
        }
        clipChildren = false
        clipToPadding = false
    }
    val track = View(this).apply {
        isClickable = false
        background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = cornerPx
            setColor(Color.parseColor("#505050"))
        }
        layoutParams = FrameLayout.LayoutParams(trackW, FrameLayout.LayoutParams.MATCH_PARENT).apply {
            gravity = Gravity.CENTER_HORIZONTAL
        }
    }
    // The strip's minimum fill is 8 dp, capped at the track height; the strip has no icon to make
    // room for.
    val fillMinH = dp(8).coerceAtMost(trackH)
    val fillStartH = (trackH * brightnessFraction).toInt().coerceIn(fillMinH, trackH)
    val fill = View(this).apply {
        tag = "brightness_dock_strip_fill"
        isClickable = false
        background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = minFillCornerPx
            setColor(Color.WHITE)
        }
        layoutParams = FrameLayout.LayoutParams(
            fillW,
            fillStartH
        ).apply {
            gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
        }
    }
    trackContainer.addView(track)
    trackContainer.addView(fill)
    container.addView(trackContainer)

    // Sets the fill height clamped to the minimum and to trackH, with no animation.
    fun applyFillHeight(heightPx: Int) {
        val h = heightPx.coerceIn(fillMinH, trackH)
        (fill.layoutParams as FrameLayout.LayoutParams).apply {
            height = h
            fill.layoutParams = this
        }
    }

    var fillWidthAnimator: ValueAnimator? = null
    /** Widens the fill while dragging and narrows it back on release. */
    fun animateFillWidth(targetW: Int) {
        // The start width is at least the resting 10 dp; the method returns when already at the
        // target.
        val params = fill.layoutParams as FrameLayout.LayoutParams
        val startW = params.width.coerceAtLeast(fillW)
        if (startW == targetW) return
        // Cancelling before restarting lets a quick press and release reverse the animation from
        // its current width.
        fillWidthAnimator?.cancel()
        fillWidthAnimator = ValueAnimator.ofInt(startW, targetW).apply {
            duration = BRIGHTNESS_DOCK_STRIP_FILL_WIDTH_ANIM_MS
            interpolator = PathInterpolator(0.22f, 0.9f, 0.18f, 1f)
            addUpdateListener { anim ->
                val w = anim.animatedValue as Int
                (fill.layoutParams as FrameLayout.LayoutParams).apply {
                    width = w
                    fill.layoutParams = this
                }
                (fill.background as? GradientDrawable)?.cornerRadius = (w * cornerPx / trackW).coerceAtLeast(cornerPx)
            }
            start()
        }
    }

    // Unlike the standalone dock, this strip keeps no held fraction; the fill follows the finger
    // directly and the system value is written on each move.
    container.setOnTouchListener { view, ev ->
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                dragStartY = ev.rawY
                // Each drag starts from the system value, not from the drawn fill height.
                fractionAtDragStart = getSystemBrightnessFraction()
                view.parent?.requestDisallowInterceptTouchEvent(true)
                animateFillWidth(stripW)
                true
            }
            MotionEvent.ACTION_MOVE -> {
                val dragDelta = dragStartY - ev.rawY
                // Upward drag increases the fraction: dragDelta/trackH is added to the start value
                // and clamped to 0..1.
                val nextFrac = (dragDelta / trackH + fractionAtDragStart).coerceIn(0f, 1f)
                applyFillHeight((trackH * nextFrac).toInt())
                val beforeFrac = getSystemBrightnessFraction()
                // setSystemBrightnessFraction rounds and clamps to a level from 1 to 255 before
                // writing.
                val applied = setSystemBrightnessFraction(nextFrac)
                // A tick plays only when the written level actually changed the setting by more
                // than 0.001.
                if (applied && abs(getSystemBrightnessFraction() - beforeFrac) > 0.001f) {
                    view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                }
                true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                view.parent?.requestDisallowInterceptTouchEvent(false)
                // On release the fill snaps to the system value, which can differ from the finger
                // position because of rounding or a failed write.
                applyFillHeight((trackH * getSystemBrightnessFraction()).toInt())
                animateFillWidth(fillW)
                true
            }
            else -> false
        }
    }
    return container
}

/**
 * Maps the system SCREEN_BRIGHTNESS level from 0..255 to 0..1, clamped; this read does not look at
 * the brightness mode.
 */
fun SidebarOverlayService.getSystemBrightnessFraction(): Float =
    try {
        (Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS) / 255f)
            .coerceIn(0f, 1f)
    } catch (_: Exception) {
        // If the setting can't be read, 0.5 is shown so the controls still draw a middle fill.
        0.5f
    }

fun SidebarOverlayService.isBrightnessSliderUiActive(): Boolean =
    isBrightnessDockUiActive()

/**
 * Active when the dock view exists, is marked visible or is animating, so it stays true during
 * show and hide transitions.
 */
fun SidebarOverlayService.isBrightnessDockUiActive(): Boolean =
    brightnessDockView != null || brightnessDockVisible || brightnessDockTransitioning

/**
 * Writes a fraction as a whole level from 1 to 255; for example 0.704 becomes round(179.5) = 180,
 * and 0 becomes 1.
 */
fun SidebarOverlayService.setSystemBrightnessFraction(frac: Float): Boolean {
    val level = (frac.coerceIn(0f, 1f) * 255).roundToInt().coerceIn(1, 255)
    // Settings.System.canWrite is false until the app is granted the write-settings permission;
    // then nothing is written and false is returned.
    if (!Settings.System.canWrite(this)) return false
    return try {
        // The mode is set to manual first so the written level becomes the manual screen
        // brightness and is not left to adaptive brightness.
        Settings.System.putInt(
            contentResolver,
            Settings.System.SCREEN_BRIGHTNESS_MODE,
            Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
        )
        Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, level)
        true
    } catch (_: Exception) {
        false
    }
}

/**
 * Shakes the dock up and down by 4 dp with shrinking swings over 300 ms; it does nothing if no
 * dock exists.
 */
private fun SidebarOverlayService.shakeBrightnessDock() {
    val dock = brightnessDockView ?: return
    dock.animate().cancel()
    // Any running view animation is cancelled and the offset reset first, so the shake starts from
    // rest and ends at 0.
    dock.translationY = 0f
    val shakeAmplitudePx = dp(4).toFloat()
    ObjectAnimator.ofFloat(
        dock, "translationY",
        0f, -shakeAmplitudePx, shakeAmplitudePx, -shakeAmplitudePx * 0.6f, shakeAmplitudePx * 0.6f, -shakeAmplitudePx * 0.3f, shakeAmplitudePx * 0.3f, 0f
    ).apply {
        duration = 300
        interpolator = LinearInterpolator()
        start()
    }
}

/**
 * Shows the standalone dock in place of the expanded panel or the collapsed edge bar. The classic
 * dock waits for the panel or edge bar to finish leaving before it is built; the new dock is built
 * right away and animates in at the same time.
 */
fun SidebarOverlayService.showBrightnessDock() {
    // Builds and stores the dock, then attaches it once the modal window is ready and animates it
    // in. The end callback clears the transitioning flag and syncs the edge bar, gesture exclusion
    // and fill.
    fun finishAttachBrightnessDock(
        sourceExpandedLp: FrameLayout.LayoutParams?,
        deferExpandedPanelWindowUpdate: Boolean = false
    ) {
        // The vertical anchor is read from the live window before building, so the new dock lines
        // up with the window as it is now.
        captureToolDockVerticalAnchorFromLiveWindow()
        val dock = buildBrightnessDock(sourceExpandedLp)
        brightnessDockView = dock
        if (!deferExpandedPanelWindowUpdate) {
            updateOverlayWindowWidth()
        }
        val settleH = dock.layoutParams.height
        // Only the classic dock gets a top screen Y, computed from its settled height.
        attachToolDockAfterModalWindowReady(
            dock,
            if (useOldDock) dockTopScreenYpx(settleH) else null
        ) {
            // The new dock animates in over 480 ms; the classic dock passes null for the duration.
            animateToolDockIn(dock, !useOldDock, false, if (useOldDock) null else 480L) {
                brightnessDockTransitioning = false
                hideEdgeBarForMediaController()
                applyCollapsedGestureExclusion()
                updateBrightnessSlider(false)
                if (!expandedTransitioning) updateOverlayWindowWidth()
            }
        }
    }

    // Returns without an overlay root; if a dock already exists a second one is not built.
    val root = overlayRoot ?: return
    if (brightnessDockView != null) return
    hideVolumeSliderWindowImmediately()
    if (audioFlowDockView != null) hideAudioFlowDockImmediately()
    // The service's layoutParams must exist, or the dock is not shown; this check comes after the
    // volume and audio-flow docks have already been hidden.
    layoutParams ?: return
    dockEditHintView?.visibility = View.GONE

    // fromExpanded must be worked out before expanded is set to false, since it reads that flag.
    val sourcePanel = expandedPanel
    val fromExpanded = expanded || expandedTransitioning ||
        (sourcePanel != null && sourcePanel.parent == root && sourcePanel.visibility == View.VISIBLE)
    prepareToolDockVerticalAnchor(fromExpanded)
    expanded = false

    // Both flags are set before any animation, so isBrightnessDockUiActive is already true while
    // the panel leaves.
    brightnessDockVisible = true
    brightnessDockTransitioning = true

    // The slide-out applies only when the panel is attached to this root; a detached panel uses
    // the edge-bar path below.
    if (sourcePanel != null && sourcePanel.parent == root) {
        hideEdgeBarForMediaController()
        expandedTransitioning = true
        val sourceLp = sourcePanel.layoutParams as? FrameLayout.LayoutParams
        if (useOldDock) {
            animateExpandedPanelSlideOutForToolDock(sourcePanel) {
                expandedTransitioning = false
                updateOverlayWindowWidth()
                finishAttachBrightnessDock(sourceLp)
            }
        } else {
            // For the new dock the slide-out callback updates the window width, so the call below
            // passes true to skip a second width update while the panel is still leaving.
            animateExpandedPanelSlideOutForToolDock(sourcePanel) {
                expandedTransitioning = false
                updateOverlayWindowWidth()
            }
            finishAttachBrightnessDock(sourceLp, true)
        }
        return
    }
    // Without an attached panel, any panel is hidden and the collapsed edge bar animates away.
    expandedPanel?.visibility = View.GONE
    expandedTransitioning = false

    if (useOldDock) {
        animateCollapsedEdgeBarHide { finishAttachBrightnessDock(null) }
        return
    }
    animateCollapsedEdgeBarHide()
    finishAttachBrightnessDock(null)
}

/**
 * On screen off, stops drags and fill and dock animations and gives touch interception back to the
 * root; the dock stays attached.
 */
fun SidebarOverlayService.pauseBrightnessDockForScreenOff() {
    if (brightnessDockView == null) return
    brightnessDockTouchActive = false
    brightnessUiFraction = null
    brightnessDockFillAnimator?.cancel()
    brightnessDockView?.let { cancelToolDockAnimation(it) }
    overlayRoot?.requestDisallowInterceptTouchEvent(false)
}

/**
 * On screen on, resets the dock and its shell to full opacity, no offset and scale 1, because an
 * animation cancelled at screen off may have left them partway.
 */
fun SidebarOverlayService.restoreBrightnessDockAfterScreenOn() {
    val dock = brightnessDockView ?: return
    val root = overlayRoot ?: return
    brightnessDockTouchActive = false
    brightnessDockTransitioning = false
    brightnessDockVisible = true
    brightnessUiFraction = null
    cancelToolDockAnimation(dock)
    dock.alpha = 1f
    dock.translationX = 0f
    dock.translationY = 0f
    dock.scaleX = 1f
    dock.scaleY = 1f
    val shell = toolDockShell(dock)
    shell.scaleX = 1f
    shell.scaleY = 1f
    shell.translationX = 0f
    shell.translationY = 0f
    shell.alpha = 1f
    root.alpha = 1f
    // Width, positions and the fill are updated from the current state. Gesture exclusion is
    // posted so it runs after the coming layout pass.
    updateOverlayWindowWidth()
    repositionToolDockViews()
    updateBrightnessSlider(animate = false)
    root.post {
        applyCollapsedGestureExclusion()
    }
}

/**
 * The dock is hidden for this case only when no brightness dock UI is active.
 */
fun SidebarOverlayService.prepareBrightnessForOemHide() {
    if (isBrightnessDockUiActive()) return
    hideBrightnessSliderWindowImmediately()
}

/** Drops the dock reference when its view is no longer attached to a window. */
fun SidebarOverlayService.purgeOrphanedBrightnessSliderIfDetached() {
    // Only a dock that is no longer attached is cleared; an attached dock is left as is.
    val dock = brightnessDockView ?: return
    if (dock.isAttachedToWindow) return
    brightnessDockView = null
    brightnessDockContentView = null
    brightnessDockVisible = false
    brightnessDockTransitioning = false
    updateEdgeBarVisibilityForBrightnessSlider()
}

fun SidebarOverlayService.hideBrightnessSliderWindow() {
    hideBrightnessDock()
}

/**
 * Tears the dock down at once with no exit animation, and resets every dock flag and reference.
 */
fun SidebarOverlayService.hideBrightnessSliderWindowImmediately() {
    // Returns and keeps everything when the dock UI is active and
    // SidebarOverlayService.shouldBypassVolumeKeys() returns true.
    val keepBrightnessState = isBrightnessDockUiActive() && SidebarOverlayService.shouldBypassVolumeKeys()
    if (keepBrightnessState) return
    brightnessDockFillAnimator?.cancel()
    // Checked before the flags are cleared, so we know whether a dock was present or still in
    // flight.
    val hadOverlay = brightnessDockView != null || brightnessDockVisible || brightnessDockTransitioning
    val root = overlayRoot
    val dock = brightnessDockView
    if (dock != null) {
        cancelToolDockAnimation(dock)
        removeToolDockWindow()
    }
    // The generation counter goes up only when something was showing, so a hide call with no dock
    // leaves it unchanged.
    if (hadOverlay) brightnessDockUiGeneration++
    brightnessDockView = null
    brightnessDockContentView = null
    brightnessDockVisible = false
    brightnessDockTransitioning = false
    brightnessDockTouchActive = false
    brightnessUiFraction = null
    brightnessDockModalTouchCapture = false
    // After a real dock, the edge bar is fully restored; otherwise only its visibility is synced.
    if (hadOverlay) {
        restoreEdgeBarAfterBrightnessDock()
    } else {
        updateEdgeBarVisibilityForBrightnessSlider()
    }
}

/**
 * Animated hide. A dock that was never attached or is already detached goes through the immediate
 * path, since it has no window to animate.
 */
fun SidebarOverlayService.hideBrightnessDock() {
    val dock = brightnessDockView
    if (dock == null || !dock.isAttachedToWindow) {
        hideBrightnessSliderWindowImmediately()
        return
    }
    // Without an overlay root the call returns and the dock state stays as it is.
    if (overlayRoot == null) return
    brightnessDockUiGeneration++
    brightnessDockTransitioning = true
    brightnessDockVisible = false
    brightnessDockFillAnimator?.cancel()
    // When the exit animation ends it removes the window, clears the anchor and restores the edge
    // bar.
    animateToolDockOut(dock) {
        removeToolDockWindow()
        // The references are cleared only if they still point to this dock, so a dock shown again
        // during the exit animation is kept.
        if (brightnessDockView === dock) {
            brightnessDockView = null
            brightnessDockContentView = null
        }
        brightnessUiFraction = null
        brightnessDockTouchActive = false
        brightnessDockModalTouchCapture = false
        clearToolDockVerticalAnchor()
        restoreEdgeBarAfterBrightnessDock()
    }
}

/**
 * Acts as a toggle: a second call while the dock exists hides it.
 */
fun SidebarOverlayService.beginBrightnessFromOverlay() {
    if (brightnessDockView != null) {
        hideBrightnessDock()
        return
    }
    // A new dock is not started during a dock or panel transition, or while any other tool overlay
    // exists.
    if (brightnessDockTransitioning || expandedTransitioning ||
        coinFlipOverlayView != null || mediaControllerDockView != null ||
        compassDockView != null || torchDockView != null ||
        audioFlowDockView != null
    ) return
    showBrightnessDock()
}

/**
 * Sets the standalone dock's fill from currentBrightnessDisplayFraction; it returns quietly if any
 * tagged view is missing.
 */
fun SidebarOverlayService.updateBrightnessSlider(animate: Boolean = true) {
    val root = brightnessDockContentView ?: return
    val stack = root.findViewWithTag<FrameLayout>("brightness_track_stack") ?: return
    val fill = stack.findViewWithTag<FrameLayout>("brightness_fill") ?: return
    val lp = fill.layoutParams as? FrameLayout.LayoutParams ?: return
    val frac = currentBrightnessDisplayFraction()
    // Before layout the stack height is 0, so it is raised to 4 dp to keep the clamp range below
    // valid.
    val trackH = stack.height.coerceAtLeast(dp(4))
    val minFillH = brightnessMinFillHeightPx()
    // Example: frac 0.5 on a 147 px stack gives 73 px, kept between min(icon minimum, trackH) and
    // trackH.
    val targetFillH = (trackH * frac).toInt().coerceIn(minFillH.coerceAtMost(trackH), trackH)
    // Animates only when not touching, so a drag is never slowed by an animation; touch updates
    // cancel any running animation and set the height directly.
    if (!brightnessDockTouchActive && animate) {
        animateBrightnessDockFill(fill, lp, targetFillH, trackH)
    } else {
        brightnessDockFillAnimator?.cancel()
        lp.height = targetFillH
        fill.layoutParams = lp
        applyBrightnessFillCorners(fill, targetFillH, trackH)
    }
}

/**
 * Redraws the inline strip's fill height from the system level, for example after the level
 * changes while the expanded dock is open.
 */
fun SidebarOverlayService.refreshExpandedDockBrightnessStrip() {
    val panel = expandedPanel ?: return
    val strip = panel.findViewWithTag<FrameLayout>("expanded_dock_brightness_strip") ?: return
    val track = strip.findViewWithTag<FrameLayout>("brightness_dock_strip_track") ?: return
    val fill = track.findViewWithTag<View>("brightness_dock_strip_fill") ?: return
    val lp = fill.layoutParams as? FrameLayout.LayoutParams ?: return
    // An unmeasured track counts as 4 dp, so the 8 dp minimum is capped to 4 and the clamp stays
    // valid.
    val trackH = track.height.coerceAtLeast(dp(4))
    val minFillH = dp(8).coerceAtMost(trackH)
    lp.height = (getSystemBrightnessFraction() * trackH).toInt().coerceIn(minFillH, trackH)
    // The width is raised to the resting 10 dp only if smaller; a fill that is wider because of a
    // drag is left wide.
    if (lp.width < dp(BRIGHTNESS_DOCK_STRIP_FILL_W_DP)) {
        lp.width = dp(BRIGHTNESS_DOCK_STRIP_FILL_W_DP)
    }
    fill.layoutParams = lp
}

/**
 * The held drag fraction wins; without one, the system level is shown.
 */
fun SidebarOverlayService.currentBrightnessDisplayFraction(): Float =
    brightnessUiFraction ?: getSystemBrightnessFraction()

/**
 * Returns true when the touch falls outside the dock's box on screen; without a dock it returns
 * false. Edge points count as inside.
 */
fun SidebarOverlayService.isTouchOutsideBrightnessDock(ev: MotionEvent): Boolean {
    val dock = brightnessDockView ?: return false
    val loc = IntArray(2)
    dock.getLocationOnScreen(loc)
    // Compares screen coordinates, so ev must give raw positions that match getLocationOnScreen.
    val left = loc[0]
    val top = loc[1]
    val inside = ev.rawX >= left && ev.rawX <= left + dock.width &&
        ev.rawY >= top && ev.rawY <= top + dock.height
    return !inside
}

/**
 * Hides and disables the collapsed edge bar while the dock UI is active; otherwise it restores the
 * bar if it looks removed.
 */
fun SidebarOverlayService.updateEdgeBarVisibilityForBrightnessSlider() {
    val strip = collapsedStrip ?: return
    if (isBrightnessDockUiActive()) {
        strip.animate().cancel()
        strip.visibility = View.GONE
        strip.alpha = 0f
        strip.translationX = 0f
        strip.scaleX = 1f
        strip.scaleY = 1f
        strip.isEnabled = false
        return
    }
    // A bar that is visible and at least half opaque is left alone; only a hidden or faded bar is
    // restored.
    val removed = strip.visibility != View.VISIBLE || strip.alpha < 0.5f
    if (!removed) return
    strip.visibility = View.VISIBLE
    strip.alpha = 1f
    strip.translationX = 0f
    strip.scaleX = 1f
    strip.scaleY = 1f
    strip.isEnabled = true
    strip.isClickable = true
    // The overlay's touch listener is attached again if it exists, so the restored bar responds to
    // gestures.
    overlayTouchListener?.let { strip.setOnTouchListener(it) }
}

/**
 * Shows or hides the inline strip to match the current mode; pill defaults to the expanded panel.
 */
fun SidebarOverlayService.syncExpandedDockBrightnessStripVisibility(pill: View? = expandedPanel) {
    // During the unified-shell morph the stabilizer below sets the strip's visibility and scale,
    // so this sync is skipped.
    if (hsuiUnifiedShellMorphActive) return
    val root = pill as? ViewGroup ?: return
    val strip = root.findViewWithTag<View>("expanded_dock_brightness_strip") ?: return
    // For the old dock the strip shows only while expanded with brightness mode on; the new dock
    // uses brightnessDockShowsInlineStrip.
    if (useOldDock) {
        if (brightnessDockModeEnabled && expanded) {
            strip.visibility = View.VISIBLE
            strip.alpha = 1f
            strip.scaleX = 1f
            strip.scaleY = 1f
        } else {
            strip.visibility = View.GONE
            strip.alpha = 0f
            strip.scaleX = 1f
            strip.scaleY = 1f
        }
        return
    }
    if (brightnessDockShowsInlineStrip()) {
        strip.visibility = View.VISIBLE
        strip.alpha = 1f
        strip.scaleX = 1f
        strip.scaleY = 1f
    } else {
        strip.visibility = View.GONE
        strip.alpha = 0f
        strip.scaleX = 1f
        strip.scaleY = 1f
    }
}

/**
 * Fades the strip with the expand icons during a slide. Near zero it becomes INVISIBLE, so it
 * keeps its space in layout but is not drawn.
 */
fun SidebarOverlayService.applyHsuiBrightnessStripSlideFade(pill: View, slideProgress: Float) {
    if (!brightnessDockModeEnabled || useOldDock) return
    val strip = pill.findViewWithTag<View>("expanded_dock_brightness_strip") ?: return
    // Progress is clamped to 0..1 and given with a scale of 1, so only the slide progress sets the
    // alpha.
    val alpha = hsuiExpandIconFadeAlpha(slideProgress.coerceIn(0f, 1f), 1f)
    if (alpha <= 0.01f) {
        strip.visibility = View.INVISIBLE
        strip.alpha = 0f
    } else {
        strip.visibility = View.VISIBLE
        strip.alpha = alpha
    }
}

/** Counter-scales the strip so it keeps its size while the shell is scaled during the morph. */
fun SidebarOverlayService.applyHsuiUnifiedShellBrightnessStripStabilizer(
    pill: View,
    shellScaleX: Float,
    shellScaleY: Float,
    morphT: Float,
    morphActive: Boolean
) {
    // Only for the new dock with brightness mode on; other modes leave the strip untouched.
    if (!brightnessDockModeEnabled || useOldDock) return
    val strip = pill.findViewWithTag<View>("expanded_dock_brightness_strip") ?: return
    // Outside the morph the strip's state follows brightnessDockShowsInlineStrip, with scale reset
    // to 1.
    if (!morphActive) {
        if (brightnessDockShowsInlineStrip()) {
            strip.visibility = View.VISIBLE
            strip.alpha = 1f
            strip.scaleX = 1f
            strip.scaleY = 1f
        } else {
            strip.visibility = View.GONE
            strip.alpha = 0f
            strip.scaleX = 1f
            strip.scaleY = 1f
        }
        return
    }
    // The alpha depends on both the morph progress and the shell's horizontal scale.
    val alpha = hsuiExpandIconFadeAlpha(morphT, shellScaleX)
    if (alpha <= 0.01f) {
        strip.visibility = View.INVISIBLE
        strip.alpha = 0f
        strip.scaleX = 1f
        strip.scaleY = 1f
        return
    }
    strip.visibility = View.VISIBLE
    strip.alpha = alpha
    // Shell scale is floored at 0.08, so the counter-scale is at most 12.5x. For example a shell
    // at 0.5 gives the strip a scale of 2.
    val sx = shellScaleX.coerceAtLeast(0.08f)
    val sy = shellScaleY.coerceAtLeast(0.08f)
    strip.scaleX = 1f / sx
    strip.scaleY = 1f / sy
    // Pivot is on the screen-edge side, using the 28 dp extra width before layout; pivotY is the
    // vertical centre, or the pill's centre if the strip is unmeasured.
    val w = if (strip.width > 0) strip.width.toFloat() else dp(BRIGHTNESS_DOCK_MODE_WIDTH_EXTRA_DP).toFloat()
    strip.pivotX = if (dockRight) w else 0f
    strip.pivotY = (if (strip.height > 0) strip.height else pill.height) / 2f
}

/**
 * Makes the strip fully visible at scale 1 after a morph, in new-dock brightness mode only.
 */
fun SidebarOverlayService.resetHsuiUnifiedShellBrightnessStrip(pill: View) {
    if (!brightnessDockModeEnabled || useOldDock) return
    val strip = pill.findViewWithTag<View>("expanded_dock_brightness_strip") ?: return
    strip.visibility = View.VISIBLE
    strip.alpha = 1f
    strip.scaleX = 1f
    strip.scaleY = 1f
}

/**
 * Decides whether the shell uses the brightness pouch drawable: never for one icon or with
 * brightness mode off.
 */
fun SidebarOverlayService.useHsuiBrightnessPouchShellDrawable(iconCount: Int): Boolean {
    // The old dock and the new dock without the unified shell both depend on whether the new shell
    // layout is active. The new dock with the unified shell always uses the drawable.
    if (iconCount == 1 || !brightnessDockModeEnabled) return false
    if (useOldDock) return brightnessDockNewShellLayoutActive()
    if (shouldUseHsuiUnifiedShell()) return true
    return brightnessDockNewShellLayoutActive()
}
