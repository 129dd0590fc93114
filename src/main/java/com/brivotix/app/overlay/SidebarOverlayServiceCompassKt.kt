/*
 * Shows and hides a docked compass panel for the sidebar overlay, with a dot that circles a fixed
 * arrow to mark the heading from the rotation-vector sensor. showCompassDock checks that no other
 * dock or transition is active, slides out the expanded panel or hides the edge bar, then
 * finishAttachCompassDock builds the view, starts the sensor, attaches the window and animates the
 * dock in. Sensor events become screen-relative azimuths, which are posted through mainHandler,
 * smoothed and applied as a translation of the dot. The service flags compassDockView,
 * compassDockVisible and compassDockTransitioning gate re-entry, and compassLastAzimuthDeg
 * outlives each dock so a reopened dock starts at the last heading.
 */
package com.brivotix.app.overlay

import android.content.Context
import android.graphics.PorterDuff
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.view.Gravity
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

import com.brivotix.app.R
import com.brivotix.app.SidebarOverlayService

import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Diameter of the heading dot in dp; it is also the smallest size the orbit container may take.
 */
private const val COMPASS_DOT_DP = 6

/**
 * The arrow's half-extent is taken from the larger of its width and height when the orbit radius
 * is sized.
 */
private const val COMPASS_ARROW_W_DP = 16

private const val COMPASS_ARROW_H_DP = 18

/** Gap between the arrow and the dot (dp). */
private const val COMPASS_ARROW_DOT_GAP_DP = 7

/** Inset of the arrow from the docked edge (dp). */
private const val COMPASS_ARROW_EDGE_INSET_DP = 1

/**
 * The classic width and height are used only when useOldDock is set.
 */
private const val COMPASS_DOCK_CLASSIC_WIDTH_DP = 52

private const val COMPASS_DOCK_CLASSIC_HEIGHT_DP = 128

/**
 * The newer dock's height is not a constant: it is derived from this width and the single-element
 * aspect ratio below.
 */
private const val COMPASS_DOCK_WIDTH_DP = 50

/** Single-element dock aspect ratio (width : height). */
private const val COMPASS_SINGLE_ELEMENT_W = 104f

private const val COMPASS_SINGLE_ELEMENT_H = 368f

/** Dot margin on the docked edge side (dp). */
private const val COMPASS_EDGE_SIDE_DOT_MARGIN_DP = 4

/** Dot inset from the other dock edges (dp). */
private const val COMPASS_DOT_EDGE_MARGIN_DP = 4

/** Toggles the compass dock. */
fun SidebarOverlayService.beginCompassFromOverlay() {
    // Acts as a toggle: a second call while the dock exists closes it.
    if (compassDockView != null) {
        hideCompassDock()
        return
    }
    // While any transition or other tool dock is active the request is dropped rather than
    // replacing that dock.
    if (compassDockTransitioning || expandedTransitioning ||
        coinFlipOverlayView != null || brightnessDockView != null ||
        mediaControllerDockView != null || timerDockView != null || torchDockView != null || audioFlowDockView != null
    ) {
        return
    }
    showCompassDock()
}

fun SidebarOverlayService.showCompassDock() {
    val layout = overlayRoot ?: return
    if (compassDockView != null) return
    // These guards repeat the toggle's checks, so callers that reach this function directly still
    // cannot stack docks.
    if (torchDockView != null || audioFlowDockView != null) return
    if (compassDockTransitioning || expandedTransitioning) return
    if (coinFlipOverlayView != null || brightnessDockView != null || mediaControllerDockView != null || timerDockView != null) return

    hideVolumeSliderWindowImmediately()
    val panel = expandedPanel
    // A panel that is still expanding counts as visible, and this result is what
    // prepareToolDockVerticalAnchor receives.
    val panelWasVisible = expanded || expandedTransitioning ||
        (panel != null && panel.parent == layout && panel.visibility == View.VISIBLE)
    prepareToolDockVerticalAnchor(panelWasVisible)
    expanded = false
    compassDockVisible = true
    // These flags are set before any animation starts, so a toggle during the entry finds
    // compassDockTransitioning set and is ignored.
    compassDockTransitioning = true

    if (panel != null && panel.parent == layout) {
        dockEditHintView?.visibility = View.GONE
        hideEdgeBarForMediaController()
        // Keeps other dock requests blocked while the expanded panel slides away.
        expandedTransitioning = true
        val lp = panel.layoutParams as? FrameLayout.LayoutParams
        // The classic dock attaches only after the slide-out ends. The newer dock attaches at once
        // with its width already expanded, so both animations overlap and the slide-out callback
        // makes the width update.
        if (useOldDock) {
            animateExpandedPanelSlideOutForToolDock(panel) {
                expandedTransitioning = false
                updateOverlayWindowWidth()
                finishAttachCompassDock(lp)
            }
        } else {
            animateExpandedPanelSlideOutForToolDock(panel) {
                expandedTransitioning = false
                updateOverlayWindowWidth()
            }
            finishAttachCompassDock(lp, dockWidthAlreadyExpanded = true)
        }
        return
    }

    // When no panel is attached, the collapsed edge bar is hidden instead, with the same classic
    // and newer ordering difference as above.
    expandedPanel?.visibility = View.GONE
    expandedTransitioning = false
    if (useOldDock) {
        animateCollapsedEdgeBarHide {
            finishAttachCompassDock(null)
        }
    } else {
        animateCollapsedEdgeBarHide()
        finishAttachCompassDock(null)
    }
}

