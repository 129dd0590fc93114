/*
 * Root frame of the overlay window that decides where each touch goes. If a tool dock is showing,
 * only the first one found in a fixed order is checked: a touch outside the window, or a down that
 * no child takes, hides it, with the brightness, audio and media docks guarded by extra state.
 * With no dock showing, outside touches post a close of the app library or a collapse of the
 * expanded panel. Touches on the collapsed strip go to the service's overlay touch listener before
 * normal child dispatch.
 */
package com.brivotix.app

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.brivotix.app.overlay.closeCoinFlipOverlay
import com.brivotix.app.overlay.closeNewAppLibraryPanel
import com.brivotix.app.overlay.hideBrightnessDock
import com.brivotix.app.overlay.hideColorPickerDock
import com.brivotix.app.overlay.hideCompassDock
import com.brivotix.app.overlay.hideCounterDock
import com.brivotix.app.overlay.hideMediaControllerDock
import com.brivotix.app.overlay.hideScuttleRunDock
import com.brivotix.app.overlay.hideTimerDock
import com.brivotix.app.overlay.hideTorchDock
import com.brivotix.app.overlay.isAudioFlowDockWindowAttached
import com.brivotix.app.overlay.requestStopAudioFlowFromUi

/** Root of the overlay window; routes touches to the open dock and dismisses docks on outside touches. */
internal class OverlayRootLayout(private val service: SidebarOverlayService) : FrameLayout(service) {
    init {
        // Children may draw beyond the root's bounds without being clipped.
        clipChildren = false
        clipToPadding = false
        // Because the root is not clickable, super.dispatchTouchEvent returns false when no child
        // takes an event; the dock branches read that as a tap on empty overlay area.
        isClickable = false
        isFocusable = false
    }

