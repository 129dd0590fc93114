/*
 * Builds, shows, hides and toggles a game dock that hosts a ScuttleRunEngine drawn by a
 * ScuttleRunView. showScuttleRunDock closes the other tool docks and collapses the expanded panel
 * or edge bar. finishAttachScuttleDock then builds the dock, attaches it and animates it in; only
 * after that does it start the game loop and apply gesture exclusion. The service fields
 * scuttleRunDockView, scuttleRunGameView and scuttleRunEngine are filled together and cleared
 * together. scuttleRunDockTransitioning blocks a second show while the dock is animating in or
 * out, and the high score lives in the "sideplus_overlay" shared preferences.
 */
package com.brivotix.app.overlay

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Outline
import android.graphics.Rect
import android.graphics.Region
import android.os.Build
import android.view.MotionEvent
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import androidx.core.content.edit
import androidx.core.view.isVisible
import com.brivotix.app.R
import com.brivotix.app.SidebarOverlayService
import kotlin.math.roundToInt

@SuppressLint("ClickableViewAccessibility")
internal fun SidebarOverlayService.applyScuttleRunGestureExclusion() {
    val root = toolDockWindowRoot ?: return
    // Each ACTION_DOWN reruns this function, which installs this same listener again and
    // recomputes the region and rects from the current size and dockRight. Returning false leaves
    // the touch unconsumed, so the game view still receives it.
    root.setOnTouchListener { _: View, event: MotionEvent ->
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            applyScuttleRunGestureExclusion()
        }
        false
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // rootSurfaceControl is only available once the view is attached, so the whole call is
        // reposted. The early return also skips the exclusion rects below, and the retry applies
        // them.
        if (!root.isAttachedToWindow) {
            root.post { applyScuttleRunGestureExclusion() }
            return
        }
        val surfaceControl = root.rootSurfaceControl
        if (surfaceControl != null && root.width > 0 && root.height > 0) {
            val region = Region()
            // The touchable region is the full root rectangle, from (0,0) to (width,height) in
            // pixels.
            region.op(0, 0, root.width, root.height, Region.Op.UNION)
            surfaceControl.setTouchableRegion(region)
        }
    }

    // Excludes the dock plus a 28dp band on the screen-edge side; retries once the window is laid out.
    fun applyRects() {
        if (root.isAttachedToWindow && root.width > 0 && root.height > 0) {
            val edgeBand = dp(28)
            // The band reaches past the view toward the screen edge. At density 2, edgeBand is 56
            // px, so a 260 px wide dock on the right excludes 0..316, and on the left it excludes
            // -56..260.
            val left = if (dockRight) 0 else -edgeBand
            val right = if (dockRight) root.width + edgeBand else root.width
            root.systemGestureExclusionRects = listOf(Rect(left, 0, right, root.height))
            return
        }
        root.post { applyRects() }
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // Without gesture navigation there are no edge swipes to block, so any earlier rects are
        // cleared.
        if (!isGestureNavigationEnabled) {
            root.systemGestureExclusionRects = emptyList()
        } else {
            applyRects()
        }
    }
}

/**
 * Final teardown shared by the animated and non-animated paths of hideScuttleRunDock.
 */
private fun SidebarOverlayService.removeDock(
    layout: FrameLayout,
) {
    clearScuttleRunGestureExclusion()
    removeToolDockWindow()
    // Fields are cleared only while they still point at this layout, so a different dock stored
    // since then keeps its references.
    if (scuttleRunDockView === layout) {
        scuttleRunDockView = null
        scuttleRunGameView = null
        scuttleRunEngine = null
    }
    scuttleRunDockTransitioning = false
    clearToolDockVerticalAnchor()
    restoreEdgeBarAfterTimerDock()
    // While the expanded panel is still transitioning, the width update is left to the code that
    // ends that transition.
    if (!expandedTransitioning) {
        updateOverlayWindowWidth()
    }
}

/**
 * Undoes applyScuttleRunGestureExclusion: the touch listener, the exclusion rects and the API 33
 * touchable region. It then posts the collapsed edge bar's own exclusion back onto the overlay
 * root.
 */
