/*
 * Builds and drives a narrow overlay dock for a countdown timer: a scrollable minute picker while
 * the timer is in setup, and a minutes/seconds readout with a play/pause capsule while it runs or
 * is paused. showTimerDock closes other docks, slides the expanded panel out or hides the
 * collapsed edge bar, and then has showTimerDockFinishAttach build the tree with buildTimerDock
 * and animate it in. hideTimerDock and hideTimerDockImmediately take it down again. Views are
 * found again later by string tags such as "timer_controls" and "timer_picker_scroll", so the tags
 * set in buildTimerDock and the lookups elsewhere must stay in step. Shared state lives in
 * SidebarOverlayService fields such as timerPickerMinutes, timerDockStopRevealed,
 * timerDockStartAnimating and timerDockTransitioning, which the touch, scroll and animation
 * callbacks read and write.
 */
package com.brivotix.app.overlay

import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.OvershootInterpolator
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.brivotix.app.R
import com.brivotix.app.SidebarOverlayService
import java.io.File
import java.util.Locale
import kotlin.math.abs
import kotlin.math.hypot

/**
 * Dock height for the default layout; the CLASSIC constants below replace these values when
 * useOldDock is set.
 */
private const val TIMER_DOCK_HEIGHT_DP = 240
/**
 * Top and bottom insets of the picker ScrollView in the default layout; the larger bottom inset
 * leaves room for the play/pause capsule.
 */
private const val TIMER_DOCK_CONTENT_TOP_DP = 58
private const val TIMER_DOCK_CONTENT_BOTTOM_DP = 96
private const val TIMER_DOCK_CLASSIC_HEIGHT_DP = 172
private const val TIMER_DOCK_CLASSIC_CONTENT_TOP_DP = 12
private const val TIMER_DOCK_CLASSIC_CONTENT_BOTTOM_DP = 48
/**
 * Top margin of the run digits in the classic layout; the default layout reuses
 * TIMER_DOCK_WIDTH_DP for this margin and for the capsule's bottom margin.
 */
private const val TIMER_DOCK_CLASSIC_RUN_TOP_DP = 28
private const val TIMER_DOCK_CLASSIC_PLAY_BOTTOM_DP = 12
/**
 * Width of the default dock; the classic dock takes expandedWidthDp instead.
 */
private const val TIMER_DOCK_WIDTH_DP = 62

/**
 * Height of one picker row's TextView; it also sizes the square play/pause ImageView.
 */
private const val TIMER_PICKER_ROW_H_DP = 26
private const val TIMER_PICKER_TEXT_SP = 18f

// Keeps the picker content at least as tall as the scroll viewport.
private fun syncTimerPickerColumnMinHeight(scroll: ScrollView, column: FrameLayout) {
    // The viewport excludes padding and is clamped at 0, so an unmeasured scroll view gives 0 and
    // leaves the minimum height untouched.
    val viewportH = (scroll.height - scroll.paddingTop - scroll.paddingBottom).coerceAtLeast(0)
    // Writes only on change, because setting minimumHeight requests a layout and this runs from a
    // layout-change listener, which would otherwise keep re-triggering.
    if (viewportH > 0 && column.minimumHeight != viewportH) {
        column.minimumHeight = viewportH
    }
}

/**
 * Scale of the row nearest the viewport center; rows further away shrink toward
 * TIMER_PICKER_MIN_SCALE.
 */
private const val TIMER_PICKER_SELECTED_SCALE = 1.14f
private const val TIMER_PICKER_MIN_SCALE = 0.84f
/**
 * Extra space above and below each row inside its slot; also the horizontal margin of the picker
 * and the run digits.
 */
private const val TIMER_PICKER_SLOT_BLEED_DP = 4
/**
 * Scrolling must stay quiet this long before the picker snaps to the centered minute.
 */
private const val TIMER_PICKER_SNAP_IDLE_MS = 90L
/**
 * Horizontal swipe distance that reveals or hides the stop action; also reused as the capsule
 * corner radius and the seconds line's entry offset.
 */
private const val TIMER_SWIPE_REVEAL_DP = 14
private const val TIMER_PLAY_PAUSE_OUT_MS = 90L
private const val TIMER_PLAY_PAUSE_IN_MS = 180L
/**
 * Start-transition timing: the picker fades out over 240 ms, and the run panel starts 70 ms in and
 * lasts 340 ms, with each digit line delayed a further 45 ms.
 */
private const val TIMER_START_PICKER_OUT_MS = 240L
private const val TIMER_START_RUN_IN_DELAY_MS = 70L
private const val TIMER_START_RUN_IN_MS = 340L
private const val TIMER_START_ROW_PULSE_MS = 110L
private const val TIMER_START_DIGIT_STAGGER_MS = 45L

/**
 * Easing for the incoming run panel: a fast start that settles gently.
 */
private val timerStartRunInInterpolator = PathInterpolator(0.22f, 0.88f, 0.12f, 1f)
/**
 * Easing for the outgoing picker: a slow start that speeds up as it leaves.
 */
private val timerStartPickerOutInterpolator = PathInterpolator(0.42f, 0f, 0.9f, 0.35f)

private fun timerPickerRowHeightPx(service: SidebarOverlayService): Int {
    return service.dp(TIMER_PICKER_ROW_H_DP)
}

/**
 * A slot is the row plus bleed on both sides, e.g. 26 + 2 × 4 = 34 dp.
 */
private fun timerPickerSlotHeightPx(service: SidebarOverlayService): Int {
    return timerPickerRowHeightPx(service) + (2 * service.dp(TIMER_PICKER_SLOT_BLEED_DP))
}

/**
 * Padding put above and below the picker column so the first and last slots can reach the viewport
 * center; e.g. a 300 px scroll with 100 px slots gives 100 px.
 */
private fun timerPickerCenterPaddingPx(service: SidebarOverlayService, scroll: ScrollView, slotH: Int): Int {
    return (scroll.height - slotH).coerceAtLeast(0) / 2
}

/**
 * Each slot holds its digit TextView as child 0; anything else yields null.
 */
private fun timerPickerRowIn(service: SidebarOverlayService, slot: FrameLayout): TextView? {
    return slot.getChildAt(0) as? TextView
}

/**
 * Yields null for an index out of range or a child that is not a FrameLayout.
 */
private fun timerPickerSlotAt(service: SidebarOverlayService, column: LinearLayout, index: Int): FrameLayout? {
    return column.getChildAt(index) as? FrameLayout
}

/**
 * Pulls the selected minute into the normalized range; e.g. range 21..40 turns a selection of 5
 * into 21.
 */
fun SidebarOverlayService.clampTimerPickerMinutes() {
    val (minM, maxM) = timerPickerRangeBounds()
    timerPickerMinutes = timerPickerMinutes.coerceIn(minM, maxM)
}

/**
 * Writes the normalized bounds back to the service fields, so later reads see ordered bounds that
 * span at most 20 minutes.
 */
