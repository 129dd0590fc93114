package com.brivotix.app.overlay

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.media.AudioManager
import android.os.Build
import android.os.Vibrator
import android.os.VibratorManager
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.brivotix.app.SidebarOverlayService
import com.brivotix.app.SidePlusPlatformHelper
import kotlin.math.abs

private val VOLUME_MIXER_KINDS = listOf(
    VolumeSliderStreamKind.CALL,
    VolumeSliderStreamKind.NOTIFICATION,
    VolumeSliderStreamKind.ALARM,
    VolumeSliderStreamKind.MEDIA
)

internal fun SidebarOverlayService.updateEdgeBarVisibilityForVolumeSlider() {
    val strip = collapsedStrip ?: return
    // The strip is left untouched while the sidebar is expanded or mid-transition.
    if (expanded || expandedTransitioning) return
    val sliderVisible = volumeSliderActive && volumeSliderView?.isAttachedToWindow == true && !volumeSliderClosing
    val visual = collapsedStripVisual

    if (sliderVisible) {
        strip.animate().cancel()
        // In minimal style the strip stays visible but cannot be touched. Otherwise it is hidden
        // outright.
        if (volumeSliderMinimalStyle) {
            strip.visibility = View.VISIBLE
            strip.alpha = 1f
            strip.translationX = 0f
            strip.scaleX = 1f
            strip.scaleY = 1f
            strip.isEnabled = false
            strip.isClickable = false
            strip.setOnTouchListener(null)
            visual?.isClickable = false
            visual?.setOnTouchListener(null)
        } else {
            strip.visibility = View.INVISIBLE
            strip.alpha = 0f
            strip.isEnabled = false
            strip.isClickable = false
            strip.setOnTouchListener(null)
            visual?.alpha = 0f
            visual?.isClickable = false
            visual?.setOnTouchListener(null)
        }
    } else if (strip.visibility != View.VISIBLE || strip.alpha < 0.5f || !strip.isEnabled) {
        strip.animate().cancel()
        strip.visibility = View.VISIBLE
        strip.alpha = 1f
        strip.translationX = 0f
        strip.scaleX = 1f
        strip.scaleY = 1f
        strip.isEnabled = true
        strip.isClickable = true
        strip.alpha = 1f
        overlayTouchListener?.let { strip.setOnTouchListener(it) }
        visual?.apply {
            isClickable = true
            alpha = 1f
            setOnTouchListener(overlayTouchListener)
        }
        ensureCollapsedStripTouchHandling()
        scheduleCollapsedGestureExclusionAfterLayout()
    }
    // The morph layout is reapplied only once the morph exceeds 0.05.
    if (mindfulFeedMorph > 0.05f) {
        applyCollapsedHandleMorphLayout()
        attachFeedFlagsOverlay()
    }
    // Touches pass through the overlay only while a minimal-style slider is showing.
    applyOverlayTouchPassThroughForVolumeSlider(sliderVisible && volumeSliderMinimalStyle)
    // Posted so the touchable region is computed after the slider lays out.
    volumeSliderView?.post { applyVolumeSliderTouchableRegion() }
}

private fun SidebarOverlayService.updateVolumeButtonPressIndicatorLayout(indicator: ImageView, offsetYDp: Int) {
    val lp = indicator.layoutParams as? FrameLayout.LayoutParams ?: return
    lp.topMargin = volumeButtonPressTopMarginPx(offsetYDp)
    lp.gravity = Gravity.TOP or if (volumeSliderRight) Gravity.END else Gravity.START
    lp.marginStart = 0
    lp.marginEnd = 0
    indicator.layoutParams = lp
    applyVolumeButtonPressMirror(indicator)
    indicator.scaleY = 1.28f
    indicator.clearColorFilter()
}

