package com.brivotix.app.overlay

import android.content.Context
import android.graphics.Region
import android.graphics.drawable.GradientDrawable
import android.media.AudioManager
import android.os.Build
import android.os.SystemClock
import android.view.GestureDetector
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.brivotix.app.SidebarOverlayService
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Only the minimal style gets a touch region. While collapsed, it covers the track views padded by
 * 6 dp. The animation layer is the fallback when none are found.
 */
private fun SidebarOverlayService.buildVolumeSliderTouchRegion(root: FrameLayout): Region {
    if (!volumeSliderMinimalStyle) return Region()
    val region = Region()
    val pad = dp(6)
    val anim = volumeSliderAnimLayer()
    val cv = volumeSliderContentView as? ViewGroup
    if (volumeSliderCurrentExpandProgress() < 0.12f && cv != null) {
        fun add(v: View?) {
            if (v == null) return
            unionVolumeViewBoundsToRegion(root, v, region, pad)
        }
        add(cv.findViewWithTag("volume_slider_track_column"))
        val stack = cv.findViewWithTag<View>("volume_slider_track_stack")
        add(stack)
        add(stack?.findViewWithTag("volume_slider_fill"))
        if (volumeMixerModeActive()) {
            add(cv.findViewWithTag("volume_mixer_row"))
        }
    }
    // The animation layer is used only when no track view added area and it is visible.
    if (region.isEmpty && anim != null && anim.visibility == View.VISIBLE) {
        unionVolumeViewBoundsToRegion(root, anim, region, pad)
    }
    return region
}

