package com.brivotix.app.overlay

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.widget.FrameLayout
import com.brivotix.app.SidebarOverlayService

internal class VolumeSliderExpandAnimatorListener(
    private val service: SidebarOverlayService,
    private val pill: FrameLayout?,
    private val expanded: Boolean,
    private val toProgress: Float,
) : AnimatorListenerAdapter() {
    override fun onAnimationStart(animation: Animator) {
        service.volumeSliderExpandAnimating = true
        // Stops the fill and pill animations so they don't fight this one.
        service.volumeSliderFillAnimator?.cancel()
        pill?.animate()?.cancel()
        volumeSliderAnimLayer(service)?.animate()?.cancel()
        volumeSliderAnimLayer(service)?.let { promoteVolumeSliderHardwareLayer(service, it) }
        if (expanded && volumeMixerModeActive(service)) {
            cancelVolumeSliderAutoHide(service)
            cancelVolumeSliderFailsafeHide(service)
        }
        // The window grows to the expanded width before the animation so the widening content
        // isn't clipped. Collapse shrinks it only in onAnimationEnd.
        if (expanded) {
            val wm = service.volumeSliderWm
            val lp = service.volumeSliderWindowParams
            val panel = pill
            if (wm != null && lp != null && panel != null) {
                val contentH = volumeSliderWindowHeightPx(service)
                val padV = volumeSliderInVerticalPadPx(service, contentH)
                val expandedInnerW =
                    service.dp(volumeSliderTargetExpandedWidthDp(service))
                val rowWidthPx =
                    volumeSliderOuterWindowWidthPx(service, expandedInnerW)
                lp.width = rowWidthPx
                lp.height = padV * 2 + contentH
                try {
                    wm.updateViewLayout(panel, lp)
                } catch (_: Exception) {
                }
                // Posted so the touchable region is computed after the new window size is laid
                // out.
                panel.post {
                    applyVolumeSliderTouchableRegion(service)
                }
            }
        }
    }

    override fun onAnimationCancel(animation: Animator) {
        // Cancel runs the same cleanup as end, so the animating flag and hardware layer never stay
        // set.
        onAnimationEnd(animation)
    }

    override fun onAnimationEnd(animation: Animator) {
        service.volumeSliderExpandAnimating = false
        service.volumeSliderExpandAnimator = null
        volumeSliderAnimLayer(service)?.let { demoteVolumeSliderHardwareLayer(service, it) }
        // The flag reset and layer demotion above still run when the slider is closing or gone.
        if (service.volumeSliderClosing || service.volumeSliderView == null) return
        service.volumeSliderExpandProgress = toProgress
        applyVolumeSliderExpandProgress(service, toProgress)
        if (!expanded) {
            val wm = service.volumeSliderWm
            val lp = service.volumeSliderWindowParams
            val panel = service.volumeSliderView as? FrameLayout
            if (wm != null && lp != null && panel != null) {
                val contentH = volumeSliderWindowHeightPx(service)
                val padV = volumeSliderInVerticalPadPx(service, contentH)
                val collapsedInnerW =
                    service.dp(service.volumeSliderWidthDp)
                lp.width = volumeSliderOuterWindowWidthPx(service, collapsedInnerW)
                lp.height = padV * 2 + contentH
                try {
                    wm.updateViewLayout(panel, lp)
                } catch (_: Exception) {
                }
            }
        }
        // A hide queued during collapse is used once and skips the remaining end handling.
        if (service.volumeSliderHideAfterCollapse && !expanded) {
            service.volumeSliderHideAfterCollapse = false
            pill?.let { hideVolumeSliderWindowCore(service, it) }
            return
        }
        // After the intro expands, collapse is scheduled 420 ms later. It runs only if the intro
        // is still active and the slider isn't closing.
        if (service.volumeSliderMinimalIntroActive && expanded) {
            if (!SidebarOverlayService.isVolumeKeyHeld) hideVolumeButtonPress(service)
            cancelVolumeSliderMinimalIntroCollapse(service)
            service.volumeSliderMinimalIntroCollapseRunnable =
                Runnable { collapseIntroIfIdle(service) }.also {
                    service.mainHandler.postDelayed(it, 420L)
                }
            return
        }
        // The intro's collapse ends the intro and starts auto-hide unless a key repeat or touch is
        // active.
        if (service.volumeSliderMinimalIntroActive && !expanded) {
            cancelVolumeSliderMinimalIntro(service)
            service.volumeSliderPopInPlayed = true
            updateVolumeSlider(service, true)
            if (!service.volumeSliderRepeatActive && !service.volumeSliderTouchActive) {
                scheduleVolumeSliderAutoHide(service)
            }
            return
        }
        if (expanded) {
            setVolumeSliderFillWidthScale(service, 1f, true)
        }
        updateVolumeSlider(service, true)
    }
}

private fun collapseIntroIfIdle(service: SidebarOverlayService) {
    if (!service.volumeSliderMinimalIntroActive || service.volumeSliderView == null) return
    if (!service.volumeSliderClosing) {
        setVolumeSliderExpanded(service, false, true)
    }
}
