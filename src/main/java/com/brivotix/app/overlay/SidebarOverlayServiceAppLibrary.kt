/*
 * Builds, sizes and toggles two app-shortcut libraries for the sidebar overlay. In the classic
 * variant, the main shell inside the expanded pill is swapped for a scrolling two-column grid of
 * capsules. In the new variant, a separate black capsule column is added to the overlay root
 * beside the pill and slid out from behind it. The open functions resync the shortcut entries,
 * build or reattach views, size them and then show them; the close functions reverse this and
 * restore the window width and layer order. Service flags such as newAppLibraryOpen,
 * newAppLibraryAnimating, classicAppLibraryOpen and newAppLibraryLaunchInFlight carry state
 * between calls, and layout or height syncing is skipped while newAppLibraryAnimating is true.
 * Views are found again through string tags, so those tags must stay in step with the builders.
 */
package com.brivotix.app.overlay

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.brivotix.app.SidebarOverlayService

/**
 * Extra width, in dp, added to the expanded pill while the classic library is open, followed by
 * the shell's side and bottom padding.
 */
private const val CLASSIC_APP_LIBRARY_EXTRA_WIDTH_DP = 52
private const val CLASSIC_APP_LIBRARY_PILL_HORIZONTAL_PAD_DP = 6
private const val CLASSIC_APP_LIBRARY_PILL_BOTTOM_PAD_DP = 8

/**
 * The slide-in takes longer than the slide-out, so the capsule opens gently and closes quickly.
 */
private const val NEW_APP_LIBRARY_ANIM_IN_MS = 300L
private const val NEW_APP_LIBRARY_ANIM_OUT_MS = 220L

private const val NEW_APP_LIBRARY_H_PAD_DP = 6
private const val NEW_APP_LIBRARY_V_PAD_DP = 10
private const val NEW_APP_LIBRARY_GAP_DP = 4
private const val NEW_APP_LIBRARY_EXTRA_WIDTH_DP = 12

/**
 * Both are cubic Bézier curves: the first starts fast and settles, the second starts slowly and
 * speeds up as the capsule leaves.
 */
private val newAppLibrarySlideInInterpolator = PathInterpolator(0.22f, 0.88f, 0.12f, 1f)
private val newAppLibrarySlideOutInterpolator = PathInterpolator(0.72f, 0f, 0.95f, 0.22f)

/**
 * The distance is one column plus the gap, because that is exactly how far the capsule sits from
 * the pill's edge, so the slide starts or ends with the capsule directly behind the pill.
 */
private fun SidebarOverlayService.newAppLibrarySlideTravelPx(): Int =
    newAppLibraryColumnWidthPx() + newAppLibraryGapPx()

/**
 * The result is positive when docked on the right, so the capsule moves rightward toward the pill,
 * and negative when docked on the left.
 */
private fun SidebarOverlayService.newAppLibrarySlideOffsetX(): Float =
    if (dockRight) newAppLibrarySlideTravelPx().toFloat() else -newAppLibrarySlideTravelPx().toFloat()

/**
 * Starts the capsule under the pill, then animates translationX to 0. While newAppLibraryAnimating
 * is true, layout and scroll-height syncing return early so they cannot move the view during the
 * slide.
 */
private fun SidebarOverlayService.animateNewAppLibraryIn(dock: FrameLayout) {
    // Any earlier slide is dropped first; its listeners are removed, so its end handler cannot
    // later snap translation or reorder layers.
    cancelNewAppLibraryAnimation()
    newAppLibraryAnimating = true
    val startX = newAppLibrarySlideOffsetX()
    dock.animate().cancel()
    dock.alpha = 1f
    dock.translationX = startX
    // A hardware layer is used only for the slide and is removed in both listener paths.
    dock.setLayerType(View.LAYER_TYPE_HARDWARE, null)
    // The pill must stay above the capsule during the slide so the capsule appears to come out
    // from behind it.
    keepExpandedPanelAboveAppLibrary()
    dock.visibility = View.VISIBLE
    val animator = ObjectAnimator.ofFloat(dock, View.TRANSLATION_X, startX, 0f).apply {
        duration = NEW_APP_LIBRARY_ANIM_IN_MS
        interpolator = newAppLibrarySlideInInterpolator
        addListener(object : AnimatorListenerAdapter() {
            // cancelNewAppLibraryAnimation removes listeners before cancelling, so this handler
            // runs only when the animator is cancelled some other way; it leaves translationX
            // wherever the slide stopped.
            override fun onAnimationCancel(animation: Animator) {
                newAppLibraryAnimator = null
                newAppLibraryAnimating = false
                dock.setLayerType(View.LAYER_TYPE_NONE, null)
            }

            // On a normal finish the position snaps to exactly 0, and syncNewAppLibraryLayerOrder
            // now lifts the settled, open capsule above the pill.
            override fun onAnimationEnd(animation: Animator) {
                newAppLibraryAnimator = null
                newAppLibraryAnimating = false
                dock.translationX = 0f
                dock.setLayerType(View.LAYER_TYPE_NONE, null)
                syncNewAppLibraryLayerOrder()
                resetNewAppLibraryTouchState()
            }
        })
    }
    // The animator is stored so cancelNewAppLibraryAnimation can find and stop it.
    newAppLibraryAnimator = animator
    animator.start()
}

/**
 * Slides the capsule back behind the pill. onEnd is called only on a normal finish and never on
 * cancel, so callers hide the view and clear newAppLibraryOpen inside onEnd.
 */
