/*
 * Animates the sidebar handle between its normal collapsed look and a pause dock through a 0..1
 * value, mindfulFeedMorph, and adds urgency feedback while the dock stays open.
 * setMindfulFeedChromeActive picks a target. animateMindfulFeedMorph moves mindfulFeedMorph toward
 * it, then starts or stops a one-second urgency loop once the animation settles. Size, icon alpha,
 * drawable choice and tap handling all read mindfulFeedMorph through fixed thresholds (0.01, 0.06,
 * 0.22, 0.35). The urgency loop compares the time since the dock reached 0.22 with the amber and
 * red limits from preferences, fires haptics at spaced intervals, and tints and pulses the pause
 * icon. The shared state lives in top-level vars and in service fields, so
 * stopMindfulFeedUrgencyRefresh must run to start a new session from zero.
 */
package com.brivotix.app.overlay

import android.accessibilityservice.AccessibilityService
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewGroup
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.content.ContextCompat

import com.brivotix.app.R
import com.brivotix.app.SidePlusAccessibilityService
import com.brivotix.app.SidebarOverlayService
import com.brivotix.app.feedflags.FeedFlagsPrefs
import com.brivotix.app.feedflags.FeedFlagsScanEngine
import kotlin.math.sin

// Mindful Feed dock morph and urgency feedback.

private const val MINDFUL_RED_HAPTIC_INTERVAL_MS = 1_600L
/**
 * Entry curve, used with a 480 ms duration. The exit curve below runs for 360 ms when the morph
 * shrinks.
 */
private val mindfulMorphInterpolator = PathInterpolator(0.16f, 1f, 0.3f, 1f)
private val mindfulMorphExitInterpolator = PathInterpolator(0.4f, 0f, 0.62f, 1f)
private const val MINDFUL_SESSION_TAG = "MindfulSession"
private const val MINDFUL_URGENCY_TICK_MS = 1_000L
private const val MINDFUL_CLASSIC_PAUSE_CORNER_DP = 16
/** Background key recorded for the classic pause strip. */
const val MINDFUL_CLASSIC_PAUSE_STRIP_BG_KEY = 0x8000002A.toInt()
private val mindfulIconWhite = Color.WHITE
private val mindfulIconYellow = Color.parseColor("#FFEB3B")
private val mindfulIconRed = Color.parseColor("#FF5252")
private const val MINDFUL_YELLOW_HAPTIC_INTERVAL_MS = 5_000L

/** Morph at or below which the pause dock drawable is released. */
const val MINDFUL_DRAWABLE_RELEASE_MORPH = 0.06f

/** Morph at or above which the pause dock drawable is used. */
const val MINDFUL_DRAWABLE_SWAP_MORPH = 0.22f

/** Classic pause strip size. */
const val MINDFUL_FEED_CLASSIC_PAUSE_WIDTH_DP = 50
/**
 * Height partner of the classic strip width. mindfulFeedTargetHeightPx returns it when the compact
 * pause dock is in use.
 */
const val MINDFUL_FEED_CLASSIC_PAUSE_HEIGHT_DP = 58

/** HSUI Mindful dock width cap. */
const val MINDFUL_FEED_HSUI_PAUSE_WIDTH_DP = 52

/**
 * Target of the running morph animator, or null when none is pending. A repeat request for the
 * same target is ignored while this matches.
 */
var mindfulFeedMorphAnimTarget: Float? = null

/**
 * Created once by attachMindfulFeedPauseOverlay, then reused across detach and attach and moved
 * between hosts.
 */
var mindfulFeedPauseIconView: ImageView? = null

/**
 * Guards against posting a second urgency chain. The runnable is kept so removeCallbacks can find
 * the same instance.
 */
var mindfulFeedUrgencyLoopActive: Boolean = false
var mindfulFeedUrgencyRunnable: Runnable? = null

/**
 * -1 means no tick has run since the last stop.
 */
var mindfulFeedLastUrgencyLevel: Int = -1
/**
 * Advanced on every tick and fed into the sine pulse of the red icon.
 */
var mindfulFeedBarPulsePhase: Float = 0f
/**
 * -1 makes the first tick of a session always log.
 */
var mindfulFeedLastLoggedSessionMinute: Int = -1
/**
 * 0 means not fired yet, so the next qualifying tick fires at once.
 */
var mindfulFeedLastYellowHapticAtMs: Long = 0L
var mindfulFeedLastRedHapticAtMs: Long = 0L
/**
 * elapsedRealtime stamp taken when the urgency loop first starts at morph 0.22 or above. 0 means
 * no session is running.
 */
