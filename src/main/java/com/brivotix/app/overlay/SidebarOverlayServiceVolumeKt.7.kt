package com.brivotix.app.overlay

import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.brivotix.app.SidebarOverlayService
import kotlin.math.roundToInt

private const val VOLUME_PRESS_MAX_OFFSET_DP = 196
private const val VOLUME_PRESS_PEEK_OFFSET_DP = 14

private val VOLUME_MIXER_KINDS = listOf(
    VolumeSliderStreamKind.CALL,
    VolumeSliderStreamKind.NOTIFICATION,
    VolumeSliderStreamKind.ALARM,
    VolumeSliderStreamKind.MEDIA,
)

private fun SidebarOverlayService.volumeButtonPressSlideOffsetPx(): Float =
    if (volumeSliderRight) dp(VOLUME_PRESS_PEEK_OFFSET_DP).toFloat()
    else -dp(VOLUME_PRESS_PEEK_OFFSET_DP).toFloat()

private fun SidebarOverlayService.volumeButtonPressTopMarginPx(
    offsetYDp: Int,
    verticalPadPx: Int =
        (volumeSliderAnimLayer()?.layoutParams as? FrameLayout.LayoutParams)?.topMargin ?: 0,
): Int =
    dp(offsetYDp.coerceIn(0, VOLUME_PRESS_MAX_OFFSET_DP)) + verticalPadPx

private fun volumeFillBackground(
    topCornerRadiusPx: Float,
    bottomCornerRadiusPx: Float,
    color: Int,
): GradientDrawable = GradientDrawable().apply {
    shape = GradientDrawable.RECTANGLE
    // The radii go in pairs (x, y) for top-left, top-right, bottom-right and bottom-left.
    cornerRadii = floatArrayOf(
        topCornerRadiusPx, topCornerRadiusPx,
        topCornerRadiusPx, topCornerRadiusPx,
        bottomCornerRadiusPx, bottomCornerRadiusPx,
        bottomCornerRadiusPx, bottomCornerRadiusPx,
    )
    setColor(color)
}

private fun SidebarOverlayService.volumeFillCornerPx(expandProgress: Float): Float {
    val squeezed = dp(4).toFloat()
    val fullRound = dp(20) - squeezed
    // The corner grows from 4 dp squeezed to 20 dp expanded; at 0.5 it is 12 dp.
    return squeezed + fullRound * expandProgress.coerceIn(0f, 1f)
}

private fun SidebarOverlayService.volumeSliderInAnimationPivot(
    layerW: Int,
    layerH: Int,
): Pair<Float, Float> {
    // The pivot sits on the edge the slider is docked to.
    val pivotX = if (volumeSliderRight) layerW.toFloat() else 0f
    val content = volumeSliderContentView
    val track = content?.findViewWithTag<View>("volume_slider_track_column")
    val pivotY = if (track != null && track.height > 0 && content != null) {
        val loc = content.top + track.top + track.height / 2f
        loc
    } else {
        val trackH = dp(140)
        // Without a measured track, it assumes a 140 dp track centred vertically. With layerH 400
        // and trackH 140 px, bottom is 270 and the pivot is 200.
        val bottom = layerH - (layerH - trackH) / 2
        bottom - trackH / 2f
    }
    return pivotX to pivotY
}

fun SidebarOverlayService.volumeMixerModeActive(): Boolean =
    volumeMixerEnabled && !volumeSliderMinimalStyle

private fun SidebarOverlayService.volumeMixerTrackTag(kind: VolumeSliderStreamKind) =
    "volume_mixer_track_${kind.name}"

private fun SidebarOverlayService.volumeMixerFillTag(kind: VolumeSliderStreamKind) =
    "volume_mixer_fill_${kind.name}"

private fun SidebarOverlayService.volumeMixerTrackStackTag(kind: VolumeSliderStreamKind) =
    "volume_mixer_track_stack_${kind.name}"

private fun SidebarOverlayService.volumeMixerIconTag(kind: VolumeSliderStreamKind) =
    "volume_mixer_icon_${kind.name}"

private fun SidebarOverlayService.volumeMixerColumnTag(kind: VolumeSliderStreamKind) =
    "volume_mixer_column_${kind.name}"

fun SidebarOverlayService.volumeMixerKindsInDisplayOrder(): List<VolumeSliderStreamKind> =
    if (volumeSliderRight) VOLUME_MIXER_KINDS else VOLUME_MIXER_KINDS.asReversed()

fun SidebarOverlayService.volumeSliderActiveStream(): Int =
    (if (volumeMixerModeActive()) VolumeSliderStreamKind.MEDIA else volumeSliderStreamKind).stream

