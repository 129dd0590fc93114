package com.brivotix.app.overlay

import android.animation.ValueAnimator
import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.brivotix.app.SidebarOverlayService
import kotlin.math.abs

// Top-level volume slider helpers for SidebarOverlayService.

private var volumeSliderOrientationResyncRunnable: Runnable? = null

private var volumeMixerFillHeightAnimator: ValueAnimator? = null

internal val VOLUME_MIXER_KINDS: List<VolumeSliderStreamKind> = listOf(
  VolumeSliderStreamKind.CALL,
  VolumeSliderStreamKind.NOTIFICATION,
  VolumeSliderStreamKind.ALARM,
  VolumeSliderStreamKind.MEDIA,
)

private fun SidebarOverlayService.cancelVolumeButtonPressSlide() {
  volumeButtonPressSlideAnimator?.cancel()
  volumeButtonPressSlideAnimator = null
}

private fun SidebarOverlayService.cancelVolumeMixerFillHeightAnimator() {
  volumeMixerFillHeightAnimator?.cancel()
  volumeMixerFillHeightAnimator = null
}

fun SidebarOverlayService.ensureVolumeSliderHideRunnable() {
  // One instance is kept so removeCallbacks can match the posted runnable.
  if (volumeSliderHideRunnable == null) {
    volumeSliderHideRunnable = Runnable { hideVolumeSliderWindow() }
  }
}

fun SidebarOverlayService.cycleVolumeSliderStream() {
  switchVolumeSliderStream(forward = true)
}

fun SidebarOverlayService.enqueueVolumeSliderKeyAction(action: () -> Unit) {
  // Until the first attach finishes, key actions wait here and later run in arrival order.
  if (volumeSliderFirstAttachPending) {
    volumeSliderPendingKeyActions.add(action)
    return
  }
  action.invoke()
}

fun SidebarOverlayService.clearVolumeSliderKeyActions() {
  volumeSliderPendingKeyActions.clear()
}

fun SidebarOverlayService.flushVolumeSliderKeyActions() {
  if (volumeSliderPendingKeyActions.isEmpty()) return
  // Snapshot then clear, so actions queued while these run are neither lost nor disturb this loop.
  val pending = volumeSliderPendingKeyActions.toList()
  volumeSliderPendingKeyActions.clear()
  pending.forEach { it.invoke() }
}

fun SidebarOverlayService.clearVolumeSliderGestureExclusion() {
  // systemGestureExclusionRects needs API 29.
  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
  volumeSliderView?.systemGestureExclusionRects = emptyList()
}

fun SidebarOverlayService.cancelVolumeSliderAutoHide() {
  volumeSliderHideRunnable?.let { mainHandler.removeCallbacks(it) }
}

fun SidebarOverlayService.cancelVolumeSliderCollapseHide() {
  volumeSliderCollapseHideRunnable?.let { mainHandler.removeCallbacks(it) }
  volumeSliderCollapseHideRunnable = null
  volumeSliderHideAfterCollapse = false
}

fun SidebarOverlayService.cancelVolumeSliderFailsafeHide() {
  volumeSliderFailsafeHideRunnable?.let { mainHandler.removeCallbacks(it) }
  volumeSliderFailsafeHideRunnable = null
}

fun SidebarOverlayService.cancelVolumeSliderInReady() {
  volumeSliderInReadyRunnable?.let { mainHandler.removeCallbacks(it) }
  volumeSliderInReadyRunnable = null
}

fun SidebarOverlayService.cancelVolumeSliderLandscapePreviewEnd() {
  volumeSliderLandscapePreviewEndRunnable?.let { mainHandler.removeCallbacks(it) }
  volumeSliderLandscapePreviewEndRunnable = null
}

fun SidebarOverlayService.endVolumeSliderLandscapePreview() {
  // Zero means no preview deadline.
  volumeSliderLandscapePreviewUntilMs = 0L
  cancelVolumeSliderLandscapePreviewEnd()
}

fun SidebarOverlayService.cancelVolumeSliderMinimalIntro() {
  cancelVolumeSliderMinimalIntroCollapse()
  volumeSliderMinimalIntroActive = false
  // The layer's transforms go back to identity so a cancelled intro leaves it neither scaled nor
  // shifted.
  volumeSliderAnimLayer()?.let { layer ->
    layer.scaleX = 1f
    layer.scaleY = 1f
    layer.translationX = 0f
    layer.translationY = 0f
  }
  volumeButtonPressPopInAnimator?.cancel()
  volumeButtonPressPopInAnimator = null
}

fun SidebarOverlayService.cancelVolumeSliderMinimalIntroCollapse() {
  volumeSliderMinimalIntroCollapseRunnable?.let { mainHandler.removeCallbacks(it) }
  volumeSliderMinimalIntroCollapseRunnable = null
}

private fun SidebarOverlayService.cancelVolumeSliderOrientationResync() {
  volumeSliderOrientationResyncRunnable?.let { mainHandler.removeCallbacks(it) }
  volumeSliderOrientationResyncRunnable = null
}

fun SidebarOverlayService.demoteVolumeSliderHardwareLayer(view: View) {
  // Depth counts nested promotions; the layer is dropped only when the last holder releases, and
  // extra demotes cannot push the count below zero.
  volumeSliderHardwareLayerDepth = (volumeSliderHardwareLayerDepth - 1).coerceAtLeast(0)
  if (volumeSliderHardwareLayerDepth == 0) {
    view.setLayerType(View.LAYER_TYPE_NONE, null)
  }
}