var mindfulFeedVisibleSinceElapsedMs: Long = 0L

/**
 * Clamps the target to 0..1. The immediate path cancels any animator, writes the value and relays
 * out. The animated path skips repeat or no-op requests and picks the exit curve for shrinking. In
 * both paths a target at or below 0.01 hides the handle and stops urgency, and any higher target
 * starts it.
 */
private fun SidebarOverlayService.animateMindfulFeedMorph(target: Float, immediate: Boolean) {
    val clamped = target.coerceIn(0f, 1f)
    if (immediate) {
        mindfulFeedMorphAnimator?.cancel()
        mindfulFeedMorphAnimator = null
        mindfulFeedMorphAnimTarget = null
        // The collapsed-handle shell exists only for the pill morph (new dock, non-compact), so
        // only that case has to end it before the snap.
        if (!useOldDock && !mindfulFeedUsesCompactPauseDock() &&
            hsuiCollapsedHandleMorphShellActive
        ) {
            endHsuiCollapsedHandleMorphShell()
        }
        mindfulFeedMorph = clamped
        if (clamped <= 0.01f) {
            mindfulFeedHandleShowing = false
        }
        if (clamped <= 0.01f) stopMindfulFeedUrgencyRefresh() else startMindfulFeedUrgencyRefresh()
        applyMindfulFeedChromeLayout()
        return
    }
    val from = mindfulFeedMorph
    val running = mindfulFeedMorphAnimator
    // For example, while an animation toward 1 runs, another request for 1 returns here instead of
    // restarting the curve from the current value.
    if (running?.isRunning == true && mindfulFeedMorphAnimTarget != null &&
        kotlin.math.abs(mindfulFeedMorphAnimTarget!! - clamped) < 0.01f
    ) {
        return
    }
    // Already within 0.01 of the target: it settles without an animator and only re-presents the
    // chrome instead of a full layout.
    if (kotlin.math.abs(from - clamped) < 0.01f) {
        mindfulFeedMorph = clamped
        mindfulFeedMorphAnimTarget = null
        if (clamped <= 0.01f) {
            mindfulFeedHandleShowing = false
        }
        if (clamped <= 0.01f) stopMindfulFeedUrgencyRefresh() else startMindfulFeedUrgencyRefresh()
        presentCollapsedHandleMorphChromeIfNeeded()
        return
    }
    // The 0.02 margin counts tiny drops as entry. Going from 0.5 to 0.49 still uses the 480 ms
    // entry curve, while 1 to 0 uses the 360 ms exit curve.
    val exiting = clamped < from - 0.02f
    val hsuiPillMorph = !useOldDock && !mindfulFeedUsesCompactPauseDock()

    // Leaving the pause state: reset the icon pulse and stop the urgency loop.
    if (exiting && from > 0.22f) {
        // The red urgency pulse can leave the icon scaled above 1. This restores it before the
        // shrink starts.
        mindfulFeedPauseIconView?.let {
            it.scaleX = 1f
            it.scaleY = 1f
        }
        stopMindfulFeedUrgencyRefresh()
    }
    // The HSUI pill exit hides the handle right away.
    if (exiting && hsuiPillMorph) {
        mindfulFeedHandleShowing = false
    }
    // On a started animator, cancel fires onAnimationCancel at once, and that handler nulls the
    // target and animator fields. That is why the new target is assigned only after this call.
    mindfulFeedMorphAnimator?.cancel()
    mindfulFeedMorphAnimTarget = clamped
    if (hsuiPillMorph) {
        // The peak is the larger of start and end, so the shell extents cover the biggest size
        // reached during this animation.
        captureHsuiCollapsedHandleMorphShellExtents(
            0f,
            peakMindfulMorph = if (from < clamped) clamped else from,
        )
    }
    val animator = ValueAnimator.ofFloat(from, clamped).apply {
        duration = if (exiting) 360L else 480L
        interpolator = if (exiting) mindfulMorphExitInterpolator else mindfulMorphInterpolator
        // Every frame writes mindfulFeedMorph first, so all the threshold-based getters read the
        // live value while the frame is presented.
        addUpdateListener { anim ->
            mindfulFeedMorph = anim.animatedValue as Float
            if (hsuiPillMorph) {
                presentHsuiMindfulFeedPillMorphFrame(mindfulFeedMorph)
            } else {
                presentCollapsedHandleMorphChromeIfNeeded()
            }
        }
        addListener(object : AnimatorListenerAdapter() {
            // Animator.cancel also triggers onAnimationEnd. This flag stops a cancelled animation
            // from committing its target over the one that replaced it.
            private var cancelled = false

            override fun onAnimationEnd(animation: Animator) {
                if (cancelled) return
                mindfulFeedMorphAnimator = null
                mindfulFeedMorph = clamped
                mindfulFeedMorphAnimTarget = null
                if (hsuiPillMorph) {
                    endHsuiCollapsedHandleMorphShell()
                }
                if (clamped <= 0.01f) {
                    mindfulFeedHandleShowing = false
                }
                if (clamped <= 0.01f) stopMindfulFeedUrgencyRefresh() else startMindfulFeedUrgencyRefresh()
                applyMindfulFeedChromeLayout()
                // The full collapsed chrome is restored only after a complete exit, never after an
                // entry.
                if (clamped <= 0.01f) {
                    restoreCollapsedChromeAfterMorphEnd()
                }
            }

            override fun onAnimationCancel(animation: Animator) {
                cancelled = true
                mindfulFeedMorphAnimator = null
                mindfulFeedMorphAnimTarget = null
                if (hsuiPillMorph) {
                    endHsuiCollapsedHandleMorphShell()
                }
            }
        })
    }
    // Stored so the next request, or the immediate path, can cancel it.
    mindfulFeedMorphAnimator = animator
    animator.start()
}