private fun SidebarOverlayService.animateNewAppLibraryOut(dock: FrameLayout, onEnd: () -> Unit) {
    cancelNewAppLibraryAnimation()
    newAppLibraryAnimating = true
    val endX = newAppLibrarySlideOffsetX()
    dock.animate().cancel()
    dock.setLayerType(View.LAYER_TYPE_HARDWARE, null)
    keepExpandedPanelAboveAppLibrary()
    // The slide starts from the current translationX, so a capsule caught partway through slides
    // out from where it is without jumping.
    val animator = ObjectAnimator.ofFloat(dock, View.TRANSLATION_X, dock.translationX, endX).apply {
        duration = NEW_APP_LIBRARY_ANIM_OUT_MS
        interpolator = newAppLibrarySlideOutInterpolator
        addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                newAppLibraryAnimator = null
                newAppLibraryAnimating = false
                // Translation is reset to 0 before onEnd hides the view, so the next open starts
                // from a clean resting position.
                dock.translationX = 0f
                dock.setLayerType(View.LAYER_TYPE_NONE, null)
                syncNewAppLibraryLayerOrder()
                resetNewAppLibraryTouchState()
                onEnd()
            }

            // The cancel path does not call onEnd, so the capsule stays visible and
            // newAppLibraryOpen is left unchanged.
            override fun onAnimationCancel(animation: Animator) {
                newAppLibraryAnimator = null
                newAppLibraryAnimating = false
                dock.translationX = 0f
                dock.setLayerType(View.LAYER_TYPE_NONE, null)
            }
        })
    }
    newAppLibraryAnimator = animator
    animator.start()
}

/**
 * These tags are what findViewWithTag uses to locate the dock, the shells and the handle again
 * after they are built.
 */
internal const val NEW_APP_LIBRARY_DOCK_TAG = "new_app_library_dock"
internal const val CLASSIC_APP_LIBRARY_SHELL_TAG = "classic_app_library_shell"
internal const val CLASSIC_DOCK_MAIN_SHELL_TAG = "classic_dock_main_shell"
internal const val CLASSIC_DOCK_HANDLE_TAG = "classic_dock_handle"

/**
 * Gives the extra overlay-window width that the new capsule needs. It is zero without the
 * app-library tool or on the old dock. On the right side with the unified shell, the width is
 * always reserved. Otherwise it is reserved only while the pill is expanded or transitioning, or
 * while the library is open or animating.
 */
internal fun SidebarOverlayService.newAppLibraryExtraWidthPx(): Int {
    if (!hasNewDockAppLibraryTool()) return 0
    if (useOldDock) return 0
    return when {
        dockRight && shouldUseHsuiUnifiedShell() -> newAppLibraryReservedWidthPx()
        expanded || expandedTransitioning || newAppLibraryOpen || newAppLibraryAnimating -> newAppLibraryReservedWidthPx()
        else -> 0
    }
}

/**
 * The classic grid uses the same inner width as the old dock pill's content.
 */
internal fun SidebarOverlayService.classicAppLibraryGridInnerWidthPx(): Int =
    oldDockPillContentWidthPx()

/**
 * For example, with expandedWidthDp 60 and brightness mode off, the width is dp(60) + dp(52), or
 * 336 px at density 3.
 */
internal fun SidebarOverlayService.classicAppLibraryPillWidthPx(): Int {
    val brightnessExtra = if (brightnessDockModeEnabled) brightnessDockModeExtraWidthPx() else 0
    return dp(expandedWidthDp) + brightnessExtra + dp(CLASSIC_APP_LIBRARY_EXTRA_WIDTH_DP)
}

/**
 * The classic scroll is capped at the smaller of 280dp or 42% of screen height. On a 2400 px tall
 * screen at density 3 that is min(840, 1008), which gives 840 px.
 */
private fun SidebarOverlayService.classicAppLibraryScrollMaxHeightPx(): Int =
    minOf(dp(280), (resources.displayMetrics.heightPixels * 0.42f).toInt())

/**
 * Switches the classic pill between library mode and normal mode. Library mode widens the pill,
 * hides the brightness strip, stretches the capsule row and turns the handle into a Back button.
 * Normal mode reverses each of these. The window width is then updated to follow the pill.
 */
private fun SidebarOverlayService.applyClassicAppLibraryDockChrome(active: Boolean) {
    val pillRoot = expandedPanel as? FrameLayout ?: return
    val width =
        if (active) classicAppLibraryPillWidthPx() else dp(expandedWidthDp) + brightnessDockModeExtraWidthPx()
    // The width is applied only when the pill's params are FrameLayout params. Reassigning them is
    // what triggers a new layout pass.
    pillRoot.layoutParams.let { lp ->
        if (lp is FrameLayout.LayoutParams) {
            lp.width = width
            pillRoot.layoutParams = lp
        }
    }
    val brightnessStrip = pillRoot.findViewWithTag<View>("expanded_dock_brightness_strip")
    // The strip is always hidden while the library is open, and shown again on close only if
    // brightness mode is on.
    if (active) {
        brightnessStrip?.visibility = View.GONE
    } else if (brightnessDockModeEnabled) {
        brightnessStrip?.visibility = View.VISIBLE
    }
    // The code walks up from the main shell: its parent is the capsule row, and the row's parent
    // is the dock container, whose orientation marks landscape.
    val classicShell = pillRoot.findViewWithTag<View>(CLASSIC_DOCK_MAIN_SHELL_TAG)
    val capsuleRow = classicShell?.parent as? ViewGroup
    val dockContainer = capsuleRow?.parent as? LinearLayout
    val landscapeDock = dockContainer?.orientation == LinearLayout.HORIZONTAL
    val capsuleLp = capsuleRow?.layoutParams as? LinearLayout.LayoutParams
    if (capsuleLp != null) {
        if (active) {
            // In landscape, width 0 with weight 1 makes the row fill the space the wider pill
            // leaves. In portrait, the row simply matches its parent.
            if (landscapeDock) {
                capsuleLp.width = 0
                capsuleLp.weight = 1f
            } else {
                capsuleLp.width = ViewGroup.LayoutParams.MATCH_PARENT
                capsuleLp.weight = 0f
            }
        } else {
            // Normal mode restores a fixed row width in landscape and drops the weight.
            capsuleLp.width = if (landscapeDock) dp(expandedWidthDp) else ViewGroup.LayoutParams.MATCH_PARENT
            capsuleLp.weight = 0f
        }
        capsuleRow?.layoutParams = capsuleLp
    }
    // The handle is clickable only in library mode, where a tap closes the library. Its label is
    // switched with the mode.
    pillRoot.findViewWithTag<View>(CLASSIC_DOCK_HANDLE_TAG)?.apply {
        if (active) {
            isClickable = true
            isFocusable = true
            contentDescription = "Back"
            setOnClickListener { closeClassicAppLibraryPanel() }
        } else {
            setOnClickListener(null)
            isClickable = false
            isFocusable = false
            contentDescription = "Dock handle"
        }
    }
    // Needed because the overlay window's width depends on the pill width changed above.
    updateOverlayWindowWidth()
}

