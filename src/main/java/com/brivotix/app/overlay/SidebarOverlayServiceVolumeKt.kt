package com.brivotix.app.overlay

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.view.View
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.brivotix.app.SidebarOverlayService
import kotlin.math.abs

private const val VOLUME_BUTTON_PRESS_BASE_SCALE_Y = 1.28f
private const val VOLUME_BUTTON_PRESS_BOB_DELAY_MS = 120L
private const val VOLUME_BUTTON_PRESS_BOB_HEIGHT_STRETCH = 1.22f
private const val VOLUME_BUTTON_PRESS_BOB_PERIOD_MS = 900L
private const val VOLUME_BUTTON_PRESS_BOB_WIDTH_STRETCH = 1.42f
private const val VOLUME_BUTTON_PRESS_HEIGHT_DP = 84
private const val VOLUME_BUTTON_PRESS_MAX_OFFSET_DP = 196
private const val VOLUME_BUTTON_PRESS_PUSH_DP = 3
private const val VOLUME_BUTTON_PRESS_PUSH_IN_MS = 155L
private const val VOLUME_BUTTON_PRESS_PUSH_OUT_MS = 200L
private const val VOLUME_BUTTON_PRESS_SLIDE_DP = 14
private const val VOLUME_BUTTON_PRESS_SLIDE_IN_MS = 190L
private const val VOLUME_BUTTON_PRESS_SLIDE_OUT_MS = 165L
private const val VOLUME_BUTTON_PRESS_WIDTH_DP = 5
private const val VOLUME_DRAG_SLOP_DP = 14
private const val VOLUME_FILL_COLLAPSED_CORNER_DP = 4
private const val VOLUME_FILL_EXPANDED_CORNER_DP = 20
private const val VOLUME_MIXER_ICON_COLOR = "#B1B1B1"
private const val VOLUME_SLIDER_DRAG_FILL_MS = 72L
private const val VOLUME_SLIDER_FAILSAFE_HIDE_MS = 8000L
private const val VOLUME_SLIDER_IN_DURATION_MS = 180L
private const val VOLUME_SLIDER_IN_MAX_OVERSHOOT_SCALE = 1.04f
private const val VOLUME_SLIDER_IN_READY_DELAY_MS = 32L
private const val VOLUME_SLIDER_IN_REPLAY_READY_DELAY_MS = 8L
private const val VOLUME_SLIDER_IN_SETTLE_FRAMES = 1
private const val VOLUME_SLIDER_IN_START_SCALE = 0.7f
private const val VOLUME_SLIDER_LANDSCAPE_MIN_HEIGHT_DP = 200
private const val VOLUME_SLIDER_LEGACY_EDGE_SEPARATION_DP = 12
private const val VOLUME_SLIDER_MINIMAL_INTRO_COLLAPSE_MS = 200L
private const val VOLUME_SLIDER_MINIMAL_INTRO_EXPAND_MS = 220L
private const val VOLUME_SLIDER_MINIMAL_INTRO_HOLD_MS = 420L
private const val VOLUME_SLIDER_MIXER_BASE_WIDTH_DP = 130
private const val VOLUME_SLIDER_OUT_DURATION_MS = 110L
private const val VOLUME_SLIDER_REPEAT_FAILSAFE_MS = 4500L
private const val VOLUME_SLIDER_REPEAT_FILL_MS = 90L
private const val VOLUME_SLIDER_REPEAT_INITIAL_DELAY_MS = 420L
private const val VOLUME_SLIDER_REPEAT_STEP_MS = 90L
private const val VOLUME_SLIDER_TAP_FILL_MS = 130L
const val VOLUME_SLIDER_WINDOW_HEIGHT_DP = 288
private const val VOLUME_SLIDER_ZERO_EPSILON = 0.001f
private const val VOLUME_STREAM_DOT_ACTIVE = -1
private const val VOLUME_STREAM_DOT_COUNT = 3
private const val VOLUME_STREAM_DOT_INACTIVE = 0x66B0B0B0
private const val VOLUME_STREAM_SWIPE_AXIS_SLOP_DP = 10
private const val VOLUME_STREAM_SWIPE_THRESHOLD_DP = 28
private const val VOLUME_TRACK_COLLAPSED_CORNER_DP = 4
private const val VOLUME_TRACK_EXPANDED_CORNER_DP = 20

/**
 * File-level state, shared by every caller in the process rather than held per row.
 */
private var volumeMixerFillHeightAnimator: ValueAnimator? = null
private var volumeMixerFillWidthAnimator: ValueAnimator? = null
private var volumeMixerFillWidthKind: VolumeSliderStreamKind? = null

