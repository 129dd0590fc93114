/*
 * Keeps a persisted counter clamped to 0..99 and shows it in a floating tool dock with the value
 * text above plus and minus buttons. Pressing and holding the value starts a squash, countdown and
 * celebration sequence that ends at zero. showCounterDock closes the other tool windows, collapses
 * the edge bar or slides out the expanded panel, then goes through finishAttachCounterDock, which
 * builds the view with buildCounterDock and animates it in. The service fields counterValue,
 * counterDockView, counterDockTransitioning, counterResetAnimating, counterResetAnimator and
 * counterValueHoldResetRunnable are shared by every function here. Hiding cancels any running
 * reset before the dock window is removed.
 */
package com.brivotix.app.overlay

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.brivotix.app.R
import com.brivotix.app.SidebarOverlayService
import com.brivotix.app.UiSonificationPlayer
import java.io.File
import java.io.FileOutputStream
import java.util.Locale

private const val COUNTER_BTN_GAP_DP = 22
private const val COUNTER_BTN_SIZE_DP = 18
private const val COUNTER_CLASSIC_CONTENT_BOTTOM_DP = 20
private const val COUNTER_CONTENT_BOTTOM_DP = 72
private const val COUNTER_DOCK_CLASSIC_HEIGHT_DP = 172
private const val COUNTER_DOCK_HEIGHT_DP = 272
private const val COUNTER_DOCK_WIDTH_DP = 62
/**
 * Inclusive bounds: increment stops at 99, decrement stops at 0, and values read back from
 * preferences are clamped into this range.
 */
private const val COUNTER_MAX = 99
private const val COUNTER_MIN = 0
/**
 * A touch must stay down this long on a non-zero value before the reset starts.
 */
private const val COUNTER_RESET_HOLD_MS = 450L
private const val COUNTER_VALUE_BTN_GAP_DP = 10
private const val COUNTER_VALUE_TEXT_SP = 36f

private val counterResetSquashInterpolator = PathInterpolator(0.42f, 0f, 0.90f, 0.35f)
private val counterResetCountdownInterpolator = PathInterpolator(0.25f, 0.10f, 0.15f, 1f)

/**
 * A missing key reads as 0, and an out-of-range stored value is clamped, so a stored 150 becomes
 * 99 and -3 becomes 0.
 */
fun SidebarOverlayService.readCounterValueFromPrefs() {
    counterValue = getSharedPreferences("sideplus_overlay", Context.MODE_PRIVATE)
        .getInt("counter_value", 0).coerceIn(COUNTER_MIN, COUNTER_MAX)
}

/**
 * apply() writes asynchronously. Callers set counterValue first and then call this, so the current
 * value is what gets stored.
 */
private fun SidebarOverlayService.persistCounterValue() {
    getSharedPreferences("sideplus_overlay", Context.MODE_PRIVATE).edit()
        .putInt("counter_value", counterValue).apply()
}

// Copies the bundled font into the cache dir once and loads it from there.
private fun SidebarOverlayService.loadCounterDockTypeface(): Typeface? {
    // A typeface already held in counterDockTypeface is returned before any file work. Any
    // exception returns null, and the caller then keeps the TextView's default typeface.
    return try {
        counterDockTypeface?.let { return it }
        val out = File(cacheDir, "counter_dock_formula.otf")
        // A zero-length file, such as one left by a failed copy, is written again instead of being
        // loaded.
        if (!out.exists() || out.length() <= 0L) {
            resources.openRawResource(R.raw.formula_thin_code).use { input ->
                FileOutputStream(out).use { output -> input.copyTo(output) }
            }
        }
        Typeface.createFromFile(out).also { counterDockTypeface = it }
    } catch (_: Exception) {
        null
    }
}

/**
 * Clears counterDockView only if it still refers to this dock, so a dock attached during the exit
 * animation is kept. The window width is left alone while an expanded-panel transition is running.
 */
