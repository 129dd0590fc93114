package com.brivotix.app.overlay

import android.animation.ValueAnimator
import android.content.res.Configuration
import android.os.Build
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.brivotix.app.SidebarOverlayService
import java.util.Locale

private var volumeMixerFillHeightAnimator: ValueAnimator? = null

/**
 * Hides the slider. A classic-style slider that is mostly expanded leaves while still expanded. An
 * expanded or expanding one collapses first and hides after the collapse. Otherwise the window
 * animates out directly.
 */
fun hideVolumeSliderWindow(service: SidebarOverlayService) {
    val volumeSliderView = service.volumeSliderView
    // With no view there is nothing to animate, so only the flags are cleared and the edge bar is
    // re-evaluated.
    if (volumeSliderView == null) {
        service.volumeSliderActive = false
        service.volumeSliderClosing = false
        updateEdgeBarVisibilityForVolumeSlider(service)
        return
    }
    // A close is already running, so cancelling timers again would change nothing.
    if (service.volumeSliderClosing) return
    cancelVolumeSliderAutoHide(service)
    cancelVolumeSliderFailsafeHide(service)
    cancelVolumeSliderCollapseHide(service)
    // While an expand animation runs, the live progress is used. A settled expanded slider counts
    // as fully open (1).
    val currentProgress = if (service.volumeSliderExpandAnimating) {
        service.volumeSliderExpandProgress
    } else if (service.volumeSliderExpanded) {
        1f
    } else {
        service.volumeSliderExpandProgress
    }
    if (!service.volumeSliderMinimalStyle && currentProgress > 0.12f && !service.volumeSliderExpandAnimating) {
        // Freeze the expanded state and let the window animate out from there.
        service.volumeSliderExpandAnimator?.cancel()
        service.volumeSliderExpandAnimator = null
        service.volumeSliderExpandAnimating = false
        // Progress is raised to at least 0.92, so the exit starts from a near-full state. For
        // example, 0.5 becomes 0.92 and 1.0 stays 1.0.
        service.volumeSliderOutFreezeProgress = currentProgress.coerceAtLeast(0.92f)
        service.volumeSliderExpanded = true
        service.volumeSliderExpandProgress = service.volumeSliderOutFreezeProgress!!
        applyVolumeSliderExpandProgress(service, service.volumeSliderOutFreezeProgress!!)
    } else if (service.volumeSliderExpanded || (service.volumeSliderExpandAnimating && service.volumeSliderExpandProgress > 0.02f)) {
        // The collapse path reads this flag and finishes the hide once the slider has collapsed.
        service.volumeSliderHideAfterCollapse = true
        setVolumeSliderExpanded(service, false, animate = true)
        return
    }
    hideVolumeSliderWindowCore(service, volumeSliderView)
}

/**
 * Starts the exit animation. A detached view cannot animate, so it is torn down directly instead.
 */