internal fun SidebarOverlayService.updateVolumeMixerFills(animate: Boolean = true) {
    if (!volumeMixerModeActive()) return
    val contentFrame = volumeSliderContentView as? FrameLayout ?: return
    val row = contentFrame.findViewWithTag<LinearLayout>("volume_mixer_row") ?: return
    val expandT = volumeSliderCurrentExpandProgress()
    // Prefer the measured track height; fall back to the computed layout before the first layout pass.
    val barH = row.findViewWithTag<View>(volumeMixerTrackStackTag(VOLUME_MIXER_KINDS.first()))
        ?.takeIf { it.height > dp(8) }?.height
        ?: volumeMixerTrackAreaHeightPx(volumeSliderTrackLayout(volumeSliderWindowHeightPx(), expandT).second)
    for (kind in VOLUME_MIXER_KINDS) {
        // The dragged stream shows the live drag fraction, falling back to its stream volume when
        // there is none.
        val frac = if (kind == volumeMixerDragKind) {
            volumeMixerDragFraction ?: getStreamVolumeFraction(kind.stream)
        } else {
            getStreamVolumeFraction(kind.stream)
        }
        applyVolumeMixerFill(
            kind,
            frac,
            barH,
            expandT,
            animate = animate && (!volumeSliderRepeatActive || kind == VolumeSliderStreamKind.MEDIA)
        )
        applyVolumeMixerIconColorForLevel(row, kind, frac, expandT)
    }
}

internal fun SidebarOverlayService.updateVolumeSlider(animate: Boolean = true) {
    if (volumeSliderView == null) return
    (getSystemService(Context.AUDIO_SERVICE) as? AudioManager) ?: return
    val expandT = volumeSliderCurrentExpandProgress()
    // Mixer chrome appears once expansion passes 0.08, so the classic fill and the mixer bars
    // overlap between 0.08 and 0.85.
    val useMixerChrome = volumeMixerModeActive() && expandT > 0.08f
    // The classic fill is only hidden once the mixer is almost fully expanded.
    if (!(useMixerChrome && expandT > 0.85f)) {
        val frac = currentVolumeDisplayFraction()
        val contentFrame = volumeSliderContentView as? FrameLayout ?: return
        val trackStack = contentFrame.findViewWithTag<FrameLayout>("volume_slider_track_stack") ?: return
        val fill = trackStack.findViewWithTag<FrameLayout>("volume_slider_fill") ?: return
        val fillLp = fill.layoutParams as? FrameLayout.LayoutParams ?: return
        val h = volumeSliderEffectiveTrackHeightPx(trackStack)
        val fillH = volumeSliderClassicFillHeightPx(h, frac, expandT)

        applyVolumeFillBarVisibility(fill, fillH)

        val cornerR = volumeFillCornerPx(expandT)
        // The fill jumps directly while touched, during the expand animation, or during the entry
        // animation.
        val shouldAnimateFill = animate &&
            !volumeSliderTouchActive &&
            !volumeSliderExpandAnimating &&
            (!volumeSliderInAnimating || volumeSliderTouchActive)

        if (shouldAnimateFill) {
            // Repeat presses get a shorter animation so the fill keeps pace with the key.
            val durationMs = if (volumeSliderRepeatActive) 90L else 130L
            animateVolumeSliderFill(
                fill,
                fillLp,
                fillH,
                h,
                cornerR,
                vertical = true,
                durationMs = durationMs,
                trackStack = trackStack,
                expandT = expandT
            )
        } else {
            volumeSliderFillAnimator?.cancel()
            fillLp.height = fillH
            fill.layoutParams = fillLp
            applyVolumeFillCornerRadii(fill, fillH, cornerR)
            applyVolumeFillBarVisibility(fill, fillH)
            syncVolumeSliderMediaIconHost(trackStack, fill, expandT, fillH)
        }
        syncVolumeSliderMediaIconHost(trackStack, fill, expandT, fillH)
    }

    if (useMixerChrome) {
        updateVolumeMixerFills(
            animate = !volumeSliderTouchActive && !volumeSliderExpandAnimating &&
                (animate || volumeSliderRepeatActive || SidebarOverlayService.isVolumeKeyHeld)
        )
    }
}