private fun SidebarOverlayService.finishAttachCompassDock(
    dockLp: FrameLayout.LayoutParams?,
    dockWidthAlreadyExpanded: Boolean = false,
) {
    captureToolDockVerticalAnchorFromLiveWindow()
    val dockView = buildCompassDock(dockLp)
    compassDockView = dockView
    // The sensor starts after the dock is built, because updates need compassDotView and
    // compassOrbitRadiusPx to be set.
    startCompassSensor()
    if (!dockWidthAlreadyExpanded) {
        updateOverlayWindowWidth()
    }
    val ch = dockView.layoutParams.height
    // Only the classic dock gets an explicit screen-Y margin computed from its height; the newer
    // dock passes null.
    val margin = if (useOldDock) dockTopScreenYpx(ch) else null
    attachToolDockAfterModalWindowReady(
        dockView = dockView,
        marginScreenYpx = margin,
    ) {
        // The newer dock animates in by width expansion over 480 ms, while the classic dock passes
        // null for the duration.
        animateToolDockIn(
            dockView,
            useWidthExpand = !useOldDock,
            returningFromOtherDock = false,
            if (useOldDock) null else 480L,
        ) {
            // The transition flag clears only when the entry animation has finished.
            compassDockTransitioning = false
            hideEdgeBarForMediaController()
            applyCollapsedGestureExclusion()
            // If the panel slide-out is still running, the width update is left to the slide-out's
            // own callback.
            if (!expandedTransitioning) {
                updateOverlayWindowWidth()
            }
        }
    }
}

private fun SidebarOverlayService.compassDockWidthPx(): Int =
    dp(
        if (useOldDock) {
            COMPASS_DOCK_CLASSIC_WIDTH_DP
        } else {
            COMPASS_DOCK_WIDTH_DP
        },
    )

private fun SidebarOverlayService.compassDockHeightPx(): Int {
    if (useOldDock) return dp(COMPASS_DOCK_CLASSIC_HEIGHT_DP)
    val width = compassDockWidthPx()
    // At a density of 2 the width is 100 px, so the height is 100 × 368 / 104 = 353.8, which
    // rounds to 354 px.
    return (width * COMPASS_SINGLE_ELEMENT_H / COMPASS_SINGLE_ELEMENT_W).roundToInt()
}