/**
 * Does nothing while the panel is expanded or transitioning. The checks run in order: pill chrome
 * is drawn on its own; a locked dock without active morph chrome is left alone; an outgoing pill
 * morph draws its dismiss frame; and inactive morph chrome only restores the unified shell. Only
 * then is the strip laid out.
 */
fun SidebarOverlayService.applyCollapsedHandleMorphLayout() {
    if (expanded || expandedTransitioning || newDockExpandMorphActive) return
    if (isHsuiMindfulFeedPillChrome()) {
        applyHsuiMindfulFeedPillChrome()
        return
    }
    if (isHsuiDockMorphLocked() && !isCollapsedHandleMorphChromeActive()) return
    if (!useOldDock && hsuiCollapsedHandleMorphingOut) {
        presentHsuiCollapsedHandleMorphPillDismiss(collapsedHandleMorphT())
        return
    }
    if (!isCollapsedHandleMorphChromeActive()) {
        if (!useOldDock && shouldUseHsuiUnifiedShell()) {
            restoreHsuiUnifiedShellAtRest()
        }
        return
    }
    val strip = collapsedStrip ?: return
    val visual = collapsedStripVisual ?: strip
    showMorphStripChrome()
    val compactPause = mindfulFeedUsesCompactPauseDock()
    // Past morph 0.05 the compact dock is pinned with the edge inset on the docked side, and the
    // other side's margin is cleared.
    if (compactPause && mindfulFeedMorph > 0.05f) {
        (visual.layoutParams as? FrameLayout.LayoutParams)?.let { lp ->
            val gap = classicDockScreenEdgeInsetPx()
            if (dockRight) {
                lp.marginEnd = gap
                lp.marginStart = 0
            } else {
                lp.marginStart = gap
                lp.marginEnd = 0
            }
            visual.layoutParams = lp
        }
        applyCollapsedStripHostInlandTouchPadding(strip)
    }
    applyCollapsedHandleVisualTransform(visual)
    attachDownloadProgressOverlay()
    attachBluetoothHandleOverlay()
    attachMindfulFeedPauseOverlay()
    (visual as? ViewGroup)?.let { group ->
        for (i in 0 until group.childCount) {
            val child = group.getChildAt(i)
            // Any child that is visible but fully transparent is set back to opaque.
            if (child.visibility == View.VISIBLE && child.alpha == 0f) {
                child.alpha = 1f
            }
        }
    }
    if (!expanded && !expandedTransitioning && !newDockCollapseMorphOut) {
        hsuiUnifiedShellMorphActive = false
    }
    // The window is resized only while the morph shell is inactive. Snapping to the edge also
    // waits for the morph animation to finish.
    if (!hsuiCollapsedHandleMorphShellActive) {
        updateOverlayWindowWidth()
    }
    if (!isCollapsedHandleMorphAnimating() && !hsuiCollapsedHandleMorphShellActive) {
        snapCollapsedStripVisualToScreenEdge()
    }
    applyCollapsedGestureExclusion()
}

/**
 * Scales the gap between the pause target height and the collapsed height by the size factor. With
 * a 100 px base, a 160 px target and morph 0.11 (factor 0.5), the result is 30 px. A target
 * smaller than the base gives 0.
 */