// Feeds a short synthetic drag to the pill so its own touch handling steps the volume.
// Returns whether the active stream's volume changed.
private fun SidebarOverlayService.dispatchPillVolumeStep(raise: Boolean): Boolean {
  val view = volumeSliderView ?: return false
  if (!view.isAttachedToWindow) return false
  val stream = volumeSliderActiveStream()
  val am = getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return false
  val volumeBefore = am.getStreamVolume(stream)
  val location = IntArray(2)
  view.getLocationOnScreen(location)
  val centerX = view.width / 2f + location[0]
  val centerY = view.height / 2f + location[1]
  // Travel is 168dp in mixer mode, else 148dp; the drag covers 14% of it, e.g. 148dp * 0.14 =
  // 20.72dp or 168dp * 0.14 = 23.52dp. coerceAtLeast keeps travel from reaching zero.
  val travel = dp(if (volumeMixerModeActive()) 168 else 148).coerceAtLeast(1f)
  val delta = (if (raise) travel else -travel) * 0.14f
  val downTime = SystemClock.uptimeMillis()
  val down = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, centerX, centerY, 0)
  // Screen y grows downward, so a raise drags the finger up.
  val endY = centerY - delta
  // MOVE and UP come 16ms and 32ms after DOWN, so the pill sees a short, ordered gesture.
  val move = MotionEvent.obtain(downTime, downTime + 16L, MotionEvent.ACTION_MOVE, centerX, endY, 0)
  val up = MotionEvent.obtain(downTime, downTime + 32L, MotionEvent.ACTION_UP, centerX, endY, 0)
  down.source = InputDevice.SOURCE_TOUCHSCREEN
  move.source = InputDevice.SOURCE_TOUCHSCREEN
  up.source = InputDevice.SOURCE_TOUCHSCREEN
  try {
    view.dispatchTouchEvent(down)
    view.dispatchTouchEvent(move)
    view.dispatchTouchEvent(up)
  } finally {
    down.recycle()
    move.recycle()
    up.recycle()
  }
  // This is false when the stream is already at its limit or the drag did not step it.
  return am.getStreamVolume(stream) != volumeBefore
}

/**
 * A pending UI fraction wins over the system volume while it is set.
 */
fun SidebarOverlayService.currentVolumeDisplayFraction(): Float =
  volumeUiFraction ?: getSystemVolumeFraction()

fun SidebarOverlayService.getStreamVolumeFraction(stream: Int): Float {
  val am = getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return 0f
  // Max is at least 1 so a zero max cannot divide by zero, e.g. volume 7 of max 15 gives about
  // 0.47.
  val max = am.getStreamMaxVolume(stream).toFloat().coerceAtLeast(1f)
  return (am.getStreamVolume(stream).toFloat() / max).coerceIn(0f, 1f)
}

fun SidebarOverlayService.getSystemVolumeFraction(): Float =
  getStreamVolumeFraction(volumeSliderActiveStream())

internal fun SidebarOverlayService.handleVolumeSliderKeyWhileVisible(raise: Boolean) {
  val view = volumeSliderView ?: return
  if (!view.isAttachedToWindow) return
  stabilizeVolumeSliderForKeyAdjust()
  volumeSliderActive = true
  volumeSliderClosing = false
  volumeSliderOutAnimator?.cancel()
  volumeSliderOutAnimating = false
  // Both hide timers are cancelled before rescheduling, so the auto-hide countdown restarts from
  // this key press.
  cancelVolumeSliderAutoHide()
  cancelVolumeSliderFailsafeHide()
  scheduleVolumeSliderAutoHide()
  // During key repeat only the slider is refreshed; otherwise one step is taken with its press
  // indicator.
  if (volumeSliderRepeatActive) {
    updateVolumeSlider(true)
  } else {
    showVolumeButtonPress(raise)
    stepVolume(raise)
  }
}

fun SidebarOverlayService.hasWriteSettingsForVolume(): Boolean = Settings.System.canWrite(this)

private fun SidebarOverlayService.findVolumeSliderMediaIcon(
  trackStack: FrameLayout,
  fillView: FrameLayout,
): ImageView? =
  fillView.findViewWithTag<ImageView>("volume_slider_media_icon")
    ?: trackStack.findViewWithTag("volume_slider_media_icon")

private fun SidebarOverlayService.hideVolumeButtonPressSlideOutIfVisible(
  offset: Float,
  indicator: ImageView,
) {
  // An indicator already shifted by 2dp or more is snapped to the offset instead of animated
  // again.
  if (abs(indicator.translationX) >= dp(2)) {
    indicator.translationX = offset
    indicator.translationY = 0f
  } else {
    animatePressSlideOut(indicator, offset)
  }
}

fun SidebarOverlayService.hideVolumeButtonPress() {
  if (!volumeSliderMinimalStyle) return
  volumeButtonPressBobRunnable?.let { mainHandler.removeCallbacks(it) }
  volumeButtonPressBobRunnable = null
  volumeButtonPressBobAnimator?.cancel()
  volumeButtonPressBobAnimator = null
  cancelVolumeButtonPressSlide()
  volumeButtonPressHeldRaise = null
  val root = volumeButtonPressRoot() ?: return

  // Slide both press indicators out, then push the pill back out.
  val offset = volumeButtonPressSlideOffsetPx()
  root.findViewWithTag<ImageView>("volume_button_press_up")?.let { indicator ->
    hideVolumeButtonPressSlideOutIfVisible(offset, indicator)
  }
  root.findViewWithTag<ImageView>("volume_button_press_down")?.let { indicator ->
    hideVolumeButtonPressSlideOutIfVisible(offset, indicator)
  }

  animatePressPushOut()
}
