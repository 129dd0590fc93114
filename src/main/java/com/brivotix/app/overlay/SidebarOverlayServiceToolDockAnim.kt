/*
 * The tool-dock layer the tool docks open and close through: a modal window (toolDockWindowRoot)
 * that holds the open dock at the edge bar's height, the dock's in/out animations, and hiding and
 * restoring the edge bar around it.
 */
package com.brivotix.app.overlay

import android.animation.ValueAnimator
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import com.brivotix.app.OverlayRootLayout
import com.brivotix.app.SidebarOverlayService

private const val TOOL_DOCK_ANIM_MS = 320L
private const val EDGE_BAR_HIDE_MS = 180L

/** Screen-Y centre the open dock is placed on; 0 while no dock is anchored. */
private var toolDockAnchorCenterYpx = 0

/** Docks sent out before their window was ready: the pending in-animation does not start for them. */
private val leavingToolDocks: MutableSet<View> = java.util.Collections.newSetFromMap(java.util.WeakHashMap())

fun SidebarOverlayService.prepareToolDockVerticalAnchor(fromExpanded: Boolean) {
    val lp = layoutParams
    toolDockAnchorCenterYpx = if (fromExpanded && lp != null && lp.height > 0) lp.y + lp.height / 2 else edgeBarCenterScreenYpx()
}

fun SidebarOverlayService.captureToolDockVerticalAnchorFromLiveWindow() {
    val lp = layoutParams ?: return
    if (toolDockAnchorCenterYpx <= 0) toolDockAnchorCenterYpx = lp.y + lp.height / 2
}

fun SidebarOverlayService.clearToolDockVerticalAnchor() {
    toolDockAnchorCenterYpx = 0
}

/** Top of a dock of the given height, centred on the anchor and kept on screen. */
fun SidebarOverlayService.dockTopScreenYpx(dockHeightPx: Int): Int {
    val centre = toolDockAnchorCenterYpx.takeIf { it > 0 } ?: edgeBarCenterScreenYpx()
    return (centre - dockHeightPx / 2).coerceIn(0, (resources.displayMetrics.heightPixels - dockHeightPx).coerceAtLeast(0))
}

fun SidebarOverlayService.toolDockLayoutGravity(): Int = Gravity.TOP or (if (dockRight) Gravity.END else Gravity.START)

fun View.toolDockShell(): View = findViewWithTag("tool_dock_shell") ?: this

fun SidebarOverlayService.toolDockShell(dock: View): View = dock.toolDockShell()

fun SidebarOverlayService.createToolDockShellBackground(resId: Int = 0): View = ImageView(this).apply {
    layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    scaleType = ImageView.ScaleType.FIT_XY
    if (resId != 0) {
        setImageResource(resId)
        // The shell art faces the left edge; a right dock mirrors it.
        if (dockRight) scaleX = -1f
    } else {
        background = GradientDrawable().apply {
            cornerRadius = dp(expandedWidthDp / 2).toFloat()
            setColor(overlayDockCapsuleColor())
        }
    }
    alpha = panelAlpha
}

/**
 * Adds the dock to the modal tool-dock window (made on first use) at [marginScreenYpx], or centred
 * on the anchor, and runs [onReady] once the window has taken it.
 */
fun SidebarOverlayService.attachToolDockAfterModalWindowReady(
    dockView: View,
    marginScreenYpx: Int? = null,
    onReady: () -> Unit,
) {
    val wm = windowManager ?: return
    val root = toolDockWindowRoot ?: OverlayRootLayout(this).also { r ->
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        else @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE
        val lp = WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, type, activeOverlayWindowFlags(), PixelFormat.TRANSLUCENT)
        lp.gravity = Gravity.TOP or Gravity.START
        wm.addView(r, lp)
        toolDockWindowRoot = r
    }
    (dockView.parent as? ViewGroup)?.removeView(dockView)
    (dockView.layoutParams as? FrameLayout.LayoutParams)?.let {
        it.gravity = toolDockLayoutGravity()
        it.topMargin = marginScreenYpx ?: dockTopScreenYpx(it.height)
    }
    root.addView(dockView)
    root.post { if (dockView.parent === root && dockView !in leavingToolDocks) onReady() }
}