fun hideVolumeSliderWindowCore(service: SidebarOverlayService, v: View) {
    if (service.volumeSliderClosing) return
    if (!v.isAttachedToWindow) {
        tearDownVolumeSliderOnSleep(service)
        return
    }
    // The closing flag is set before the touchable region is recomputed, so the region reflects
    // the closing state.
    service.volumeSliderClosing = true
    applyVolumeSliderTouchableRegion(service)
    service.volumeSliderHideAfterCollapse = false
    cancelVolumeSliderInReady(service)
    cancelVolumeSliderMinimalIntro(service)
    service.volumeSliderFirstAttachPending = false
    service.volumeSliderPopInPlayed = false
    clearVolumeSliderKeyActions(service)
    service.volumeSliderExpandAnimator?.cancel()
    resetVolumeButtonPressPush(service)
    service.volumeButtonPressHeldRaise = null
    service.volumeSliderExpandAnimator = null
    service.volumeSliderExpandAnimating = false
    // A frozen exit keeps its expanded state visible until the out animation ends. Only an
    // unfrozen exit collapses here.
    if (service.volumeSliderOutFreezeProgress == null) {
        service.volumeSliderExpanded = false
        service.volumeSliderExpandProgress = 0f
    }
    service.volumeSliderFillAnimator?.cancel()
    service.volumeSliderFillAnimator = null
    volumeMixerFillHeightAnimator?.cancel()
    volumeMixerFillHeightAnimator = null
    setVolumeSliderFillWidthScale(service, 1f, animate = false)
    setVolumeMixerFillWidth(service, null, animate = false, force = false)
    if (!service.volumeSliderMinimalStyle) {
        beginEdgeBarRevealForClassicVolumeDismiss(service)
    }
    animateVolumeSliderWindowOut(service, v) {
        // Remove the window and reset all slider state once the out animation is done.
        v.animate().cancel()
        service.volumeSliderContentView?.findViewWithTag<View>("volume_slider_fill")?.animate()?.cancel()
        (v as? FrameLayout)?.setLayerType(View.LAYER_TYPE_NONE, null)
        volumeSliderAnimLayer(service)?.let { demoteVolumeSliderHardwareLayer(service, it) }
        service.volumeSliderHardwareLayerDepth = 0
        service.lastAppliedVolumeSliderExpandProgress = -1f
        // References are cleared only if they still point at this view. A newer slider created
        // during the animation keeps its own.
        if (service.volumeSliderView === v) {
            service.volumeSliderView = null
            service.volumeSliderContentView = null
            service.volumeSliderWindowParams = null
        }
        // Removal failures are ignored. State below is still reset, so the slider never stays
        // marked active.
        try {
            (service.volumeSliderWm ?: service.windowManager)?.removeView(v)
        } catch (e: Exception) {}
        service.volumeSliderWm = null
        service.volumeSliderClosing = false
        service.volumeSliderActive = false
        service.volumeSliderTouchActive = false
        service.cancelVolumeSliderTouchFailsafeClear()
        service.volumeUiFraction = null
        service.volumeMixerDragKind = null
        service.volumeMixerDragFraction = null
        service.volumeSliderOutFreezeProgress = null
        service.volumeSliderExpanded = false
        service.volumeSliderExpandProgress = 0f
        service.volumeSliderInAnimating = false
        service.volumeSliderInAnimator = null
        service.volumeSliderOutAnimating = false
        service.volumeSliderOutAnimator = null
        resetVolumeSliderStreamKind(service)
        service.volumeSliderLastSyncedLandscapePlacement = null
        cancelVolumeSliderFailsafeHide(service)
        updateEdgeBarVisibilityForVolumeSlider(service)
    }
}

/**
 * Removes the slider at once without an out animation. Every animator and pending timer is
 * cancelled first, so none fires on a removed view.
 */
fun hideVolumeSliderWindowImmediately(service: SidebarOverlayService) {
    service.volumeSliderActive = false
    service.volumeSliderClosing = true
    applyVolumeSliderTouchableRegion(service)
    cancelVolumeSliderAutoHide(service)
    cancelVolumeSliderFailsafeHide(service)
    cancelVolumeSliderCollapseHide(service)
    cancelVolumeSliderInReady(service)
    cancelVolumeSliderMinimalIntro(service)
    service.volumeSliderFirstAttachPending = false
    service.volumeSliderPopInPlayed = false
    clearVolumeSliderKeyActions(service)
    service.volumeSliderHideAfterCollapse = false
    service.volumeSliderInAnimator?.cancel()
    service.volumeSliderInAnimating = false
    service.volumeSliderOutAnimator?.cancel()
    service.volumeSliderOutAnimating = false
    service.volumeSliderOutFreezeProgress = null
    service.volumeSliderExpandAnimator?.cancel()
    service.volumeSliderExpandAnimator = null
    service.volumeSliderFillAnimator?.cancel()
    service.volumeSliderFillAnimator = null
    val view = service.volumeSliderView
    if (view != null) {
        clearVolumeSliderGestureExclusion(service)
        view.animate().cancel()
        service.volumeSliderContentView?.animate()?.cancel()
        try {
            (service.volumeSliderWm ?: service.windowManager)?.removeView(view)
        } catch (e: Exception) {}
        (view as? FrameLayout)?.setLayerType(View.LAYER_TYPE_NONE, null)
    }
    service.volumeSliderView = null
    service.volumeSliderContentView = null
    service.volumeSliderWindowParams = null
    service.volumeSliderWm = null
    service.volumeSliderClosing = false
    service.volumeSliderActive = false
    service.volumeSliderTouchActive = false
    service.volumeUiFraction = null
    service.volumeSliderExpanded = false
    service.volumeSliderExpandAnimating = false
    resetVolumeSliderStreamKind(service)
    service.volumeSliderLastSyncedLandscapePlacement = null
    updateEdgeBarVisibilityForVolumeSlider(service)
}

