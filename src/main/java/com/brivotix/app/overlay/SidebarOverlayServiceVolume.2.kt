package com.brivotix.app.overlay

import android.content.Context
import android.graphics.Color
import android.graphics.Outline
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.Region
import android.media.AudioManager
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import com.brivotix.app.R
import com.brivotix.app.SidebarOverlayService
import kotlin.math.roundToInt

// ─── Volume slider — visuals & gestures ───────────────────────────────────────

/**
 * Sets the expanded background art for the current mode and side, mirrored for the
 * mixer dock on a left-hand slider.
 */
fun SidebarOverlayService.applyVolumeSliderExpandedBackground(
    bg: ImageView,
    layerWidthPx: Int = 0
) {
    if (volumeMixerModeActive()) {
        bg.setImageResource(R.drawable.vol_mixer_dock)
    } else {
        bg.setImageResource(
            if (volumeSliderRight) R.drawable.ic_overlay_vol_expanded_right
            else R.drawable.ic_overlay_expanded_vol
        )
    }

    // Always stretch with fitXY
    bg.scaleType = ImageView.ScaleType.FIT_XY
    // First positive width: requested layer width, own width, then parent width
    val w = listOf(
        layerWidthPx,
        bg.width,
        (bg.parent as? View)?.width ?: 0
    ).firstOrNull { it > 0 }?.toFloat() ?: 1f
    // Horizontal-only mirror of the mixer dock art for a left-hand slider
    val mirrorHorizontally = volumeMixerModeActive() && !volumeSliderRight
    if (mirrorHorizontally) {
        // Pivots at the centre so the flip keeps the art within the same bounds.
        bg.pivotX = w / 2f
        bg.scaleX = -1f
    } else {
        // Reset explicitly because the same view is reused when the mode or side changes.
        bg.scaleX = 1f
    }
    bg.scaleY = 1f
}

fun SidebarOverlayService.applyVolumeSliderFillForExpandProgress(progress: Float) {
    // Returns early when no AudioManager is available.
    getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
    if (volumeMixerModeActive()) {
        updateVolumeMixerFills(animate = false)
    }
    val frac = currentVolumeDisplayFraction()
    val track = (volumeSliderContentView as? FrameLayout)
        ?.findViewWithTag<FrameLayout>("volume_slider_track_stack") ?: return
    val fill = track.findViewWithTag<FrameLayout>("volume_slider_fill") ?: return
    val lp = fill.layoutParams as? FrameLayout.LayoutParams ?: return

    val trackH = volumeSliderEffectiveTrackHeightPx(track)
    if (trackH <= 0) return

    // Cancels any running fill animation so it cannot overwrite the height set from this progress.
    volumeSliderFillAnimator?.cancel()

    val p = progress.coerceIn(0f, 1f)
    val fillH = volumeSliderClassicFillHeightPx(trackH, frac, p)
    lp.height = fillH
    fill.layoutParams = lp
    applyVolumeFillCornerRadii(fill, fillH, volumeFillCornerPx(p))
    applyVolumeFillBarVisibility(fill, fillH)
    syncVolumeSliderMediaIconHost(track, fill, p, fillH)
}

fun SidebarOverlayService.applyVolumeSliderTouchableRegion() {
    val root = volumeSliderView as? FrameLayout ?: return
    if (!root.isAttachedToWindow) return
    val acceptsSliderTouches = volumeSliderWindowShouldAcceptTouches()
    setVolumeSliderWindowNotTouchable(!acceptsSliderTouches)
    // On Android 13 and later, an empty Region makes the whole window pass touches through. A null
    // region, used when the built region is empty, restores the default of the full window being
    // touchable.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        root.rootSurfaceControl?.let { surfaceControl ->
            val region = if (!acceptsSliderTouches) Region()
            else buildVolumeSliderTouchRegion(root).takeIf { !it.isEmpty }
            surfaceControl.setTouchableRegion(region)
        }
    }
    // Runs after the touchable flag is updated so the exclusion follows the same accept-touches
    // decision.
    applyVolumeSliderGestureExclusion()
}