private const val volumeSliderCollapseDurationMs = 70L
private const val volumeSliderCollapsedTrackHDp = 140
private const val volumeSliderExpandDurationMs = 85L
private const val volumeSliderExpandedChannelMinDp = 58
private const val volumeSliderExpandedChannelYBottomVp = 119.0f
private const val volumeSliderExpandedChannelYTopVp = 46.0f
private const val volumeSliderExpandedEdgeInsetDp = 0
private const val volumeSliderExpandedTrackCenterBiasVp = 3.0f
private const val volumeSliderExpandedTrackHDp = 148
private const val volumeSliderExpandedTrackWDp = 44
private const val volumeSliderExpandedViewportH = 153.0f
private const val volumeSliderExpandedWidthDp = 56
private const val volumeSliderFillWidthAnimMs = 160L
private var volumeSliderFillWidthAnimator: ValueAnimator? = null
private const val volumeSliderFillWidthBoostScale = 1.25f
private const val volumeSliderMediaIconDp = 24
private const val volumeSliderMediaIconPadDp = 7
private const val volumeSliderMixerCornerDp = 3
private const val volumeSliderMixerExpandedChannelMinDp = 78
private const val volumeSliderMixerExpandedChannelYBottomVp = 118.0f
private const val volumeSliderMixerExpandedChannelYTopVp = 35.0f
private const val volumeSliderMixerExpandedTrackCenterBiasVp = 0.0f
private const val volumeSliderMixerExpandedTrackHDp = 168
private const val volumeSliderMixerFillActiveWDp = 14
private const val volumeSliderMixerFillIdleWDp = 10
private const val volumeSliderMixerGapDp = 13
private const val volumeSliderMixerIconDp = 16
private const val volumeSliderMixerIconPadDp = 6
private const val volumeSliderMixerTrackWDp = 6
private const val volumeSliderMixerTrailingPadDp = 10
private var volumeSliderOrientationResyncRunnable: Runnable? = null
private const val volumeSliderStreamDotDp = 5
private const val volumeSliderStreamDotGapDp = 6
private const val volumeSliderStreamDotsAboveTrackDp = 14

private val VOLUME_BUTTON_PRESS_SLIDE_IN_INTERP = PathInterpolator(0.16f, 1.0f, 0.3f, 1.0f)
private val VOLUME_BUTTON_PRESS_SLIDE_OUT_INTERP = PathInterpolator(0.33f, 0.0f, 0.2f, 1.0f)
private val volumeSliderFillTapInterpolator = PathInterpolator(0.15f, 0.9f, 0.1f, 1.0f)
private val volumeSliderCollapseInterpolator = PathInterpolator(0.4f, 0.0f, 1.0f, 1.0f)
private val volumeSliderExpandInterpolator = PathInterpolator(0.33f, 1.0f, 0.68f, 1.0f)

private val VOLUME_MIXER_KINDS = listOf(
    VolumeSliderStreamKind.CALL,
    VolumeSliderStreamKind.NOTIFICATION,
    VolumeSliderStreamKind.ALARM,
    VolumeSliderStreamKind.MEDIA,
)

private var volumeSliderFillWidthScale = 1.0f

private fun SidebarOverlayService.animatePressPushIn() {
    // Push in by VOLUME_BUTTON_PRESS_PUSH_DP; push out returns to zero with overshoot.
    animateVolumeButtonPressPush(dp(VOLUME_BUTTON_PRESS_PUSH_DP).toFloat(), VOLUME_BUTTON_PRESS_PUSH_IN_MS)
}

private fun SidebarOverlayService.animatePressPushOut() {
    animateVolumeButtonPressPush(0f, VOLUME_BUTTON_PRESS_PUSH_OUT_MS, true)
}

// Slides the press indicator in from its edge offset back to rest.
private fun SidebarOverlayService.animatePressSlideIn(active: ImageView, raise: Boolean) {
    cancelVolumeButtonPressSlide()
    val offsetPx = volumeButtonPressSlideOffsetPx()
    active.translationY = 0f
    active.translationX = offsetPx
    active.scaleX = buttonPressBaseScaleX()
    active.scaleY = VOLUME_BUTTON_PRESS_BASE_SCALE_Y
    // The layer is dropped again on both end and cancel so it does not outlive the slide.
    active.setLayerType(View.LAYER_TYPE_HARDWARE, null)
    val animator = ObjectAnimator.ofFloat(active, View.TRANSLATION_X, offsetPx, 0f)
    animator.duration = VOLUME_BUTTON_PRESS_SLIDE_IN_MS
    animator.interpolator = VOLUME_BUTTON_PRESS_SLIDE_IN_INTERP
    animator.addListener(object : AnimatorListenerAdapter() {
        // Cancel snaps to rest position but leaves scale as is; only a full end restores base
        // scale too.
        override fun onAnimationCancel(animation: Animator) {
            active.translationX = 0f
            active.setLayerType(View.LAYER_TYPE_NONE, null)
            volumeButtonPressSlideAnimator = null
        }

        override fun onAnimationEnd(animation: Animator) {
            active.translationX = 0f
            active.scaleX = buttonPressBaseScaleX()
            active.scaleY = VOLUME_BUTTON_PRESS_BASE_SCALE_Y
            active.setLayerType(View.LAYER_TYPE_NONE, null)
            volumeButtonPressSlideAnimator = null
        }
    })
    animator.start()
    // Kept on the service so cancelVolumeButtonPressSlide can stop it later.
    volumeButtonPressSlideAnimator = animator
}