private fun SidebarOverlayService.volumeSliderAnimLayer(): FrameLayout? =
    (volumeSliderView as? FrameLayout)?.findViewWithTag<FrameLayout>("volume_slider_anim_layer")

private fun SidebarOverlayService.volumeSliderAnimLayerOn(pill: View): FrameLayout? =
    (pill as? FrameLayout)?.findViewWithTag<FrameLayout>("volume_slider_anim_layer")

private fun SidebarOverlayService.volumeSliderClassicFillHeightPx(
    trackH: Int,
    frac: Float,
    expandT: Float,
): Int {
    // Zero volume gives no fill at all, bypassing the minimum height.
    if (volumeFractionIsZero(frac)) return 0
    val targetH = (trackH * frac).toInt()
    val fillMin = if (expandT > 0f) volumeSliderFillMinHeightPx(expandT) else 0
    return targetH.coerceIn(fillMin, trackH)
}

private fun SidebarOverlayService.volumeSliderClassicSlideOffsetPx(contentW: Int): Float {
    // Slides by the full content width, at least 24 dp.
    val offset = contentW.coerceAtLeast(dp(24)).toFloat()
    return if (volumeSliderRight) offset else -offset
}

private fun SidebarOverlayService.volumeSliderCurrentExpandProgress(): Float =
    volumeSliderOutFreezeProgress ?: when {
        volumeSliderExpandAnimating -> volumeSliderExpandProgress
        volumeSliderExpanded -> 1f
        else -> 0f
    }

// Falls back to the computed track layout while the track stack is not laid out yet.
private fun SidebarOverlayService.volumeSliderEffectiveTrackHeightPx(trackStack: View): Int {
    val height = trackStack.height
    // Heights of 8 dp or less count as not laid out yet.
    if (height > dp(8)) return height
    val windowH = volumeSliderWindowParams?.height ?: volumeSliderWindowHeightPx()
    val trackH = volumeSliderTrackLayout(windowH, volumeSliderCurrentExpandProgress()).second
    return trackH.coerceAtLeast(dp(4))
}

fun SidebarOverlayService.volumeMixerMinFillHeightPx(progress: Float): Int = dp(4)

fun SidebarOverlayService.volumeSliderFillMinHeightPx(expandProgress: Float): Int {
    if (expandProgress <= 0f) return dp(4)
    // While the expand animation runs, the minimum stays at the squeezed 4 dp until progress
    // reaches 0.92.
    if (volumeSliderExpandAnimating && expandProgress < 0.92f) return dp(4)
    return volumeSliderMinFillHeightPx(expandProgress)
}

fun SidebarOverlayService.volumeSliderMinFillHeightPx(progress: Float): Int {
    if (progress <= 0f) return dp(4)
    val expandedTopPad = dp(7)
    val expandedCapInside = dp(24) + expandedTopPad * 2
    val expandedMinFill = expandedCapInside.coerceAtLeast(dp(4))
    val squeezedMinFill = dp(4)
    // Eases from 4 dp to about 38 dp (a 24 dp cap plus 7 dp padding on each side). At progress 0.5
    // it is about 21 dp.
    return (squeezedMinFill + (expandedMinFill - squeezedMinFill) * progress.coerceIn(0f, 1f))
        .roundToInt()
}

// Smoothstep of the clamped progress.
fun SidebarOverlayService.volumeSliderExpandEase(t: Float): Float {
    val x = t.coerceIn(0f, 1f)
    return x * x * (3f - 2f * x)
}

// Ease-out quad for the slide-in.
private fun volumeSliderInEaseProgress(linearT: Float): Float {
    val remaining = 1f - linearT.coerceIn(0f, 1f)
    return 1f - remaining * remaining
}

// Ease-in cubic for the shrink on the way out.
private fun volumeSliderOutShrinkProgress(linearT: Float): Float {
    val x = linearT.coerceIn(0f, 1f)
    return 1f - x * x * x
}

private fun SidebarOverlayService.volumeSliderInHorizontalPadPx(contentW: Int): Int =
    (contentW * 0.03999996f).roundToInt().coerceAtLeast(dp(3))

private fun SidebarOverlayService.volumeSliderInVerticalPadPx(contentH: Int): Int =
    (contentH * 0.03999996f / 2f).roundToInt().coerceIn(dp(12), dp(32))

private fun SidebarOverlayService.volumeSliderMediaIconLayoutParams(): FrameLayout.LayoutParams =
    FrameLayout.LayoutParams(dp(24), dp(24)).apply {
        gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        bottomMargin = dp(7)
    }