    internal companion object {
        /**
         * Runs from a posted runnable, so the expanded check happens at that later time and leaves
         * an already collapsed panel alone.
         */
        fun collapseExpandedPanel(service: SidebarOverlayService) {
            if (service.expanded) {
                service.setExpanded(false)
            }
        }

        fun closeAppLibraryPanel(service: SidebarOverlayService) {
            service.closeNewAppLibraryPanel()
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // While the coin flip overlay is up, any down closes it and is consumed before any dock is
        // checked.
        if (service.coinFlipOverlayView != null && ev.actionMasked == MotionEvent.ACTION_DOWN) {
            service.closeCoinFlipOverlay()
            return true
        }
        when {
            // Only the first showing dock in this order handles the event; every dock branch
            // returns, so only the else branch reaches the strip routing below.
            service.timerDockView != null -> {
                // ACTION_OUTSIDE is delivered only to windows that watch for outside touches and
                // means a touch landed outside this window.
                if (ev.actionMasked == MotionEvent.ACTION_OUTSIDE) {
                    service.timerDockManuallyHidden = true
                    service.hideTimerDock()
                    return true
                }
                // A down that no child takes hides the dock; other unhandled events are reported
                // as unhandled.
                if (!super.dispatchTouchEvent(ev)) {
                    if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
                        service.timerDockManuallyHidden = true
                        service.hideTimerDock()
                        return true
                    }
                    return false
                }
                return true
            }
            service.counterDockView != null -> {
                if (ev.actionMasked == MotionEvent.ACTION_OUTSIDE) {
                    service.counterDockManuallyHidden = true
                    service.hideCounterDock()
                    return true
                }
                if (!super.dispatchTouchEvent(ev)) {
                    if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
                        service.counterDockManuallyHidden = true
                        service.hideCounterDock()
                        return true
                    }
                    return false
                }
                return true
            }
            service.scuttleRunDockView != null -> {
                if (ev.actionMasked == MotionEvent.ACTION_OUTSIDE) {
                    service.scuttleRunDockManuallyHidden = true
                    service.hideScuttleRunDock()
                    return true
                }
                if (!super.dispatchTouchEvent(ev)) {
                    if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
                        service.scuttleRunDockManuallyHidden = true
                        service.hideScuttleRunDock()
                        return true
                    }
                    return false
                }
                return true
            }
            service.brightnessDockView != null -> {
                if (ev.actionMasked == MotionEvent.ACTION_OUTSIDE) {
                    // During a brightness drag, outside touches are consumed but do not hide the
                    // dock.
                    if (!service.brightnessDockTouchActive) {
                        service.hideBrightnessDock()
                        return true
                    }
                    return true
                }
                if (!super.dispatchTouchEvent(ev)) {
                    if (ev.actionMasked == MotionEvent.ACTION_DOWN && !service.brightnessDockTouchActive) {
                        service.hideBrightnessDock()
                        return true
                    }
                    // Other unhandled events count as handled only while a brightness drag is
                    // active.
                    return service.brightnessDockTouchActive
                }
                return true
            }
            service.compassDockView != null -> {
                if (ev.actionMasked == MotionEvent.ACTION_OUTSIDE) {
                    service.hideCompassDock()
                    return true
                }
                if (!super.dispatchTouchEvent(ev)) {
                    if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
                        service.hideCompassDock()
                        return true
                    }
                    return false
                }
                return true
            }
            service.torchDockView != null -> {
                if (ev.actionMasked == MotionEvent.ACTION_OUTSIDE) {
                    service.hideTorchDock()
                    return true
                }
                if (!super.dispatchTouchEvent(ev)) {
                    if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
                        service.hideTorchDock()
                        return true
                    }
                    return false
                }
                return true
            }
            service.colorPickerDockView != null -> {
                if (ev.actionMasked == MotionEvent.ACTION_OUTSIDE) {
                    service.hideColorPickerDock()
                    return true
                }
                if (!super.dispatchTouchEvent(ev)) {
                    if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
                        service.hideColorPickerDock()
                        return true
                    }
                    return false
                }
                return true
            }
            service.isAudioFlowDockWindowAttached() -> {
                // During an agent session the root returns false at once, with no stop, no child
                // dispatch and no strip routing.
                if (service.agentSessionActive) {
                    return false
                }
                if (ev.actionMasked == MotionEvent.ACTION_OUTSIDE) {
                    // For the audio dock, outside taps and unhandled downs stop audio flow rather
                    // than hiding a view directly.
                    service.requestStopAudioFlowFromUi()
                    return true
                }
                if (!super.dispatchTouchEvent(ev)) {
                    if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
                        service.requestStopAudioFlowFromUi()
                        return true
                    }
                    return false
                }
                return true
            }
            service.mediaControllerDockView != null -> {
                // Outside touches are ignored until this uptime deadline; with a deadline of 1500
                // ms and now 1200, the dock stays open.
                val inIgnore = SystemClock.uptimeMillis() < service.mediaControllerIgnoreOutsideUntilMs
                if (ev.actionMasked == MotionEvent.ACTION_OUTSIDE) {
                    if (!inIgnore && !service.mediaControllerTransitioning) {
                        service.mediaControllerManuallyHidden = true
                        service.hideMediaControllerDock()
                        return true
                    }
                    // Ignored outside touches are still consumed.
                    return true
                }
                if (!super.dispatchTouchEvent(ev)) {
                    // An unhandled down inside the ignore window or during a transition falls
                    // through and is still reported as handled at the end.
                    if (ev.actionMasked != MotionEvent.ACTION_DOWN) {
                        return false
                    }
                    if (!inIgnore && !service.mediaControllerTransitioning) {
                        service.mediaControllerManuallyHidden = true
                        service.hideMediaControllerDock()
                        return true
                    }
                }
                return true
            }
            else -> {
                // With no dock showing, outside touches are never consumed, and the close or
                // collapse is posted to run after this dispatch.
                if (ev.actionMasked == MotionEvent.ACTION_OUTSIDE) {
                    // The new app library comes before the expanded panel, and its close is
                    // skipped while pendingLaunchLibraryCollapse is set.
                    if (!service.useOldDock && (service.newAppLibraryOpen || service.newAppLibraryAnimating)) {
                        if (!service.pendingLaunchLibraryCollapse) {
                            service.mainHandler.post {
                                closeAppLibraryPanel(service)
                            }
                        }
                        return false
                    }
                    if (service.expanded) {
                        service.mainHandler.post {
                            collapseExpandedPanel(service)
                        }
                    }
                    return false
                }
            }
        }
        // Strip routing applies only to the new dock when it is collapsed, not transitioning and
        // not in edit mode.
        if (!service.useOldDock && !service.expanded && !service.expandedTransitioning && !service.dockEditModeActive) {
            val listener = service.overlayTouchListener
            val strip = service.collapsedStrip
            if (listener != null && strip != null && strip.visibility == View.VISIBLE) {
                // Once the strip owns a gesture, collapsedStripTouchActive keeps sending it later
                // events even if they leave the collapsed window area.
                val insideStrip = service.collapsedStripTouchActive ||
                    service.isTouchInCollapsedOverlayWindow(ev)
                // If the listener declines, the event goes on to normal child dispatch.
                if (insideStrip && listener.onTouch(strip, ev)) {
                    return true
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }
}