/**
 * Adds the hidden classic shell to the given FrameLayout. Because of the tag check, calling this
 * again is a no-op.
 */
internal fun SidebarOverlayService.attachClassicAppLibraryShell(pillRoot: FrameLayout, contentWidthPx: Int) {
    if (pillRoot.findViewWithTag<View>(CLASSIC_APP_LIBRARY_SHELL_TAG) != null) return
    val shell = buildClassicAppLibraryShell(contentWidthPx).apply {
        // The shell starts hidden and non-clickable so it takes no touches until
        // openClassicAppLibraryPanel shows it.
        visibility = View.GONE
        isClickable = false
        isFocusable = false
    }
    pillRoot.addView(shell, FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
    ))
}

/**
 * Attaches the shell to the main shell's FrameLayout parent, next to the main shell, rather than
 * to pillRoot itself. It uses the laid-out width if one exists, otherwise the old-dock content
 * width, with a minimum of 72dp.
 */
private fun SidebarOverlayService.ensureClassicAppLibraryShellOnPill(pillRoot: FrameLayout) {
    (pillRoot.findViewWithTag<View>(CLASSIC_DOCK_MAIN_SHELL_TAG)?.parent as? FrameLayout)?.let { mainShellParent ->
        val contentWidth = (mainShellParent.width.takeIf { it > 0 } ?: oldDockPillContentWidthPx())
            .coerceAtLeast(dp(72))
        attachClassicAppLibraryShell(mainShellParent, contentWidth)
    }
}

/**
 * Makes sure exactly one capsule view is attached to the overlay root. If the existing capsule is
 * already on the root, it is only laid out again. If it is attached anywhere else, it is detached
 * and a fresh capsule is built.
 */
private fun SidebarOverlayService.ensureNewAppLibraryDockOnRoot() {
    val root = overlayRoot ?: return
    newAppLibraryDockView?.let { existing ->
        if (existing.parent === root) {
            applyNewAppLibraryDockLayout()
            return
        }
        (existing.parent as? ViewGroup)?.removeView(existing)
    }
    val dock = buildNewAppLibraryDock()
    newAppLibraryDockView = dock
    dock.visibility = View.GONE
    // The capsule is inserted at the pill's own index, which pushes the pill one step higher. For
    // example, if the pill is at index 2, the dock goes to index 2 and the pill moves to index 3,
    // above it. Without a pill, the dock is appended.
    val pillIndex = expandedPanel?.let { root.indexOfChild(it) }?.takeIf { it >= 0 } ?: root.childCount
    root.addView(dock, pillIndex)
    expandedPanel?.bringToFront()
    applyNewAppLibraryDockLayout()
}

private fun SidebarOverlayService.newAppLibraryIconSpacingPx(): Int =
    newDockToolIconSpacingPx()

/**
 * The column is expandedWidthDp plus 12dp, with a minimum of 52dp. For example, 60dp gives 72dp,
 * or 216 px at density 3.
 */
internal fun SidebarOverlayService.newAppLibraryColumnWidthPx(): Int {
    val contentWidth = dp(expandedWidthDp) + dp(NEW_APP_LIBRARY_EXTRA_WIDTH_DP)
    return contentWidth.coerceAtLeast(dp(52))
}

/**
 * The capsule height is the top and bottom padding plus the scroll viewport, and it is recomputed
 * whenever the shortcut count changes.
 */
internal fun SidebarOverlayService.newAppLibraryCapsuleHeightPx(): Int =
    dp(NEW_APP_LIBRARY_V_PAD_DP) * 2 + newAppLibraryScrollViewportHeightPx()

internal fun SidebarOverlayService.newAppLibraryGapPx(): Int =
    dp(NEW_APP_LIBRARY_GAP_DP)

/**
 * Zero when the tool is absent, so newAppLibraryExtraWidthPx reserves nothing.
 */
internal fun SidebarOverlayService.newAppLibraryReservedWidthPx(): Int {
    if (!hasNewDockAppLibraryTool()) return 0
    return newAppLibraryColumnWidthPx() + newAppLibraryGapPx()
}

/**
 * With no entries the viewport is 36dp, which is room for the placeholder text. Otherwise it shows
 * at most newAppLibraryMaxVisibleApps icons. For example, with 8 entries, a maximum of 5, 48 px
 * icons and 12 px spacing, the height is 5*48 + 4*12 = 288 px, and the rest scroll.
 */
internal fun SidebarOverlayService.newAppLibraryScrollViewportHeightPx(): Int {
    if (appLibraryShortcutEntries.isEmpty()) return dp(36)
    val iconPx = overlayToolIconPx()
    val spacingPx = newDockToolIconSpacingPx()
    val maxVisible = newAppLibraryMaxVisibleApps().coerceAtMost(appLibraryShortcutEntries.size)
    if (maxVisible <= 0) return 0
    return maxVisible * iconPx + (maxVisible - 1).coerceAtLeast(0) * spacingPx
}

/**
 * Gives the capsule's top margin inside the overlay, clamped so the whole capsule stays on screen.
 */
