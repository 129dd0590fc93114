package com.brivotix.app.overlay

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.media.AudioManager
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.brivotix.app.SidebarOverlayService
import kotlin.math.max

/**
 * File-level state, so one copy exists for the whole process rather than one per service instance.
 */
private var volumeMixerFillWidthAnimator: ValueAnimator? = null
private var volumeMixerFillWidthKind: VolumeSliderStreamKind? = null
private var volumeSliderFillWidthAnimator: ValueAnimator? = null
private var volumeSliderFillWidthScale = 1f

private val volumeSliderCollapseInterpolator = PathInterpolator(0.4f, 0f, 1f, 1f)
private val volumeSliderExpandInterpolator = PathInterpolator(0.33f, 1f, 0.68f, 1f)

/**
 * Width change on one mixer fill layer. Bottom edge stays anchored (gravity BOTTOM);
 * the fill grows horizontally from center via width only.
 * A previously highlighted stream is reset to the collapsed width first.
 */
fun SidebarOverlayService.setVolumeMixerFillWidth(
    kind: VolumeSliderStreamKind?,
    active: Boolean,
    animate: Boolean,
) {
    volumeMixerFillWidthAnimator?.cancel()
    volumeMixerFillWidthAnimator = null
    val collapsedWidth = dp(10)
    val expandedWidth = dp(14)
    val minRadius = max(1f, dp(6).toFloat())
    val maxRadius = dp(3).toFloat()
    val previousKind = volumeMixerFillWidthKind
    // Collapse the stream highlighted before, so at most one mixer fill is widened. This runs
    // before the null return, so passing null only clears the highlight.
    if (previousKind != null && previousKind !== kind) {
        applyVolumeMixerFillWidth(
            minRadius,
            maxRadius,
            previousKind,
            collapsedWidth,
        )
    }
    // Recorded before the view lookups below, so the next call collapses this stream even if this
    // call returns early.
    volumeMixerFillWidthKind = kind
    if (kind == null) {
        return
    }
    val targetWidth = if (active) expandedWidth else collapsedWidth
    if (!animate) {
        applyVolumeMixerFillWidth(minRadius, maxRadius, kind, targetWidth)
        return
    }
    val fillView = volumeSliderContentView as? FrameLayout ?: return
    val mixerRow = fillView.findViewWithTag<LinearLayout>("volume_mixer_row") ?: run {
        return
    }
    val kindFillTag = volumeMixerFillTag(kind)
    val fill = mixerRow.findViewWithTag<FrameLayout>(kindFillTag) ?: return
    val fillReference = fill.layoutParams as? FrameLayout.LayoutParams ?: return
    // A width below collapsedWidth, including MATCH_PARENT (-1) and WRAP_CONTENT (-2), is treated
    // as collapsedWidth.
    val startWidth = fillReference.width.takeIf { it >= collapsedWidth } ?: collapsedWidth
    if (startWidth == targetWidth) {
        applyVolumeMixerFillWidth(minRadius, maxRadius, kind, targetWidth)
        return
    }
    volumeMixerFillWidthAnimator = ValueAnimator.ofInt(startWidth, targetWidth).apply {
        duration = 160L
        interpolator = PathInterpolator(0.22f, 0.9f, 0.18f, 1f)
        addUpdateListener { anim ->
            applyVolumeMixerFillWidth(minRadius, maxRadius, kind, anim.animatedValue as Int)
        }
        start()
    }
}

/**
 * Apply rectangle width + corner radius growing from center.
 * The radius scales with the width (about half of it) and never drops below 3dp.
 */