// Touch handling of the volume slider window. The gesture axis is 0 while undecided,
// 1 for a vertical volume drag and 2 for a horizontal stream swipe.
private fun SidebarOverlayService.onVolumeSliderTouch(
    touchConsumed: BooleanArray,
    detector: GestureDetector,
    downRawX: Ref.FloatRef,
    downRawY: Ref.FloatRef,
    startedOnTrack: Ref.BooleanRef,
    gestureAxis: Ref.IntRef,
    streamSwitched: Ref.BooleanRef,
    dragCommitted: Ref.BooleanRef,
    dragStartFraction: Ref.FloatRef,
    lastRawY: Ref.FloatRef,
    columnH: Int,
    v: View,
    event: MotionEvent
): Boolean {
    // No gesture starts when the window should not take touches and none is in progress. Returning
    // false leaves the event unconsumed.
    if (!volumeSliderWindowShouldAcceptTouches() && !volumeSliderTouchActive && event.actionMasked == MotionEvent.ACTION_DOWN) {
        return false
    }
    // In mixer mode, a down away from both the bar and the edge strip while collapsed closes the
    // slider. The touch is still consumed.
    if (event.actionMasked == MotionEvent.ACTION_DOWN &&
        volumeMixerModeActive() &&
        !volumeSliderExpanded &&
        !isTouchInEdgeBarStripBand(event) &&
        !isTouchOnVolumeSliderBar(event)
    ) {
        touchConsumed[0] = false
        volumeSliderTouchActive = false
        cancelVolumeSliderAutoHide()
        hideVolumeSliderWindow()
        return true
    }
    detector.onTouchEvent(event)
    when (event.action) {
        MotionEvent.ACTION_DOWN -> {
            val barHit = isTouchOnVolumeSliderBar(event)
            val overlayHit = !volumeSliderMinimalStyle && isTouchOnVolumeSliderOverlay(event)
            // A down off the bar while collapsed only restarts the auto-hide timer and starts no
            // drag.
            if (!(barHit || overlayHit) && volumeSliderCurrentExpandProgress() < 0.12f) {
                cancelVolumeSliderAutoHide()
                scheduleVolumeSliderAutoHide()
                return true
            }
            downRawX.element = event.rawX
            downRawY.element = event.rawY
            startedOnTrack.element = barHit || overlayHit
            gestureAxis.element = 0
            streamSwitched.element = false
            dragCommitted.element = false
            touchConsumed[0] = false
            volumeSliderTouchActive = true
            // The failsafe clear is cancelled on UP or CANCEL.
            scheduleVolumeSliderTouchFailsafeClear()
            // Long press stays off for the whole gesture and is turned back on at release.
            detector.setIsLongpressEnabled(false)
            cancelVolumeSliderAutoHide()
            cancelVolumeSliderCollapseHide()
            cancelVolumeSliderFailsafeHide()
            val attached = volumeSliderView?.isAttachedToWindow == true
            if (!attached) {
                showVolumeSliderWindow()
            }
            // This is decided after the window may have been shown. It is true only for a touch on
            // the bar while the slider is still collapsed.
            val expandAnimThisDown = volumeSliderCurrentExpandProgress() < 0.12f && isTouchOnVolumeSliderBar(event)
            if (expandAnimThisDown) {
                if (!volumeMixerModeActive()) {
                    setVolumeSliderFillWidthScale(1.25f, true)
                }
                setVolumeSliderExpanded(true, true)
                updateVolumeSlider(true)
            }

            if (volumeMixerModeActive()) {
                // Rows count as visible once expanding or past 0.08 progress. Before that no row
                // can be aimed at, so MEDIA is used.
                val rowsVisible = volumeSliderExpanded || volumeSliderExpandAnimating ||
                    volumeSliderCurrentExpandProgress() > 0.08f
                val kind = if (!rowsVisible) {
                    VolumeSliderStreamKind.MEDIA
                } else {
                    pickVolumeMixerKind(event.rawX) ?: VolumeSliderStreamKind.MEDIA
                }
                volumeMixerDragKind = kind
                volumeMixerDragFraction = getStreamVolumeFraction(kind.stream)
                // A null mixer fraction starts the drag from 0.
                dragStartFraction.element = volumeMixerDragFraction ?: 0f
                volumeUiFraction = null
                setVolumeMixerFillWidth(kind, true, animate = true)
                setVolumeSliderFillWidthScale(1.0f, rowsVisible)
            } else {
                volumeMixerDragKind = null
                volumeMixerDragFraction = null
                dragStartFraction.element = getSystemVolumeFraction()
                volumeUiFraction = null
                if (!expandAnimThisDown) {
                    if (volumeSliderCurrentExpandProgress() < 0.12f) {
                        setVolumeSliderFillWidthScale(1.25f, true)
                    } else {
                        setVolumeSliderFillWidthScale(1.0f, false)
                    }
                }
            }

            // When the expand animation started on this down, the animated update has already run,
            // so the plain update is skipped.
            if (!expandAnimThisDown) updateVolumeSlider(false)
            lastRawY.element = event.rawY
            return true
        }
        MotionEvent.ACTION_MOVE -> {
            if (touchConsumed[0]) return true
            cancelVolumeSliderAutoHide()
            cancelVolumeSliderFailsafeHide()
            val dx = event.rawX - downRawX.element
            val dy = downRawY.element - event.rawY
            val streamSwipePossible = startedOnTrack.element &&
                !volumeMixerModeActive() &&
                volumeSliderCurrentExpandProgress() > 0.85f
            // Moves are swallowed while the expand animation runs without an active touch.
            if (volumeSliderExpandAnimating && !volumeSliderTouchActive) {
                return true
            }
            // When a stream swipe is possible, the dead zone shrinks to 10 dp so horizontal intent
            // is caught sooner. Once set, the axis stays fixed until UP or CANCEL.
            if (streamSwipePossible && gestureAxis.element == 0) {
                val horizDead = dp(10)
                if (abs(dx) > horizDead || abs(dy) > horizDead) {
                    gestureAxis.element = if (abs(dx) > abs(dy)) {
                        2
                    } else {
                        1
                    }
                }
            } else if (gestureAxis.element == 0) {
                val dead = dp(14)
                if (abs(dx) > dead || abs(dy) > dead) {
                    gestureAxis.element = if (streamSwipePossible && abs(dx) > abs(dy)) {
                        2
                    } else {
                        1
                    }
                }
            }
            when (gestureAxis.element) {
                2 -> {
                    updateVolumeStreamDots(dx)
                    if (!streamSwitched.element) {
                        // A swipe of 28 dp switches the stream once. streamSwitched blocks further
                        // switches in the same gesture.
                        val thresholdPx = dp(28)
                        if (abs(dx) >= thresholdPx) {
                            streamSwitched.element = true
                            switchVolumeSliderStream(volumeStreamSwipeAdvancesForward(dx))
                            if (hapticsEnabled) {
                                v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                            }
                        }
                    }
                    return true
                }
                1 -> Unit
                else -> return true
            }

            // On the first vertical move, the start fraction is re-read and downRawY is reset to
            // this point, so the distance spent crossing the dead zone does not jump the volume.
            if (!dragCommitted.element) {
                dragCommitted.element = true
                dragStartFraction.element = when {
                    volumeMixerModeActive() -> volumeMixerDragFraction ?: getSystemVolumeFraction()
                    else -> getSystemVolumeFraction()
                }
                volumeUiFraction = dragStartFraction.element
                downRawY.element = event.rawY
            }
            val totalDy = downRawY.element - event.rawY
            val trackPxForDrag: Int
            val kind = volumeMixerDragKind
            if (kind != null && volumeMixerModeActive()) {
                val layout = volumeSliderContentView as? FrameLayout
                val rows = layout?.findViewWithTag<LinearLayout>("volume_mixer_row")
                val stack = rows?.findViewWithTag<View>(volumeMixerTrackStackTag(kind))
                // A height of 0 means the stack is not laid out yet, so the computed track height
                // is used instead.
                trackPxForDrag = stack?.height?.takeIf { it > 0 } ?: volumeMixerTrackAreaHeightPx(columnH)
            } else {
                val layout = volumeSliderContentView as? FrameLayout
                val stack = layout?.findViewWithTag<FrameLayout>("volume_slider_track_stack")
                trackPxForDrag = stack?.height?.takeIf { it > 0 } ?: columnH
            }
            // Worked example: a 300 px track, a 150 px upward drag and a start of 0.2 give 0.7,
            // clamped to 0..1.
            val deltaFraction = totalDy / trackPxForDrag.toFloat()
            val desiredFrac = (dragStartFraction.element + deltaFraction).coerceIn(0f, 1f)
            val am = getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return true
            val stream: Int
            if (kind != null && volumeMixerModeActive()) {
                volumeMixerDragFraction = desiredFrac
                stream = kind.stream
            } else {
                volumeUiFraction = desiredFrac
                stream = volumeSliderActiveStream()
            }
            updateVolumeSlider(false)
            val maxVol = am.getStreamMaxVolume(stream)
            val minVol = 0
            val old = am.getStreamVolume(stream)
            // With a max of 15, a fraction of 0.68 gives 10.2, which rounds to level 10.
            val targetVol = (desiredFrac * maxVol).roundToInt()
            // When rounding lands back on the current level, a drag of at least 35% of one step
            // still moves one step. With a max of 15, one step is about 0.067, so a drag of about
            // 0.023 is enough. deltaFraction counts from the drag start, not from the last move.
            val finalTarget = if (targetVol == old) {
                // coerceAtLeast(1) keeps the step size finite when a stream reports a max volume
                // of 0.
                val stepFrac = 1f / maxVol.coerceAtLeast(1).toFloat()
                if (deltaFraction >= stepFrac * 0.35f && old < maxVol) {
                    old + 1
                } else if (deltaFraction <= -stepFrac * 0.35f && old > minVol) {
                    old - 1
                } else {
                    targetVol
                }
            } else {
                targetVol
            }
            if (finalTarget != old) {
                safeSetStreamVolume(am, stream, finalTarget, false)
                playDockVolumeStepSfx(finalTarget > old)
                if (hapticsEnabled) {
                    v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                }
            } else if ((finalTarget >= maxVol && old >= maxVol) || (finalTarget <= minVol && old <= minVol)) {
                if (SystemClock.uptimeMillis() > volumeBoundaryHapticUntilMs) {
                    volumeBoundaryHapticUntilMs = SystemClock.uptimeMillis() + 600L
                    vibrateDevice()
                    if (hapticsEnabled) {
                        // REJECT needs API 30, so older releases use LONG_PRESS.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            v.performHapticFeedback(HapticFeedbackConstants.REJECT)
                        } else {
                            v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                        }
                    }
                    shakeVolumeSlider()
                }
            }
            return true
        }
        MotionEvent.ACTION_CANCEL,
        MotionEvent.ACTION_UP -> {
            touchConsumed[0] = false
            volumeSliderTouchActive = false
            cancelVolumeSliderTouchFailsafeClear()
            volumeUiFraction = null
            gestureAxis.element = 0
            streamSwitched.element = false
            dragCommitted.element = false
            updateVolumeStreamDots()
            // The kind is captured before it is cleared, so the released mixer row can be
            // collapsed.
            val mixerReleasedKind = volumeMixerDragKind
            volumeMixerDragKind = null
            volumeMixerDragFraction = null
            detector.setIsLongpressEnabled(true)
            stopVolumeSliderRepeat()
            updateVolumeSlider(true)
            scheduleVolumeSliderAutoHide()
            if (volumeMixerModeActive()) {
                setVolumeMixerFillWidth(mixerReleasedKind, false, true)
                setVolumeSliderFillWidthScale(1.0f, animate = false)
            } else {
                setVolumeSliderFillWidthScale(1.0f, animate = true)
            }
            return true
        }
        // An outside touch is ignored during a touch, during expansion, or while the non-minimal
        // style is below 0.92 progress.
        MotionEvent.ACTION_OUTSIDE -> {
            if (volumeSliderTouchActive) return true
            if (volumeSliderExpandAnimating) return true
            if (!volumeSliderMinimalStyle && volumeSliderCurrentExpandProgress() < 0.92f) return true
            cancelVolumeSliderAutoHide()
            hideVolumeSliderWindow()
            setVolumeSliderFillWidthScale(1.0f, true)
            setVolumeMixerFillWidth(null, false, false)
            return true
        }
        else -> return false
    }
}