private fun SidebarOverlayService.removeCounterDockWindow(dock: FrameLayout) {
    removeToolDockWindow()
    if (counterDockView === dock) counterDockView = null
    counterDockTransitioning = false
    clearToolDockVerticalAnchor()
    restoreEdgeBarAfterTimerDock()
    if (!expandedTransitioning) updateOverlayWindowWidth()
}

/**
 * Does nothing while a reset runs, because the countdown owns the text. Otherwise it pads to two
 * digits, so 7 shows as "07", with Locale.US fixing the digit style.
 */
fun SidebarOverlayService.updateCounterDockDisplay() {
    if (counterResetAnimating) return
    counterDockView?.findViewWithTag<TextView>("counter_value")?.text =
        String.format(Locale.US, "%02d", counterValue)
}

/**
 * Stops a pending hold, the countdown animator and any view animation, then restores every
 * transform the reset can change. The text shows counterValue as it now stands, which
 * mid-countdown is the last step reached.
 */
private fun SidebarOverlayService.cancelCounterResetAnimation() {
    counterValueHoldResetRunnable?.let { mainHandler.removeCallbacks(it) }
    counterValueHoldResetRunnable = null
    counterResetAnimator?.cancel()
    counterResetAnimator = null
    counterResetAnimating = false
    counterDockView?.findViewWithTag<TextView>("counter_value")?.let { v ->
        v.animate().cancel()
        v.scaleX = 1f
        v.scaleY = 1f
        v.alpha = 1f
        v.rotation = 0f
        v.rotationX = 0f
        v.translationY = 0f
        v.text = String.format(Locale.US, "%02d", counterValue)
    }
}

private fun SidebarOverlayService.attachCounterValueResetGesture(valueView: TextView) {
    valueView.isClickable = true
    valueView.isLongClickable = false
    valueView.contentDescription = "Counter value, press and hold to reset"
    // A large camera distance keeps the rotationX tilt of the squash from distorting the text in
    // perspective.
    valueView.cameraDistance = dp(8000).toFloat()
    // Runs after the hold delay. It does nothing if the value is already zero or a reset is in
    // progress.
    val holdReset = Runnable {
        counterValueHoldResetRunnable = null
        if (counterValue <= 0 || counterResetAnimating) return@Runnable
        valueView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        animateCounterResetToZero(valueView)
    }
    counterValueHoldResetRunnable = holdReset
    valueView.setOnTouchListener { _, event ->
        if (counterResetAnimating) return@setOnTouchListener true
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // At zero the DOWN is not consumed, so this gesture gets no further events and no
                // reset is scheduled.
                if (counterValue <= 0) return@setOnTouchListener false
                valueView.animate().cancel()
                valueView.scaleX = 1f
                valueView.scaleY = 1f
                valueView.alpha = 1f
                valueView.rotation = 0f
                valueView.animate()
                    .scaleX(0.90f)
                    .scaleY(0.90f)
                    .alpha(0.80f)
                    .setDuration(180)
                    .setInterpolator(DecelerateInterpolator())
                    .start()
                // Any earlier pending hold is removed before posting, so at most one reset
                // callback is queued.
                counterValueHoldResetRunnable?.let { mainHandler.removeCallbacks(it) }
                counterValueHoldResetRunnable = holdReset
                mainHandler.postDelayed(holdReset, COUNTER_RESET_HOLD_MS)
                true
            }
            // Lifting or cancelling before 450 ms removes the hold, so no reset happens. The view
            // then springs back from its pressed shrink unless a reset has already begun.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                counterValueHoldResetRunnable?.let { mainHandler.removeCallbacks(it) }
                counterValueHoldResetRunnable = null
                if (!counterResetAnimating) {
                    valueView.animate().cancel()
                    valueView.animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .alpha(1f)
                        .setDuration(200)
                        .setInterpolator(OvershootInterpolator(1.7f))
                        .start()
                }
                true
            }
            else -> false
        }
    }
}