fun SidebarOverlayService.timerPickerRangeBounds(): Pair<Int, Int> {
    val (minM, maxM) = clampTimerPickerRange(timerPickerRangeMin, timerPickerRangeMax)
    timerPickerRangeMin = minM
    timerPickerRangeMax = maxM
    return minM to maxM
}

/**
 * One entry per minute in the range, so the picker holds at most 20 rows.
 */
private fun SidebarOverlayService.timerPickerMinutesList(): List<Int> {
    val (minM, maxM) = timerPickerRangeBounds()
    return (minM..maxM).toList()
}

// Orders the bounds, keeps them within 1..60 and limits the range to 20 minutes.
fun SidebarOverlayService.clampTimerPickerRange(minValue: Int, maxValue: Int): Pair<Int, Int> {
    val minM = minValue.coerceIn(1, 60)
    val maxM = maxValue.coerceIn(1, 60)
    var lo = minOf(minM, maxM)
    var hi = maxOf(minM, maxM)
    val maxSpan = 20
    // Example: (50, 5) becomes lo 5, hi 50; that spans 46 minutes, so hi is cut to 5 + 20 − 1 =
    // 24, giving 5..24.
    if (hi - lo + 1 > maxSpan) {
        hi = lo + maxSpan - 1
        if (hi > 60) {
            hi = 60
            lo = hi - maxSpan + 1
        }
    }
    return lo to hi
}

/**
 * Copies the font from a raw resource into the cache directory once, loads it from that file and
 * caches it on service.timerDockTypeface; any failure returns null and nothing is cached, so the
 * next call tries again.
 */
private fun loadTimerDockTypeface(service: SidebarOverlayService): Typeface? {
    service.timerDockTypeface?.let { return it }
    return try {
        val file = File(service.cacheDir, "timer_dock_formula.otf")
        // A missing or zero-length file triggers the copy; an existing non-empty file is reused as
        // it is.
        if (!file.exists() || file.length() <= 0L) {
            try {
                service.resources.openRawResource(R.raw.formula_thin_code).use { input ->
                    file.outputStream().use { output -> input.copyTo(output) }
                }
            } catch (e: Exception) {
                // Deleting the partly written file keeps the next call from treating it as a
                // complete font.
                file.delete()
                throw e
            }
        }
        Typeface.createFromFile(file).also { service.timerDockTypeface = it }
    } catch (_: Exception) {
        null
    }
}

/**
 * Builds one line of the run readout; the tag lets updateTimerDockDisplay and
 * animateTimerStartFromPicker find it later.
 */
private fun buildTimerDigitLine(
    service: SidebarOverlayService,
    typeface: Typeface?,
    tag: String,
    text: String,
    textSp: Float,
): TextView {
    return TextView(service).apply {
        this.tag = tag
        this.text = text
        textSize = textSp
        setTextColor(service.overlayToolIconTint())
        gravity = Gravity.CENTER
        includeFontPadding = false
        // With a null typeface the TextView keeps its default font.
        if (typeface != null) this.typeface = typeface
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }
}

/**
 * Builds the whole tree: root, then shell with its background, then controls holding the setup
 * panel (scroll, column, scrollContent), the run panel and the capsule. Both panels are always
 * built, and inSetup only picks which one starts visible.
 */
fun SidebarOverlayService.buildTimerDock(oldLp: FrameLayout.LayoutParams? = null): FrameLayout {
    val service = this
    // Every size below is picked by useOldDock, so the classic and default docks share one tree
    // with different dimensions.
    val dockHeightDp = if (service.useOldDock) TIMER_DOCK_CLASSIC_HEIGHT_DP else TIMER_DOCK_HEIGHT_DP
    val dockHeight = service.dp(dockHeightDp)
    val dockWidth = if (service.useOldDock) service.dp(service.expandedWidthDp) else service.dp(TIMER_DOCK_WIDTH_DP)
    val contentTopDp = if (service.useOldDock) TIMER_DOCK_CLASSIC_CONTENT_TOP_DP else TIMER_DOCK_CONTENT_TOP_DP
    val contentBottomDp = if (service.useOldDock) TIMER_DOCK_CLASSIC_CONTENT_BOTTOM_DP else TIMER_DOCK_CONTENT_BOTTOM_DP
    // In the default layout both the run-digits top margin and the capsule bottom margin equal the
    // 62 dp dock width.
    val runLayoutTopDp = if (service.useOldDock) TIMER_DOCK_CLASSIC_RUN_TOP_DP else TIMER_DOCK_WIDTH_DP
    val playPauseBottomDp = if (service.useOldDock) TIMER_DOCK_CLASSIC_PLAY_BOTTOM_DP else TIMER_DOCK_WIDTH_DP
    val root = FrameLayout(service).apply {
        layoutParams = FrameLayout.LayoutParams(dockWidth, dockHeight).apply {
            gravity = service.toolDockLayoutGravity()
            topMargin = 0
            bottomMargin = 0
            marginEnd = 0
            marginStart = 0
        }
        setPadding(0, 0, 0, 0)
        clipChildren = true
        clipToPadding = true
    }
    val shell = FrameLayout(service).apply {
        tag = "tool_dock_shell"
        layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        clipChildren = true
        clipToPadding = true
        addView(service.createToolDockShellBackground())
    }

    val controls = FrameLayout(service).apply {
        tag = "timer_controls"
        layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        clipChildren = true
        clipToPadding = true
    }
    shell.addView(controls)
    val typeface = loadTimerDockTypeface(service)
    // updateTimerDockDisplay later flips these panel visibilities as the timer state changes.
    val inSetup = service.isTimerSetupMode()

    val setupPanel = FrameLayout(service).apply {
        tag = "timer_setup_panel"
        layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        visibility = if (inSetup) View.VISIBLE else View.GONE
        clipChildren = true
        clipToPadding = true
    }
    val scroll = ScrollView(service).apply {
        tag = "timer_picker_scroll"
        layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        ).apply {
            // Insets keep the picker clear of the dock's top area and of the capsule at the
            // bottom.
            topMargin = dp(contentTopDp)
            bottomMargin = dp(contentBottomDp)
            marginStart = dp(TIMER_PICKER_SLOT_BLEED_DP)
            marginEnd = dp(TIMER_PICKER_SLOT_BLEED_DP)
        }
        isVerticalScrollBarEnabled = false
        isHorizontalScrollBarEnabled = false
        overScrollMode = View.OVER_SCROLL_NEVER
        // Unclipped so the centered row, scaled up to 1.14×, can draw past its slot.
        clipChildren = false
        clipToPadding = false
        isFillViewport = true
        isHapticFeedbackEnabled = service.hapticsEnabled
    }
    // Plain wrapper whose minimumHeight is synced to the viewport; scrollContent inside it holds
    // the slots and carries the range-key tag.
    val column = FrameLayout(service).apply {
        layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
        clipChildren = false
    }
    val scrollContent = LinearLayout(service).apply {
        tag = "timer_picker_column"
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        clipChildren = false
        layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
    }
    column.addView(scrollContent)
    scroll.addView(column)
    setupPanel.addView(scroll)
    // Clamped before populating, so the minute the picker scrolls to exists among the rows.
    service.clampTimerPickerMinutes()
    populateTimerPickerColumn(service, scroll, scrollContent, typeface)
    // The posted call runs once the scroll view has been laid out and has a real height; the
    // listener keeps the height in sync after later resizes.
    scroll.post { syncTimerPickerColumnMinHeight(scroll, column) }
    scroll.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
        syncTimerPickerColumnMinHeight(scroll, column)
    }
    controls.addView(setupPanel)

    val runLayout = LinearLayout(service).apply {
        tag = "timer_run_panel"
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        visibility = if (inSetup) View.GONE else View.VISIBLE
    }
    // Shows the remaining time when positive, otherwise the full duration; e.g. an idle timer
    // gives 0 remaining, so timerDurationMs is shown.
    val displayMs = service.timerDockRemainingMs().takeIf { it > 0L } ?: service.timerDurationMs
    val runDigitsColumn = LinearLayout(service).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply {
            topMargin = dp(runLayoutTopDp)
            marginStart = dp(TIMER_PICKER_SLOT_BLEED_DP)
            marginEnd = dp(TIMER_PICKER_SLOT_BLEED_DP)
        }
    }
    runDigitsColumn.addView(
        buildTimerDigitLine(
            service,
            typeface,
            "timer_minutes",
            service.timerDockMinutesText(displayMs),
            34f,
        ),
    )
    val secondsLine = buildTimerDigitLine(
        service,
        typeface,
        "timer_seconds",
        service.timerDockSecondsText(displayMs),
        34f,
    )
    (secondsLine.layoutParams as LinearLayout.LayoutParams).topMargin = dp(-2)
    runDigitsColumn.addView(secondsLine)
    runLayout.addView(runDigitsColumn)
    controls.addView(runLayout)

    // The icon follows the mode: play with "Start timer" in setup, otherwise play when paused and
    // pause when running. setTimerPlayPauseIcon reads contentDescription back as a state marker.
    val btn = ImageView(service).apply {
        tag = "timer_play_pause"
        layoutParams = FrameLayout.LayoutParams(dp(TIMER_PICKER_ROW_H_DP), dp(TIMER_PICKER_ROW_H_DP)).apply {
            gravity = Gravity.CENTER
        }
        scaleType = ImageView.ScaleType.FIT_CENTER
        setColorFilter(service.overlayToolIconTint(), PorterDuff.Mode.SRC_IN)
        if (inSetup) {
            contentDescription = "Start timer"
            setImageResource(R.drawable.ic_overlay_play)
        } else {
            contentDescription = if (service.timerPaused) "Play" else "Pause"
            setImageResource(
                if (service.timerPaused) R.drawable.ic_overlay_play else R.drawable.ic_overlay_pause,
            )
        }
    }
    // Touches are taken on this capsule rather than on the button, so the whole pill area
    // responds.
    val capsule = FrameLayout(service).apply {
        if (service.useOldDock) tag = "classic_dock_capsule"
        layoutParams = FrameLayout.LayoutParams(dp(44), dp(32)).apply {
            gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            bottomMargin = dp(playPauseBottomDp)
        }
        background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(TIMER_SWIPE_REVEAL_DP).toFloat()
            setColor(if (service.useOldDock) service.overlayDockCapsuleColor() else Color.parseColor("#353535"))
        }
        clipChildren = true
        clipToPadding = true
        addView(
            btn.apply {
                // The button gets fresh params of the same size as it is added to the capsule.
                layoutParams = FrameLayout.LayoutParams(
                    dp(TIMER_PICKER_ROW_H_DP),
                    dp(TIMER_PICKER_ROW_H_DP),
                ).apply { gravity = Gravity.CENTER }
            },
        )
    }
    attachTimerDockPlayPauseGestures(service, capsule, btn)
    controls.addView(capsule)
    root.addView(shell)
    return root
}

