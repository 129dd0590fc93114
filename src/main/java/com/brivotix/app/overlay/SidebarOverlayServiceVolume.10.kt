package com.brivotix.app.overlay

import android.media.AudioManager
import android.os.Build
import android.view.Choreographer
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import com.brivotix.app.SidebarOverlayService
import kotlin.math.min
import kotlin.math.roundToInt

private fun SidebarOverlayService.volumeSliderOuterWindowHeightPx(contentH: Int): Int =
    volumeSliderInVerticalPadPx(contentH) * 2 + contentH

internal fun SidebarOverlayService.volumeSliderOuterWindowWidthPx(contentW: Int): Int =
    contentW + volumeSliderInHorizontalPadPx(contentW)

internal fun SidebarOverlayService.volumeSliderTargetExpandedWidthDp(): Int =
    if (volumeMixerModeActive()) volumeSliderMixerExpandedWidthDp() else 56

private fun SidebarOverlayService.volumeSliderTrackColumn(): FrameLayout? =
    (volumeSliderContentView as? FrameLayout)?.findViewWithTag<FrameLayout>("volume_slider_track_column")

/** Returns the track column's bottom margin and the channel height, interpolated by [expandProgress]. */
fun SidebarOverlayService.volumeSliderTrackLayout(
    sliderH: Int,
    expandProgress: Float,
    mixer: Boolean = volumeMixerModeActive()
): Pair<Int, Int> {
    val minChannelH = dp(140)
    val expandedChannelH = volumeSliderExpandedChannelHeightPx(sliderH, mixer)
    val maxChannelH = dp(if (mixer) 168 else 148)
    val targetChannelH = expandedChannelH.coerceAtMost(maxChannelH)
    val targetBottom = volumeSliderExpandedColumnBottomPx(sliderH, targetChannelH, mixer)
    // At progress 0 the channel is 140dp and vertically centred. At progress 1 it is capped at
    // 168dp in mixer mode, otherwise 148dp.
    val channelH = (minChannelH + (targetChannelH - minChannelH) * expandProgress).roundToInt()
    val collapsedBottom = (sliderH - minChannelH) / 2
    val columnBottom = (collapsedBottom + (targetBottom - collapsedBottom) * expandProgress).roundToInt()
    return columnBottom to channelH
}

fun SidebarOverlayService.volumeSliderVpYToBottomMarginPx(pillH: Int, yVp: Float): Int =
    (((153f - yVp) / 153f) * pillH).roundToInt()

fun SidebarOverlayService.volumeSliderWindowHeightPx(): Int {
    val nominal = dp(288)
    if (!useLandscapeVolumeSliderPlacement()) return nominal
    val viewportH = landscapeViewportHeightPx()
    // The height stays 20dp below the viewport but never drops below 200dp.
    return min(nominal, viewportH - dp(20)).coerceAtLeast(dp(200))
}

/** Returns the window gravity, x offset and y offset for the volume slider window. */
fun SidebarOverlayService.volumeSliderWindowPlacement(sliderH: Int): Triple<Int, Int, Int> {
    val horizontalGravity = if (volumeSliderRight) Gravity.RIGHT else Gravity.LEFT
    if (useLandscapeVolumeSliderPlacement()) {
        val freeH = landscapeViewportHeightPx() - sliderH
        // freeH is negative when the slider is taller than the viewport, so the offset clamps to
        // 0.
        val y = (freeH / 2f).roundToInt().coerceIn(0, freeH.coerceAtLeast(0))
        return Triple(horizontalGravity or Gravity.TOP, 0, y)
    }
    val offsetY = dp(volumeSliderOffsetYDp)
    val dockCenterY = dp(collapsedHeightDp) / 2 + offsetY
    val halfH = sliderH / 2
    var y = dockCenterY - halfH
    // Before API 33, a slider on the dock's side sits below the collapsed dock instead of centred on it.
    if (Build.VERSION.SDK_INT < 33 && volumeSliderRight == dockRight && !expanded && !expandedTransitioning) {
        val dockOffsetY = dp(volumeSliderOffsetYDp)
        val dockBottomY = dp(collapsedHeightDp) + dockOffsetY
        val belowDockY = dp(12) + dockBottomY - halfH
        y = if (belowDockY >= 0) belowDockY else 0
    }
    return Triple(horizontalGravity or Gravity.TOP, 0, y)
}