/**
 * Runs a 130 ms squash first, and only when it ends starts a ValueAnimator that steps the value
 * from its current number down to zero.
 */
private fun SidebarOverlayService.animateCounterResetToZero(valueView: TextView) {
    counterResetAnimator?.cancel()
    val from = counterValue
    if (from <= 0) return
    counterResetAnimating = true
    valueView.animate().cancel()
    valueView.rotation = 0f
    valueView.rotationX = 0f
    valueView.translationY = 0f
    // Duration grows with the start value and is clamped: from 5 gives 350, raised to 360 ms; from
    // 20 gives 560 ms; from 39 upward, for example 99 giving 1666, it is capped at 820 ms.
    val countdownDuration = (from * 14L + 280L).coerceIn(360L, 820L)
    var lastValue = from
    val animator = ValueAnimator.ofInt(from, 0).apply {
        duration = countdownDuration
        interpolator = counterResetCountdownInterpolator
        addUpdateListener { anim ->
            val next = anim.animatedValue as Int
            // The animator reports the same integer on many frames. Skipping repeats makes each
            // number pulse only once.
            if (next == lastValue) return@addUpdateListener
            lastValue = next
            // counterValue follows each step, but it is written to preferences only in
            // onAnimationEnd.
            counterValue = next
            valueView.text = String.format(Locale.US, "%02d", next)
            valueView.animate().cancel()
            valueView.scaleX = 0.86f
            valueView.scaleY = 0.86f
            valueView.animate()
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(68)
                .setInterpolator(DecelerateInterpolator())
                .start()
        }
        addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // Forces the final value to 0 whatever the last frame held, stores it, and hands
                // off to the celebration. counterResetAnimating stays true until the celebration
                // finishes.
                counterResetAnimator = null
                counterValue = 0
                persistCounterValue()
                valueView.text = "00"
                finishCounterResetCelebration(valueView)
            }

            // Clears the animating flag so touches and the buttons respond again, and shows
            // whatever value the countdown had reached.
            override fun onAnimationCancel(animation: Animator) {
                counterResetAnimator = null
                counterResetAnimating = false
                valueView.text = String.format(Locale.US, "%02d", counterValue)
            }
        })
    }
    // Stored so cancelCounterResetAnimation, or a later reset, can cancel it.
    counterResetAnimator = animator
    valueView.animate()
        .scaleX(0.80f)
        .scaleY(0.50f)
        .alpha(0.50f)
        .rotationX(22f)
        .setDuration(130)
        .setInterpolator(counterResetSquashInterpolator)
        .withEndAction {
            // Tilt and alpha snap back when the squash ends, but the scale stays squashed until
            // the first countdown step sets it to 0.86.
            valueView.rotationX = 0f
            valueView.alpha = 1f
            animator.start()
        }
        .start()
}

/**
 * Pops the zero from 0.76 to 1.05 with an overshoot and then settles it at 1. Only after both
 * stages does it clear counterResetAnimating and give a confirm haptic, so input stays blocked for
 * the whole sequence.
 */
private fun SidebarOverlayService.finishCounterResetCelebration(valueView: TextView) {
    valueView.animate().cancel()
    valueView.scaleX = 0.76f
    valueView.scaleY = 0.76f
    valueView.alpha = 0.30f
    valueView.translationY = dp(5).toFloat()
    valueView.animate()
        .scaleX(1.05f)
        .scaleY(1.05f)
        .alpha(1f)
        .translationY(0f)
        .setDuration(360)
        .setInterpolator(OvershootInterpolator(1.25f))
        .withEndAction {
            valueView.animate()
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(150)
                .setInterpolator(DecelerateInterpolator())
                .withEndAction {
                    counterResetAnimating = false
                    valueView.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
                }
                .start()
        }
        .start()
}

/**
 * Ignored during a reset and at the minimum. The sound plays only when the value actually changed.
 */