private fun SidebarOverlayService.newAppLibraryTopMarginPx(): Int {
    val capsuleHeight = newAppLibraryCapsuleHeightPx()
    val overlayHeight = overlayRoot?.height?.takeIf { it > 0 } ?: newDockExpandedOverlayHeightPx()
    val pill = expandedPanel
    // Centre the capsule on the laid-out pill, or on the expected pill height before the first layout.
    val top = if (pill != null && pill.height > 0) {
        // For example, with the pill at top 100 and height 600 and a capsule of 300, the top is
        // 100 + 150 = 250.
        pill.top + (pill.height - capsuleHeight) / 2
    } else {
        val expandedHeight = newDockExpandedOverlayHeightPx()
        ((overlayHeight - expandedHeight) / 2).coerceAtLeast(0) + (expandedHeight - capsuleHeight) / 2
    }
    // If the capsule is taller than the overlay, the upper bound becomes 0 and the capsule is
    // pinned to the top.
    return top.coerceIn(0, (overlayHeight - capsuleHeight).coerceAtLeast(0))
}

/**
 * Places the capsule beside the pill on the docking side, offset by the pill width plus the gap
 * and vertically centred on the pill. This is skipped during a slide so that changing the margins
 * does not shift the moving view.
 */
internal fun SidebarOverlayService.applyNewAppLibraryDockLayout() {
    if (newAppLibraryAnimating) return
    val dock = newAppLibraryDockView ?: return
    val pillW = expandedDockPillWidthPx()
    val capsuleHeight = newAppLibraryCapsuleHeightPx()
    val dockW = newAppLibraryColumnWidthPx()
    val gap = newAppLibraryGapPx()
    val lp = (dock.layoutParams as? FrameLayout.LayoutParams)
        ?: FrameLayout.LayoutParams(dockW, capsuleHeight)
    lp.width = dockW
    lp.height = capsuleHeight
    lp.gravity = (if (dockRight) Gravity.END else Gravity.START) or Gravity.TOP
    lp.topMargin = newAppLibraryTopMarginPx()
    lp.bottomMargin = 0
    if (dockRight) {
        lp.marginEnd = pillW + gap
        lp.marginStart = 0
    } else {
        lp.marginStart = pillW + gap
        lp.marginEnd = 0
    }
    dock.layoutParams = lp
    (dock.background as? GradientDrawable)?.cornerRadius =
        minOf(dockW / 2f, capsuleHeight / 2f)
}

/**
 * A black rounded rectangle whose radius matches the one set in applyNewAppLibraryDockLayout, so
 * the shape holds until the first layout.
 */
private fun SidebarOverlayService.newAppLibraryCapsuleBackgroundDrawable(
    dockWidthPx: Int,
    capsuleHeightPx: Int,
): GradientDrawable =
    GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        cornerRadius = minOf(dockWidthPx / 2f, capsuleHeightPx / 2f)
        setColor(Color.BLACK)
    }

/**
 * Builds one icon cell for the new capsule. A click launches the app once:
 * newAppLibraryLaunchInFlight ignores further taps until an open or a post-launch collapse clears
 * it.
 */
private fun SidebarOverlayService.buildNewAppLibraryCell(
    shortcut: AppLibraryShortcut,
    iconPx: Int,
): ImageView {
    val iv = ImageView(this).apply {
        layoutParams = LinearLayout.LayoutParams(iconPx, iconPx)
        scaleType = ImageView.ScaleType.FIT_CENTER
        isClickable = true
        isFocusable = true
    }
    try {
        var bitmap = renderApplicationShortcutBitmap(shortcut.packageName, iconPx)
        // Grayscale is applied only on the new dock when monochrome shortcut icons are enabled.
        if (useMonochromeAppShortcutIcons() && !useOldDock) {
            // A saturation-0 colour matrix draws the icon onto a new bitmap of iconPx size at the
            // origin, without scaling, so it fits only when the rendered bitmap is also iconPx.
            val mono = Bitmap.createBitmap(iconPx, iconPx, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(mono)
            val paint = Paint().apply {
                colorFilter = ColorMatrixColorFilter(
                    ColorMatrix().apply { setSaturation(0f) },
                )
            }
            canvas.drawBitmap(bitmap, 0f, 0f, paint)
            bitmap = mono
        }
        iv.setImageBitmap(bitmap)
    } catch (_: Exception) {
        iv.setImageResource(android.R.drawable.ic_menu_help)
        iv.setColorFilter(overlayToolIconTint(), PorterDuff.Mode.SRC_IN)
    }
    iv.setOnClickListener {
        if (newAppLibraryLaunchInFlight) return@setOnClickListener
        newAppLibraryLaunchInFlight = true
        launchExternalApp(shortcut.packageName, iv, shortcut.launchFullscreen)
        iv.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
    }
    return iv
}

/**
 * Builds one classic capsule with the app icon centred and clipped to a circle. It uses the same
 * launch guard as the new capsule's cells.
 */
private fun SidebarOverlayService.buildClassicAppLibraryCell(
    shortcut: AppLibraryShortcut,
    capsuleWidthPx: Int,
    capsuleHeightPx: Int,
    launcherIconPx: Int,
): FrameLayout {
    val capsule = FrameLayout(this).apply {
        tag = "classic_dock_capsule"
        layoutParams = LinearLayout.LayoutParams(capsuleWidthPx, capsuleHeightPx)
        background = classicAppLibraryCapsuleBackgroundDrawable(capsuleHeightPx)
        isClickable = true
        isFocusable = true
    }
    val iconView = ImageView(this).apply {
        layoutParams = FrameLayout.LayoutParams(
            launcherIconPx,
            launcherIconPx,
            Gravity.CENTER,
        )
        scaleType = ImageView.ScaleType.FIT_CENTER
    }
    try {
        iconView.setImageDrawable(
            androidx.core.graphics.drawable.RoundedBitmapDrawableFactory.create(
                resources,
                renderApplicationShortcutBitmap(shortcut.packageName, launcherIconPx),
            ).apply { isCircular = true },
        )
    } catch (_: Exception) {
        iconView.setImageResource(android.R.drawable.ic_menu_help)
        iconView.setColorFilter(overlayToolIconTint(), PorterDuff.Mode.SRC_IN)
    }
    capsule.addView(iconView)
    capsule.setOnClickListener {
        if (newAppLibraryLaunchInFlight) return@setOnClickListener
        newAppLibraryLaunchInFlight = true
        launchExternalApp(shortcut.packageName, capsule, shortcut.launchFullscreen)
        capsule.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
    }
    return capsule
}

/**
 * Lays the shortcuts out two per row in fixed-width rows. When the count is odd, the last capsule
 * sits alone, centred. With no entries, only a hint text is shown.
 */
private fun SidebarOverlayService.buildClassicAppLibraryGrid(innerWidthPx: Int): LinearLayout {
    val shortcuts = appLibraryShortcutEntries
    return LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
        tag = "classic_app_library_grid"
        if (shortcuts.isEmpty()) {
            addView(
                TextView(this@buildClassicAppLibraryGrid).apply {
                    text = "Add app shortcuts in Side Dock"
                    setTextColor(Color.parseColor("#888888"))
                    textSize = 12f
                    gravity = Gravity.CENTER_HORIZONTAL
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                    ).apply {
                        topMargin = dp(4)
                        bottomMargin = dp(4)
                    }
                },
            )
            return@apply
        }
        val gap = classicDockCapsuleRowGapPx()
        val vGap = classicDockCapsuleRowGapPx()
        val capsuleH = classicDockCapsuleHeightPx()
        // Each capsule takes half the inner width after one gap, but is never narrower than its
        // height plus 4dp. For example, an inner width of 200 with an 8 px gap gives 96 px
        // capsules in a 200 px row.
        var capsuleW = (innerWidthPx - gap) / 2
        val minCapsuleW = capsuleH + dp(4)
        if (capsuleW < minCapsuleW) capsuleW = minCapsuleW
        val launcherIconPx = classicAppLibraryLauncherIconPx()
        val rowW = capsuleW * 2 + gap
        var row: LinearLayout? = null
        // row is replaced on every even index, so odd-index cells land in the row their even
        // neighbour created.
        shortcuts.forEachIndexed { index, shortcut ->
            val isLastShortcut = index == shortcuts.lastIndex
            // An even last index means the count is odd. With 5 shortcuts, index 4 is alone and
            // gets marginStart (200 - 96) / 2 = 52, which centres it.
            val isOrphanLast = isLastShortcut && index % 2 == 0
            if (index % 2 == 0) {
                row = LinearLayout(this@buildClassicAppLibraryGrid).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.START
                    layoutParams = LinearLayout.LayoutParams(
                        rowW,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                    ).apply {
                        gravity = Gravity.CENTER_HORIZONTAL
                        topMargin = if (index == 0) 0 else vGap
                    }
                }.also { addView(it) }
            }
            row?.addView(
                buildClassicAppLibraryCell(shortcut, capsuleW, capsuleH, launcherIconPx),
                LinearLayout.LayoutParams(capsuleW, capsuleH).apply {
                    if (isOrphanLast) {
                        marginStart = (rowW - capsuleW) / 2
                    } else if (index % 2 == 1) {
                        marginStart = gap
                    }
                },
            )
        }
    }
}