fun SidebarOverlayService.mindfulFeedHeightExtraPx(): Float {
    val base = dp(collapsedHeightDp)
    val target = mindfulFeedTargetHeightPx()
    return ((target - base).toFloat() * mindfulFeedMorphSizeFactor()).coerceAtLeast(0f)
}

/**
 * Same as the height extra, applied to width. In the non-compact case the target width is capped
 * at 52dp.
 */
fun SidebarOverlayService.mindfulFeedWidthExtraPx(): Float {
    val base = dp(collapsedWidthDp)
    val target = mindfulFeedTargetWidthPx()
    return ((target - base).toFloat() * mindfulFeedMorphSizeFactor()).coerceAtLeast(0f)
}

/**
 * Mindful Feed: horizontal mirror of the HSUI pill shell, flipped when docked on the right.
 */
fun SidebarOverlayService.mindfulFeedHsuiShellScaleX(): Float = when {
    mindfulFeedUsesCompactPauseDock() -> 1f
    dockRight -> -1f
    else -> 1f
}

/**
 * A linear ramp that reaches full size at morph 0.22. Morph 0.11 gives 0.5, and 0.01 or below
 * gives 0. Pill chrome always gets 0, so it never grows the collapsed strip.
 */
fun SidebarOverlayService.mindfulFeedMorphSizeFactor(): Float {
    if (isHsuiMindfulFeedPillChrome()) return 0f
    if (mindfulFeedMorph <= 0.01f) return 0f
    if (mindfulFeedMorph >= 0.22f) return 1f
    return mindfulFeedMorph / 0.22f
}

/**
 * Flips the icon horizontally on a right dock, either in pill chrome or when the dock drawable is
 * drawn in non-compact mode. In every other case it stays unflipped.
 */
private fun SidebarOverlayService.mindfulFeedPauseIconMirrorScaleX(): Float = when {
    isHsuiMindfulFeedPillChrome() && dockRight -> -1f
    usesMindfulFeedDockDrawable() && !mindfulFeedUsesCompactPauseDock() && dockRight -> -1f
    else -> 1f
}

/**
 * The compact dock uses the fixed classic strip height. Otherwise the height comes from the
 * single-element shell.
 */
fun SidebarOverlayService.mindfulFeedTargetHeightPx(): Int = when {
    mindfulFeedUsesCompactPauseDock() -> dp(MINDFUL_FEED_CLASSIC_PAUSE_HEIGHT_DP)
    else -> singleElementDockShellHeightPx()
}

/**
 * The compact dock uses the 50dp classic width. Otherwise it takes the expanded pill width, but
 * never more than 52dp.
 */
fun SidebarOverlayService.mindfulFeedTargetWidthPx(): Int = when {
    mindfulFeedUsesCompactPauseDock() -> dp(MINDFUL_FEED_CLASSIC_PAUSE_WIDTH_DP)
    else -> minOf(expandedDockPillWidthPx(), dp(MINDFUL_FEED_HSUI_PAUSE_WIDTH_DP))
}

/**
 * Returns 0, 1 (amber) or 2 (red). Below morph 0.22 it is always 0. Limits come from preferences
 * in minutes, clamped to 1..120, or fixed at 20 s and 45 s in quick test mode.
 */
fun SidebarOverlayService.mindfulFeedUrgencyLevel(): Int {
    if (mindfulFeedMorph < 0.22f) return 0
    val prefs = FeedFlagsPrefs.load(this)
    val amberMs = if (prefs.urgencyQuickTest) {
        20_000L
    } else {
        prefs.urgencyAmberMinutes.coerceIn(1, 120) * 60_000L
    }
    val redMs = if (prefs.urgencyQuickTest) {
        45_000L
    } else {
        prefs.urgencyRedMinutes.coerceIn(1, 120) * 60_000L
    }
    // Red is forced at least 60 s after amber (5 s in quick test). For example, amber 10 min with
    // red 5 min gives red at 11 min, so a 10.5-minute session is level 1.
    val normalizedRedMs = maxOf(redMs, amberMs + if (prefs.urgencyQuickTest) 5_000L else 60_000L)
    val sessionMs = mindfulFeedVisibleSessionMs()
    return when {
        sessionMs >= normalizedRedMs -> 2
        sessionMs >= amberMs -> 1
        else -> 0
    }
}

/**
 * Compact pause mode follows useOldDock directly.
 */