private fun SidebarOverlayService.applyVolumeMixerFillWidth(
    minRadius: Float,
    maxRadius: Float,
    kind: VolumeSliderStreamKind,
    widthPx: Int,
) {
    val fillView = volumeSliderContentView as? FrameLayout ?: return
    val mixerRow = fillView.findViewWithTag<LinearLayout>("volume_mixer_row") ?: return
    val kindFillTag = volumeMixerFillTag(kind)
    val fill = mixerRow.findViewWithTag<FrameLayout>(kindFillTag) ?: return
    val lp = fill.layoutParams as? FrameLayout.LayoutParams ?: return
    lp.width = widthPx
    lp.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
    fill.layoutParams = lp
    val kindTrackTag = volumeMixerTrackStackTag(kind)
    mixerRow.findViewWithTag<View>(kindTrackTag)?.height?.takeIf { it > 0 }
    // Width times 3dp over 6dp is half the width. At density 2, a 28px fill gets a 14px radius,
    // floored at 6px (3dp).
    val radius = (widthPx * maxRadius / minRadius)
        .coerceAtLeast(maxRadius)
    applyVolumeFillCornerRadii(fill, lp.height, radius)
}

/**
 * Expand / collapse of the volume panel.
 * Expanding uses an ease-out curve, collapsing an ease-in curve; while the minimal intro
 * is active both run with longer durations.
 */
fun SidebarOverlayService.setVolumeSliderExpanded(expanded: Boolean, animate: Boolean = true) {
    // Return only when the target is already reached. An animation in flight toward the other
    // state is reversed from its current progress.
    if (volumeSliderExpanded == expanded && !volumeSliderExpandAnimating) {
        return
    }
    val wasExpanding = volumeSliderExpanded
    val startProgress = when {
        // Resume from the live progress so a reversal does not restart from 0 or 1.
        volumeSliderExpandAnimating -> volumeSliderExpandProgress
        wasExpanding -> 1f
        else -> 0f
    }
    volumeSliderExpanded = expanded
    val endProgress = if (expanded) 1f else 0f
    // startProgress is read before this cancel because the cancelled animator's end listener still
    // runs. That listener overwrites volumeSliderExpandProgress with its own end value.
    volumeSliderExpandAnimator?.cancel()
    val content = volumeSliderView as? FrameLayout
    if (!animate) {
        volumeSliderExpandAnimating = false
        volumeSliderExpandProgress = endProgress
        content?.animate()?.cancel()
        volumeSliderAnimLayer()?.let { demoteVolumeSliderHardwareLayer(it) }
        applyVolumeSliderExpandProgress(endProgress)
        // A pending hide fires only on collapse. The flag is cleared first so it fires once.
        if (volumeSliderHideAfterCollapse && !expanded) {
            volumeSliderHideAfterCollapse = false
            content?.let { hideVolumeSliderWindowCore(it) }
        } else {
            updateVolumeSlider(false)
        }
        return
    }
    val duration = when {
        volumeSliderMinimalIntroActive && expanded -> 220L
        volumeSliderMinimalIntroActive -> 200L
        expanded -> 85L
        else -> 70L
    }
    volumeSliderExpandAnimator = ValueAnimator.ofFloat(startProgress, endProgress).apply {
        this.duration = duration
        interpolator = if (expanded) volumeSliderExpandInterpolator else volumeSliderCollapseInterpolator
        addUpdateListener { anim ->
            applyVolumeSliderExpandProgress(anim.animatedValue as Float)
        }
        addListener(
            object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    volumeSliderExpandProgress = endProgress
                    volumeSliderExpandAnimating = false
                    volumeSliderExpandAnimator = null
                    applyVolumeSliderExpandProgress(endProgress)
                    val toHide = volumeSliderHideAfterCollapse
                    if (toHide && !expanded) {
                        volumeSliderHideAfterCollapse = false
                        content?.let { hideVolumeSliderWindowCore(it) }
                    } else {
                        updateVolumeSlider(false)
                    }
                }
            },
        )
        start()
    }
}

fun SidebarOverlayService.setVolumeSliderFillWidthScale(target: Float, animate: Boolean) {
    val fill = volumeSliderContentView?.findViewWithTag<FrameLayout>("volume_slider_fill") ?: return
    volumeSliderFillWidthAnimator?.cancel()
    if (!animate) {
        fill.scaleX = target
        volumeSliderFillWidthScale = target
        return
    }
    // Starts from the stored scale, not fill.scaleX. The cancel above runs the old end listener,
    // so this already holds the previous target.
    volumeSliderFillWidthAnimator = ValueAnimator.ofFloat(volumeSliderFillWidthScale, target).apply {
        duration = 160L
        interpolator = LinearInterpolator()
        addUpdateListener { anim ->
            fill.scaleX = anim.animatedValue as Float
        }
        addListener(
            object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    volumeSliderFillWidthScale = target
                    // The touchable region is refreshed once the scale has settled.
                    applyVolumeSliderTouchableRegion()
                }
            },
        )
        start()
    }
}