private fun SidebarOverlayService.animatePressSlideOut(indicator: ImageView, slideTo: Float) {
    indicator.animate().cancel()
    val from = indicator.translationX
    // Already at the target position: nothing to animate.
    if (abs(from - slideTo) < 1f && abs(indicator.translationY) < 0.5f) {
        return
    }
    indicator.setLayerType(View.LAYER_TYPE_HARDWARE, null)
    val animator = ObjectAnimator.ofFloat(indicator, View.TRANSLATION_X, from, slideTo)
    animator.duration = VOLUME_BUTTON_PRESS_SLIDE_OUT_MS
    animator.interpolator = VOLUME_BUTTON_PRESS_SLIDE_OUT_INTERP
    animator.addListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            indicator.translationX = slideTo
            indicator.translationY = 0f
            indicator.setLayerType(View.LAYER_TYPE_NONE, null)
            resetVolumeButtonPressIndicatorMotion(indicator)
            volumeButtonPressSlideAnimator = null
        }

        // On cancel the indicator stays where it stopped; only the layer is released.
        override fun onAnimationCancel(animation: Animator) {
            indicator.setLayerType(View.LAYER_TYPE_NONE, null)
            volumeButtonPressSlideAnimator = null
        }
    })
    animator.start()
    volumeButtonPressSlideAnimator = animator
}

// Grows the press indicator from a reduced scale to its base scale, keeping it anchored to the screen edge.
private fun SidebarOverlayService.animateVolumeButtonPressPopIn(indicator: ImageView, onComplete: () -> Unit) {
    // A pop-in or slide still running would keep writing scale or translation over the reset
    // values below.
    volumeButtonPressPopInAnimator?.cancel()
    cancelVolumeButtonPressSlide()
    indicator.translationX = 0f
    indicator.translationY = 0f
    applyVolumeButtonPressMirror(indicator)
    val baseScaleX = buttonPressBaseScaleX()
    indicator.alpha = 1f
    indicator.setLayerType(View.LAYER_TYPE_HARDWARE, null)
    // Same 0.7 factor the update formula yields at progress zero, so there is no jump on the first
    // frame.
    indicator.scaleX = VOLUME_SLIDER_IN_START_SCALE * baseScaleX
    indicator.scaleY = VOLUME_SLIDER_IN_START_SCALE * VOLUME_BUTTON_PRESS_BASE_SCALE_Y
    val popIn = ValueAnimator.ofFloat(0f, 1f)
    popIn.duration = VOLUME_SLIDER_IN_DURATION_MS
    popIn.interpolator = LinearInterpolator()
    popIn.addUpdateListener { anim ->
        val scale = volumeSliderInEaseProgress(anim.animatedFraction) * 0.3f + 0.7f
        indicator.scaleX = baseScaleX * scale
        indicator.scaleY = VOLUME_BUTTON_PRESS_BASE_SCALE_Y * scale
        // Half the width lost to scaling is shifted back so the edge-side border stays put. With
        // dp(VOLUME_BUTTON_PRESS_WIDTH_DP) at 15 px and scale 0.7, shift is 0.3 * 15 / 2 = 2.25
        // px.
        val shift = (1f - scale) * dp(VOLUME_BUTTON_PRESS_WIDTH_DP) / 2f
        // The sign follows volumeSliderRight so the shift always points toward the side the slider
        // sits on.
        indicator.translationX = if (!volumeSliderRight) -shift else shift
    }
    popIn.addListener(object : AnimatorListenerAdapter() {
        override fun onAnimationCancel(animation: Animator) {
            // Cancel runs the same reset as end, so a pop-in cut short still leaves base scale,
            // zero translation and a released layer, and still calls onComplete.
            onAnimationEnd(animation)
        }

        override fun onAnimationEnd(animation: Animator) {
            // Cleared before onComplete so a pop-in started from onComplete is not dropped from
            // the field afterwards.
            volumeButtonPressPopInAnimator = null
            indicator.scaleX = baseScaleX
            indicator.scaleY = VOLUME_BUTTON_PRESS_BASE_SCALE_Y
            indicator.translationX = 0f
            indicator.setLayerType(View.LAYER_TYPE_NONE, null)
            onComplete()
        }
    })
    popIn.start()
    volumeButtonPressPopInAnimator = popIn
}