/**
 * Each dot is 5 dp with its pivot at the centre, so scaling keeps it in place.
 */
private fun SidebarOverlayService.buildVolumeStreamDot(): View {
    val sz = dp(5)
    return View(this).apply {
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(0x66B0B0B0.toInt())
        }
        pivotX = sz / 2f
        pivotY = sz / 2f
        layoutParams = LinearLayout.LayoutParams(sz, sz).apply {
            marginStart = dp(3)
            marginEnd = dp(3)
        }
    }
}

/**
 * The row starts hidden with alpha 0. Its three dots are tagged volume_stream_dot_0 to
 * volume_stream_dot_2.
 */
private fun SidebarOverlayService.buildVolumeStreamDotsRow(): LinearLayout {
    return LinearLayout(this).apply {
        tag = "volume_slider_stream_dots"
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER
        alpha = 0f
        visibility = View.INVISIBLE
        layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
        }
        repeat(3) { index ->
            addView(buildVolumeStreamDot().apply { tag = "volume_stream_dot_$index" })
        }
    }
}

fun SidebarOverlayService.bypassVolumeSliderTemporarily(durationMs: Long = 3000L) {
    // The bypass lasts at least 500 ms, whatever duration is passed.
    volumeSliderBypassUntilMs = SystemClock.uptimeMillis() + durationMs.coerceAtLeast(500L)
    hideVolumeSliderWindow()
}