/**
 * The Ref holders keep the down point and the tracking flag across separate calls of the touch
 * lambda.
 */
private fun attachTimerDockPlayPauseGestures(service: SidebarOverlayService, pill: FrameLayout, button: ImageView) {
    val touchDownX = FloatRef(0f)
    val touchDownY = FloatRef(0f)
    val tracking = BooleanRef(false)
    val swipeRevealPx = service.dp(TIMER_SWIPE_REVEAL_DP).toFloat()
    // A touch counts as a tap only if it moves less than the platform touch slop between down and
    // up.
    val touchSlop = ViewConfiguration.get(service).scaledTouchSlop.toFloat()
    pill.setOnTouchListener { v, event ->
        onPlayPauseTouch(touchDownX, touchDownY, tracking, service, swipeRevealPx, button, touchSlop, pill, v, event)
    }
}

// A tap toggles play/pause (or stops once revealed); a swipe toward the screen center reveals stop,
// a swipe back toward the edge restores play/pause.
private fun onPlayPauseTouch(
    touchDownX: FloatRef,
    touchDownY: FloatRef,
    tracking: BooleanRef,
    service: SidebarOverlayService,
    swipeRevealPx: Float,
    btn: ImageView,
    touchSlop: Float,
    capsule: FrameLayout,
    v: View,
    event: MotionEvent,
): Boolean {
    return when (event.actionMasked) {
        // Returning true on down claims the gesture, so the capsule keeps getting MOVE and UP
        // events.
        MotionEvent.ACTION_DOWN -> {
            touchDownX.value = event.x
            touchDownY.value = event.y
            tracking.value = true
            true
        }
        MotionEvent.ACTION_MOVE -> {
            // Without a preceding down there is no start point, so the event is not consumed.
            if (!tracking.value) return false
            // Only horizontal travel counts for swipes, and dx is measured from the down point,
            // not from the last move.
            val dx = event.x - touchDownX.value
            when {
                // Example: docked right, 14 dp at 3× density is 42 px; a move 50 px left of the
                // down point reveals stop. Once revealed, this branch stays off for the rest of
                // the gesture.
                !service.timerDockStopRevealed && swipeTowardCenter(service, dx) && abs(dx) >= swipeRevealPx -> {
                    revealTimerDockStop(service, btn, capsule)
                }
                // Because dx is relative to the down point, hiding stop within the same gesture
                // needs the finger to cross back past its start by the threshold.
                service.timerDockStopRevealed && swipeTowardEdge(service, dx) && abs(dx) >= swipeRevealPx -> {
                    service.resetTimerDockPlayPauseAction(btn)
                    if (service.hapticsEnabled) {
                        v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                    }
                }
            }
            true
        }
        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
            if (!tracking.value) return false
            tracking.value = false
            // The distance includes vertical travel, so a mostly vertical drag also stops counting
            // as a tap.
            val dist = hypot(
                (event.x - touchDownX.value).toDouble(),
                (event.y - touchDownY.value).toDouble(),
            )
            // CANCEL never fires an action, and an UP after a swipe beyond slop only ends
            // tracking.
            if (event.actionMasked == MotionEvent.ACTION_UP && dist < touchSlop) {
                // With stop revealed, a tap stops the timer; otherwise it toggles.
                if (service.timerDockStopRevealed) {
                    service.stopTimerFromDock()
                } else {
                    service.toggleTimerPlayPauseFromDock(btn)
                }
                if (service.hapticsEnabled) {
                    v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                }
            }
            true
        }
        else -> false
    }
}