internal fun SidebarOverlayService.clearScuttleRunGestureExclusion() {
    val root = toolDockWindowRoot
    root?.setOnTouchListener(null)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        root?.systemGestureExclusionRects = emptyList()
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        root?.rootSurfaceControl?.setTouchableRegion(null)
    }
    overlayRoot?.post {
        applyCollapsedGestureExclusion()
    }
}

/**
 * The newer dock keeps this 312:700 aspect ratio. At density 1, a 130 dp width gives a height of
 * 130*700/312 = 291.67, which rounds to 292 px.
 */
private const val VOL_MIXER_DOCK_VIEWPORT_W = 312f
private const val VOL_MIXER_DOCK_VIEWPORT_H = 700f
private const val SCUTTLE_DOCK_HSUI_WIDTH_DP = 130
private const val SCUTTLE_DOCK_CLASSIC_HEIGHT_DP = 172
private const val SCUTTLE_DOCK_CLASSIC_EXTRA_WIDTH_DP = 40

internal fun SidebarOverlayService.buildScuttleRunDock(): FrameLayout {
    // The classic dock is a fixed 172 dp tall and 40 dp wider than the expanded panel; the newer
    // dock is 130 dp wide.
    val dockH = if (useOldDock) {
        dp(SCUTTLE_DOCK_CLASSIC_HEIGHT_DP)
    } else {
        (dp(SCUTTLE_DOCK_HSUI_WIDTH_DP) * VOL_MIXER_DOCK_VIEWPORT_H / VOL_MIXER_DOCK_VIEWPORT_W).roundToInt()
    }
    val dockW = if (useOldDock) {
        dp(expandedWidthDp + SCUTTLE_DOCK_CLASSIC_EXTRA_WIDTH_DP)
    } else {
        dp(SCUTTLE_DOCK_HSUI_WIDTH_DP)
    }
    // The stored best score is read before reset so the engine starts with it.
    val highScore = readScuttleHighScore()
    val engine = ScuttleRunEngine().apply {
        classicShellLayout = useOldDock
        // Full-rect playfield for the classic dock and for lucent glass.
        fullRectPlayfield = useOldDock || useLucentGlass
        reset(highScore)
        // Engine events are forwarded to sound effects through the application context.
        eventListener = (
            object : ScuttleRunEventListener {
                override fun onShellPickup() {
                    ScuttleRunSfx.playShellPickup(applicationContext)
                }

                override fun onLaneSwitch() {
                    ScuttleRunSfx.playLaneSwitch(applicationContext)
                }

                override fun onSeagullCry() {
                    ScuttleRunSfx.playSeagullCry(applicationContext)
                }

                override fun onHit() {
                    ScuttleRunSfx.playHit(applicationContext)
                }

                override fun onGameOver() {
                    ScuttleRunSfx.playGameOver(applicationContext)
                }
            }
        )
    }
    scuttleRunEngine = engine

    val container = FrameLayout(this).apply {
        layoutParams = FrameLayout.LayoutParams(dockW, dockH).apply {
            gravity = toolDockLayoutGravity()
            // All margins are zeroed, so placement comes only from the gravity chosen by
            // toolDockLayoutGravity.
            topMargin = 0
            bottomMargin = 0
            marginEnd = 0
            marginStart = 0
        }
        clipChildren = false
        clipToPadding = false
    }
    // Both shells carry the "tool_dock_shell" tag. The classic one is clipped to a rounded
    // rectangle, and the newer one is a VolMixerDockClipLayout told which side the dock sits on.
    val shell = if (useOldDock) {
        FrameLayout(this).apply {
            tag = "tool_dock_shell"
            layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            applyClassicScuttleShellRoundClip(this@buildScuttleRunDock)
        }
    } else {
        VolMixerDockClipLayout(this).apply {
            tag = "tool_dock_shell"
            this.dockRight = this@buildScuttleRunDock.dockRight
            layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            clipChildren = true
            clipToPadding = true
        }
    }
    // The background is added first so it draws beneath the game view.
    shell.addView(
        if (useOldDock) {
            createToolDockShellBackground()
        } else {
            createToolDockShellBackground(R.drawable.vol_mixer_dock)
        },
    )

    // The callback hands scores to persistScuttleHighScore, which stores negatives as 0.
    val gameView = ScuttleRunView(
        this,
        engine,
        overlayBackgroundColor(),
        overlayToolIconTint(),
        { score -> persistScuttleHighScore(score) },
        useLucentGlass,
    ).apply {
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        )
        setBackgroundColor(android.graphics.Color.TRANSPARENT)
    }
    scuttleRunGameView = gameView
    shell.addView(gameView)
    container.addView(shell)
    return container
}