private fun SidebarOverlayService.animateVolumeButtonPressPush(
    targetPx: Float,
    durationMs: Long,
    bounceOut: Boolean = false,
) {
    // The running push stops at its current value first, which becomes the new start.
    cancelVolumeButtonPressPush()
    val from = volumeButtonPressPushPx
    // Within half a pixel of the target there is nothing visible to animate.
    if (abs(from - targetPx) < 0.5f) {
        return
    }
    val col = volumeSliderTrackColumn()
    // The hardware layer lasts only for the animation and is released on both cancel and end.
    col?.setLayerType(View.LAYER_TYPE_HARDWARE, null)
    val animator = ValueAnimator.ofFloat(from, targetPx)
    animator.duration = durationMs
    // Only the release path overshoots; pushing in eases without passing the target.
    animator.interpolator = if (bounceOut) OvershootInterpolator(1.15f) else VOLUME_BUTTON_PRESS_SLIDE_IN_INTERP
    animator.addUpdateListener { va ->
        volumeButtonPressPushPx = va.animatedValue as Float
        applyVolumeButtonPressPushToTrackColumn()
    }
    animator.addListener(object : AnimatorListenerAdapter() {
        override fun onAnimationCancel(animation: Animator) {
            col?.setLayerType(View.LAYER_TYPE_NONE, null)
        }

        override fun onAnimationEnd(animation: Animator) {
            col?.setLayerType(View.LAYER_TYPE_NONE, null)
        }
    })
    animator.start()
    volumeButtonPressPushAnimator = animator
}

// Animates a mixer row's fill height to targetH, or applies it directly when the change is at most one pixel.
private fun SidebarOverlayService.animateVolumeMixerFill(
    fillView: View,
    lp: FrameLayout.LayoutParams,
    targetH: Int,
    trackH: Int,
    trackCornerPx: Float,
    row: LinearLayout,
    kind: VolumeSliderStreamKind,
    frac: Float,
    expandT: Float,
) {
    // Negative heights such as MATCH_PARENT or WRAP_CONTENT are treated as an empty fill so the
    // animation starts from zero.
    var current = lp.height
    if (current < 0) {
        current = 0
    }
    // A change of zero or one pixel is applied directly, since an animation that short would not
    // show.
    if (current != targetH && abs(current - targetH) > 1) {
        // One height animator is shared by every mixer row; starting one stops any other row's
        // fill mid-way.
        volumeMixerFillHeightAnimator?.cancel()
        // While a key repeats, a shorter linear fill (90 ms vs 130 ms) lets each step run into the
        // next without easing pauses.
        val repeating = volumeSliderRepeatActive || SidebarOverlayService.isVolumeKeyHeld
        val animator = ValueAnimator.ofInt(current, targetH)
        animator.duration = if (repeating) VOLUME_SLIDER_REPEAT_FILL_MS else VOLUME_SLIDER_TAP_FILL_MS
        animator.interpolator = if (repeating) LinearInterpolator() else volumeSliderFillTapInterpolator
        animator.addUpdateListener {
            val h = animator.animatedValue as Int
            // Corner radii follow the in-flight height, so a short fill does not keep corners
            // sized for a taller one.
            applyVolumeFillCornerRadii(fillView, h, trackCornerPx)
            lp.height = h
            // Reassigning layoutParams is what makes the new height take effect; mutating lp alone
            // does not.
            fillView.layoutParams = lp
        }
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationCancel(animation: Animator) {
                // Cleared only if this is still the current animator, so callbacks of a replaced
                // animator never drop a newer one.
                if (volumeMixerFillHeightAnimator === animation) {
                    volumeMixerFillHeightAnimator = null
                }
            }

            override fun onAnimationEnd(animation: Animator) {
                if (volumeMixerFillHeightAnimator === animation) {
                    volumeMixerFillHeightAnimator = null
                }
                // Visibility and icon colour use the height actually reached, which after a cancel
                // may differ from targetH.
                applyVolumeFillBarVisibility(fillView, lp.height)
                applyVolumeMixerIconColorForLevel(row, kind, frac, expandT)
            }
        })
        animator.start()
        volumeMixerFillHeightAnimator = animator
        return
    }
    applyVolumeFillCornerRadii(fillView, targetH, trackCornerPx)
    lp.height = targetH
    fillView.layoutParams = lp
    applyVolumeFillBarVisibility(fillView, targetH)
    applyVolumeMixerIconColorForLevel(row, kind, frac, expandT)
}