fun SidebarOverlayService.mindfulFeedUsesCompactPauseDock(): Boolean = useOldDock

/**
 * Reports 0 until the morph is at 0.22 and a start stamp exists. Clamped so it never goes
 * negative.
 */
fun SidebarOverlayService.mindfulFeedVisibleSessionMs(): Long {
    if (mindfulFeedMorph < 0.22f || mindfulFeedVisibleSinceElapsedMs <= 0L) return 0L
    return (SystemClock.elapsedRealtime() - mindfulFeedVisibleSinceElapsedMs).coerceAtLeast(0L)
}

/**
 * Targets the strip visual, or the strip itself. Level 1 plays a long press, a clock tick 90 ms
 * later and a light vibration. Level 2 plays reject feedback at 0, 70 and 240 ms, a long press at
 * 140 ms and a strong vibration. Other levels do nothing, and exceptions are swallowed.
 */
private fun SidebarOverlayService.fireMindfulUrgencyHaptic(level: Int) {
    val target = collapsedStripVisual ?: collapsedStrip ?: return
    try {
        when (level) {
            1 -> {
                target.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                mainHandler.postDelayed({ target.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK) }, 90L)
                mindfulUrgencyVibrate(strong = false)
            }
            2 -> {
                target.performHapticFeedback(HapticFeedbackConstants.REJECT)
                mainHandler.postDelayed({ target.performHapticFeedback(HapticFeedbackConstants.REJECT) }, 70L)
                mainHandler.postDelayed({ target.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS) }, 140L)
                mainHandler.postDelayed({ target.performHapticFeedback(HapticFeedbackConstants.REJECT) }, 240L)
                mindfulUrgencyVibrate(strong = true)
            }
        }
    } catch (_: Exception) {
    }
}

/**
 * Chooses the vibrator API by SDK level. The strong waveform alternates off and on segments:
 * full-amplitude pulses of 130, 200 and 320 ms with 45 and 55 ms gaps, with -1 meaning no repeat.
 * Exceptions are swallowed.
 */
private fun SidebarOverlayService.mindfulUrgencyVibrate(strong: Boolean) {
    try {
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
                val vm = getSystemService(VibratorManager::class.java)
                val vibrator = vm?.defaultVibrator
                if (strong) {
                    vibrator?.vibrate(
                        VibrationEffect.createWaveform(
                            longArrayOf(0, 130, 45, 200, 55, 320),
                            intArrayOf(0, 255, 0, 255, 0, 255),
                            -1,
                        ),
                    )
                } else {
                    // On S and later the light variant is a predefined heavy click. On O it is a
                    // 65 ms one-shot, and below O a plain 65 ms vibrate.
                    vibrator?.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_HEAVY_CLICK))
                }
            }
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> {
                val vibrator = getSystemService(Vibrator::class.java)
                if (strong) {
                    vibrator?.vibrate(
                        VibrationEffect.createWaveform(
                            longArrayOf(0, 130, 45, 200, 55, 320),
                            intArrayOf(0, 255, 0, 255, 0, 255),
                            -1,
                        ),
                    )
                } else {
                    vibrator?.vibrate(VibrationEffect.createOneShot(65L, VibrationEffect.DEFAULT_AMPLITUDE))
                }
            }
            else -> {
                val vibrator = getSystemService(Vibrator::class.java)
                if (strong) {
                    @Suppress("DEPRECATION")
                    vibrator?.vibrate(longArrayOf(0, 130, 45, 200, 55, 320), -1)
                } else {
                    @Suppress("DEPRECATION")
                    vibrator?.vibrate(65L)
                }
            }
        }
    } catch (_: Exception) {
    }
}

/**
 * Removes the icon when neither the dock drawable nor a morph above 0.06 applies, or when the
 * morph is near 0 and the handle is hidden. The host is the expanded panel in pill chrome and the
 * collapsed visual otherwise, and it must be a FrameLayout or nothing happens.
 */