internal fun SidebarOverlayService.updateVolumeSliderPositionIfShowing() {
    val view = volumeSliderView ?: return
    if (!view.isAttachedToWindow) return
    if (!volumeSliderNeedsLayoutResync()) return
    syncVolumeSliderWindowLayout()
}

internal fun SidebarOverlayService.updateVolumeStreamDots(swipeDx: Float? = null, swipeThresholdPx: Float = dp(28).toFloat()) {
    // Stream dots exist only outside mixer mode.
    if (volumeMixerModeActive()) return
    val contentFrame = volumeSliderContentView as? FrameLayout ?: return
    val dotsRow = contentFrame.findViewWithTag<LinearLayout>("volume_slider_stream_dots") ?: return
    val activeIdx = volumeStreamActiveDotIndex()
    val swipeBlend: Float
    val adjacentIdx: Int
    if (swipeDx != null && abs(swipeDx) > 0f) {
        // Progress runs from 0 at no swipe to 1 at the threshold, then is eased by smoothstep: a
        // 7px swipe against 28px gives t=0.25 and a blend of 0.0625*2.5≈0.156. The divisor is at
        // least 1 so a zero threshold cannot divide by zero.
        val t = (abs(swipeDx) / swipeThresholdPx.coerceAtLeast(1f)).coerceIn(0f, 1f)
        // Smoothstep easing of the swipe progress.
        swipeBlend = t * t * (3f - 2f * t)
        val towardForward = volumeStreamSwipeAdvancesForward(swipeDx)
        adjacentIdx = volumeStreamDotIndexForStep(
            if (towardForward) volumeSliderStreamCyclePosition + 1 else volumeSliderStreamCyclePosition - 1
        )
    } else {
        swipeBlend = 0f
        adjacentIdx = activeIdx
    }
    val inactiveColor = 0x66B0B0B0
    val activeColor = Color.WHITE
    // There are always three dots, and any dot that cannot be found is skipped.
    for (i in 0 until 3) {
        val dot = dotsRow.findViewWithTag<View>("volume_stream_dot_$i") ?: continue
        val weight = when {
            // The active dot fades by the same amount the adjacent dot gains, so the two weights
            // always sum to 1. If the step lands back on the active index, that dot stays at full
            // weight.
            i == activeIdx -> if (swipeBlend == 0f || activeIdx == adjacentIdx) 1f else 1f - swipeBlend
            i == adjacentIdx && activeIdx != adjacentIdx -> swipeBlend
            else -> 0f
        }
        val color = blendStreamDotColors(inactiveColor, activeColor, weight)
        (dot.background as? GradientDrawable)?.setColor(color)
        // The scale runs from 1.0 for weight 0 up to 1.3 for a fully active dot.
        val scale = 1f + weight * 0.30f
        dot.scaleX = scale
        dot.scaleY = scale
    }
}

private fun SidebarOverlayService.useLandscapeVolumeSliderPlacement(): Boolean =
    isLandscapeOrientation() || isVolumeSliderLandscapePreviewActive()

internal fun SidebarOverlayService.vibrateDevice() {
    if (!hapticsEnabled) return
    // Vibration failures are swallowed so haptics can never break the overlay.
    try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From S onward the default vibrator comes from VibratorManager. From O the effect API
            // is used, and earlier releases fall back to a 40 ms pulse.
            val vm = getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager ?: return
            vm.defaultVibrator?.vibrate(SidePlusPlatformHelper.lightVibrationEffect())
        } else {
            @Suppress("DEPRECATION")
            val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(SidePlusPlatformHelper.lightVibrationEffect())
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(40)
            }
        }
    } catch (_: Exception) {
    }
}

private fun SidebarOverlayService.volumeButtonPressIndicator(raise: Boolean): ImageView? {
    val root = volumeButtonPressRoot() ?: return null
    val tag = if (raise) "volume_button_press_up" else "volume_button_press_down"
    return root.findViewWithTag(tag)
}

private fun SidebarOverlayService.volumeButtonPressRoot(): FrameLayout? =
    volumeSliderView as? FrameLayout