private fun isLandscapeOrientation(service: SidebarOverlayService): Boolean {
    if (service.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) return true
    val dm = service.resources.displayMetrics
    return dm.widthPixels > dm.heightPixels
}

fun isTouchOnVolumeSliderBar(service: SidebarOverlayService, event: MotionEvent): Boolean {
    val root = service.volumeSliderContentView as? FrameLayout ?: return false
    // A mixer slider that is still collapsed (progress below 0.12) gets a wider 14dp slop instead
    // of 6dp.
    val earlyMixer = volumeMixerModeActive(service) &&
        !service.volumeSliderExpanded && volumeSliderCurrentExpandProgress(service) < 0.12f
    val slop = service.dp(if (earlyMixer) 14 else 6)
    // While collapsed, the animation layer is the visible track, so it is hit-tested too.
    val useCompactTrack =
        (!service.volumeSliderMinimalStyle && !volumeMixerModeActive(service) &&
            volumeSliderCurrentExpandProgress(service) < 0.12f) ||
            earlyMixer
    if (useCompactTrack) {
        if (isTouchOnVolumeSliderBarHitView(event, slop, volumeSliderAnimLayer(service))) return true
    }

    if (isTouchOnVolumeSliderBarHitView(
            event, slop, root.findViewWithTag<View>("volume_slider_track_column")
        )) return true

    val stack = root.findViewWithTag<View>("volume_slider_track_stack")
    if (isTouchOnVolumeSliderBarHitView(event, slop, stack)) return true

    val fill = if (stack != null) {
        stack.findViewWithTag<View>("volume_slider_fill")
    } else {
        null
    }
    if (isTouchOnVolumeSliderBarHitView(event, slop, fill)) return true

    return false
}

/**
 * Screen-coordinate hit test, widened by slop on all sides. Hidden or zero-sized views never
 * match.
 */
private fun isTouchOnVolumeSliderBarHitView(event: MotionEvent, slop: Int, view: View?): Boolean {
    if (view == null || view.visibility != View.VISIBLE || view.width <= 0 || view.height <= 0) return false
    val loc = IntArray(2)
    view.getLocationOnScreen(loc)
    var left = loc[0].toFloat()
    var right = loc[0] + view.width.toFloat()
    // The fill may be scaled horizontally around its pivot; use its visible bounds.
    if (view.tag == "volume_slider_fill") {
        val fillScale = view.scaleX
        if (kotlin.math.abs(fillScale - 1f) > 0.01f) {
            // Example: width 100, pivotX 100, scaleX 0.5 gives left = x + 50 and right = x + 100.
            left = loc[0] + view.pivotX * (1f - fillScale)
            right = left + view.width * fillScale
        }
    }
    return event.rawX >= left - slop && event.rawX <= right + slop &&
        event.rawY >= loc[1] - slop && event.rawY <= loc[1] + view.height + slop
}

fun isTouchOnVolumeSliderOverlay(service: SidebarOverlayService, event: MotionEvent): Boolean {
    if (!service.volumeSliderActive && service.volumeSliderView == null) return false
    val view = service.volumeSliderView ?: return false
    // A closing or detached slider reports no hit, so touches are not claimed during the exit.
    if (!view.isAttachedToWindow || service.volumeSliderClosing) return false
    if (view.width <= 0 || view.height <= 0) return false
    val loc = IntArray(2)
    view.getLocationOnScreen(loc)
    val slop = service.dp(10)
    return event.rawX >= loc[0] - slop && event.rawX <= loc[0] + view.width + slop &&
        event.rawY >= loc[1] - slop && event.rawY <= loc[1] + view.height + slop
}

private fun isVivoFamilyDevice(): Boolean {
    val mfr = Build.MANUFACTURER.lowercase(Locale.US)
    val brand = Build.BRAND.lowercase(Locale.US)
    return mfr.contains("vivo") || brand.contains("vivo") ||
        mfr.contains("iqoo") || brand.contains("iqoo")
}

/**
 * The deadline must come from SystemClock.uptimeMillis, since both sides are compared on that
 * clock.
 */
fun isVolumeSliderLandscapePreviewActive(service: SidebarOverlayService): Boolean =
    SystemClock.uptimeMillis() < service.volumeSliderLandscapePreviewUntilMs