private fun SidebarOverlayService.volumeSliderMixerExpandedWidthDp(): Int {
    val columnDp = maxOf(14, 16)
    val offsetDp = volumeSliderBarOffsetXDp.coerceAtLeast(0)
    val columnsDp = VOLUME_MIXER_KINDS.size * columnDp + offsetDp
    val gaps = (VOLUME_MIXER_KINDS.size - 1).coerceAtLeast(0)
    // Four 16 dp columns, three 13 dp gaps and 14 dp come to 117 dp plus the offset. The 130 dp
    // floor applies until the offset exceeds 13 dp.
    return maxOf(130, gaps * 13 + columnsDp + 14)
}

private fun SidebarOverlayService.volumeSliderNeedsLayoutResync(): Boolean {
    val landscape = useLandscapeVolumeSliderPlacement()
    // A landscape/portrait switch or absent window params always forces a resync.
    if (volumeSliderLastSyncedLandscapePlacement != landscape) return true
    val params = volumeSliderWindowParams ?: return true
    val progress = volumeSliderCurrentExpandProgress()
    val contentH = volumeSliderWindowHeightPx()
    val contentW = volumeSliderWindowWidthPx(progress)
    val verticalPad = volumeSliderInVerticalPadPx(contentH)
    val placement = volumeSliderWindowPlacement(contentH)
    val gravity = placement.first
    // The window sits higher by the vertical padding, so it is compared against the adjusted y.
    val y = placement.third - verticalPad
    return params.height != volumeSliderOuterWindowHeightPx(contentH) ||
        params.width != volumeSliderOuterWindowWidthPx(contentW) ||
        params.gravity != gravity ||
        params.y != y
}

fun SidebarOverlayService.volumeSliderExpandedChannelHeightPx(
    pillH: Int,
    mixer: Boolean = volumeMixerModeActive(),
): Int {
    // Mixer keeps (118 − 35) / 153 ≈ 0.54 of the pill and the single slider (119 − 46) / 153 ≈
    // 0.48. For a 300 px pill that is 163 px or 143 px, never below 78 dp or 58 dp.
    val fraction = if (mixer) (118f - 35f) / 153f else (119f - 46f) / 153f
    return (pillH * fraction).roundToInt().coerceAtLeast(
        dp(if (mixer) 78 else 58)
    )
}

fun SidebarOverlayService.volumeSliderExpandedColumnBottomPx(
    pillH: Int,
    trackH: Int,
    mixer: Boolean = volumeMixerModeActive(),
): Int {
    val centerVp = if (mixer) 76.5f else 82.5f
    val topVp = if (mixer) 35f else 46f
    val bottomVp = if (mixer) 118f else 119f
    // The single-slider centre sits 3 units lower than its nominal 82.5.
    val centerMarginDown = volumeSliderVpYToBottomMarginPx(pillH, centerVp + if (mixer) 0f else 3f)
    val topMarginDown = volumeSliderVpYToBottomMarginPx(pillH, topVp)
    val bottomMarginUp = volumeSliderVpYToBottomMarginPx(pillH, bottomVp)
    val centeredUp = (centerMarginDown - trackH / 2f).roundToInt()
    // Raising the upper bound to at least bottomMarginUp keeps the coerceIn range below non-empty,
    // so it cannot throw.
    val visualTopUp = (topMarginDown - trackH).coerceAtLeast(bottomMarginUp)
    // The track centred on the centre line, held between the bottom margin and the point where its
    // top meets the top line.
    return centeredUp.coerceIn(bottomMarginUp, visualTopUp)
}

private fun SidebarOverlayService.volumeMixerTrackAreaHeightPx(columnH: Int): Int {
    val gap = dp(6)
    val icon = dp(16)
    // The track area is the column minus the 6 dp gap and the 16 dp icon, at least 40 dp.
    return (columnH - gap - icon).coerceAtLeast(dp(40))
}

private fun SidebarOverlayService.volumeMixerDockExpandedVisible(): Boolean =
    volumeMixerModeActive() && volumeSliderCurrentExpandProgress() > 0.08f

private fun SidebarOverlayService.volumeMixerColumnFillHeightPx(
    trackH: Int,
    frac: Float,
    expandT: Float,
): Int {
    if (volumeFractionIsZero(frac)) return 0
    val fillMin = volumeMixerMinFillHeightPx(expandT)
    val targetH = (frac.coerceIn(0f, 1f) * trackH).toInt()
    return targetH.coerceIn(fillMin, trackH)
}

private fun SidebarOverlayService.volumeMixerAdjustingVolume(): Boolean =
    volumeSliderTouchActive ||
        volumeSliderRepeatActive ||
        volumeMixerDragKind != null ||
        SidebarOverlayService.isVolumeKeyHeld