/**
 * Has no scrollbar and no overscroll glow; its height is capped later by
 * syncClassicAppLibraryScrollHeight.
 */
private fun SidebarOverlayService.buildClassicAppLibraryScroll(innerWidthPx: Int): ScrollView =
    ScrollView(this).apply {
        isVerticalScrollBarEnabled = false
        overScrollMode = View.OVER_SCROLL_NEVER
        isFillViewport = false
        layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
        tag = "classic_app_library_scroll"
        addView(
            buildClassicAppLibraryGrid(innerWidthPx),
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ),
        )
    }

/**
 * Child clipping is off and there is bottom padding below the grid.
 */
private fun SidebarOverlayService.buildClassicAppLibraryShell(contentWidthPx: Int): FrameLayout =
    FrameLayout(this).apply {
        tag = CLASSIC_APP_LIBRARY_SHELL_TAG
        clipChildren = false
        clipToPadding = false
        setPadding(dp(CLASSIC_APP_LIBRARY_PILL_HORIZONTAL_PAD_DP), 0, dp(CLASSIC_APP_LIBRARY_PILL_HORIZONTAL_PAD_DP), dp(CLASSIC_APP_LIBRARY_PILL_BOTTOM_PAD_DP))
        addView(buildClassicAppLibraryScroll(contentWidthPx))
    }

/**
 * Rebuilds the classic grid from the current entries at the scroll's real width minus twice the
 * shell's side padding. Before the first layout it falls back to the old-dock content width. It
 * then resizes the scroll to match.
 */
internal fun SidebarOverlayService.refreshClassicAppLibraryGrid() {
    val pillRoot = expandedPanel as? FrameLayout ?: return
    val scroll = pillRoot.findViewWithTag<ScrollView>("classic_app_library_scroll") ?: return
    val innerWidth = scroll.width.takeIf { it > 0 }?.minus(dp(CLASSIC_APP_LIBRARY_PILL_HORIZONTAL_PAD_DP) * 2)
        ?: classicAppLibraryGridInnerWidthPx()
    scroll.removeAllViews()
    scroll.addView(
        buildClassicAppLibraryGrid(innerWidth),
        FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ),
    )
    syncClassicAppLibraryScrollHeight()
}

/**
 * Stacks one icon cell per shortcut vertically, with spacing between them and none above the
 * first. An empty list shows only the hint text.
 */
private fun SidebarOverlayService.buildNewAppLibraryColumn(innerWidthPx: Int): LinearLayout {
    val shortcuts = appLibraryShortcutEntries
    return LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
        tag = "new_app_library_column"
        if (shortcuts.isEmpty()) {
            addView(
                TextView(this@buildNewAppLibraryColumn).apply {
                    text = "Add app shortcuts in Side Dock"
                    setTextColor(Color.parseColor("#888888"))
                    textSize = 11f
                    gravity = Gravity.CENTER_HORIZONTAL
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                    ).apply {
                        topMargin = dp(4)
                        bottomMargin = dp(4)
                    }
                },
            )
            return@apply
        }
        val iconPx = overlayToolIconPx()
        val spacing = newAppLibraryIconSpacingPx()
        shortcuts.forEachIndexed { index, shortcut ->
            addView(
                buildNewAppLibraryCell(shortcut, iconPx),
                LinearLayout.LayoutParams(iconPx, iconPx).apply {
                    gravity = Gravity.CENTER_HORIZONTAL
                    topMargin = if (index == 0) 0 else spacing
                },
            )
        }
    }
}