internal fun SidebarOverlayService.hideScuttleRunDock(
    animated: Boolean = true,
) {
    val layout = scuttleRunDockView ?: return
    // Setting the flag first makes showScuttleRunDock refuse to start while the dock is leaving,
    // and the loop stops before any animation runs.
    scuttleRunDockTransitioning = true
    scuttleRunGameView?.stopLoop()
    if (!animated) {
        // A running in or out animation is cancelled so it cannot act on the layout after removal.
        layout.cancelToolDockAnimation()
        removeDock(layout)
        return
    }
    animateToolDockOut(layout) {
        removeDock(layout)
    }
}

/**
 * Clears the same fields as removeDock, but skips the anchor reset, the edge bar restore and the
 * width update.
 */
internal fun SidebarOverlayService.hideScuttleRunDockImmediately() {
    val layout = scuttleRunDockView ?: return
    scuttleRunGameView?.stopLoop()
    clearScuttleRunGestureExclusion()
    layout.cancelToolDockAnimation()
    removeToolDockWindow()
    scuttleRunDockView = null
    scuttleRunGameView = null
    scuttleRunEngine = null
    scuttleRunDockTransitioning = false
}

internal fun SidebarOverlayService.hideScuttleRunOverlay() {
    hideScuttleRunDock()
}

internal fun SidebarOverlayService.isScuttleRunDockUiActive(): Boolean {
    // Counts as active while the view exists or a show or hide is in progress.
    return scuttleRunDockView != null || scuttleRunDockTransitioning
}

private fun SidebarOverlayService.readScuttleHighScore(): Int =
    getSharedPreferences("sideplus_overlay", Context.MODE_PRIVATE).getInt("scuttle_run_high_score", 0)

private fun SidebarOverlayService.persistScuttleHighScore(score: Int) {
    getSharedPreferences("sideplus_overlay", Context.MODE_PRIVATE).edit {
        putInt("scuttle_run_high_score", score.coerceAtLeast(0))
    }
}

internal fun SidebarOverlayService.showScuttleRunDock() {
    val root = overlayRoot ?: return
    // Only one dock is built at a time; a second call while the view exists or is still being
    // shown does nothing.
    if (scuttleRunDockView != null || scuttleRunDockTransitioning) return
    scuttleRunDockManuallyHidden = false

    // The other docks and overlays are closed first, so this dock is shown alone.
    hideBrightnessSliderWindowImmediately()
    hideCompassDockImmediately()
    if (audioFlowDockView != null) hideAudioFlowDockImmediately()
    if (coinFlipOverlayView != null) closeCoinFlipOverlay()
    if (timerDockView != null) hideTimerDockImmediately()
    if (counterDockView != null) hideCounterDockImmediately()

    val panel = expandedPanel
    // True when the panel is expanded, mid-transition, or attached to the root and visible; it
    // tells the anchor preparation whether the expanded window is collapsing.
    val collapseExpandedWindow = (
        expanded ||
            expandedTransitioning ||
            (panel != null && panel.parent == root && panel.isVisible)
        )
    prepareToolDockVerticalAnchor(collapseExpandedWindow)

    // expanded is cleared and the transition flag set before any animation, so repeated calls
    // return early at the guard above.
    expanded = false
    scuttleRunDockTransitioning = true

    if (panel != null && panel.parent == root && panel.isVisible) {
        hideEdgeBarForMediaController()
        expandedTransitioning = true
        val currentParams = panel.layoutParams as? FrameLayout.LayoutParams
        // The classic dock is built only after the panel has slid out. The newer dock is built at
        // once with its width update deferred, and the width is then updated when the slide-out
        // finishes.
        if (useOldDock) {
            animateExpandedPanelSlideOutForToolDock(panel) {
                expandedTransitioning = false
                updateOverlayWindowWidth()
                finishAttachScuttleDock(currentParams, false)
            }
        } else {
            animateExpandedPanelSlideOutForToolDock(panel) {
                expandedTransitioning = false
                updateOverlayWindowWidth()
            }
            finishAttachScuttleDock(currentParams, true)
        }
        return
    }

    expandedPanel?.isVisible = false
    expandedTransitioning = false
    // With no visible panel, the classic style waits for the edge bar hide animation, while the
    // newer style attaches the dock right away.
    if (useOldDock) {
        animateCollapsedEdgeBarHide {
            finishAttachScuttleDock(null, false)
        }
    } else {
        animateCollapsedEdgeBarHide()
        finishAttachScuttleDock(null, false)
    }
}