/**
 * Docked right, the screen center lies to the left, so moving toward it means negative dx.
 */
private fun swipeTowardCenter(service: SidebarOverlayService, dx: Float): Boolean {
    return if (service.dockRight) dx < 0f else dx > 0f
}

private fun swipeTowardEdge(service: SidebarOverlayService, dx: Float): Boolean {
    return if (service.dockRight) dx > 0f else dx < 0f
}

/**
 * Does nothing when stop is already revealed or the timer is in setup. The icon swaps at once, and
 * any running animation or offset is cleared first.
 */
private fun revealTimerDockStop(service: SidebarOverlayService, btn: ImageView, capsule: FrameLayout) {
    if (service.timerDockStopRevealed) return
    if (service.isTimerSetupMode()) return
    service.timerDockStopRevealed = true
    btn.animate().cancel()
    btn.setImageResource(R.drawable.ic_overlay_stop)
    btn.contentDescription = "Stop timer"
    btn.translationX = 0f
    if (service.hapticsEnabled) {
        capsule.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
    }
}

/**
 * Clears the stop reveal and any leftover transform, then shows the icon for timerPaused. The
 * "Stop timer" description matches neither play nor pause, so the immediate swap path in
 * setTimerPlayPauseIcon runs.
 */
fun SidebarOverlayService.resetTimerDockPlayPauseAction(button: ImageView) {
    timerDockStopRevealed = false
    button.animate().cancel()
    button.translationX = 0f
    button.scaleX = 1f
    button.scaleY = 1f
    button.alpha = 1f
    setTimerPlayPauseIcon(button, timerPaused, animate = false)
}

/**
 * Updates row visuals and timerPickerMinutes from the current scroll position without rebuilding
 * rows; returns silently when the dock or its views are absent.
 */
fun SidebarOverlayService.updateTimerPickerScrollSelection() {
    val controls = timerDockView?.findViewWithTag<FrameLayout>("timer_controls") ?: return
    val scroll = controls.findViewWithTag<ScrollView>("timer_picker_scroll") ?: return
    val column = scroll.findViewWithTag<LinearLayout>("timer_picker_column") ?: return
    val slotH = timerPickerSlotHeightPx(this)
    clampTimerPickerMinutes()
    refreshTimerPickerVisuals(this, scroll, column, slotH)
}

/**
 * Rebuilds the rows only when the column's range tag no longer matches the normalized range or the
 * column is empty; otherwise it just refreshes the visuals.
 */
fun SidebarOverlayService.refreshTimerPickerScrollColumn() {
    val controls = timerDockView?.findViewWithTag<FrameLayout>("timer_controls") ?: return
    val scroll = controls.findViewWithTag<ScrollView>("timer_picker_scroll") ?: return
    val column = scroll.findViewWithTag<LinearLayout>("timer_picker_column") ?: return
    clampTimerPickerMinutes()
    val (rmin, rmax) = timerPickerRangeBounds()
    // Same "min-max" format that populateTimerPickerColumn stores on the column's tag.
    val rangeKey = "$rmin-$rmax"
    val slotH = timerPickerSlotHeightPx(this)
    if (column.tag != rangeKey || column.childCount <= 0) {
        // Populating schedules its own post-layout padding and scroll, so nothing more is done
        // here.
        populateTimerPickerColumn(this, scroll, column, loadTimerDockTypeface(this))
        return
    }
    clampTimerPickerMinutes()
    refreshTimerPickerVisuals(this, scroll, column, slotH)
}

/**
 * Runs the same nearest-slot search as refreshTimerPickerVisuals but changes nothing; it picks the
 * row that animateTimerStartFromPicker pulses.
 */
private fun SidebarOverlayService.findCenteredTimerPickerRow(controls: FrameLayout): TextView? {
    val scroll = controls.findViewWithTag<ScrollView>("timer_picker_scroll") ?: return null
    val column = scroll.findViewWithTag<LinearLayout>("timer_picker_column") ?: return null
    timerPickerSlotHeightPx(this)
    if (column.childCount <= 0) return null
    // slot.top is measured inside the padded column at the top of the scroll content, so adding
    // scrollY puts the viewport center in the same coordinates.
    val viewportCenter = scroll.scrollY + scroll.height / 2f
    var bestIndex = 0
    var bestDist = Float.MAX_VALUE
    // When two slots tie, the earlier index wins because only a strictly smaller distance replaces
    // it.
    for (i in 0 until column.childCount) {
        val slot = timerPickerSlotAt(this, column, i) ?: continue
        val slotCenter = slot.top + slot.height / 2f
        val dist = abs(slotCenter - viewportCenter)
        if (dist < bestDist) {
            bestDist = dist
            bestIndex = i
        }
    }
    val slot = timerPickerSlotAt(this, column, bestIndex) ?: return null
    return timerPickerRowIn(this, slot)
}

// Scales and fades rows by their distance from the viewport center and selects the centered minute.
private fun refreshTimerPickerVisuals(
    service: SidebarOverlayService,
    scroll: ScrollView,
    column: LinearLayout,
    slotH: Int,
): Int {
    // With no rows, the stored minute is returned unchanged.
    if (column.childCount <= 0) return service.timerPickerMinutes
    val viewportCenter = scroll.scrollY + scroll.height / 2f
    var bestIndex = 0
    var bestDist = Float.MAX_VALUE
    for (i in 0 until column.childCount) {
        val slot = timerPickerSlotAt(service, column, i) ?: continue
        val slotCenter = slot.top + slot.height / 2f
        val dist = abs(slotCenter - viewportCenter)
        if (dist < bestDist) {
            bestDist = dist
            bestIndex = i
        }
    }
    for (i in 0 until column.childCount) {
        val slot = timerPickerSlotAt(service, column, i) ?: continue
        val rowText = timerPickerRowIn(service, slot) ?: continue
        val slotCenter = slot.top + slot.height / 2f
        val dist = abs(slotCenter - viewportCenter)
        // t is the distance in slot heights, capped at 2. Example: slotH 102 px and distance 51 px
        // give t 0.5, so scale 1.14 − 0.075 = 1.065 and alpha 1 − 0.165 = 0.835; at t 2 the scale
        // reaches 0.84.
        val t = (dist / slotH).coerceIn(0f, 2f)
        val scale = (TIMER_PICKER_SELECTED_SCALE - 0.15f * t)
            .coerceIn(TIMER_PICKER_MIN_SCALE, TIMER_PICKER_SELECTED_SCALE)
        val alpha = (1f - t * 0.33f).coerceIn(0.28f, 1f)
        // A centered pivot keeps the row centered in its slot while it scales.
        rowText.pivotX = rowText.width / 2f
        rowText.pivotY = rowText.height / 2f
        // Writes only on change, since this runs on every scroll frame.
        if (rowText.scaleX != scale) {
            rowText.scaleX = scale
            rowText.scaleY = scale
        }
        if (rowText.alpha != alpha) rowText.alpha = alpha
    }
    // Each slot's tag holds its minute as an Int; if the tag is missing, the stored minute is
    // kept.
    val selected = (timerPickerSlotAt(service, column, bestIndex)?.tag as? Int) ?: service.timerPickerMinutes
    service.timerPickerMinutes = selected
    return selected
}

