package com.brivotix.app.overlay

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.media.AudioManager
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.animation.LinearInterpolator
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.brivotix.app.SidebarOverlayService

/**
 * This is file-level state, so one fill animator is shared by every mixer column and every caller
 * of this file.
 */
private var volumeMixerFillHeightAnimator: ValueAnimator? = null

// Exit animation of the slider window: a slide-out in the classic style, a shrink in the minimal style.
private fun SidebarOverlayService.startOutAnimation(animLayer: FrameLayout, view: View, onComplete: () -> Unit) {
    if (!volumeSliderMinimalStyle) {
        val freeze = volumeSliderOutFreezeProgress
        if (freeze != null) {
            // A frozen expand progress is pinned to 0.92–1 and written back, so that width and
            // expand agree below.
            val clamped = freeze.coerceIn(0.92f, 1f)
            volumeSliderOutFreezeProgress = clamped
            applyVolumeSliderExpandProgress(clamped)
        } else {
            applyVolumeSliderExpandProgress(0f)
        }
        val expand = volumeSliderOutFreezeProgress ?: 0f
        // Before the first layout the width is 0, so it is estimated from the expand progress used
        // here.
        val layerW = animLayer.width.takeIf { it > 0 } ?: volumeSliderWindowWidthPx(expand)
        val layerH = animLayer.height.takeIf { it > 0 } ?: volumeSliderWindowHeightPx()
        promoteVolumeSliderHardwareLayer(animLayer)
        animLayer.scaleX = 1f
        animLayer.scaleY = 1f
        animLayer.alpha = 1f
        animLayer.translationX = 0f
        animLayer.translationY = 0f
        // The layer pivots on the docked edge, the right edge when docked right.
        animLayer.pivotX = if (volumeSliderRight) layerW.toFloat() else 0f
        animLayer.pivotY = layerH / 2f
        view.alpha = 1f
        view.translationX = 0f
        view.translationY = 0f
        view.scaleX = 1f
        view.scaleY = 1f
        val toX = volumeSliderClassicSlideOffsetPx(layerW)
        volumeSliderOutAnimating = true
        val animator = ValueAnimator.ofFloat(0f, 1f)
        animator.duration = 200L
        animator.interpolator = PathInterpolator(0.33f, 0f, 0.2f, 1f)
        animator.addUpdateListener { anim ->
            val t = (anim.animatedValue as Float).coerceIn(0f, 1f)
            animLayer.translationX = toX * t
            // Alpha holds at 1 until t = 0.65, then falls linearly to 0 at t = 1; for example t =
            // 0.825 gives 0.5.
            animLayer.alpha = if (t < 0.65f) 1f else 1f - (t - 0.65f) / 0.35f
            animLayer.scaleX = 1f
            animLayer.scaleY = 1f
            // The edge bar stays hidden for the first 12% of the exit, then fades in linearly; for
            // example t = 0.56 gives 0.5.
            setEdgeBarRevealAlphaForVolumeDismiss(if (t < 0.12f) 0f else ((t - 0.12f) / 0.88f).coerceIn(0f, 1f))
            // The touchable region is recomputed on each frame so touches follow the moving layer.
            applyVolumeSliderTouchableRegion()
        }
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                volumeSliderOutAnimating = false
                volumeSliderOutAnimator = null
                animLayer.alpha = 0f
                animLayer.translationX = toX
                demoteVolumeSliderHardwareLayer(animLayer)
                applyVolumeSliderTouchableRegion()
                // onComplete runs only if a close is still pending when the animation stops.
                if (volumeSliderClosing) {
                    onComplete()
                }
            }

            // On cancel the layer keeps its mid-animation position instead of jumping to the end
            // state.
            override fun onAnimationCancel(animation: Animator) {
                volumeSliderOutAnimating = false
                volumeSliderOutAnimator = null
                demoteVolumeSliderHardwareLayer(animLayer)
                applyVolumeSliderTouchableRegion()
                if (volumeSliderClosing) {
                    onComplete()
                }
            }
        })
        animator.start()
        volumeSliderOutAnimator = animator
        return
    }
    // The minimal style shrinks from the current expand state rather than a fixed one.
    applyVolumeSliderExpandProgress(volumeSliderCurrentExpandProgress())
    val layerW = animLayer.width.takeIf { it > 0 } ?: volumeSliderWindowWidthPx(volumeSliderCurrentExpandProgress())
    val layerH = animLayer.height.takeIf { it > 0 } ?: volumeSliderWindowHeightPx()
    promoteVolumeSliderHardwareLayer(animLayer)
    animLayer.translationY = 0f
    view.alpha = 1f
    view.translationX = 0f
    view.translationY = 0f
    view.scaleX = 1f
    view.scaleY = 1f
    volumeSliderOutAnimating = true
    val (pivotX, pivotY) = volumeSliderInAnimationPivot(layerW, layerH)
    animLayer.pivotX = pivotX
    animLayer.pivotY = pivotY
    animLayer.translationX = 0f
    animLayer.scaleX = 1f
    animLayer.scaleY = 1f
    animLayer.alpha = 1f
    val animator = ValueAnimator.ofFloat(0f, 1f)
    animator.duration = 110L
    animator.interpolator = LinearInterpolator()
    animator.addUpdateListener { anim ->
        val shrink = volumeSliderOutShrinkProgress(anim.animatedFraction)
        animLayer.scaleX = shrink
        animLayer.scaleY = shrink
        applyVolumeSliderTouchableRegion()
    }
    animator.addListener(object : AnimatorListenerAdapter() {
        override fun onAnimationCancel(animation: Animator) {
            volumeSliderOutAnimating = false
            volumeSliderOutAnimator = null
            demoteVolumeSliderHardwareLayer(animLayer)
            applyVolumeSliderTouchableRegion()
            if (volumeSliderClosing) {
                onComplete()
            }
        }

        override fun onAnimationEnd(animation: Animator) {
            volumeSliderOutAnimating = false
            volumeSliderOutAnimator = null
            // The end state is pinned at scale 0 so the last frame cannot leave a sliver showing.
            animLayer.scaleX = 0f
            animLayer.scaleY = 0f
            demoteVolumeSliderHardwareLayer(animLayer)
            applyVolumeSliderTouchableRegion()
            if (volumeSliderClosing) {
                onComplete()
            }
        }
    })
    animator.start()
    volumeSliderOutAnimator = animator
}