private fun SidebarOverlayService.decrementCounter() {
    if (counterResetAnimating) return
    if (counterValue <= COUNTER_MIN) return
    counterValue -= 1
    persistCounterValue()
    updateCounterDockDisplay()
    UiSonificationPlayer.playOneShot(applicationContext, R.raw.decrement, 0.72f)
}

/**
 * Mirrors decrementCounter: ignored during a reset and at 99, otherwise stores, redraws and plays
 * the increment sound.
 */
private fun SidebarOverlayService.incrementCounter() {
    if (counterResetAnimating) return
    if (counterValue >= COUNTER_MAX) return
    counterValue += 1
    persistCounterValue()
    updateCounterDockDisplay()
    UiSonificationPlayer.playOneShot(applicationContext, R.raw.increment, 0.72f)
}

/**
 * Reloads the stored value first so a new dock shows the persisted count. The classic style is 172
 * dp tall, uses expandedWidthDp as its width and has a 20 dp content inset. The other style is 62
 * by 272 dp with a 72 dp inset. The views nest as dock, tagged shell with background,
 * bottom-aligned column, value slot with value text, then the add and decrement buttons.
 */
fun SidebarOverlayService.buildCounterDock(oldLp: FrameLayout.LayoutParams? = null): FrameLayout {
    readCounterValueFromPrefs()
    val totalHeight = dp(if (useOldDock) COUNTER_DOCK_CLASSIC_HEIGHT_DP else COUNTER_DOCK_HEIGHT_DP)
    val dockWidth = dp(if (useOldDock) expandedWidthDp else COUNTER_DOCK_WIDTH_DP)
    val contentBottomInset = if (useOldDock) COUNTER_CLASSIC_CONTENT_BOTTOM_DP else COUNTER_CONTENT_BOTTOM_DP
    val dock = FrameLayout(this).apply {
        layoutParams = FrameLayout.LayoutParams(dockWidth, totalHeight).apply {
            gravity = toolDockLayoutGravity()
            topMargin = 0
            bottomMargin = 0
            marginEnd = 0
            marginStart = 0
        }
        // Unclipped containers let the scale and overshoot animations draw outside the view
        // bounds.
        clipChildren = false
        clipToPadding = false
    }
    // Each button gives a tick haptic even when the counter is at its limit and the change is
    // ignored.
    fun incrementClick(icon: ImageView) {
        icon.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
        incrementCounter()
    }

    fun decrementClick(icon: ImageView) {
        icon.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
        decrementCounter()
    }

    val shell = FrameLayout(this).apply {
        tag = "tool_dock_shell"
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        )
        clipChildren = false
        clipToPadding = false
        addView(createToolDockShellBackground(R.drawable.ic_overlay_counter))
    }
    val layout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
        ).apply {
            gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
            bottomMargin = dp(contentBottomInset)
            marginStart = dp(8)
            marginEnd = dp(8)
        }
        clipChildren = false
        clipToPadding = false
    }
    val counterTypeface = loadCounterDockTypeface()
    val valueSlot = FrameLayout(this).apply {
        clipChildren = false
        clipToPadding = false
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply {
            bottomMargin = dp(COUNTER_VALUE_BTN_GAP_DP)
        }
        setPadding(0, dp(4), 0, dp(4))
    }
    val valueView = TextView(this).apply {
        // Every findViewWithTag lookup in this file finds the value text through this tag.
        tag = "counter_value"
        text = String.format(Locale.US, "%02d", counterValue)
        textSize = COUNTER_VALUE_TEXT_SP
        setTextColor(overlayToolIconTint())
        gravity = Gravity.CENTER
        includeFontPadding = false
        counterTypeface?.let { typeface = it }
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
        ).apply {
            gravity = Gravity.CENTER_HORIZONTAL
        }
    }
    // Sets up press-and-hold reset and registers this view's hold callback in
    // counterValueHoldResetRunnable.
    attachCounterValueResetGesture(valueView)
    valueSlot.addView(valueView)
    layout.addView(valueSlot)
    val addBtn = ImageView(this).apply {
        layoutParams = LinearLayout.LayoutParams(dp(COUNTER_BTN_SIZE_DP), dp(COUNTER_BTN_SIZE_DP)).apply {
            bottomMargin = dp(COUNTER_BTN_GAP_DP)
        }
        scaleType = ImageView.ScaleType.FIT_CENTER
        setImageResource(R.drawable.ic_overlay_add)
        setColorFilter(overlayToolIconTint(), PorterDuff.Mode.SRC_IN)
        isClickable = true
        isFocusable = true
        setOnClickListener { incrementClick(this) }
    }
    layout.addView(addBtn)
    val decBtn = ImageView(this).apply {
        layoutParams = LinearLayout.LayoutParams(dp(COUNTER_BTN_SIZE_DP), dp(COUNTER_BTN_SIZE_DP))
        scaleType = ImageView.ScaleType.FIT_CENTER
        setImageResource(R.drawable.ic_overlay_counter_decrement)
        setColorFilter(overlayToolIconTint(), PorterDuff.Mode.SRC_IN)
        isClickable = true
        isFocusable = true
        setOnClickListener { decrementClick(this) }
    }
    layout.addView(decBtn)
    shell.addView(layout)
    dock.addView(shell)
    return dock
}