private fun SidebarOverlayService.cancelVolumeButtonPressBob() {
    cancelVolumeButtonPressIndicatorMotion()
}

/**
 * Pending runnables are removed before the animators are cancelled, and then both indicators are
 * reset.
 */
private fun SidebarOverlayService.cancelVolumeButtonPressIndicatorMotion() {
    volumeButtonPressBobRunnable?.let { mainHandler.removeCallbacks(it) }
    volumeButtonPressBobRunnable = null
    volumeButtonPressBobAnimator?.cancel()
    volumeButtonPressBobAnimator = null
    volumeButtonPressPopInAnimator?.cancel()
    volumeButtonPressPopInAnimator = null
    cancelVolumeButtonPressSlide()
    volumeButtonPressIndicator(true)?.let { resetVolumeButtonPressIndicatorMotion(it) }
    volumeButtonPressIndicator(false)?.let { resetVolumeButtonPressIndicatorMotion(it) }
}

private fun SidebarOverlayService.cancelVolumeButtonPressPush() {
    volumeButtonPressPushInRunnable?.let { mainHandler.removeCallbacks(it) }
    volumeButtonPressPushInRunnable = null
    volumeButtonPressPushAnimator?.cancel()
    volumeButtonPressPushAnimator = null
}

/**
 * When the slider is on the right, the indicator is mirrored horizontally.
 */
private fun SidebarOverlayService.buttonPressBaseScaleX(): Float =
    if (volumeSliderRight) -1f else 1f