/**
 * This returns true only when the stream volume really changed. It returns false with no
 * AudioManager, at either bound, or when the write did not take effect.
 */
fun SidebarOverlayService.applyStreamVolumeDelta(raise: Boolean): Boolean {
    val audioManager = getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return false
    val stream = volumeSliderActiveStream()
    val max = audioManager.getStreamMaxVolume(stream)
    // getStreamMinVolume exists only from API 28, so older releases treat 0 as the floor.
    val min = if (Build.VERSION.SDK_INT >= 28) audioManager.getStreamMinVolume(stream) else 0
    val current = audioManager.getStreamVolume(stream)
    val next = (current + if (raise) 1 else -1).coerceIn(min, max)
    if (next == current) return false
    audioManager.safeSetStreamVolume(stream, next, false)
    // The volume is read back because the write may be refused or adjusted.
    return audioManager.getStreamVolume(stream) != current
}

fun SidebarOverlayService.applyVolumeButtonPressLayout() {
    // Indicator layout applies only to the minimal style.
    if (!volumeSliderMinimalStyle) return
    val root = volumeButtonPressRoot() ?: return
    root.findViewWithTag<ImageView>("volume_button_press_up")?.let { upIndicator ->
        updateVolumeButtonPressIndicatorLayout(upIndicator, volumeSliderVolUpOffsetYDp)
    }
    root.findViewWithTag<ImageView>("volume_button_press_down")?.let { downIndicator ->
        updateVolumeButtonPressIndicatorLayout(downIndicator, volumeSliderVolDownOffsetYDp)
    }
}

private fun SidebarOverlayService.applyVolumeButtonPressMirror(indicator: ImageView) {
    // This pivots on the centre of the 5dp by 84dp indicator.
    indicator.pivotX = dp(5) / 2f
    indicator.pivotY = dp(84) / 2f
    indicator.scaleX = buttonPressBaseScaleX()
    indicator.scaleY = 1f
}