/**
 * Captures the vertical anchor from the live window before building, so the dock takes over the
 * position already in use. The window is attached only once the modal window is ready and the dock
 * has animated in.
 */
private fun SidebarOverlayService.finishAttachCounterDock(
    restoreExpandedLayout: FrameLayout.LayoutParams?,
    fromExpandedPanel: Boolean,
) {
    captureToolDockVerticalAnchorFromLiveWindow()

    val dock = buildCounterDock(restoreExpandedLayout)
    counterDockView = dock
    // Coming from the expanded panel means its slide-out is in progress, and
    // showCounterDockExpandedDone updates the width when it ends.
    if (!fromExpandedPanel) {
        updateOverlayWindowWidth()
    }
    attachToolDockAfterModalWindowReady(dock) {
        attachDockAfterReady(dock) {
            finishAttachCounterDockAndUpdate()
        }
    }
}

/**
 * Runs once the entry animation is done. It ends the transitioning state and redraws the value in
 * case it changed during attachment.
 */
private fun SidebarOverlayService.finishAttachCounterDockAndUpdate() {
    counterDockTransitioning = false
    hideEdgeBarForMediaController()
    applyCollapsedGestureExclusion()
    updateCounterDockDisplay()
    if (!expandedTransitioning) {
        updateOverlayWindowWidth()
    }
}

/**
 * Classic path after the expanded panel has slid out. The transition flag is cleared before the
 * width is recomputed.
 */
private fun SidebarOverlayService.showCounterDockWithParams(restoreExpandedLayout: FrameLayout.LayoutParams?) {
    expandedTransitioning = false
    updateOverlayWindowWidth()
    finishAttachCounterDock(restoreExpandedLayout, fromExpandedPanel = false)
}

/**
 * End of the panel slide-out in the non-classic path, where the dock is attached at the same time
 * as the slide. This is where the deferred width update happens.
 */
private fun SidebarOverlayService.showCounterDockExpandedDone() {
    expandedTransitioning = false
    updateOverlayWindowWidth()
}

private fun SidebarOverlayService.reattachCounterDock() {
    finishAttachCounterDock(restoreExpandedLayout = null, fromExpandedPanel = false)
}

private fun SidebarOverlayService.attachDockAfterReady(
    dock: FrameLayout,
    onAttached: () -> Unit,
) {
    // The 480L argument is passed only for the non-classic dock. The classic dock passes null.
    animateToolDockIn(
        dock,
        !useOldDock,
        false,
        if (useOldDock) null else 480L,
        onAttached,
    )
}