/**
 * Clears the column and adds one tappable slot per minute in the range, tags the column with the
 * range key, attaches the scroll listeners, and after the next layout pads the column and jumps to
 * the selected minute.
 */
private fun populateTimerPickerColumn(
    service: SidebarOverlayService,
    scroll: ScrollView,
    column: LinearLayout,
    timerTypeface: Typeface?,
) {
    column.removeAllViews()
    val rowH = timerPickerRowHeightPx(service)
    val slotH = timerPickerSlotHeightPx(service)
    val overlayTint = service.overlayToolIconTint()
    for (m in service.timerPickerMinutesList()) {
        val digitText = TextView(service).apply {
            // Two digits with Locale.US digits, e.g. 5 becomes "05".
            text = String.format(Locale.US, "%02d", m)
            textSize = TIMER_PICKER_TEXT_SP
            gravity = Gravity.CENTER
            includeFontPadding = false
            setTextColor(overlayTint)
            if (timerTypeface != null) this.typeface = timerTypeface
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                rowH,
                Gravity.CENTER,
            )
        }
        val slot = FrameLayout(service).apply {
            // The Int minute tag is what refreshTimerPickerVisuals and scrollToTimerPickerMinute
            // read.
            tag = m
            clipChildren = false
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                slotH,
            )
            addView(digitText)
            setOnClickListener {
                selectTimerPickerMinute(service, m, scroll, column, slotH, this)
            }
        }
        column.addView(slot)
    }
    val (rmin, rmax) = service.timerPickerRangeBounds()
    column.tag = "$rmin-$rmax"
    // Seeding the last ticked minute stops the first scroll callback from ticking on the minute
    // that is already selected.
    service.timerPickerLastHapticMinute = service.timerPickerMinutes
    attachTimerPickerScrollBehavior(service, scroll, column, slotH)
    // A one-shot listener removes itself, so the padding and initial jump happen once per
    // populate, after the scroll view has its real height.
    scroll.viewTreeObserver.addOnGlobalLayoutListener(
        object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                scroll.viewTreeObserver.removeOnGlobalLayoutListener(this)
                // Example: scroll height 300 px and slotH 102 px give 99 px of padding at each
                // end.
                val pad = timerPickerCenterPaddingPx(service, scroll, slotH)
                column.setPadding(0, pad, 0, pad)
                refreshTimerPickerVisuals(service, scroll, column, slotH)
                // Jumps without animation so the dock opens already on the selected minute.
                scrollToTimerPickerMinute(service, scroll, column, service.timerPickerMinutes, slotH, smooth = false)
            }
        },
    )
}

private fun attachTimerPickerScrollBehavior(
    service: SidebarOverlayService,
    scroll: ScrollView,
    column: LinearLayout,
    slotH: Int,
) {
    scroll.isHapticFeedbackEnabled = service.hapticsEnabled
    // The listener returns false so the ScrollView still handles the drag itself; it only records
    // whether a finger is down.
    scroll.setOnTouchListener { _, event ->
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                service.timerPickerUserDragging = true
                // A pending snap is dropped so it can't pull the content away from under the
                // finger.
                service.timerPickerSnapRunnable?.let { service.mainHandler.removeCallbacks(it) }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                service.timerPickerUserDragging = false
                // After release a snap is scheduled; further fling scrolls keep rescheduling it.
                service.scheduleTimerPickerCenterSnap(scroll, column, slotH)
            }
        }
        false
    }
    // On every scroll change: refresh the visuals, tick once when the centered minute changes, and
    // push the snap back.
    scroll.setOnScrollChangeListener { _, _, _, _, _ ->
        val newMinute = refreshTimerPickerVisuals(service, scroll, column, slotH)
        if (newMinute != service.timerPickerLastHapticMinute) {
            service.timerPickerLastHapticMinute = newMinute
            if (service.hapticsEnabled) {
                scroll.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
            }
        }
        service.scheduleTimerPickerCenterSnap(scroll, column, slotH)
    }
}

// Snaps the centered minute into place once scrolling has been idle for a short while.
private fun SidebarOverlayService.scheduleTimerPickerCenterSnap(scroll: ScrollView, column: LinearLayout, slotH: Int) {
    // No snap while dragging; the UP handler schedules it on release.
    if (timerPickerUserDragging) return
    // Removing the earlier runnable debounces the snap, so it runs only 90 ms after the last
    // scroll change.
    timerPickerSnapRunnable?.let { mainHandler.removeCallbacks(it) }
    val snap = Runnable {
        // Checked again at run time in case a drag began after the runnable was posted.
        if (timerPickerUserDragging) return@Runnable
        refreshTimerPickerVisuals(this, scroll, column, slotH)
        scrollToTimerPickerMinute(this, scroll, column, timerPickerMinutes, slotH, smooth = true)
    }
    timerPickerSnapRunnable = snap
    mainHandler.postDelayed(snap, TIMER_PICKER_SNAP_IDLE_MS)
}

private fun selectTimerPickerMinute(
    service: SidebarOverlayService,
    minute: Int,
    scroll: ScrollView,
    column: LinearLayout,
    slotH: Int,
    slot: FrameLayout,
) {
    // refreshTimerPickerVisuals then recomputes timerPickerMinutes from the current scroll
    // position, so the stored value follows the centered row during the smooth scroll while the
    // target comes from minute.
    service.timerPickerMinutes = minute
    service.timerPickerLastHapticMinute = minute
    refreshTimerPickerVisuals(service, scroll, column, slotH)
    scrollToTimerPickerMinute(service, scroll, column, minute, slotH, smooth = true)
    if (service.hapticsEnabled) {
        slot.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
    }
}

private fun scrollToTimerPickerMinute(
    service: SidebarOverlayService,
    scroll: ScrollView,
    column: LinearLayout,
    minute: Int,
    slotH: Int,
    smooth: Boolean = false,
) {
    // Finds the slot by its minute tag; if no slot has that minute, nothing scrolls.
    var slotIndex = -1
    for (i in 0 until column.childCount) {
        if ((column.getChildAt(i).tag as? Int) == minute) {
            slotIndex = i
            break
        }
    }
    if (slotIndex < 0) return
    val slot = timerPickerSlotAt(service, column, slotIndex) ?: return
    // Puts the slot's center at the viewport center; e.g. slot.top 400, scroll height 300 and
    // slotH 100 give 400 − 100 = 300, clamped at 0.
    val target = (slot.top - (scroll.height - slotH) / 2).coerceAtLeast(0)
    if (smooth) scroll.smoothScrollTo(0, target) else scroll.scrollTo(0, target)
}

/**
 * Per-bound keys win when present; otherwise a single string key picks a fixed 10-minute preset,
 * and a missing or unknown value gives 1..20.
 */