fun SidebarOverlayService.applyVolumeSliderGestureExclusion() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
    val root = volumeSliderView ?: return
    if (!isGestureNavigationEnabled) {
        root.systemGestureExclusionRects = emptyList()
        return
    }
    // Exclusion rects need an attached, laid-out view, so this re-posts itself until the root has
    // a size.
    if (!root.isAttachedToWindow || root.width <= 0 || root.height <= 0) {
        root.post { applyVolumeSliderGestureExclusion() }
        return
    }
    // A window that does not accept touches must not exclude system gestures.
    if (!volumeSliderWindowShouldAcceptTouches()) {
        root.systemGestureExclusionRects = emptyList()
        return
    }
    val frame = root as FrameLayout
    val region = buildVolumeSliderTouchRegion(frame)
    if (region.isEmpty) {
        // An empty touch region excludes the whole view instead.
        frame.systemGestureExclusionRects = listOf(Rect(0, 0, frame.width, frame.height))
        return
    }

    // Only the bounding box is excluded, so a non-rectangular region excludes its whole enclosing
    // rect.
    val bounds = Rect()
    region.getBounds(bounds)
    frame.systemGestureExclusionRects = listOf(bounds)
}

fun SidebarOverlayService.applyVolumeSliderStreamIcon() {
    val track = (volumeSliderContentView as? FrameLayout)
        ?.findViewWithTag<FrameLayout>("volume_slider_track_stack") ?: return
    val fill = track.findViewWithTag<FrameLayout>("volume_slider_fill") ?: return
    val media = findVolumeSliderMediaIcon(track, fill) ?: return
    media.setImageResource(
        if (volumeMixerModeActive()) VolumeSliderStreamKind.MEDIA.mixerIconRes
        else volumeSliderStreamKind.iconRes
    )
    val ep = volumeSliderCurrentExpandProgress()
    val fillH = volumeSliderClassicFillHeightPx(
        volumeSliderEffectiveTrackHeightPx(track),
        currentVolumeDisplayFraction(),
        ep
    )
    syncVolumeSliderMediaIconHost(track, fill, ep, fillH)
}

fun SidebarOverlayService.applyVolumeSliderVisualRefresh() {
    val layer = volumeSliderAnimLayer() ?: return
    if (!volumeSliderMinimalStyle) {
        val pill = volumeSliderPillBackgroundColor()
        layer.findViewWithTag<ImageView>("volume_slider_bg_collapsed")?.let {
            reassertHsuiPureBlack(it)
        }
        layer.findViewWithTag<ImageView>("volume_slider_bg_expanded")?.let {
            it.setColorFilter(pill, PorterDuff.Mode.SRC_IN)
            // Prefers the layer's requested layout width, which can differ from its measured width
            // before the next layout pass.
            applyVolumeSliderExpandedBackground(
                it,
                layerWidthPx = ((layer.layoutParams as? FrameLayout.LayoutParams)?.width ?: layer.width)
                    .coerceAtLeast(1)
            )
        }
    }
    val content = volumeSliderContentView as? FrameLayout ?: return
    val t = volumeSliderCurrentExpandProgress()

    if (volumeSliderMinimalStyle) {
        applyVolumeSliderExpandProgress(t)
    } else {
        val barColumn = content.findViewWithTag<FrameLayout>("volume_slider_track_column")
        val cLp = barColumn?.layoutParams as? FrameLayout.LayoutParams
        if (cLp != null) {
            // Offsets only the margin on the slider's own side and zeroes the other, so switching
            // sides leaves no stale margin.
            cLp.marginStart = if (!volumeSliderRight) dp(volumeSliderBarOffsetXDp) else 0
            cLp.marginEnd = if (volumeSliderRight) dp(volumeSliderBarOffsetXDp) else 0
            barColumn?.layoutParams = cLp
        }
    }
    if (volumeSliderMinimalStyle) applyVolumeButtonPressPushToTrackColumn()
    val track = content.findViewWithTag<FrameLayout>("volume_slider_track_stack") ?: return
    val fill = track.findViewWithTag<FrameLayout>("volume_slider_fill") ?: return
    val trackH = volumeSliderEffectiveTrackHeightPx(track)
    // Corner radii and visibility use the fill's current on-screen height. The icon host is synced
    // to the computed height instead.
    val fillH = fill.height.coerceAtLeast(0)
    applyVolumeFillCornerRadii(fill, fillH, volumeFillCornerPx(t))
    applyVolumeFillBarVisibility(fill, fillH)
    syncVolumeSliderMediaIconHost(track, fill, t, volumeSliderClassicFillHeightPx(
        trackH,
        currentVolumeDisplayFraction(),
        t
    ))
    applyVolumeButtonPressLayout()
}