/**
 * Also true while attaching or animating out, so callers treat the dock as active during those
 * transitions.
 */
fun SidebarOverlayService.isCounterDockUiActive(): Boolean {
    return counterDockView != null || counterDockTransitioning
}

/**
 * Collapses the drawer, then attaches the counter dock.
 */
fun SidebarOverlayService.showCounterDock() {
    // Returns without change if there is no overlay root or the dock is already showing.
    val root = overlayRoot ?: return
    if (counterDockView != null) return
    counterDockManuallyHidden = false
    hideBrightnessSliderWindowImmediately()
    hideCompassDockImmediately()
    if (audioFlowDockView != null) hideAudioFlowDockImmediately()
    if (coinFlipOverlayView != null) closeCoinFlipOverlay()
    if (timerDockView != null) hideTimerDockImmediately()

    val panel = expandedPanel
    // Computed before expanded is set to false, so the anchor preparation knows whether the
    // expanded panel was involved.
    val coupledExpandedPanelVisible =
        expanded || expandedTransitioning ||
            (panel != null && panel.parent == root && panel.visibility == View.VISIBLE)
    prepareToolDockVerticalAnchor(coupledExpandedPanelVisible)
    expanded = false
    counterDockTransitioning = true

    // With no visible attached panel, only the edge bar needs collapsing. The classic dock
    // attaches after that animation, while the other dock attaches straight away.
    if (panel == null || panel.parent != root || panel.visibility != View.VISIBLE) {
        panel?.visibility = View.GONE
        expandedTransitioning = false
        if (useOldDock) {
            animateCollapsedEdgeBarHide {
                reattachCounterDock()
            }
        } else {
            animateCollapsedEdgeBarHide()
            finishAttachCounterDock(restoreExpandedLayout = null, fromExpandedPanel = false)
        }
        return
    }

    hideEdgeBarForMediaController()
    // A visible panel slides out first. The classic dock attaches only after the slide, reusing
    // the panel's layout params. The other dock attaches during the slide, with the width update
    // deferred to showCounterDockExpandedDone.
    expandedTransitioning = true
    val restoredParams = panel.layoutParams as? FrameLayout.LayoutParams
    if (useOldDock) {
        animateExpandedPanelSlideOutForToolDock(panel) {
            showCounterDockWithParams(restoredParams)
        }
    } else {
        animateExpandedPanelSlideOutForToolDock(panel) {
            showCounterDockExpandedDone()
        }
        finishAttachCounterDock(restoredParams, fromExpandedPanel = true)
    }
}

/**
 * Cancels any reset first, and marks the dock as transitioning until removeCounterDockWindow
 * clears the flag. With animated false, the window is removed at once.
 */
fun SidebarOverlayService.hideCounterDock(animated: Boolean = true) {
    val dock = counterDockView ?: return
    cancelCounterResetAnimation()
    counterDockTransitioning = true
    if (!animated) {
        cancelToolDockAnimation(dock)
        removeCounterDockWindow(dock)
        return
    }
    animateToolDockOut(dock) {
        removeCounterDockWindow(dock)
    }
}

/**
 * Unlike hideCounterDock, this does not restore the edge bar or recompute the window width.
 */
fun SidebarOverlayService.hideCounterDockImmediately() {
    val dock = counterDockView ?: return
    cancelCounterResetAnimation()
    cancelToolDockAnimation(dock)
    removeToolDockWindow()
    counterDockView = null
    counterDockTransitioning = false
    clearToolDockVerticalAnchor()
}

/**
 * Hides the dock if it is showing. Otherwise it clears the manually-hidden flag and shows the
 * dock.
 */
fun SidebarOverlayService.toggleCounterFromTool() {
    if (counterDockView != null) {
        hideCounterDock()
        return
    }
    counterDockManuallyHidden = false
    showCounterDock()
}