fun SidebarOverlayService.attachMindfulFeedPauseOverlay() {
    if (!usesMindfulFeedDockDrawable() && mindfulFeedMorph <= 0.06f) {
        detachMindfulFeedPauseOverlay()
        return
    }
    if (mindfulFeedMorph <= 0.01f && !mindfulFeedHandleShowing) {
        detachMindfulFeedPauseOverlay()
        return
    }
    val host = (if (isHsuiMindfulFeedPillChrome()) expandedPanel else collapsedStripVisual)
        as? FrameLayout ?: return
    val icon = mindfulFeedPauseIconView ?: ImageView(this).also { iv ->
        iv.setImageResource(R.drawable.ic_enough_scroll_a)
        iv.scaleType = ImageView.ScaleType.FIT_CENTER
        iv.imageTintList = ColorStateList.valueOf(
            ContextCompat.getColor(iv.context, android.R.color.white),
        )
        iv.isClickable = true
        iv.isFocusable = true
        iv.contentDescription = "Enough scroll — leave feed"
        // Every tap goes through onMindfulFeedStripTapped, which may only arm a confirmation.
        iv.setOnClickListener { onMindfulFeedStripTapped() }
        mindfulFeedPauseIconView = iv
    }
    val overlayPauseIconPx = overlayToolIconPx()
    val lp = icon.layoutParams as? FrameLayout.LayoutParams
    when {
        // The icon is moved only when its host changes. Otherwise its layout params are touched
        // only if the icon size differs.
        icon.parent != host -> {
            (icon.parent as? FrameLayout)?.removeView(icon)
            host.addView(
                icon,
                FrameLayout.LayoutParams(
                overlayPauseIconPx,
                overlayPauseIconPx,
                Gravity.CENTER,
            ),
            )
        }
        lp != null && (lp.width != overlayPauseIconPx || lp.height != overlayPauseIconPx) -> {
            lp.width = overlayPauseIconPx
            lp.height = overlayPauseIconPx
            icon.layoutParams = lp
        }
    }
    icon.bringToFront()
    applyMindfulUrgencyToPauseIcon(icon)
    icon.visibility = View.VISIBLE
    // Fades in from 0 to 1 up to morph 0.22 (0.11 gives 0.5). From 0.22 it runs again from 0,
    // reaching 1 at morph 1 (0.61 gives 0.5).
    icon.alpha = if (mindfulFeedMorph >= 0.22f) {
        ((mindfulFeedMorph - 0.22f) / 0.78f).coerceIn(0f, 1f)
    } else {
        (mindfulFeedMorph / 0.22f).coerceIn(0f, 1f)
    }
}

/**
 * Does nothing while the dock morph is locked. While the panel is expanded, transitioning, or
 * another dock tool is shown, it snaps to 0 whatever `active` asks. When activating, it marks the
 * handle as showing before the morph so the drawable and overlay checks see it.
 */
fun SidebarOverlayService.setMindfulFeedChromeActive(active: Boolean, animate: Boolean = true) {
    if (isHsuiDockMorphLocked()) return
    if (expanded || expandedTransitioning || shouldHideMindfulFeedChrome()) {
        animateMindfulFeedMorph(0f, immediate = true)
        return
    }
    if (active) {
        mindfulFeedHandleShowing = true
        if (useOldDock) {
            restoreCollapsedStripVisualForEdgeBar()
        } else {
            hideHsuiSeparateEdgeBarVisual()
        }
        if (animate) {
            animateMindfulFeedMorph(1f, immediate = false)
        } else {
            animateMindfulFeedMorph(1f, immediate = true)
        }
    } else {
        if (animate) {
            animateMindfulFeedMorph(0f, immediate = false)
        } else {
            animateMindfulFeedMorph(0f, immediate = true)
        }
    }
}

/**
 * The 0.35 threshold is above the 0.22 pause point, so a tap is captured only once the dock is
 * well into the pause state.
 */
fun SidebarOverlayService.shouldInterceptCollapsedTapForMindfulFeed(): Boolean =
    mindfulFeedMorph >= 0.35f && !expanded && !expandedTransitioning

/**
 * True only for the compact dock while the dock drawable is in use.
 */
fun SidebarOverlayService.shouldUseMindfulFeedClassicRectStrip(): Boolean =
    usesMindfulFeedDockDrawable() && mindfulFeedUsesCompactPauseDock()

/**
 * Does nothing below morph 0.22. The session start is stamped only if unset, so repeated starts
 * keep the original time until a stop clears it. The runnable reschedules itself every second,
 * stops the loop itself when the morph drops, and first runs one second after the start.
 */
fun SidebarOverlayService.startMindfulFeedUrgencyRefresh() {
    if (mindfulFeedMorph < 0.22f) return
    if (mindfulFeedVisibleSinceElapsedMs <= 0L) {
        mindfulFeedVisibleSinceElapsedMs = SystemClock.elapsedRealtime()
    }
    if (mindfulFeedUrgencyLoopActive) return
    val runnable = mindfulFeedUrgencyRunnable ?: Runnable {
        if (mindfulFeedMorph < 0.22f) {
            stopMindfulFeedUrgencyRefresh()
            return@Runnable
        }
        onMindfulFeedUrgencyTick()
        mainHandler.postDelayed(mindfulFeedUrgencyRunnable!!, MINDFUL_URGENCY_TICK_MS)
    }.also { mindfulFeedUrgencyRunnable = it }
    mindfulFeedUrgencyLoopActive = true
    mainHandler.postDelayed(runnable, MINDFUL_URGENCY_TICK_MS)
}