/**
 * Builds the capsule's scroll view. Its touch listener stops the parent and the overlay root from
 * intercepting touches while a finger is down, so the overlay's own drag gestures cannot take over
 * a vertical scroll. The flags are released on up or cancel, and returning false lets the
 * ScrollView still handle every event.
 */
private fun SidebarOverlayService.buildNewAppLibraryScroll(innerWidthPx: Int): ScrollView {
    return ScrollView(this).apply {
        isVerticalScrollBarEnabled = false
        overScrollMode = View.OVER_SCROLL_NEVER
        isFillViewport = false
        tag = "new_app_library_scroll"
        setOnTouchListener { view, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    view.parent?.requestDisallowInterceptTouchEvent(true)
                    overlayRoot?.requestDisallowInterceptTouchEvent(true)
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    view.parent?.requestDisallowInterceptTouchEvent(false)
                    overlayRoot?.requestDisallowInterceptTouchEvent(false)
                }
            }
            false
        }
        addView(
            buildNewAppLibraryColumn(innerWidthPx),
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ),
        )
    }
}

/**
 * Builds the capsule with padding and clipping so the icons stay inside the rounded black shape.
 * The scroll viewport is given a fixed height of at least 28dp, and that height is what decides
 * the capsule's height.
 */
private fun SidebarOverlayService.buildNewAppLibraryDock(): FrameLayout {
    val dockW = newAppLibraryColumnWidthPx()
    val capsuleHeight = newAppLibraryCapsuleHeightPx()
    val inset = dp(NEW_APP_LIBRARY_H_PAD_DP)
    val verticalPad = dp(NEW_APP_LIBRARY_V_PAD_DP)
    val scrollH = newAppLibraryScrollViewportHeightPx()
    val dock = FrameLayout(this).apply {
        tag = NEW_APP_LIBRARY_DOCK_TAG
        clipChildren = true
        clipToPadding = true
        background = newAppLibraryCapsuleBackgroundDrawable(dockW, capsuleHeight)
        setPadding(
            inset,
            verticalPad,
            inset,
            verticalPad,
        )
        isClickable = true
        isFocusable = true
    }
    // The inner width is kept at 28dp or more, even with a very narrow expandedWidthDp.
    val innerWidth = (dockW - inset * 2).coerceAtLeast(dp(28))
    val scroll = buildNewAppLibraryScroll(innerWidth)
    dock.addView(
        scroll,
        FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            scrollH.coerceAtLeast(dp(28)),
        ),
    )
    return dock
}

/**
 * Replaces the column's cells with the current entries, then resizes the viewport, because the
 * entry count decides both the viewport and the capsule height.
 */
internal fun SidebarOverlayService.refreshNewAppLibraryColumn() {
    val dock = newAppLibraryDockView ?: return
    val scroll = dock.findViewWithTag<ScrollView>("new_app_library_scroll") ?: return
    val innerWidth = scroll.width.takeIf { it > 0 }
        ?: (newAppLibraryColumnWidthPx() - dp(NEW_APP_LIBRARY_H_PAD_DP) * 2).coerceAtLeast(dp(28))
    scroll.removeAllViews()
    scroll.addView(
        buildNewAppLibraryColumn(innerWidth),
        FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ),
    )
    syncNewAppLibraryScrollHeight()
}

/**
 * Clears any disallow-intercept flag set by the scroll's touch listener. This stops a gesture cut
 * short by an open, close or finished slide from leaving the overlay unable to intercept touches.
 */
private fun SidebarOverlayService.resetNewAppLibraryTouchState() {
    overlayRoot?.requestDisallowInterceptTouchEvent(false)
    newAppLibraryDockView?.requestDisallowInterceptTouchEvent(false)
    newAppLibraryDockView
        ?.findViewWithTag<ScrollView>("new_app_library_scroll")
        ?.requestDisallowInterceptTouchEvent(false)
}

/**
 * Raises the pill, then the edit hint above it, so the capsule stays underneath both.
 */
private fun SidebarOverlayService.keepExpandedPanelAboveAppLibrary() {
    expandedPanel?.bringToFront()
    dockEditHintView?.bringToFront()
}

/**
 * Decides the final stacking order. The capsule counts as visible only while it is on the overlay
 * root, VISIBLE, and either open or animating. If it is hidden, or on the old dock, the pill goes
 * on top. During a slide the pill stays above so the capsule comes out from behind it. Once the
 * capsule is open and settled, it goes above the pill, with the hint always last.
 */
internal fun SidebarOverlayService.syncNewAppLibraryLayerOrder() {
    val pillRoot = expandedPanel ?: return
    val dock = newAppLibraryDockView
    val dockVisible = dock?.parent === overlayRoot && dock?.visibility == View.VISIBLE &&
        (newAppLibraryOpen || newAppLibraryAnimating)
    if (useOldDock || !dockVisible) {
        pillRoot.bringToFront()
        dockEditHintView?.bringToFront()
    } else if (newAppLibraryAnimating) {
        keepExpandedPanelAboveAppLibrary()
    } else {
        dock?.bringToFront()
        dockEditHintView?.bringToFront()
    }
}

/**
 * Resizes the overlay window only when its width differs from the computed width, which avoids
 * needless window updates.
 */
private fun SidebarOverlayService.syncAppLibraryWindowWidthIfNeeded() {
    val params = layoutParams
    if (params != null && params.width != overlayWindowWidthPx()) {
        updateOverlayWindowWidth()
    }
}

/**
 * Returns the classic pill to its normal content. The flag is cleared first, so the posted refresh
 * in openClassicAppLibraryPanel sees the library as closed and skips its work.
 */
