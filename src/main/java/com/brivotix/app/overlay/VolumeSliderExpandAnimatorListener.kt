/*
 * Handles the start, end and cancel events of the animation that widens or narrows the volume
 * slider pill, and keeps the overlay window and the service's slider state in step with it. At the
 * start it cancels competing animations, promotes a hardware layer and, when expanding, enlarges
 * the window first so the growing pill is not clipped. At the end it demotes the layer, commits
 * the target progress, shrinks the window after a collapse, then takes exactly one follow-up: a
 * pending hide, one of the two intro steps, or a normal refresh.
 */
package com.brivotix.app.overlay

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.widget.FrameLayout
import com.brivotix.app.SidebarOverlayService

/**
 * The expanded argument gives the direction of the animation, and toProgress is the expand
 * progress committed when it finishes.
 */
internal class VolumeSliderExpandAnimatorListener(
    private val service: SidebarOverlayService,
    private val pill: FrameLayout?,
    private val expanded: Boolean,
    private val toProgress: Float,
) : AnimatorListenerAdapter() {
    override fun onAnimationStart(animation: Animator) {
        service.volumeSliderExpandAnimating = true
        service.volumeSliderFillAnimator?.cancel()
        pill?.animate()?.cancel()
        service.volumeSliderAnimLayer()?.animate()?.cancel()
        service.volumeSliderAnimLayer()?.let { service.promoteVolumeSliderHardwareLayer(it) }
        // An expanding mixer must stay open, so the timers that would hide it mid-animation are
        // stopped.
        if (expanded && service.volumeMixerModeActive()) {
            service.cancelVolumeSliderAutoHide()
            service.cancelVolumeSliderFailsafeHide()
        }
        if (expanded) {
            val wm = service.volumeSliderWm
            val lp = service.volumeSliderWindowParams
            val panel = pill
            if (wm != null && lp != null && panel != null) {
                val contentH = service.volumeSliderWindowHeightPx()
                val padV = service.volumeSliderInVerticalPadPx(contentH)
                // Height is the content height plus padding above and below, e.g. contentH 120 px
                // with padV 8 px gives 136 px.
                val expandedInnerW =
                    service.dp(service.volumeSliderTargetExpandedWidthDp())
                val rowWidthPx =
                    service.volumeSliderOuterWindowWidthPx(expandedInnerW)
                lp.width = rowWidthPx
                lp.height = padV * 2 + contentH
                try {
                    // A layout failure is ignored and the animation still runs in the current
                    // window.
                    wm.updateViewLayout(panel, lp)
                } catch (_: Exception) {
                }
                // Posted so the touchable region is computed after the new window size has been
                // laid out.
                panel.post {
                    service.applyVolumeSliderTouchableRegion()
                }
            }
        }
    }

    /**
     * A cancelled animation runs the same cleanup, so the animating flag and the hardware layer
     * never stay set.
     */
    override fun onAnimationCancel(animation: Animator) {
        onAnimationEnd(animation)
    }

    override fun onAnimationEnd(animation: Animator) {
        service.volumeSliderExpandAnimating = false
        service.volumeSliderExpandAnimator = null
        service.volumeSliderAnimLayer()?.let { service.demoteVolumeSliderHardwareLayer(it) }
        // When the slider is closing or already removed, only the animation state is cleared.
        if (service.volumeSliderClosing || service.volumeSliderView == null) return
        service.volumeSliderExpandProgress = toProgress
        service.applyVolumeSliderExpandProgress(toProgress)
        // The window is shrunk only after the collapse has finished, so the narrowing pill is
        // never cut off.
        if (!expanded) {
            val wm = service.volumeSliderWm
            val lp = service.volumeSliderWindowParams
            val panel = service.volumeSliderView as? FrameLayout
            if (wm != null && lp != null && panel != null) {
                val contentH = service.volumeSliderWindowHeightPx()
                val padV = service.volumeSliderInVerticalPadPx(contentH)
                val collapsedInnerW =
                    service.dp(service.volumeSliderWidthDp)
                lp.width = service.volumeSliderOuterWindowWidthPx(collapsedInnerW)
                lp.height = padV * 2 + contentH
                try {
                    wm.updateViewLayout(panel, lp)
                } catch (_: Exception) {
                }
            }
        }
        // A hide request queued during the collapse is used once and ends the handling here.
        if (service.volumeSliderHideAfterCollapse && !expanded) {
            service.volumeSliderHideAfterCollapse = false
            pill?.let { service.hideVolumeSliderWindowCore(it) }
            return
        }
        // When the brief intro has expanded, the slider collapses again after 420 ms; the runnable
        // is stored so it can be cancelled.
        if (service.volumeSliderMinimalIntroActive && expanded) {
            if (!SidebarOverlayService.isVolumeKeyHeld) service.hideVolumeButtonPress()
            service.cancelVolumeSliderMinimalIntroCollapse()
            service.volumeSliderMinimalIntroCollapseRunnable =
                Runnable { collapseIntroIfIdle(service) }.also {
                    service.mainHandler.postDelayed(it, 420L)
                }
            return
        }
        // When the intro collapse finishes, the intro ends and auto-hide starts, unless a key
        // repeat or a touch is still holding the slider open.
        if (service.volumeSliderMinimalIntroActive && !expanded) {
            service.cancelVolumeSliderMinimalIntro()
            service.volumeSliderPopInPlayed = true
            service.updateVolumeSlider(true)
            if (!service.volumeSliderRepeatActive && !service.volumeSliderTouchActive) {
                service.scheduleVolumeSliderAutoHide()
            }
            return
        }
        if (expanded) {
            service.setVolumeSliderFillWidthScale(1f, true)
        }
        service.updateVolumeSlider(true)
    }
}

/**
 * Runs after the delay, so it checks again that the intro is still active, the view still exists
 * and the slider is not closing.
 */
private fun collapseIntroIfIdle(service: SidebarOverlayService) {
    if (!service.volumeSliderMinimalIntroActive || service.volumeSliderView == null) return
    if (!service.volumeSliderClosing) {
        service.setVolumeSliderExpanded(false, true)
    }
}