fun SidebarOverlayService.volumeSliderWindowShouldAcceptTouches(): Boolean {
    if (!volumeSliderActive) return false
    val v = volumeSliderView ?: return false
    if (!v.isAttachedToWindow) return false
    if (volumeSliderClosing && !volumeSliderTouchActive) return false
    if (!volumeSliderMinimalStyle) return true
    val layerAlpha = volumeSliderAnimLayer()?.alpha
    val alpha = layerAlpha ?: v.alpha
    // Minimal style accepts touches only when both the view and its animation layer are above 0.05
    // alpha.
    if (v.alpha > 0.05f && alpha > 0.05f) return true
    if (volumeSliderTouchActive) return true
    // On the first attach, touches are refused until the entry animation's first attach has
    // completed.
    if (volumeSliderInAnimating && volumeSliderFirstAttachPending) return false
    if (volumeSliderInAnimating) return true
    if (volumeSliderOutAnimating) return false
    return false
}

fun SidebarOverlayService.volumeSliderWindowWidthPx(expandProgress: Float): Int {
    val narrowW = dp(volumeSliderWidthDp)
    val wideW = dp(volumeSliderTargetExpandedWidthDp())
    return (narrowW + (wideW - narrowW) * expandProgress.coerceIn(0f, 1f)).roundToInt()
}

private fun SidebarOverlayService.volumeStepDelta(min: Int, max: Int): Int {
    val levels = volumeSliderStepLevels.coerceIn(1, 18)
    val range = (max - min).coerceAtLeast(1)
    // With range 15, 5 levels give a delta of 3, while 18 levels give 0.83, which rounds up to the
    // minimum of 1, so a step always moves.
    return (range.toFloat() / levels).roundToInt().coerceAtLeast(1)
}

fun SidebarOverlayService.volumeStreamActiveDotIndex(): Int =
    ((volumeSliderStreamCyclePosition % 3) + 3) % 3

private fun volumeStreamDotIndexForStep(step: Int): Int =
    ((step % 3) + 3) % 3

private fun SidebarOverlayService.volumeStreamDotsRowWidthPx(): Int =
    6 * dp(3) + 3 * dp(5)

fun SidebarOverlayService.volumeStreamSwipeAdvancesForward(dx: Float): Boolean =
    if (volumeSliderRight) dx < 0f else dx > 0f

private fun SidebarOverlayService.volumeTargetForStep(current: Int, up: Boolean, min: Int, max: Int): Int {
    val delta = volumeStepDelta(min, max)
    val next = if (up) current + delta else current - delta
    return next.coerceIn(min, max)
}

private fun SidebarOverlayService.volumeTrackCornerPx(expandProgress: Float): Float {
    val collapsedCorner = dp(4).toFloat()
    val cornerRange = dp(20) - collapsedCorner
    return expandProgress.coerceIn(0f, 1f) * cornerRange + collapsedCorner
}

private fun SidebarOverlayService.waitVolumeSliderLayoutFrames(root: View, frames: Int, then: () -> Unit) {
    // Waits the given number of frames, one Choreographer frame at a time.
    fun waitRemaining(remaining: Int) {
        if (remaining <= 0) then() else Choreographer.getInstance().postFrameCallback { waitRemaining(remaining - 1) }
    }
    // A root with no size yet is laid out first: counting starts at the first pre-draw where both
    // sides are non-zero. With a dead observer or frames <= 0, then() runs at once.
    if (frames <= 0) then() else if (root.width > 0 && root.height > 0) waitRemaining(frames) else {
        val vto = root.viewTreeObserver
        if (!vto.isAlive) {
            then()
        } else {
            vto.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    if (root.width > 0 && root.height > 0) {
                        // The observer is fetched again because the one captured before attach can
                        // stop being alive.
                        root.viewTreeObserver.removeOnPreDrawListener(this)
                        waitRemaining(frames)
                    }
                    // Returning true lets the frame draw even while the root still has no size.
                    return true
                }
            })
        }
    }
}

fun AudioManager.promoteRingerForVolumeUp(raise: Boolean) {
    // Currently does nothing.
}

private fun volumeFillBottomCornerPx(fillH: Int, corner: Float): Float =
    if (fillH <= 0) 0f else corner

private fun volumeFillTopCornerPx(fillH: Int, corner: Float): Float {
    if (fillH <= 0) return 0f
    // Capping at half the fill height keeps both top radii within a short fill.
    return corner.coerceAtMost(fillH / 2f)
}

private fun volumeFractionIsZero(frac: Float): Boolean =
    frac <= 0.001f