private fun SidebarOverlayService.applyVolumeButtonPressPushToTrackColumn() {
    val column = volumeSliderTrackColumn() ?: return
    val off = volumeButtonPressPushPx
    // The column is pushed away from the docked edge, which is leftward when docked right.
    column.translationX = if (volumeSliderRight) -off else off
}

private fun applyVolumeFillBarVisibility(fillView: View, fillHeight: Int) {
    // INVISIBLE keeps the bar's layout slot, so the column does not reflow at zero.
    fillView.visibility = if (fillHeight <= 0) View.INVISIBLE else View.VISIBLE
}

private fun SidebarOverlayService.applyVolumeFillCornerRadii(
    fillView: View,
    fillHeight: Int,
    fillCornerRadius: Float,
) {
    val top = volumeFillTopCornerPx(fillHeight, fillCornerRadius)
    val bottom = volumeFillBottomCornerPx(fillHeight, fillCornerRadius)
    val fillWhite = parseColorSafe(volumeSliderColorHex, Color.WHITE)
    // GradientDrawable takes x/y pairs for top-left, top-right, bottom-right and bottom-left, so
    // the first four values are the top corners.
    val radii = floatArrayOf(top, top, top, top, bottom, bottom, bottom, bottom)
    val background = fillView.background as? GradientDrawable
    // The existing drawable is reused, and a new one is built only if none is present.
    if (background != null) {
        background.cornerRadii = radii
        background.setColor(fillWhite)
    } else {
        fillView.background = volumeFillBackground(top, bottom, fillWhite)
    }
}

fun SidebarOverlayService.applyVolumeMixerFill(
    kind: VolumeSliderStreamKind,
    frac: Float,
    trackH: Int,
    progress: Float,
    animate: Boolean,
) {
    val content = volumeSliderContentView as? FrameLayout ?: return
    val row = content.findViewWithTag<LinearLayout>("volume_mixer_row") ?: return
    val fillView = row.findViewWithTag<FrameLayout>(volumeMixerFillTag(kind)) ?: return
    val fillParams = fillView.layoutParams as? FrameLayout.LayoutParams ?: return
    val fillHeight = volumeMixerColumnFillHeightPx(trackH, frac, progress)
    applyVolumeFillBarVisibility(fillView, fillHeight)
    // Corner radius scales with the bar width relative to a 6dp reference width, never below 3dp.
    val referenceWidth = dp(6).toFloat().coerceAtLeast(1f)
    val fillWidth = fillParams.width.takeIf { it > 0 } ?: dp(10)
    // For example, a 10dp bar gives 3 × 10 / 6 = 5dp.
    val fillCornerRadius = (dp(3).toFloat() * fillWidth / referenceWidth).coerceAtLeast(dp(3).toFloat())
    // While dragging or expanding, the fill is set directly so it tracks without lag.
    if (animate && !volumeSliderTouchActive && !volumeSliderExpandAnimating) {
        animateVolumeMixerFill(fillView, fillParams, fillHeight, trackH, fillCornerRadius, row, kind, frac, progress)
        return
    }
    // A running animation is cancelled so it cannot overwrite the height set here.
    volumeMixerFillHeightAnimator?.cancel()
    volumeMixerFillHeightAnimator = null
    fillParams.height = fillHeight
    // MATCH_PARENT and WRAP_CONTENT are negative, so both become a fixed 10dp.
    if (fillParams.width <= 0) fillParams.width = dp(10)
    fillParams.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
    fillView.layoutParams = fillParams
    applyVolumeFillCornerRadii(fillView, fillHeight, fillCornerRadius)
    applyVolumeFillBarVisibility(fillView, fillHeight)
    applyVolumeMixerIconColorForLevel(row, kind, frac, progress)
}

fun SidebarOverlayService.applyVolumeMixerIconColorForLevel(
    row: LinearLayout,
    kind: VolumeSliderStreamKind,
    frac: Float,
    expandT: Float,
) {
    val icon = row.findViewWithTag<ImageView>(volumeMixerIconTag(kind)) ?: return
    // Below 15% expand the icon keeps its current tint.
    if (expandT < 0.15f) return
    val iconColor = if (volumeFractionIsZero(frac)) Color.WHITE else Color.parseColor("#B1B1B1")
    icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN)
}