internal fun SidebarOverlayService.closeClassicAppLibraryPanel() {
    if (!classicAppLibraryOpen) return
    classicAppLibraryOpen = false
    val pillRoot = expandedPanel as? FrameLayout ?: return
    pillRoot.findViewWithTag<View>(CLASSIC_APP_LIBRARY_SHELL_TAG)?.apply {
        visibility = View.GONE
        isClickable = false
        isFocusable = false
    }
    pillRoot.findViewWithTag<View>(CLASSIC_DOCK_MAIN_SHELL_TAG)?.apply {
        // The main shell is shown again and raised above the library shell inside their shared
        // parent.
        visibility = View.VISIBLE
        (parent as? ViewGroup)?.bringChildToFront(this)
    }
    applyClassicAppLibraryDockChrome(active = false)
    pillRoot.requestLayout()
}

/**
 * Hides the new capsule, either with an animation or at once, then calls onHidden. If the library
 * is already hidden, onHidden runs immediately and synchronously.
 */
internal fun SidebarOverlayService.closeNewAppLibraryPanel(
    animated: Boolean = true,
    onHidden: (() -> Unit)? = null,
) {
    // Run first so that a stale open flag on a hidden dock counts as closed.
    syncNewAppLibraryOpenState()
    if (!newAppLibraryOpen && !newAppLibraryAnimating) {
        onHidden?.invoke()
        return
    }

    val dock = newAppLibraryDockView
    // Puts every capsule property back to its resting value in a single pass, then shrinks the
    // window.
    fun hideImmediately() {
        cancelNewAppLibraryAnimation()
        newAppLibraryOpen = false
        dock?.visibility = View.GONE
        dock?.translationX = 0f
        dock?.isEnabled = true
        dock?.setLayerType(View.LAYER_TYPE_NONE, null)
        syncNewAppLibraryLayerOrder()
        resetNewAppLibraryTouchState()
        syncAppLibraryWindowWidthIfNeeded()
        // Gesture exclusion and onHidden are posted so they run on a later pass of the loop, after
        // the window-width change has been requested.
        overlayRoot?.post {
            applyCollapsedGestureExclusion()
            onHidden?.invoke()
        }
    }

    // Animation needs a dock view; without one, or when animation is not wanted, the library is
    // hidden at once.
    if (animated && dock != null) {
        animateNewAppLibraryOut(dock) {
            newAppLibraryOpen = false
            dock.visibility = View.GONE
            dock.translationX = 0f
            dock.isEnabled = true
            syncNewAppLibraryLayerOrder()
            resetNewAppLibraryTouchState()
            syncAppLibraryWindowWidthIfNeeded()
            overlayRoot?.post {
                applyCollapsedGestureExclusion()
                onHidden?.invoke()
            }
        }
    } else {
        hideImmediately()
    }
}

/**
 * Opens the classic library, but only on the old dock while expanded. The open flag is set before
 * the chrome change so the handle's Back action has something to close. Entries are resynced
 * before the grid is built. The grid is built now, then rebuilt after layout, when the scroll has
 * a real width.
 */
internal fun SidebarOverlayService.openClassicAppLibraryPanel() {
    if (!useOldDock || !expanded) return
    val pillRoot = expandedPanel as? FrameLayout ?: return
    ensureClassicAppLibraryShellOnPill(pillRoot)
    classicAppLibraryOpen = true
    applyClassicAppLibraryDockChrome(active = true)
    resyncAppLibraryShortcutEntriesForOpen()
    pillRoot.findViewWithTag<View>(CLASSIC_DOCK_MAIN_SHELL_TAG)?.visibility = View.GONE
    pillRoot.findViewWithTag<View>(CLASSIC_APP_LIBRARY_SHELL_TAG)?.apply {
        visibility = View.VISIBLE
        isClickable = true
        isFocusable = true
        (parent as? ViewGroup)?.bringChildToFront(this)
    }
    refreshClassicAppLibraryGrid()
    pillRoot.requestLayout()
    pillRoot.post {
        // Skipped if the library was closed before this post ran.
        if (!classicAppLibraryOpen) return@post
        refreshClassicAppLibraryGrid()
        syncClassicAppLibraryScrollHeight()
    }
}

/**
 * Opens the new capsule, but only on the new dock while expanded. The animation is cancelled
 * before the layout and height syncs below because they return early while newAppLibraryAnimating
 * is true. The launch guard is cleared so the fresh cells accept taps, and the window is widened
 * before the slide starts.
 */
internal fun SidebarOverlayService.openNewAppLibraryPanel() {
    if (useOldDock || !expanded) return
    syncNewAppLibraryOpenState()
    resyncAppLibraryShortcutEntriesForOpen()
    ensureNewAppLibraryDockOnRoot()
    val dock = newAppLibraryDockView ?: return
    cancelNewAppLibraryAnimation()
    newAppLibraryOpen = true
    newAppLibraryLaunchInFlight = false
    dock.isEnabled = true
    refreshNewAppLibraryColumn()
    applyNewAppLibraryDockLayout()
    syncNewAppLibraryScrollHeight()
    resetNewAppLibraryTouchState()
    syncAppLibraryWindowWidthIfNeeded()
    keepExpandedPanelAboveAppLibrary()
    animateNewAppLibraryIn(dock)
}

internal fun SidebarOverlayService.toggleClassicAppLibraryPanel() {
    if (classicAppLibraryOpen) {
        closeClassicAppLibraryPanel()
    } else {
        openClassicAppLibraryPanel()
    }
}

/**
 * On the old dock this passes to the classic toggle; otherwise it corrects a stale open flag
 * before choosing between open and close.
 */
internal fun SidebarOverlayService.toggleNewAppLibraryPanel() {
    if (useOldDock) {
        toggleClassicAppLibraryPanel()
        return
    }
    syncNewAppLibraryOpenState()
    if (newAppLibraryOpen) {
        closeNewAppLibraryPanel()
    } else {
        openNewAppLibraryPanel()
    }
}