/**
 * Resets every urgency field, including the session start and the strip background tint. The next
 * start therefore begins a fresh session at level 0.
 */
fun SidebarOverlayService.stopMindfulFeedUrgencyRefresh() {
    mindfulFeedUrgencyLoopActive = false
    mindfulFeedUrgencyRunnable?.let { mainHandler.removeCallbacks(it) }
    mindfulFeedLastUrgencyLevel = -1
    mindfulFeedBarPulsePhase = 0f
    mindfulFeedLastLoggedSessionMinute = -1
    mindfulFeedLastYellowHapticAtMs = 0L
    mindfulFeedLastRedHapticAtMs = 0L
    mindfulFeedVisibleSinceElapsedMs = 0L
    collapsedStripBgTint = 0
}

/**
 * Returns at once when no accessibility service instance exists. Without one-tap mode, the first
 * tap shows the done icon and arms a 2.5 s confirmation window. A second tap in that window, or
 * any tap in one-tap mode, closes the chrome, clears the scan state and goes home.
 */
fun SidebarOverlayService.onMindfulFeedStripTapped() {
    val prefs = FeedFlagsPrefs.load(this)
    val instance = SidePlusAccessibilityService.instance ?: return
    if (!prefs.oneTapMode && !mindfulFeedPauseConfirmPending) {
        mindfulFeedPauseConfirmPending = true
        mindfulFeedPauseIconView?.setImageResource(R.drawable.ic_done)
        mainHandler.postDelayed({
            mindfulFeedPauseConfirmPending = false
            mindfulFeedPauseIconView?.setImageResource(R.drawable.ic_enough_scroll_a)
        }, 2_500L)
        return
    }
    mindfulFeedPauseConfirmPending = false
    setMindfulFeedChromeActive(false, animate = true)
    FeedFlagsScanEngine.clearActiveState("user_home")
    instance.performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME)
}

/**
 * Detaches and hides the icon but keeps it for reuse. Scale is reset because the pulse may have
 * enlarged it, and any pending confirmation is dropped.
 */
fun SidebarOverlayService.detachMindfulFeedPauseOverlay() {
    val icon = mindfulFeedPauseIconView
    icon?.let { v ->
        (v.parent as? FrameLayout)?.removeView(v)
        v.visibility = View.GONE
        v.scaleX = 1f
        v.scaleY = 1f
    }
    mindfulFeedPauseConfirmPending = false
}

/**
 * Tints the icon white, yellow or red by urgency level. At red the scale pulses between 1.0 and
 * 1.12 as the sine of the phase swings. The mirror factor multiplies only scaleX, so the flip
 * survives the pulse.
 */
private fun SidebarOverlayService.applyMindfulUrgencyToPauseIcon(icon: ImageView) {
    val mirrorX = mindfulFeedPauseIconMirrorScaleX()
    when (mindfulFeedUrgencyLevel()) {
        2 -> {
            val pulse = 1f + 0.12f * (0.5f + 0.5f * sin(mindfulFeedBarPulsePhase * 1.25f))
            icon.imageTintList = ColorStateList.valueOf(mindfulIconRed)
            icon.scaleX = mirrorX * pulse
            icon.scaleY = pulse
        }
        1 -> {
            icon.imageTintList = ColorStateList.valueOf(mindfulIconYellow)
            icon.scaleX = mirrorX
            icon.scaleY = 1f
        }
        else -> {
            icon.imageTintList = ColorStateList.valueOf(mindfulIconWhite)
            icon.scaleX = mirrorX
            icon.scaleY = 1f
        }
    }
}

/**
 * Builds a rounded 16dp background, either glass or a solid overlay color. Its alpha comes from
 * panelAlpha, so 0.8 gives 204. The key and color are recorded in the collapsed strip background
 * fields.
 */
