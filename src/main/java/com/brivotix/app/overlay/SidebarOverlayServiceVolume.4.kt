package com.brivotix.app.overlay

import android.os.SystemClock
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.brivotix.app.SidebarOverlayService
import kotlin.math.abs

/**
 * Order sets the tie-break in pickVolumeMixerKind: with equal distances the earlier kind wins,
 * because only a strictly smaller distance replaces the best.
 */
private val VOLUME_MIXER_KINDS = listOf(
    VolumeSliderStreamKind.CALL,
    VolumeSliderStreamKind.NOTIFICATION,
    VolumeSliderStreamKind.ALARM,
    VolumeSliderStreamKind.MEDIA
)

// Shorter side of the display, never below one pixel.
private fun SidebarOverlayService.landscapeViewportHeightPx(): Int {
    val metrics = resources.displayMetrics
    return minOf(metrics.widthPixels, metrics.heightPixels).coerceAtLeast(1)
}

/**
 * The volume slider is always torn down. Brightness and compass are prepared only when no tool
 * dock is open.
 */
internal fun SidebarOverlayService.prepareForOemSensitiveSystemAction() {
    hideVolumeSliderWindowImmediately()
    resetVolumeSliderForSystemInterruption()
    if (isActiveToolDockOpen) return
    prepareBrightnessForOemHide()
    prepareCompassForOemHide()
}

/**
 * Returns the column under rawX in screen coordinates. Otherwise it returns the one with the
 * nearest center, e.g. columns 0..100 and 150..250 with rawX 130 give distances 80 and 70, so the
 * second wins. Returns null without the frame, the mixer row or any measured column.
 */
internal fun SidebarOverlayService.pickVolumeMixerKind(rawX: Float): VolumeSliderStreamKind? {
    val frame = volumeSliderContentView as? FrameLayout ?: return null
    val mixer = frame.findViewWithTag<LinearLayout>("volume_mixer_row")
        ?: return null
    var bestKind: VolumeSliderStreamKind? = null
    var bestDist = Float.MAX_VALUE
    for (kind in VOLUME_MIXER_KINDS) {
        val col = mixer.findViewWithTag<View>(volumeMixerColumnTag(kind)) ?: continue
        // Unmeasured columns have no screen extent, so they cannot win.
        if (col.width <= 0) continue
        val loc = IntArray(2)
        col.getLocationOnScreen(loc)
        val left = loc[0].toFloat()
        val right = left + col.width
        if (rawX in left..right) return kind
        val center = (left + right) * 0.5f
        val dist = abs(rawX - center)
        if (dist < bestDist) {
            bestDist = dist
            bestKind = kind
        }
    }
    return bestKind
}

private fun SidebarOverlayService.prepareVolumeSliderInScale(pill: View) {
    val layer = volumeSliderAnimLayerOn(pill) ?: return
    // Falls back to the computed window size when the layer has not been laid out yet, so the
    // pivot is still placed.
    val measWidth = layer.width.takeIf { it > 0 } ?: volumeSliderWindowWidthPx(0f)
    val measHeight = layer.height.takeIf { it > 0 } ?: volumeSliderWindowHeightPx()
    val (pivotX, pivotY) = volumeSliderInAnimationPivot(measWidth, measHeight)
    layer.pivotX = pivotX
    layer.pivotY = pivotY
    // The in-animation starts at 70% scale around that pivot.
    layer.scaleX = 0.7f
    layer.scaleY = 0.7f
    layer.translationX = 0f
    layer.translationY = 0f
    layer.alpha = 1f
}

private fun SidebarOverlayService.prepareVolumeSliderInSlide(pill: View) {
    val layer = volumeSliderAnimLayerOn(pill) ?: return
    val measWidth = layer.width.takeIf { it > 0 } ?: volumeSliderWindowWidthPx(0f)
    // Slides in from the docked edge: the pivot is the right edge when docked right, the left edge
    // otherwise.
    layer.pivotX = if (volumeSliderRight) measWidth.toFloat() else 0f
    layer.pivotY = (layer.height.takeIf { it > 0 } ?: volumeSliderWindowHeightPx()) / 2f
    layer.scaleX = 1f
    layer.scaleY = 1f
    layer.translationY = 0f
    layer.translationX = volumeSliderClassicSlideOffsetPx(measWidth)
    layer.alpha = 1f
}

internal fun SidebarOverlayService.promoteVolumeSliderHardwareLayer(view: View) {
    // Depth counter: only the first of nested promotions changes the layer type. Later ones just
    // count.
    if (volumeSliderHardwareLayerDepth == 0) {
        view.setLayerType(View.LAYER_TYPE_HARDWARE, null)
    }
    volumeSliderHardwareLayerDepth++
}

internal fun SidebarOverlayService.refreshVolumeSliderAppearance() {
    // No refresh while closing or animating out, so the exit motion is not disturbed.
    if (volumeSliderClosing || volumeSliderOutAnimating) return
    if (isVolumeSliderLandscapePreviewActive()) {
        if (volumeSliderView != null && volumeSliderView!!.isAttachedToWindow) {
            syncVolumeSliderWindowLayout()
            applyVolumeSliderVisualRefresh()
            return
        }
        val remaining = volumeSliderLandscapePreviewUntilMs - SystemClock.uptimeMillis()
        // Restarting the preview gives it at least 500 ms, even if its deadline has passed. For
        // example, 200 ms left becomes 500 ms.
        startVolumeSliderLandscapePreview(remaining.coerceAtLeast(500L))
        return
    }
    val view = volumeSliderView
    if (view != null && view.isAttachedToWindow) {
        // A resync rebuilds the layout, so the visual refresh is skipped this pass.
        if (volumeSliderNeedsLayoutResync()) {
            syncVolumeSliderWindowLayout()
            return
        }
        applyVolumeSliderVisualRefresh()
    }
}