fun SidebarOverlayService.buildCompassDock(dockLp: FrameLayout.LayoutParams? = null): FrameLayout {
    val dockW = compassDockWidthPx()
    val dockH = compassDockHeightPx()
    val dotSize = dp(COMPASS_DOT_DP)
    val arrowW = dp(COMPASS_ARROW_W_DP)
    val arrowH = dp(COMPASS_ARROW_H_DP)
    // Using the longer side lets the orbit clear the arrow whichever way it is measured.
    val arrowHalfH = max(arrowW, arrowH) / 2f
    val sideInset = dp(COMPASS_ARROW_EDGE_INSET_DP).toFloat()
    val shellSideDotMargin = dp(COMPASS_EDGE_SIDE_DOT_MARGIN_DP).toFloat()
    val dotEdgeMargin = dp(COMPASS_DOT_EDGE_MARGIN_DP).toFloat()
    val cy = dockH / 2f

    val root = FrameLayout(this).apply {
        layoutParams = FrameLayout.LayoutParams(dockW, dockH).apply {
            gravity = toolDockLayoutGravity()
            topMargin = 0
        }
        clipChildren = false
        clipToPadding = false
        elevation = dp(6).toFloat()
        isClickable = true
        isFocusable = true
    }

    val shell = FrameLayout(this).apply {
        tag = "tool_dock_shell"
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        )
        clipChildren = false
        clipToPadding = false
        addView(createToolDockShellBackground(R.drawable.ic_dock_expanded_dock_single_element))
    }

    // This layer is not clickable, so it does not claim the touches that the root's listener
    // handles.
    val orbit = FrameLayout(this).apply {
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        )
        isClickable = false
        clipChildren = false
        clipToPadding = false
    }

    // The preferred radius leaves room for the arrow, the dot's radius and the gap. At a density
    // of 1 this is 9 + 3 + 7 = 19 px, and pathExtent is 22 px.
    val preferredOrbitRadius = (arrowHalfH + dotSize / 2f + dp(COMPASS_ARROW_DOT_GAP_DP))
    val pathExtent = preferredOrbitRadius + dotSize / 2f
    // The classic dock centres the arrow, while the newer dock pushes it toward the docked side.
    // At a density of 1 with dockRight this gives 50 − 1 − 8 = 41.
    val cx = if (useOldDock) dockW / 2f else {
        if (dockRight) dockW - sideInset - arrowW / 2f else sideInset + arrowW / 2f
    }
    // The centre is pulled inward so the orbit's outer dot edge keeps shellSideDotMargin from the
    // dock edge. At a density of 1 with dockRight this is min(41, 50 − 4 − 22) = 24.
    val pathCx = if (useOldDock) {
        cx
    } else if (dockRight) {
        min(cx, dockW - shellSideDotMargin - pathExtent)
    } else {
        max(cx, shellSideDotMargin + pathExtent)
    }
    // These four clearances are the room left on each side of the centre. Continuing the example:
    // inner = 24 − 3 − 4 = 17, edge = 50 − 24 − 3 − 4 = 19, and top ≈ 88.5 − 7 = 81.5, so maxOrbit
    // is 17 and the radius is clamped from 19 down to 17.
    val maxRXInner = if (dockRight) {
        pathCx - dotSize / 2f - dotEdgeMargin
    } else {
        dockW - pathCx - dotSize / 2f - dotEdgeMargin
    }
    val maxRXEdge = if (dockRight) {
        dockW - pathCx - dotSize / 2f - shellSideDotMargin
    } else {
        pathCx - dotSize / 2f - shellSideDotMargin
    }
    val maxRYTop = cy - dotSize / 2f - dotEdgeMargin
    val maxRYBottom = dockH - cy - dotSize / 2f - dotEdgeMargin
    val maxOrbit = min(maxRXInner, min(maxRXEdge, min(maxRYTop, maxRYBottom)))
    // When there is no room left, the radius becomes 0, translation is skipped and the dot stays
    // centred on the arrow.
    val orbitRadius = min(preferredOrbitRadius, max(0f, maxOrbit))

    // The container spans the orbit diameter plus one dot, for example 2 × 17 + 6 = 40 px. It is
    // centred on (pathCx, cy), giving leftMargin 4 and topMargin round(68.5) = 69.
    val orbitDotSize = (2 * orbitRadius + dotSize).roundToInt().coerceAtLeast(dotSize)
    val orbitDot = FrameLayout(this).apply {
        layoutParams = FrameLayout.LayoutParams(orbitDotSize, orbitDotSize).apply {
            leftMargin = (pathCx - orbitDotSize / 2f).roundToInt()
            topMargin = (cy - orbitDotSize / 2f).roundToInt()
        }
        clipChildren = false
        clipToPadding = false
    }

    val arrowView = ImageView(this).apply {
        setImageResource(R.drawable.arrow)
        scaleType = ImageView.ScaleType.FIT_CENTER
        setColorFilter(overlayToolIconTint(), PorterDuff.Mode.SRC_IN)
        layoutParams = FrameLayout.LayoutParams(arrowW, arrowH).apply {
            // The arrow shares the orbit's centre, so the dot circles around it.
            leftMargin = (pathCx - arrowW / 2f).roundToInt()
            topMargin = (cy - arrowH / 2f).roundToInt()
        }
    }

    val dotView = ImageView(this).apply {
        setImageResource(R.drawable.dot)
        scaleType = ImageView.ScaleType.FIT_CENTER
        setColorFilter(overlayToolIconTint(), PorterDuff.Mode.SRC_IN)
        layoutParams = FrameLayout.LayoutParams(dotSize, dotSize).apply {
            // The dot rests at the container centre, and its translation moves it along the
            // circle.
            gravity = Gravity.CENTER
        }
    }
    orbitDot.addView(dotView)
    orbit.addView(orbitDot)
    orbit.addView(arrowView)

    shell.addView(orbit)
    root.addView(shell)

    // The sensor updates and the hide functions read these fields.
    compassOrbitView = orbitDot
    compassDotView = dotView
    compassOrbitRadiusPx = orbitRadius

    // compassLastAzimuthDeg is not cleared by hiding or by stopping the sensor, so a reopened dock
    // shows the last heading right away.
    val initialAzimuth = compassLastAzimuthDeg
    if (initialAzimuth != null) {
        applyCompassDotTranslation(initialAzimuth)
        dotView.alpha = 1f
        compassSmoothedAzimuthDeg = initialAzimuth
        compassDotAwaitingFirstSample = false
    } else {
        // No reading yet: hide the dot until the sensor delivers one.
        dotView.alpha = 0f
        compassSmoothedAzimuthDeg = null
        compassDotAwaitingFirstSample = true
    }

    // Any touch-down closes the dock, and returning true consumes every event.
    root.setOnTouchListener { _, event ->
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            hideCompassDock()
        }
        true
    }

    return root
}