/** Places the docks in the tool-dock window again at the anchor (e.g. after screen on). */
fun SidebarOverlayService.repositionToolDockViews() {
    val root = toolDockWindowRoot ?: return
    for (i in 0 until root.childCount) {
        val dock = root.getChildAt(i)
        (dock.layoutParams as? FrameLayout.LayoutParams)?.let {
            it.gravity = toolDockLayoutGravity()
            it.topMargin = dockTopScreenYpx(it.height)
            dock.layoutParams = it
        }
    }
}

fun SidebarOverlayService.removeToolDockWindow() {
    val root = toolDockWindowRoot ?: return
    toolDockWindowRoot = null
    root.removeAllViews()
    try {
        windowManager?.removeView(root)
    } catch (_: Exception) {
    }
}

fun View.cancelToolDockAnimation() {
    animate().cancel()
    toolDockShell().animate().cancel()
}

fun SidebarOverlayService.cancelToolDockAnimation(dock: View) = dock.cancelToolDockAnimation()

private fun SidebarOverlayService.edgeTravelPx(view: View): Float =
    (if (dockRight) 1 else -1) * (view.layoutParams?.width?.takeIf { it > 0 } ?: view.width).toFloat()

/**
 * Brings the dock in: the new dock's shell widens out of the edge ([useWidthExpand]), the classic
 * dock slides in from the edge. No animation when animations are off or the dock comes back from
 * another dock.
 */
fun SidebarOverlayService.animateToolDockIn(
    dockView: View,
    useWidthExpand: Boolean = true,
    returningFromOtherDock: Boolean = false,
    durationOverride: Long? = null,
    onEnd: () -> Unit,
) {
    dockView.cancelToolDockAnimation()
    val shell = dockView.toolDockShell()
    if (returningFromOtherDock || !ValueAnimator.areAnimatorsEnabled()) {
        shell.scaleX = 1f
        dockView.translationX = 0f
        onEnd()
        return
    }
    val anim = if (useWidthExpand) {
        shell.pivotX = if (dockRight) (dockView.layoutParams?.width?.takeIf { it > 0 } ?: dockView.width).toFloat() else 0f
        shell.scaleX = 0f
        shell.animate().scaleX(1f)
    } else {
        dockView.translationX = edgeTravelPx(dockView)
        dockView.animate().translationX(0f)
    }
    anim.setDuration(durationOverride ?: TOOL_DOCK_ANIM_MS).setInterpolator(dockExpandInterpolator).withEndAction { onEnd() }.start()
}

fun SidebarOverlayService.animateToolDockIn(
    view: View,
    useWidthExpand: Boolean,
    durationOverride: Long?,
    onEnd: () -> Unit,
) = animateToolDockIn(view, useWidthExpand, false, durationOverride, onEnd)

/** Takes the dock back into the edge, then posts [onEnd]. */
fun SidebarOverlayService.animateToolDockOut(dockView: View, onEnd: () -> Unit) {
    leavingToolDocks += dockView
    dockView.cancelToolDockAnimation()
    val anim = if (!useOldDock) {
        val shell = dockView.toolDockShell()
        shell.pivotX = if (dockRight) (dockView.layoutParams?.width ?: dockView.width).toFloat() else 0f
        shell.animate().scaleX(0f)
    } else {
        dockView.animate().translationX(edgeTravelPx(dockView))
    }
    anim.setDuration(TOOL_DOCK_ANIM_MS).setInterpolator(dockCollapseInterpolator)
        .withEndAction { mainHandler.post { onEnd() } }.start()
}

// The same calls in the form the agent dock makes them.
@JvmName("attachToolDockAfterModalWindowReadyFor")
fun attachToolDockAfterModalWindowReady(service: SidebarOverlayService, dockView: View, marginScreenYpx: Int?, onReady: () -> Unit) =
    service.attachToolDockAfterModalWindowReady(dockView, marginScreenYpx, onReady)