/** Clips the track stack to a rounded rect of the given radius; a zero radius falls back to the background outline. */
private fun applyVolumeTrackStackRoundedClip(stack: ViewGroup, cornerRadiusPx: Float) {
    val r = cornerRadiusPx.coerceAtLeast(0f)
    stack.clipChildren = true
    stack.clipToPadding = true
    // Outline clipping is enabled only for a positive radius. Otherwise the background's own
    // outline is used unclipped.
    stack.clipToOutline = r > 0f
    if (r <= 0f) {
        stack.outlineProvider = ViewOutlineProvider.BACKGROUND
        stack.invalidateOutline()
        return
    }
    stack.outlineProvider = object : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
            if (view.width > 0 && view.height > 0) {
                outline.setRoundRect(0, 0, view.width, view.height, r)
                return
            }
            // Before layout the outline is empty rather than a zero-size round rect.
            outline.setEmpty()
        }
    }
    stack.invalidateOutline()
}

/** Shows the collapsed edge strip fully transparent and non-interactive while the classic slider dismisses. */
fun SidebarOverlayService.beginEdgeBarRevealForClassicVolumeDismiss() {
    if (volumeSliderMinimalStyle) return
    val strip = collapsedStrip ?: return
    // Skipped while the panel is expanded or mid-transition, when the strip must stay hidden.
    if (expanded || expandedTransitioning) return
    val stripVisual = collapsedStripVisual
    strip.animate().cancel()
    stripVisual?.animate()?.cancel()
    applyCollapsedStripLayout(forceShow = true)
    strip.visibility = View.VISIBLE
    // The strip is laid out and visible but transparent and disabled, so it cannot take taps until
    // it is revealed.
    strip.alpha = 0f
    strip.translationX = 0f
    strip.translationY = 0f
    strip.scaleX = 1f
    strip.scaleY = 1f
    strip.isEnabled = false
    strip.isClickable = false
    stripVisual?.alpha = 0f
}

/** Linear per-channel ARGB blend between two colors. */
private fun blendStreamDotColors(from: Int, to: Int, fraction: Float): Int {
    // Example: blending 0xFF000000 to 0xFFFFFFFF at 0.5 gives 127.5 per channel, which rounds to
    // 128, so the result is 0xFF808080.
    val t = fraction.coerceIn(0f, 1f)
    val inv = 1f - t
    return Color.argb(
        (Color.alpha(to) * t + Color.alpha(from) * inv).roundToInt(),
        (Color.red(to) * t + Color.red(from) * inv).roundToInt(),
        (Color.green(to) * t + Color.green(from) * inv).roundToInt(),
        (Color.blue(to) * t + Color.blue(from) * inv).roundToInt()
    )
}

fun SidebarOverlayService.buildVolumeButtonPressIndicator(
    tag: String,
    offsetYDp: Int,
    verticalPadPx: Int
): ImageView {
    val indicator = ImageView(this)
    indicator.tag = tag
    indicator.setImageResource(R.drawable.button_press)
    indicator.scaleType = ImageView.ScaleType.FIT_XY
    indicator.alpha = 1f
    indicator.clearColorFilter()
    indicator.layoutParams = FrameLayout.LayoutParams(dp(5), dp(84)).apply {
        gravity = (if (volumeSliderRight) Gravity.END else Gravity.START) or Gravity.TOP
        topMargin = volumeButtonPressTopMarginPx(offsetYDp, verticalPadPx)
    }
    applyVolumeButtonPressMirror(indicator)
    // Stretches the 84 dp indicator to about 107.5 dp tall around its centre pivot.
    indicator.scaleY = 1.28f
    indicator.translationX = volumeButtonPressSlideOffsetPx()
    return indicator
}