/**
 * Listeners are removed before cancel so the stopped animator's callbacks do not snap translation,
 * reorder layers or run a pending onEnd. The translation is left where it was; callers set it
 * themselves.
 */
internal fun SidebarOverlayService.cancelNewAppLibraryAnimation() {
    newAppLibraryAnimator?.removeAllListeners()
    newAppLibraryAnimator?.cancel()
    newAppLibraryAnimator = null
    newAppLibraryDockView?.apply {
        animate().cancel()
        setLayerType(View.LAYER_TYPE_NONE, null)
    }
    newAppLibraryAnimating = false
}

/**
 * Sets the scroll's height to the viewport, with a minimum of 28dp, then repositions the capsule,
 * because its height and top margin depend on the viewport. This is skipped while a slide is
 * running.
 */
internal fun SidebarOverlayService.syncNewAppLibraryScrollHeight() {
    if (newAppLibraryAnimating) return
    val dock = newAppLibraryDockView ?: return
    val scroll = dock.findViewWithTag<ScrollView>("new_app_library_scroll") ?: return
    val height = newAppLibraryScrollViewportHeightPx().coerceAtLeast(dp(28))
    scroll.layoutParams.let { lp ->
        if (lp.height != height) {
            lp.height = height
            scroll.layoutParams = lp
        }
    }
    applyNewAppLibraryDockLayout()
    dock.requestLayout()
}

/**
 * Fits the classic scroll to its content once layout has run. The content is measured at the
 * scroll's exact width with an unspecified height, which gives its full height, and the larger of
 * that and the current height is capped at the maximum. For example, 1200 px of content with an
 * 840 px cap gives an 840 px scrolling area.
 */
internal fun SidebarOverlayService.syncClassicAppLibraryScrollHeight() {
    val pillRoot = expandedPanel as? FrameLayout ?: return
    val scroll = pillRoot.findViewWithTag<ScrollView>("classic_app_library_scroll") ?: return
    scroll.post {
        // Checked again because the library may close before this post runs.
        if (!classicAppLibraryOpen) return@post
        val child = scroll.getChildAt(0) ?: return@post
        val maxHeight = classicAppLibraryScrollMaxHeightPx()
        child.measure(
            View.MeasureSpec.makeMeasureSpec(
                scroll.width.takeIf { it > 0 } ?: classicAppLibraryGridInnerWidthPx(),
                View.MeasureSpec.EXACTLY,
            ),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
        )
        val contentHeight = maxOf(child.measuredHeight, child.height)
        val targetHeight = contentHeight.coerceAtMost(maxHeight).coerceAtLeast(0)
        scroll.layoutParams?.let { lp ->
            if (lp.height != targetHeight) {
                lp.height = targetHeight
                scroll.layoutParams = lp
            }
            pillRoot.requestLayout()
        }
    }
}

/**
 * Clears newAppLibraryOpen when the dock is missing or not VISIBLE, so that toggle and open do not
 * act on a panel that is not on screen. This is skipped during a slide.
 */
internal fun SidebarOverlayService.syncNewAppLibraryOpenState() {
    if (newAppLibraryAnimating) return
    val dock = newAppLibraryDockView
    if (newAppLibraryOpen && dock?.visibility != View.VISIBLE) {
        newAppLibraryOpen = false
        newAppLibraryAnimating = false
    }
}

/**
 * Collapses the dock after a shortcut has launched an app. Every path clears
 * pendingLaunchLibraryCollapse and the launch guard, so the next tap works.
 */
internal fun SidebarOverlayService.collapseDockAfterExternalAppLaunch() {
    // The classic library closes without animation, followed at once by the collapse.
    if (classicAppLibraryOpen) {
        pendingLaunchLibraryCollapse = false
        newAppLibraryLaunchInFlight = false
        closeClassicAppLibraryPanel()
        setExpanded(false, animate = true, moveToSavedEdge = false)
        return
    }
    // The new capsule first slides away. Once it is hidden, the collapse is posted; if the dock is
    // still mid-transition, the collapse is rescheduled rather than run now.
    if (!useOldDock && (newAppLibraryOpen || newAppLibraryAnimating)) {
        closeNewAppLibraryPanel(animated = true, onHidden = {
            pendingLaunchLibraryCollapse = false
            newAppLibraryLaunchInFlight = false
            mainHandler.post {
                if (expanded && !expandedTransitioning) {
                    setExpanded(false, animate = true, moveToSavedEdge = false)
                } else if (expanded) {
                    scheduleDockCollapseAfterExternalAppLaunch()
                }
            }
        })
        return
    }
    pendingLaunchLibraryCollapse = false
    newAppLibraryLaunchInFlight = false
    setExpanded(false, animate = true, moveToSavedEdge = false)
}

/**
 * Removes the capsule from the view tree and drops the reference, so the next
 * ensureNewAppLibraryDockOnRoot builds a fresh one.
 */
internal fun SidebarOverlayService.detachNewAppLibraryDock() {
    cancelNewAppLibraryAnimation()
    newAppLibraryOpen = false
    newAppLibraryDockView?.let { dock ->
        (dock.parent as? ViewGroup)?.removeView(dock)
    }
    newAppLibraryDockView = null
}

/**
 * Hides the capsule at once when the whole dock collapses, resetting alpha, translation, enabled
 * state and layer type so the next open starts clean.
 */
internal fun SidebarOverlayService.dismissNewAppLibraryForDockCollapse() {
    cancelNewAppLibraryAnimation()
    newAppLibraryOpen = false
    pendingLaunchLibraryCollapse = false
    newAppLibraryLaunchInFlight = false
    newAppLibraryDockView?.let { dock ->
        dock.animate().cancel()
        dock.visibility = View.GONE
        dock.translationX = 0f
        dock.alpha = 1f
        dock.isEnabled = true
        dock.setLayerType(View.LAYER_TYPE_NONE, null)
    }
    // The reserved width depends on the open and animating flags, which are now false, so the
    // window shrinks back.
    updateOverlayWindowWidth()
}