fun SidebarOverlayService.readTimerPickerRangeFromPrefs(sp: SharedPreferences) {
    when {
        sp.contains("timer_picker_range_min") -> {
            timerPickerRangeMin = sp.getInt("timer_picker_range_min", 1)
            // If only the min key exists, the max falls back to 20.
            timerPickerRangeMax = sp.getInt("timer_picker_range_max", 20)
        }
        else -> {
            val (lo, hi) = when (sp.getString("timer_picker_range", null)) {
                "1-10" -> 1 to 10
                "11-20" -> 11 to 20
                "21-30" -> 21 to 30
                "31-40" -> 31 to 40
                "41-50" -> 41 to 50
                "51-60" -> 51 to 60
                else -> 1 to 20
            }
            timerPickerRangeMin = lo
            timerPickerRangeMax = hi
        }
    }
    // Normalizes whatever was read, so stored values outside 1..60 or spanning more than 20
    // minutes are corrected.
    clampTimerPickerRange(timerPickerRangeMin, timerPickerRangeMax).let { (lo, hi) ->
        timerPickerRangeMin = lo
        timerPickerRangeMax = hi
    }
}

/**
 * Hit-tests the raw screen coordinates against the dock's on-screen bounds, with edges counted as
 * inside; with no dock it reports false.
 */
fun SidebarOverlayService.isTouchOutsideTimerDock(ev: MotionEvent): Boolean {
    val dock = timerDockView ?: return false
    val loc = IntArray(2)
    dock.getLocationOnScreen(loc)
    val x = ev.rawX
    val y = ev.rawY
    val inside = x >= loc[0] && x <= loc[0] + dock.width &&
        y >= loc[1] && y <= loc[1] + dock.height
    return !inside
}

/**
 * True while a dock exists or is still animating in or out.
 */
fun SidebarOverlayService.isTimerDockUiActive(): Boolean =
    timerDockView != null || timerDockTransitioning

/**
 * Starts the timer from the picker with an animation. It is skipped if an animation is already
 * running, if not in setup, if prepareTimerFromPickerMinutes returns false or if any needed view
 * is missing. The run panel is preset hidden and offset, the centered row pulses, and
 * runTimerStartTransition follows.
 */
fun SidebarOverlayService.animateTimerStartFromPicker(playButton: ImageView) {
    if (timerDockStartAnimating) return
    if (!isTimerSetupMode()) return
    if (!prepareTimerFromPickerMinutes()) return
    val dock = timerDockView ?: return
    val controls = dock.findViewWithTag<FrameLayout>("timer_controls") ?: return
    val setupPanel = controls.findViewWithTag<View>("timer_setup_panel") ?: return
    val runPanel = controls.findViewWithTag<View>("timer_run_panel") ?: return
    val minText = controls.findViewWithTag<TextView>("timer_minutes") ?: return
    val secText = controls.findViewWithTag<TextView>("timer_seconds") ?: return
    val capsule = playButton.parent as? FrameLayout
    // The flag blocks re-entry and makes updateTimerDockDisplay return early so it can't flip
    // panels mid-animation; finishTimerStartTransition or hideTimerDock clears it.
    timerDockStartAnimating = true
    // A pending snap would scroll the picker while it fades out, so it is removed.
    timerPickerSnapRunnable?.let { mainHandler.removeCallbacks(it) }
    timerPickerUserDragging = false
    val countdownMs = timerDurationMs
    // The timer has not started yet, so the minutes come straight from the duration, e.g. 300_000
    // ms gives "05".
    minText.text = String.format(
        Locale.US,
        "%02d",
        (countdownMs / 60_000L).toInt(),
    )
    secText.text = "00"
    // Cancelling earlier animations lets the start values below stick.
    setupPanel.animate().cancel()
    runPanel.animate().cancel()
    minText.animate().cancel()
    secText.animate().cancel()
    playButton.animate().cancel()
    capsule?.animate()?.cancel()
    // The run panel becomes visible but transparent, 20 dp lower and at 0.9 scale; the digit lines
    // start 10 dp and 14 dp lower so they arrive staggered.
    runPanel.visibility = View.VISIBLE
    runPanel.alpha = 0f
    runPanel.translationY = dp(20).toFloat()
    runPanel.scaleX = 0.9f
    runPanel.scaleY = 0.9f
    minText.alpha = 0f
    minText.translationY = dp(10).toFloat()
    secText.alpha = 0f
    secText.translationY = dp(TIMER_SWIPE_REVEAL_DP).toFloat()
    val selectedRow = findCenteredTimerPickerRow(controls)
    if (selectedRow != null) {
        selectedRow.animate().cancel()
        // The base is at least 1 so the pulse always grows the row; e.g. a 1.14 scale pulses to
        // about 1.345.
        val base = selectedRow.scaleX.coerceAtLeast(1f)
        selectedRow.animate()
            .scaleX(base * 1.18f)
            .scaleY(base * 1.18f)
            .setDuration(TIMER_START_ROW_PULSE_MS)
            .withEndAction {
                runTimerStartTransition(
                    service = this,
                    playPauseBtn = playButton,
                    capsule = capsule,
                    setupPanel = setupPanel,
                    runPanel = runPanel,
                    minText = minText,
                    secText = secText,
                )
            }
            .start()
    } else {
        // With no centered row to pulse, the transition starts at once.
        runTimerStartTransition(
            service = this,
            playPauseBtn = playButton,
            capsule = capsule,
            setupPanel = setupPanel,
            runPanel = runPanel,
            minText = minText,
            secText = secText,
        )
    }
}

/**
 * Runs the start animations together: capsule squeeze and bounce, icon to pause, picker out and
 * run panel in with staggered digits. Only the run panel's end action finishes the start.
 */
private fun runTimerStartTransition(
    service: SidebarOverlayService,
    playPauseBtn: ImageView,
    capsule: FrameLayout?,
    setupPanel: View,
    runPanel: View,
    minText: TextView,
    secText: TextView,
) {
    if (service.hapticsEnabled) {
        playPauseBtn.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
    }
    if (capsule != null) {
        // The capsule shrinks to 0.9 over 70 ms (45 + 25), then overshoots back to full size over
        // 140 ms.
        capsule.animate()
            .scaleX(0.9f)
            .scaleY(0.9f)
            .setDuration(TIMER_START_DIGIT_STAGGER_MS + 25L)
            .withEndAction {
                capsule.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(140L)
                    .setInterpolator(OvershootInterpolator(2.2f))
                    .start()
            }
            .start()
    }
    // The icon shows pause right away, although the timer only starts when the run panel finishes.
    service.setTimerPlayPauseIcon(playPauseBtn, paused = false, animate = true)
    setupPanel.animate()
        .alpha(0f)
        .translationY(-service.dp(16).toFloat())
        .scaleX(0.92f)
        .scaleY(0.92f)
        .setDuration(TIMER_START_PICKER_OUT_MS)
        .setInterpolator(timerStartPickerOutInterpolator)
        .start()
    // The run panel ends at 70 + 340 = 410 ms; the minutes run 115 + 295 and the seconds 160 +
    // 250, so all three land together at 410 ms.
    runPanel.animate()
        .alpha(1f)
        .translationY(0f)
        .scaleX(1f)
        .scaleY(1f)
        .setStartDelay(TIMER_START_RUN_IN_DELAY_MS)
        .setDuration(TIMER_START_RUN_IN_MS)
        .setInterpolator(timerStartRunInInterpolator)
        .withEndAction { service.finishTimerStartTransition(setupPanel) }
        .start()
    minText.animate()
        .alpha(1f)
        .translationY(0f)
        .setStartDelay(TIMER_START_RUN_IN_DELAY_MS + TIMER_START_DIGIT_STAGGER_MS)
        .setDuration(TIMER_START_RUN_IN_MS - TIMER_START_DIGIT_STAGGER_MS)
        .setInterpolator(timerStartRunInInterpolator)
        .start()
    secText.animate()
        .alpha(1f)
        .translationY(0f)
        .setStartDelay(TIMER_START_RUN_IN_DELAY_MS + 2 * TIMER_START_DIGIT_STAGGER_MS)
        .setDuration(TIMER_START_RUN_IN_MS - 2 * TIMER_START_DIGIT_STAGGER_MS)
        .setInterpolator(timerStartRunInInterpolator)
        .start()
}