private fun SidebarOverlayService.applyCompassDotTranslation(azimuthDeg: Float) {
    val radiusPx = compassOrbitRadiusPx
    // A radius of zero leaves the dot centred.
    if (radiusPx <= 0f) return
    val rad = Math.toRadians(azimuthDeg.toDouble())
    val dotView = compassDotView ?: return
    // The dot sits where north lies relative to the top of the screen. An azimuth of 0 gives (0,
    // −r), directly above the centre, and 90 gives (−r, 0), directly to the left.
    dotView.translationX = (-radiusPx * sin(rad)).toFloat()
    dotView.translationY = (-radiusPx * cos(rad)).toFloat()
}

fun SidebarOverlayService.hideCompassDock() {
    val dockView = compassDockView
    // A dock that is missing or detached still gets its sensor stopped, but its views and flags
    // are left untouched.
    if (dockView == null || !dockView.isAttachedToWindow) {
        stopCompassSensor()
        return
    }
    compassDockTransitioning = true
    compassDockVisible = false
    stopCompassSensor()
    animateToolDockOut(dockView) {
        removeToolDockWindow()
        // The identity check stops a dock built during this exit animation from having its fields
        // cleared.
        if (compassDockView === dockView) {
            compassDockView = null
            compassOrbitView = null
            compassDotView = null
        }
        clearToolDockVerticalAnchor()
        restoreEdgeBarAfterCompassDock()
    }
}

/**
 * Tears the dock down synchronously, with no exit animation.
 */
fun SidebarOverlayService.hideCompassDockImmediately() {
    stopCompassSensor()
    val wasActive = compassDockView != null || compassDockVisible || compassDockTransitioning
    val dockView = compassDockView
    if (dockView != null) {
        dockView.cancelToolDockAnimation()
        removeToolDockWindow()
    }
    compassDockView = null
    compassOrbitView = null
    compassDotView = null
    compassDockVisible = false
    compassDockTransitioning = false
    // Because the state is cleared first, a repeat call finds nothing active and does not restore
    // the edge bar again.
    if (wasActive) {
        restoreEdgeBarAfterCompassDock()
    }
}

/**
 * Returns true from the start of attaching until the exit animation finishes.
 */
fun SidebarOverlayService.isCompassDockUiActive(): Boolean =
    compassDockView != null || compassDockVisible || compassDockTransitioning

fun SidebarOverlayService.prepareCompassForOemHide() {
    if (isCompassDockUiActive()) return
    hideCompassDockImmediately()
}