@JvmName("animateToolDockInFor")
fun animateToolDockIn(service: SidebarOverlayService, dockView: View, useWidthExpand: Boolean, returningFromOtherDock: Boolean, durationOverride: Long?, onEnd: () -> Unit) =
    service.animateToolDockIn(dockView, useWidthExpand, returningFromOtherDock, durationOverride, onEnd)

@JvmName("animateToolDockOutFor")
fun animateToolDockOut(service: SidebarOverlayService, dockView: View, onEnd: () -> Unit) = service.animateToolDockOut(dockView, onEnd)

@JvmName("removeToolDockWindowFor")
fun removeToolDockWindow(service: SidebarOverlayService) = service.removeToolDockWindow()

/** Slides the open expanded dock out into the edge, leaves it gone, then runs [onEnd]. */
fun SidebarOverlayService.animateExpandedPanelSlideOutForToolDock(panel: View, onEnd: () -> Unit) {
    panel.animate().cancel()
    panel.animate().translationX(edgeTravelPx(panel)).setDuration(TOOL_DOCK_ANIM_MS).setInterpolator(dockCollapseInterpolator)
        .withEndAction {
            panel.visibility = View.GONE
            panel.translationX = 0f
            onEnd()
        }.start()
}

/** Slides the collapsed edge bar out into the edge, leaves it gone, then runs [onEnd]. */
fun SidebarOverlayService.animateCollapsedEdgeBarHide(onEnd: (() -> Unit)? = null) {
    val strip = collapsedStrip ?: return run { onEnd?.invoke() }
    strip.animate().cancel()
    strip.animate().translationX(edgeTravelPx(collapsedStripVisual ?: strip)).alpha(0f).setDuration(EDGE_BAR_HIDE_MS)
        .withEndAction {
            strip.visibility = View.GONE
            onEnd?.invoke()
        }.start()
}

/** Hides the edge bar at once while a tool dock is up. */
fun SidebarOverlayService.hideEdgeBarForMediaController() {
    val strip = collapsedStrip ?: return
    strip.animate().cancel()
    strip.visibility = View.GONE
}

/** Back to the collapsed edge bar once no tool dock is open any more. */
fun SidebarOverlayService.resetOverlayToCollapsedEdgeBar() {
    if (isActiveToolDockOpen) return
    val strip = collapsedStrip ?: return
    strip.animate().cancel()
    strip.translationX = 0f
    strip.alpha = 1f
    expanded = false
    expandedTransitioning = false
    if (!useOldDock) {
        revealHsuiCollapsedEdgeBar()
        // The unified shell's resting pill is the edge bar itself, as createOverlay seats it.
        val pill = expandedPanel ?: return
        if (shouldUseHsuiUnifiedShell()) {
            pill.visibility = View.VISIBLE
            applyHsuiUnifiedShellAtT(pill, expandedT = 0f, showIconsDuringMorph = false, force = true)
        }
        return
    }
    expandedPanel?.visibility = View.GONE
    strip.visibility = View.VISIBLE
    updateOverlayWindowWidth()
}

fun SidebarOverlayService.restoreEdgeBarAfterAudioFlowDock() = resetOverlayToCollapsedEdgeBar()

fun SidebarOverlayService.restoreEdgeBarAfterBrightnessDock() = resetOverlayToCollapsedEdgeBar()

fun SidebarOverlayService.restoreEdgeBarAfterCompassDock() = resetOverlayToCollapsedEdgeBar()

fun SidebarOverlayService.restoreEdgeBarAfterMediaDock() = resetOverlayToCollapsedEdgeBar()

fun SidebarOverlayService.restoreEdgeBarAfterTimerDock() = resetOverlayToCollapsedEdgeBar()

fun SidebarOverlayService.restoreEdgeBarAfterTimerDockDismiss() = resetOverlayToCollapsedEdgeBar()

fun SidebarOverlayService.restoreEdgeBarAfterTorchDock() = resetOverlayToCollapsedEdgeBar()