fun SidebarOverlayService.applyMindfulFeedClassicPauseStripBackground(target: View) {
    val stripBg = overlayBackgroundColor()
    val stripAlpha = (panelAlpha.coerceIn(0f, 1f) * 255f).toInt().coerceIn(0, 255)
    val cornerPx = dp(MINDFUL_CLASSIC_PAUSE_CORNER_DP).toFloat()
    val bgDrawable = when {
        useLucentGlass -> lucentBarGlassDrawable(cornerPx)
        else -> GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = cornerPx
            setColor(stripBg)
        }
    }
    bgDrawable.alpha = stripAlpha
    collapsedStripBgResId = MINDFUL_CLASSIC_PAUSE_STRIP_BG_KEY
    collapsedStripBgTint = stripBg
    target.background = bgDrawable
}

/**
 * Runs once per second. Level 0 clears both haptic stamps. Red fires when it has never fired or
 * after 1.6 s, so with one-second ticks it fires every second tick. Yellow fires every 5 s and
 * clears the red stamp, so moving up to red fires at once.
 */
private fun SidebarOverlayService.onMindfulFeedUrgencyTick() {
    val now = SystemClock.elapsedRealtime()
    val level = mindfulFeedUrgencyLevel()
    when {
        level <= 0 -> {
            mindfulFeedLastYellowHapticAtMs = 0L
            mindfulFeedLastRedHapticAtMs = 0L
        }
        level >= 2 -> {
            if (mindfulFeedLastRedHapticAtMs == 0L ||
                now - mindfulFeedLastRedHapticAtMs >= MINDFUL_RED_HAPTIC_INTERVAL_MS
            ) {
                fireMindfulUrgencyHaptic(2)
                mindfulFeedLastRedHapticAtMs = now
            }
        }
        level >= 1 -> {
            mindfulFeedLastRedHapticAtMs = 0L
            if (mindfulFeedLastYellowHapticAtMs == 0L ||
                now - mindfulFeedLastYellowHapticAtMs >= MINDFUL_YELLOW_HAPTIC_INTERVAL_MS
            ) {
                fireMindfulUrgencyHaptic(1)
                mindfulFeedLastYellowHapticAtMs = now
            }
        }
    }
    mindfulFeedLastUrgencyLevel = level
    // The phase grows faster at red (0.85 per tick) than otherwise (0.55), which speeds up the
    // icon pulse.
    mindfulFeedBarPulsePhase += when (level) {
        2 -> 0.85f
        else -> 0.55f
    }

    val sessionMs = mindfulFeedVisibleSessionMs()
    // Logs once per whole minute of the session. For example, 125000 ms is minute 2.
    val minuteMark = (sessionMs / 60_000L).toInt()
    if (minuteMark != mindfulFeedLastLoggedSessionMinute) {
        mindfulFeedLastLoggedSessionMinute = minuteMark
        Log.i(
            MINDFUL_SESSION_TAG,
            "immersive_minute=$minuteMark urgency=$level elapsed_ms=$sessionMs",
        )
    }

    // Re-tints the icon on every tick so the color and pulse track the level without needing a
    // layout pass.
    mindfulFeedPauseIconView?.let { applyMindfulUrgencyToPauseIcon(it) }
}

/**
 * True while the download or Bluetooth morph is past 0.2, or while any of the listed tool dock
 * views exists. setMindfulFeedChromeActive then forces the morph to 0.
 */
fun SidebarOverlayService.shouldHideMindfulFeedChrome(): Boolean =
    downloadProgressMorph > 0.2f ||
        bluetoothHandleMorph > 0.2f ||
        brightnessDockView != null ||
        mediaControllerDockView != null ||
        timerDockView != null ||
        coinFlipOverlayView != null ||
        counterDockView != null ||
        scuttleRunDockView != null ||
        compassDockView != null ||
        torchDockView != null ||
        audioFlowDockView != null

/**
 * Uses hysteresis: at 0.22 and above the drawable is used, at 0.06 and below it is released, and
 * in between it follows mindfulFeedHandleShowing. For example, morph 0.1 on the way out with the
 * handle hidden returns false.
 */
fun SidebarOverlayService.usesMindfulFeedDockDrawable(): Boolean {
    if (isHsuiMindfulFeedPillChrome()) return false
    if (mindfulFeedMorph >= MINDFUL_DRAWABLE_SWAP_MORPH) return true
    if (mindfulFeedMorph <= MINDFUL_DRAWABLE_RELEASE_MORPH) return false
    return mindfulFeedHandleShowing
}

/**
 * Returns the same single-element dock resource in every state.
 */
fun SidebarOverlayService.mindfulFeedDockDrawableRes(): Int =
    R.drawable.ic_dock_expanded_dock_single_element