private fun SidebarOverlayService.startCompassSensor() {
    // Stopping first means repeated starts never leave two listeners registered.
    stopCompassSensor()
    val sensorManager = getSystemService(Context.SENSOR_SERVICE) as? SensorManager ?: return
    // The game rotation vector does not use the magnetic field, so with it the azimuth is relative
    // to an arbitrary reference rather than north. If neither sensor exists, no updates arrive.
    val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        ?: sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR)
        ?: return
    val listener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            val azimuth = readCompassAzimuthDeg(event)
            // The azimuth is computed in the callback, while the view and state update is posted
            // through mainHandler.
            mainHandler.post { updateCompassDotPosition(azimuth) }
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }
    compassSensorListener = listener
    compassSensorManager = sensorManager
    sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI)
}

fun SidebarOverlayService.stopCompassSensor() {
    val listener = compassSensorListener
    val manager = compassSensorManager
    if (listener != null && manager != null) {
        manager.unregisterListener(listener)
    }
    compassSensorListener = null
    compassSensorManager = null
    // Only the smoothing state is reset here; compassLastAzimuthDeg is kept.
    compassSmoothedAzimuthDeg = null
    compassDotAwaitingFirstSample = false
}

@Suppress("DEPRECATION")
private fun SidebarOverlayService.readCompassAzimuthDeg(event: SensorEvent): Float {
    // The rotation and orientation arrays are service fields that are reused for every event.
    SensorManager.getRotationMatrixFromVector(compassRotationMatrix, event.values)
    // Remapping by display rotation makes the azimuth relative to the current top of the screen
    // rather than to the device's natural orientation.
    val rotation = windowManager?.defaultDisplay?.rotation ?: Surface.ROTATION_0
    val remapped = when (rotation) {
        Surface.ROTATION_90 -> SensorManager.remapCoordinateSystem(
            compassRotationMatrix,
            SensorManager.AXIS_Y,
            SensorManager.AXIS_MINUS_X,
            compassRemappedMatrix,
        )
        Surface.ROTATION_180 -> SensorManager.remapCoordinateSystem(
            compassRotationMatrix,
            SensorManager.AXIS_MINUS_X,
            SensorManager.AXIS_MINUS_Y,
            compassRemappedMatrix,
        )
        Surface.ROTATION_270 -> SensorManager.remapCoordinateSystem(
            compassRotationMatrix,
            SensorManager.AXIS_MINUS_Y,
            SensorManager.AXIS_X,
            compassRemappedMatrix,
        )
        else -> SensorManager.remapCoordinateSystem(
            compassRotationMatrix,
            SensorManager.AXIS_X,
            SensorManager.AXIS_Y,
            compassRemappedMatrix,
        )
    }
    // If the remap fails, the unmapped matrix is used.
    SensorManager.getOrientation(
        if (remapped) compassRemappedMatrix else compassRotationMatrix,
        compassOrientationAngles,
    )
    // getOrientation gives the azimuth in radians from −π to π, so a value of −90° becomes 270°.
    var azimuthDeg = Math.toDegrees(compassOrientationAngles[0].toDouble()).toFloat()
    if (azimuthDeg < 0f) azimuthDeg += 360f
    return azimuthDeg
}

/**
 * The first live sensor sample after attach is applied as is; later samples are smoothed
 * towards the new azimuth along the shortest arc.
 */
private fun SidebarOverlayService.updateCompassDotPosition(azimuthDeg: Float) {
    // Without an orbit radius the sample is dropped, and the smoothing state stays unchanged.
    if (compassOrbitRadiusPx <= 0f) return
    val previous = if (compassDotAwaitingFirstSample) {
        compassDotAwaitingFirstSample = false
        null
    } else {
        compassSmoothedAzimuthDeg
    }
    val smoothed = if (previous == null) {
        azimuthDeg
    } else {
        // Shortest-arc step in (-180, 180]: previous 350, reading 10 gives (10 - 350 + 540) % 360
        // - 180 = 20, so the dot moves 4.4° to 354.4 rather than swinging 340° backwards. The
        // result is wrapped back into 0..360.
        val delta = ((azimuthDeg - previous + 540f) % 360f) - 180f
        ((previous + delta * 0.22f) % 360f + 360f) % 360f
    }
    compassSmoothedAzimuthDeg = smoothed
    // Stored here so that the next dock build can start from this heading.
    compassLastAzimuthDeg = smoothed
    applyCompassDotTranslation(smoothed)
    // Reveals the dot if the dock was built before any reading existed.
    compassDotView?.alpha = 1f
}