private fun SidebarOverlayService.setVolumeSliderWindowNotTouchable(notTouchable: Boolean) {
    val params = volumeSliderWindowParams ?: return
    val wm = volumeSliderWm ?: return
    val view = volumeSliderView ?: return
    // updateViewLayout needs an attached view, so detached views are skipped.
    if (!view.isAttachedToWindow) {
        return
    }
    // The infix `and` binds tighter than `!=`, so this tests the masked bit. Matching state skips
    // the window update.
    val hasFlag = params.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE != 0
    if (notTouchable == hasFlag) {
        return
    }
    params.flags = if (notTouchable) {
        params.flags or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
    } else {
        params.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE.inv()
    }
    try {
        wm.updateViewLayout(view, params)
    } catch (e: Exception) {
    }
}

/** Brief vertical shake of the slider window. */
fun SidebarOverlayService.shakeVolumeSlider() {
    val target = volumeSliderView ?: return
    // Reset any running animation and transform first, so every shake starts from a neutral pose.
    target.animate().cancel()
    target.scaleX = 1f
    target.scaleY = 1f
    target.translationX = 0f
    target.translationY = 0f
    val shakePx = dp(4).toFloat()
    // 4dp amplitude decaying to 0.6 and 0.3 of it. The nine values are spread linearly over 300ms,
    // about 37ms per segment.
    ObjectAnimator.ofFloat(
        target,
        "translationY",
        0f,
        -shakePx,
        shakePx,
        -shakePx * 0.6f,
        shakePx * 0.6f,
        -shakePx * 0.3f,
        shakePx * 0.3f,
        0f,
    ).apply {
        duration = 300L
        interpolator = LinearInterpolator()
        start()
    }
}

/** True on vivo / iQOO family devices while the active stream is media. */
fun SidebarOverlayService.shouldStepMediaVolumeViaPillTouch(): Boolean {
    return isVivoFamilyDevice() && volumeSliderActiveStream() == AudioManager.STREAM_MUSIC
}

/** Shows the volume key press indicator inside the minimal-style pill. */
fun SidebarOverlayService.showVolumeButtonPress(raise: Boolean) {
    // No indicator while the minimal intro runs or before the first attach.
    if (!volumeSliderMinimalStyle || volumeSliderMinimalIntroActive || volumeSliderFirstAttachPending) {
        return
    }
    val target = volumeButtonPressIndicator(raise)
    // Same key already shown with its indicator in place: nothing to do.
    if (volumeButtonPressHeldRaise == raise && target != null &&
        kotlin.math.abs(target.translationX) < dp(2).toFloat()
    ) {
        return
    }

    // Stored before the root lookup, so a repeat of the same key takes the early return above.
    volumeButtonPressHeldRaise = raise
    cancelVolumeButtonPressIndicatorMotion()
    animatePressPushIn()

    val root = volumeButtonPressRoot() ?: return
    val offmap = volumeButtonPressSlideOffsetPx()
    val activeTag = if (raise) "volume_button_press_up" else "volume_button_press_down"
    val otherTag = if (raise) "volume_button_press_down" else "volume_button_press_up"
    val active = root.findViewWithTag<ImageView>(activeTag)
    val other = root.findViewWithTag<ImageView>(otherTag)
    other?.animate()?.cancel()
    other?.translationY = 0f
    // Park the other indicator at the slide-off offset so it slides in from there next time.
    other?.translationX = offmap

    active?.let { animatePressSlideIn(it, raise) }
}

/** Shows the slider for a system volume change and syncs it with the system volume shortly after. */
fun SidebarOverlayService.showVolumeSliderForSystemVolumeChange() {
    purgeOrphanedVolumeSliderIfDetached()
    showVolumeSliderWindow()
    mainHandler.postDelayed({ syncVolumeSliderFromSystem() }, 40L)
}