/**
 * Hides the setup panel and restores its transforms so it looks normal the next time setup is
 * shown.
 */
private fun SidebarOverlayService.finishTimerStartTransition(setupPanel: View) {
    setupPanel.visibility = View.GONE
    setupPanel.alpha = 1f
    setupPanel.translationY = 0f
    setupPanel.scaleX = 1f
    setupPanel.scaleY = 1f
    // The flag must be cleared before updateTimerDockDisplay, which returns early while it is set.
    timerDockStartAnimating = false
    startTimerInternal(timerDurationMs)
    updateTimerDockDisplay()
}

/**
 * Uses contentDescription as the state marker: "Play" means paused and "Pause" means running,
 * while "Start timer" and "Stop timer" match neither.
 */
private fun ImageView.isShowingTimerPlayPauseState(paused: Boolean): Boolean {
    return contentDescription == (if (paused) "Play" else "Pause")
}

/**
 * If the button already shows the target state, only the drawable and description are set.
 * Otherwise it swaps at once, or shrinks and fades, swaps and then grows back with an overshoot.
 */
private fun SidebarOverlayService.setTimerPlayPauseIcon(
    btn: ImageView,
    paused: Boolean,
    animate: Boolean,
) {
    val targetDrawable = if (paused) R.drawable.ic_overlay_play else R.drawable.ic_overlay_pause
    val targetDescription = if (paused) "Play" else "Pause"
    if (btn.isShowingTimerPlayPauseState(paused)) {
        btn.setImageResource(targetDrawable)
        btn.contentDescription = targetDescription
        return
    }
    if (!animate) {
        btn.animate().cancel()
        btn.scaleX = 1f
        btn.scaleY = 1f
        btn.alpha = 1f
        btn.setImageResource(targetDrawable)
        btn.contentDescription = targetDescription
        return
    }
    // Transforms are reset first so an interrupted animation starts again from full size.
    btn.animate().cancel()
    btn.scaleX = 1f
    btn.scaleY = 1f
    btn.alpha = 1f
    btn.animate()
        .scaleX(0.62f)
        .scaleY(0.62f)
        .alpha(0.35f)
        .setDuration(TIMER_PLAY_PAUSE_OUT_MS)
        .withEndAction {
            // The drawable swaps at the smallest point; the whole change takes 90 + 180 = 270 ms.
            btn.setImageResource(targetDrawable)
            btn.contentDescription = targetDescription
            btn.animate()
                .scaleX(1f)
                .scaleY(1f)
                .alpha(1f)
                .setDuration(TIMER_PLAY_PAUSE_IN_MS)
                .setInterpolator(OvershootInterpolator(2.4f))
                .start()
        }
        .start()
}

/**
 * Setup starts the animated launch, paused resumes, running pauses, and any other state starts the
 * timer directly and clears the manual-hide flag.
 */
fun SidebarOverlayService.toggleTimerPlayPauseFromDock(button: ImageView) {
    when {
        isTimerSetupMode() -> animateTimerStartFromPicker(button)
        timerPaused -> {
            resumeTimerInternal()
            setTimerPlayPauseIcon(button, paused = false, animate = true)
        }
        timerRunning -> {
            pauseTimerInternal()
            setTimerPlayPauseIcon(button, paused = true, animate = true)
        }
        else -> {
            timerDockManuallyHidden = false
            startTimerInternal()
        }
    }
}

/**
 * Does nothing when the timer is neither running nor paused.
 */
fun SidebarOverlayService.stopTimerFromDock() {
    if (!timerRunning && !timerPaused) return
    cancelTimerInternal()
}

/**
 * Syncs panel visibility, digits and the button with the timer state; it is skipped during the
 * start animation so it can't override that transition.
 */
fun SidebarOverlayService.updateTimerDockDisplay() {
    val dock = timerDockView ?: return
    if (timerDockStartAnimating) return
    val controls = dock.findViewWithTag<FrameLayout>("timer_controls") ?: return
    val setupPanel = controls.findViewWithTag<View>("timer_setup_panel")
    val runPanel = controls.findViewWithTag<View>("timer_run_panel")
    val inSetup = isTimerSetupMode()
    setupPanel?.visibility = if (inSetup) View.VISIBLE else View.GONE
    runPanel?.visibility = if (inSetup) View.GONE else View.VISIBLE
    if (inSetup) {
        val btn = controls.findViewWithTag<ImageView>("timer_play_pause") ?: return
        // A stop reveal left over in setup would make the next tap stop rather than start, so it
        // is cleared.
        timerDockStopRevealed = false
        btn.animate().cancel()
        btn.translationX = 0f
        btn.setImageResource(R.drawable.ic_overlay_play)
        btn.contentDescription = "Start timer"
        return
    }
    val minText = controls.findViewWithTag<TextView>("timer_minutes") ?: return
    val secText = controls.findViewWithTag<TextView>("timer_seconds") ?: return
    val btn = controls.findViewWithTag<ImageView>("timer_play_pause") ?: return
    val remainingMs = timerDockRemainingMs()
    minText.text = timerDockMinutesText(remainingMs)
    secText.text = timerDockSecondsText(remainingMs)
    // While stop is revealed, the stop icon stays put.
    if (!timerDockStopRevealed) {
        setTimerPlayPauseIcon(btn, timerPaused, animate = false)
    }
}

/**
 * Ends the expanded-panel transition and resizes the overlay window to match.
 */
private fun endExpandedTransitionForTimerDock(service: SidebarOverlayService) {
    service.expandedTransitioning = false
    service.updateOverlayWindowWidth()
}

/**
 * Classic path: the dock is built and attached only after the panel has slid out.
 */
private fun attachTimerDockAfterExpand(service: SidebarOverlayService, oldLp: FrameLayout.LayoutParams?) {
    endExpandedTransitionForTimerDock(service)
    service.showTimerDockFinishAttach(oldLp, sliderAnimatePlacement = false)
}