internal fun SidebarOverlayService.resetVolumeSliderForSystemInterruption() {
    cancelVolumeSliderAutoHide()
    volumeSliderBypassUntilMs = 0L
    volumeSliderClosing = false
    volumeSliderActive = false
    volumeSliderTouchActive = false
    volumeUiFraction = null
    cancelVolumeButtonPressBob()
    volumeButtonPressHeldRaise = null
    // Drops a detached view first, so only an attached one reaches removeView.
    purgeOrphanedVolumeSliderIfDetached()
    val view = volumeSliderView
    if (view != null && view.isAttachedToWindow) {
        try {
            val manager = volumeSliderWm ?: windowManager
            // Removal failures are ignored. State is cleared below either way.
            manager?.removeView(view)
        } catch (_: Exception) {
        }
    }
    volumeSliderView = null
    volumeSliderContentView = null
    volumeSliderWindowParams = null
    volumeSliderWm = null
    volumeSliderFillAnimator?.cancel()
    volumeSliderFillAnimator = null
    updateEdgeBarVisibilityForVolumeSlider()
}

internal fun SidebarOverlayService.purgeOrphanedVolumeSliderIfDetached() {
    val view = volumeSliderView
    if (view == null) {
        // No view but stale flags: clear them so the edge bar stops reacting to the slider.
        if (volumeSliderActive || volumeSliderClosing) {
            volumeSliderActive = false
            volumeSliderClosing = false
            updateEdgeBarVisibilityForVolumeSlider()
        }
        return
    }
    if (!view.isAttachedToWindow) {
        volumeSliderView = null
        volumeSliderContentView = null
        volumeSliderWindowParams = null
        volumeSliderWm = null
        volumeSliderActive = false
        volumeSliderClosing = false
        volumeButtonPressHeldRaise = null
        updateEdgeBarVisibilityForVolumeSlider()
    }
}

internal fun SidebarOverlayService.resetVolumeSliderInteractionState() {
    cancelVolumeSliderInReady()
    cancelVolumeSliderMinimalIntro()
    cancelVolumeSliderTouchFailsafeClear()
    volumeSliderFirstAttachPending = false
    clearVolumeSliderKeyActions()
    volumeSliderRepeatActive = false
    volumeSliderRepeatRunnable?.let(mainHandler::removeCallbacks)
    volumeSliderRepeatRunnable = null
    volumeSliderRepeatFailsafeRunnable?.let(mainHandler::removeCallbacks)
    volumeSliderRepeatFailsafeRunnable = null
    volumeSliderTouchActive = false
    volumeSliderRepeatCount = 0
    cancelVolumeButtonPressIndicatorMotion()
    resetVolumeButtonPressPush()
    volumeButtonPressHeldRaise = null
    cancelVolumeSliderAutoHide()
    cancelVolumeSliderFailsafeHide()
    cancelVolumeMixerFillHeightAnimator()
}

private fun SidebarOverlayService.resetVolumeButtonPressIndicatorMotion(indicator: ImageView) {
    indicator.translationY = 0f
    applyVolumeButtonPressMirror(indicator)
    indicator.scaleY = 1.28f
}

private fun SidebarOverlayService.resetVolumeButtonPressPush() {
    cancelVolumeButtonPressPush()
    volumeButtonPressPushPx = 0f
    val column = volumeSliderTrackColumn()
    if (column != null) {
        column.translationX = 0f
        // The push animation is over, so the hardware layer is dropped.
        column.setLayerType(View.LAYER_TYPE_NONE, null)
    }
}

internal fun SidebarOverlayService.removeVolumeSliderWindow() {
    cancelVolumeSliderOrientationResync()
    val view = volumeSliderView ?: return
    // Taken before the fields are nulled, because the view must be removed from the manager it was
    // added to.
    val wm = volumeSliderWm ?: windowManager
    volumeSliderClosing = false
    volumeSliderActive = false
    volumeSliderExpanded = false
    volumeSliderOutFreezeProgress = null
    volumeMixerDragKind = null
    volumeMixerDragFraction = null
    volumeSliderExpandAnimator?.cancel()
    volumeSliderExpandAnimator = null
    resetVolumeButtonPressPush()
    volumeButtonPressHeldRaise = null
    // Refs are cleared before removeView, so the state is reset even if removal throws.
    volumeSliderView = null
    volumeSliderContentView = null
    volumeSliderWindowParams = null
    volumeSliderWm = null
    volumeSliderLastSyncedLandscapePlacement = null
    updateEdgeBarVisibilityForVolumeSlider()
    clearVolumeSliderGestureExclusion()
    try {
        wm?.removeView(view)
    } catch (_: Exception) {
    }
    volumeSliderFillAnimator?.cancel()
    volumeSliderFillAnimator = null
}

internal fun SidebarOverlayService.resetVolumeSliderStreamKind() {
    volumeSliderStreamKind = VolumeSliderStreamKind.MEDIA
    volumeSliderStreamCyclePosition = 0
}