@Suppress("UNUSED_PARAMETER")
private fun SidebarOverlayService.finishAttachScuttleDock(
    fromExpandedParams: FrameLayout.LayoutParams?,
    deferWidthUpdate: Boolean,
) {
    // The anchor is captured from the live window before building, so the new dock lines up with
    // where the panel or bar was.
    captureToolDockVerticalAnchorFromLiveWindow()
    val dock = buildScuttleRunDock()
    scuttleRunDockView = dock
    if (!deferWidthUpdate) {
        updateOverlayWindowWidth()
    }
    attachToolDockAfterModalWindowReady(dock) {
        animateToolDockIn(dock, !useOldDock, false, if (useOldDock) null else 480L) {
            // Only once the dock has finished animating in does the transition flag clear,
            // exclusion get applied and the game loop start.
            scuttleRunDockTransitioning = false
            hideEdgeBarForMediaController()
            applyScuttleRunGestureExclusion()
            applyCollapsedGestureExclusion()
            scuttleRunGameView?.startLoop()
            if (!expandedTransitioning) {
                updateOverlayWindowWidth()
            }
        }
    }
}

internal fun SidebarOverlayService.showScuttleRunOverlay() {
    showScuttleRunDock()
}

internal fun SidebarOverlayService.toggleScuttleRunOverlay() {
    // The choice rests only on whether the view exists. While the classic dock waits for an
    // animation, this calls show, which then returns at its guard.
    if (scuttleRunDockView != null) {
        hideScuttleRunDock()
    } else {
        showScuttleRunDock()
    }
}

internal fun SidebarOverlayService.toggleScuttleRunFromTool() {
    if (scuttleRunDockView != null) {
        hideScuttleRunDock()
    } else {
        scuttleRunDockManuallyHidden = false
        showScuttleRunDock()
    }
}

// Corner radius of the rounded clip on the classic Scuttle dock shell.
private const val SCUTTLE_CLASSIC_SHELL_CORNER_DP = 20

private fun FrameLayout.applyClassicScuttleShellRoundClip(service: SidebarOverlayService) {
    val cornerPx = service.dp(SCUTTLE_CLASSIC_SHELL_CORNER_DP).toFloat()
    clipChildren = true
    clipToPadding = true
    clipToOutline = true
    outlineProvider = object : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
            // A view with zero size gets an empty outline instead of a degenerate rectangle.
            if (view.width > 0 && view.height > 0) {
                outline.setRoundRect(0, 0, view.width, view.height, cornerPx)
            } else {
                outline.setEmpty()
            }
        }
    }
    // The outline depends on the view size, so refresh it on every layout pass.
    addOnLayoutChangeListener { view, _, _, _, _, _, _, _, _ ->
        view.invalidateOutline()
    }
}

/** Opens the game dock, starting the overlay service first when it is not running. */
fun SidebarOverlayService.Companion.openScuttleRun(ctx: Context) {
    // If the service is running, the dock is shown directly.
    instance?.let { it.showScuttleRunDock(); return }
    start(ctx)
    // The show is posted to the main looper so it runs after start returns; if instance is still
    // null by then, nothing is shown.
    android.os.Handler(android.os.Looper.getMainLooper()).post { instance?.showScuttleRunDock() }
}

fun SidebarOverlayService.Companion.closeScuttleRun() {
    // Does nothing when the service is not running.
    instance?.hideScuttleRunDock()
}