/**
 * Runs after the dock's entry animation. The window width is updated here only when no expanded
 * transition is running, because that path resizes when it ends.
 */
private fun completeTimerDockAfterShow(service: SidebarOverlayService) {
    service.timerDockTransitioning = false
    service.hideEdgeBarForMediaController()
    service.applyCollapsedGestureExclusion()
    service.updateTimerDockDisplay()
    if (!service.expandedTransitioning) {
        service.updateOverlayWindowWidth()
    }
}

/**
 * Clears timerDockView only if it still refers to this dock, so a newer dock is not dropped. Then
 * restores the edge bar according to whether a timer is still active.
 */
private fun removeTimerDock(service: SidebarOverlayService, dock: FrameLayout) {
    service.removeToolDockWindow()
    if (service.timerDockView === dock) {
        service.timerDockView = null
    }
    service.timerDockTransitioning = false
    service.clearToolDockVerticalAnchor()
    when {
        service.timerRunning || service.timerPaused ->
            service.restoreEdgeBarAfterTimerDockDismiss()
        else ->
            service.restoreEdgeBarAfterTimerDock()
    }
}

/**
 * Paused uses the frozen remaining time, running computes it live, and idle gives 0, which
 * buildTimerDock replaces with the full duration.
 */
private fun SidebarOverlayService.timerDockRemainingMs(): Long = when {
    timerPaused -> timerPausedRemainingMs
    timerRunning -> timerRemainingMs()
    else -> 0L
}

/**
 * Returns early without an overlay root or if a dock already exists. Otherwise it hides the other
 * docks, sets the vertical anchor and takes one of two paths depending on whether the expanded
 * panel is showing.
 */
fun SidebarOverlayService.showTimerDock() {
    val root = overlayRoot ?: return
    if (timerDockView != null) return
    timerDockManuallyHidden = false
    timerDockStopRevealed = false
    hideBrightnessSliderWindowImmediately()
    hideCompassDockImmediately()
    if (audioFlowDockView != null) hideAudioFlowDockImmediately()
    if (counterDockView != null) hideCounterDockImmediately()
    val panel = expandedPanel
    val panelAttached = panel != null && panel.parent == root && panel.visibility == View.VISIBLE
    prepareToolDockVerticalAnchor(
        expanded || expandedTransitioning || panelAttached,
    )
    expanded = false
    timerDockTransitioning = true
    // A pending handoff from an earlier show is dropped so it can't run against this dock.
    timerDockHandoffRunnable?.let { mainHandler.removeCallbacks(it) }
    timerDockHandoffRunnable = null

    if (panel != null && panel.parent == root && panel.visibility == View.VISIBLE) {
        hideEdgeBarForMediaController()
        expandedTransitioning = true
        val oldLp = panel.layoutParams as? FrameLayout.LayoutParams
        // The classic dock waits for the panel to slide out; the default dock attaches alongside
        // the slide. It passes sliderAnimatePlacement true so the width waits for
        // endExpandedTransitionForTimerDock.
        if (useOldDock) {
            animateExpandedPanelSlideOutForToolDock(panel) {
                attachTimerDockAfterExpand(this, oldLp)
            }
            return
        }
        animateExpandedPanelSlideOutForToolDock(panel) { endExpandedTransitionForTimerDock(this) }
        showTimerDockFinishAttach(oldLp, sliderAnimatePlacement = true)
        return
    }

    // With no visible panel the edge bar is hidden; the classic dock waits for that animation, and
    // the default one attaches alongside it.
    expandedPanel?.visibility = View.GONE
    expandedTransitioning = false
    if (useOldDock) {
        animateCollapsedEdgeBarHide {
            showTimerDockFinishAttach(null, sliderAnimatePlacement = false)
        }
        return
    }
    animateCollapsedEdgeBarHide()
    showTimerDockFinishAttach(null, sliderAnimatePlacement = false)
}

/**
 * Captures the anchor from the live window, builds and stores the dock, and animates it in once
 * the modal window is ready. The default dock passes 480L where the classic one passes null.
 */
private fun SidebarOverlayService.showTimerDockFinishAttach(
    oldLp: FrameLayout.LayoutParams?,
    sliderAnimatePlacement: Boolean,
) {
    captureToolDockVerticalAnchorFromLiveWindow()
    val dock = buildTimerDock(oldLp)
    timerDockView = dock
    // The width is set now unless an expanded slide-out will set it when it ends.
    if (!sliderAnimatePlacement) {
        updateOverlayWindowWidth()
    }
    attachToolDockAfterModalWindowReady(dock) {
        animateToolDockIn(dock, !useOldDock, false, if (useOldDock) null else 480L) {
            completeTimerDockAfterShow(this)
        }
    }
}

/**
 * Auto-shows only for an active timer with an overlay root and no manual hide. An existing dock is
 * just refreshed, and any transition or other open dock defers the show.
 */
fun SidebarOverlayService.showTimerDockIfNeeded() {
    if (!timerRunning && !timerPaused) return
    if (overlayRoot == null) return
    if (timerDockManuallyHidden) return
    if (timerDockView != null) {
        updateTimerDockDisplay()
        return
    }
    if (
        timerDockTransitioning ||
        expandedTransitioning ||
        coinFlipOverlayView != null ||
        counterDockView != null ||
        mediaControllerDockView != null ||
        compassDockView != null ||
        torchDockView != null ||
        audioFlowDockView != null
    ) {
        return
    }
    showTimerDock()
}

/**
 * Sets timerDockTransitioning, then removes the dock after its exit animation, or at once when
 * animated is false.
 */
fun SidebarOverlayService.hideTimerDock(animated: Boolean = true) {
    if (overlayRoot == null) return
    val dock = timerDockView ?: return
    timerDockHandoffRunnable?.let { mainHandler.removeCallbacks(it) }
    timerDockHandoffRunnable = null
    // Cleared here so updateTimerDockDisplay is not blocked if a start animation never reaches its
    // end.
    timerDockStartAnimating = false
    timerDockTransitioning = true
    if (!animated) {
        cancelToolDockAnimation(dock)
        removeTimerDock(this, dock)
        return
    }
    animateToolDockOut(dock) {
        removeTimerDock(this, dock)
    }
}

/**
 * Removes the window at once without animation and clears the dock state; it restores the edge bar
 * if a timer is active, otherwise it resizes the window and reapplies gesture exclusion.
 */
fun SidebarOverlayService.hideTimerDockImmediately() {
    timerDockView?.let { dock ->
        cancelToolDockAnimation(dock)
        removeToolDockWindow()
    }
    timerDockView = null
    timerDockTransitioning = false
    timerDockStartAnimating = false
    if (timerRunning || timerPaused) {
        restoreEdgeBarAfterTimerDockDismiss()
    } else {
        updateOverlayWindowWidth()
        applyCollapsedGestureExclusion()
    }
}

private class FloatRef(@JvmField var value: Float)

private class BooleanRef(@JvmField var value: Boolean)
