package com.brivotix.app.overlay

import android.animation.ValueAnimator
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.brivotix.app.SidebarOverlayService
import kotlin.math.abs
import kotlin.math.max

/**
 * Shared by every call in this file. It is cancelled when expansion reaches 0.92, so a running
 * width animation cannot undo the reset there.
 */
private var volumeSliderFillWidthAnimator: ValueAnimator? = null

/**
 * The order in which mixer columns are laid out and recoloured on each progress update.
 */
private val VOLUME_MIXER_KINDS = listOf(
    VolumeSliderStreamKind.CALL,
    VolumeSliderStreamKind.NOTIFICATION,
    VolumeSliderStreamKind.ALARM,
    VolumeSliderStreamKind.MEDIA
)

/**
 * Kept equal to the fill's scaleX whenever the fill is forced back to full width.
 */
private var volumeSliderFillWidthScale = 1f

// Applies an expand progress value to the slider's window, track, fill,
// media icon, mixer columns and stream dots.
fun applyVolumeSliderExpandProgress(service: SidebarOverlayService, progress0: Float) {
        // While an out-animation runs with a frozen progress, the caller's value is ignored so the
        // panel holds its pose until the out-animation finishes.
        val progress = if (service.volumeSliderOutFreezeProgress != null && service.volumeSliderOutAnimating) {
            service.volumeSliderOutFreezeProgress!!
        } else {
            progress0
        }
        // Changes under 0.001 are skipped only during the expand animation. Outside it, the same
        // progress is applied again, so a size or mode change still relayouts.
        if (abs(progress - service.lastAppliedVolumeSliderExpandProgress) < 0.001f &&
            service.volumeSliderExpandAnimating
        ) {
            return
        }
        service.lastAppliedVolumeSliderExpandProgress = progress
        service.volumeSliderExpandProgress = progress
        val ease = volumeSliderExpandEase(service, progress)
        val root = service.volumeSliderView as? FrameLayout ?: return
        val wm = service.volumeSliderWm
        val lp = service.volumeSliderWindowParams
        val content = service.volumeSliderContentView as? FrameLayout ?: return
        val bgCollapsed = root.findViewWithTag<ImageView>("volume_slider_bg_collapsed")
        val bgExpanded = root.findViewWithTag<ImageView>("volume_slider_bg_expanded")
        val trackColumn = content.findViewWithTag<FrameLayout>("volume_slider_track_column")
        val trackStack = content.findViewWithTag<FrameLayout>("volume_slider_track_stack")
        val fill = trackStack?.findViewWithTag<FrameLayout>("volume_slider_fill")
        var mediaIcon = if (trackStack != null && fill != null) {
            findVolumeSliderMediaIcon(service, trackStack, fill)
        } else {
            null
        }
        val track = trackStack?.findViewWithTag<View>("volume_slider_track")

        val collapsedW = service.dp(service.volumeSliderWidthDp)
        val expandedTargetW = service.dp(volumeSliderTargetExpandedWidthDp(service))
        // Linear width between the collapsed and expanded sizes. For example, 60 px collapsed, 300
        // px expanded and progress 0.5 give 180 px.
        val sliderWidthPx = Math.round(collapsedW + (expandedTargetW - collapsedW) * progress)
        val windowHeightPx = volumeSliderWindowHeightPx(service)
        val inPadY = volumeSliderInVerticalPadPx(service, windowHeightPx)
        val targetWindowWidth = volumeSliderOuterWindowWidthPx(service, sliderWidthPx)
        // The vertical pad is added above and below the panel. The panel's top margin equals one
        // pad.
        val targetWindowHeight = windowHeightPx + inPadY * 2
        val panelLayer = volumeSliderAnimLayer(service)

        if (panelLayer != null) {
            val panelLp = panelLayer.layoutParams as? FrameLayout.LayoutParams
            if (panelLp != null) {
                panelLp.width = sliderWidthPx
                panelLp.gravity = if (service.volumeSliderRight) {
                    Gravity.TOP or Gravity.END
                } else {
                    Gravity.TOP or Gravity.START
                }
                panelLp.topMargin = inPadY
                panelLayer.layoutParams = panelLp
                if (!service.volumeSliderOutAnimating) {
                    panelLayer.translationX = 0f
                }
                // The pivot sits on the docked edge, so scaling grows the panel away from that
                // screen edge.
                panelLayer.pivotX = if (service.volumeSliderRight) sliderWidthPx.toFloat() else 0f
            }
        }

        // The window is resized only while no expand or out animation runs. During either
        // animation the window keeps its size and only the inner views change. A failed
        // updateViewLayout, such as on a detached view, is ignored.
        if (!service.volumeSliderExpandAnimating && !service.volumeSliderOutAnimating && wm != null && lp != null) {
            lp.width = targetWindowWidth
            lp.height = targetWindowHeight
            (root.layoutParams as? FrameLayout.LayoutParams)?.apply {
                width = targetWindowWidth
                height = targetWindowHeight
            }
            try {
                wm.updateViewLayout(root, lp)
            } catch (_: Exception) {
            }
        }

        val crossProgress = 0.5f
        // The two backgrounds swap at the midpoint with no crossfade. Each is also made invisible
        // near the end where it is never shown.
        val showExpanded = progress >= crossProgress
        bgCollapsed?.alpha = if (showExpanded) 0f else 1f
        bgExpanded?.alpha = if (showExpanded) 1f else 0f
        bgCollapsed?.visibility = if (progress >= 0.98f) View.INVISIBLE else View.VISIBLE
        bgExpanded?.visibility = if (progress <= 0.02f) View.INVISIBLE else View.VISIBLE
        if (bgCollapsed != null) {
            bgCollapsed.scaleX = 1f
            bgCollapsed.scaleY = 1f
        }
        if (bgExpanded != null) {
            applyVolumeSliderExpandedBackground(service, bgExpanded, sliderWidthPx)
        }
        // Scale is reset only when no in or out animation, pending first attach or ready callback
        // may be driving the panel's scale.
        if (!service.volumeSliderInAnimating &&
            !service.volumeSliderOutAnimating &&
            !service.volumeSliderFirstAttachPending &&
            service.volumeSliderInReadyRunnable == null
        ) {
            volumeSliderAnimLayer(service)?.let {
                it.scaleX = 1f
                it.scaleY = 1f
            }
        }

        val (trackBottomMarginPx, trackHeightPx) = volumeSliderTrackLayout(service, windowHeightPx, progress)
        val mixerMode = volumeMixerModeActive(service)
        val mixerRow = content.findViewWithTag<LinearLayout>("volume_mixer_row")
        // In mixer mode the single track keeps its collapsed width.
        val collapsedTrackW = service.dp(8)
        // For example, 8 dp collapsed to 44 dp expanded gives 26 dp at progress 0.5. In mixer mode
        // the width stays at 8 dp.
        val expandedTrackW = if (mixerMode) collapsedTrackW else service.dp(44)
        val trackWidthPx = Math.round(collapsedTrackW + (expandedTrackW - collapsedTrackW) * progress)
        val trackCornerExpandProgress = if (mixerMode) 0f else progress
        val trackCornerPx = volumeTrackCornerPx(service, trackCornerExpandProgress)
        val trackInsetFrom = service.dp(service.volumeSliderBarOffsetXDp)
        val trackInsetTo = if (service.volumeSliderMinimalStyle) {
            service.dp(service.volumeSliderBarOffsetXDp)
        } else {
            service.dp(0)
        }
        val trackInsetPx = Math.round(trackInsetFrom + (trackInsetTo - trackInsetFrom) * progress)

        if (trackColumn != null) {
            (trackColumn.layoutParams as? FrameLayout.LayoutParams)?.let { tcLp ->
                tcLp.width = trackWidthPx
                tcLp.height = trackHeightPx
                tcLp.bottomMargin = trackBottomMarginPx
                tcLp.gravity = Gravity.BOTTOM or
                    if (service.volumeSliderRight) Gravity.END else Gravity.START
                tcLp.marginStart = if (service.volumeSliderRight) 0 else trackInsetPx
                tcLp.marginEnd = if (service.volumeSliderRight) trackInsetPx else 0
                trackColumn.layoutParams = tcLp
                if (mixerMode) {
                    // In mixer mode the single track fades out as the mixer row fades in. It is
                    // hidden from 0.92 so it takes no space visually.
                    trackColumn.alpha = (1f - ease).coerceIn(0f, 1f)
                    trackColumn.visibility = if (progress >= 0.92f) View.INVISIBLE else View.VISIBLE
                } else {
                    trackColumn.alpha = 1f
                    trackColumn.visibility = View.VISIBLE
                }
            }
        }

        if (mixerRow != null) {
            val mixerHInset = service.dp(service.volumeSliderBarOffsetXDp)
            (mixerRow.layoutParams as? FrameLayout.LayoutParams)?.let { mixerLp ->
                mixerLp.height = trackHeightPx
                mixerLp.width = FrameLayout.LayoutParams.WRAP_CONTENT
                mixerLp.gravity = Gravity.BOTTOM or
                    if (service.volumeSliderRight) Gravity.END else Gravity.START
                mixerLp.marginStart = if (service.volumeSliderRight) 0 else mixerHInset
                mixerLp.marginEnd = if (service.volumeSliderRight) mixerHInset else 0
                mixerLp.bottomMargin = trackBottomMarginPx
                mixerRow.layoutParams = mixerLp
                if (mixerMode) {
                    // The mixer row stays invisible until 0.08, so near-zero alpha columns are not
                    // drawn over the collapsed track.
                    mixerRow.visibility = if (progress <= 0.08f) View.INVISIBLE else View.VISIBLE
                    mixerRow.alpha = ease
                    val mixerContentHeightPx = volumeMixerTrackAreaHeightPx(service, trackHeightPx)
                    val mixerTrackWidthPx = service.dp(14)
                    // Columns are at least 16 dp wide around a 14 dp track. With these values each
                    // column is 16 dp.
                    val mixerColumnWidthPx = max(mixerTrackWidthPx, service.dp(16))
                    VOLUME_MIXER_KINDS.forEach { kind ->
                        val col = mixerRow.findViewWithTag<LinearLayout>(volumeMixerColumnTag(service, kind))
                        val colLp = col?.layoutParams as? LinearLayout.LayoutParams
                        if (col != null && colLp != null) {
                            colLp.width = mixerColumnWidthPx
                            colLp.height = trackHeightPx
                            col.clipChildren = false
                            col.clipToPadding = false
                            col.layoutParams = colLp
                        }
                        val stack = mixerRow.findViewWithTag<FrameLayout>(volumeMixerTrackStackTag(service, kind))
                        val stackLp = stack?.layoutParams as? LinearLayout.LayoutParams
                        if (stack != null && stackLp != null) {
                            stackLp.width = mixerTrackWidthPx
                            stackLp.height = mixerContentHeightPx
                            stack.clipChildren = false
                            stack.clipToPadding = false
                            stack.layoutParams = stackLp
                        }
                        mixerRow.findViewWithTag<ImageView>(volumeMixerIconTag(service, kind))?.let { icon ->
                            icon.alpha = ease
                            // Icons grow from nothing. Ease 0 gives scale 0, ease 0.5 gives about
                            // 0.455, and ease 1 gives 1.
                            val iconScale = (0.82f + ease * 0.18f) * ease
                            icon.scaleX = iconScale
                            icon.scaleY = iconScale
                        }
                        applyVolumeMixerIconColorForLevel(
                            service,
                            mixerRow,
                            kind,
                            getStreamVolumeFraction(service, kind.stream),
                            progress
                        )
                        val clipRadiusPx = service.dp(3).toFloat()
                        if (stack != null) {
                            applyVolumeTrackStackRoundedClip(stack, clipRadiusPx)
                        }
                    }
                } else {
                    mixerRow.visibility = View.GONE
                    mixerRow.alpha = 0f
                }
            }
        }

        trackStack?.let { stack ->
            (stack.layoutParams as? FrameLayout.LayoutParams)?.let { stackLp ->
                stackLp.width = trackWidthPx
                stackLp.height = trackHeightPx
                stack.layoutParams = stackLp
            }
        }
        track?.let { trackLp ->
            (trackLp.layoutParams as? FrameLayout.LayoutParams)?.let { tlp ->
                tlp.width = FrameLayout.LayoutParams.MATCH_PARENT
                tlp.height = trackHeightPx
                trackLp.layoutParams = tlp
                (trackLp.background as? GradientDrawable)?.cornerRadius = trackCornerPx
            }
        }
        if (trackStack != null && !mixerMode) {
            applyVolumeTrackStackRoundedClip(trackStack, trackCornerPx)
        }

        fill?.let { f ->
            (f.layoutParams as? FrameLayout.LayoutParams)?.let { flp ->
                flp.width = FrameLayout.LayoutParams.MATCH_PARENT
                flp.bottomMargin = 0
                flp.gravity = Gravity.BOTTOM
                // The pivot is at the bottom on the docked edge, so fill scaling shrinks toward
                // that corner.
                f.pivotX = if (service.volumeSliderRight) trackWidthPx.toFloat() else 0f
                f.pivotY = trackHeightPx.toFloat()
                f.layoutParams = flp
                f.clipChildren = true
                f.clipToPadding = true
                // Near full expansion, any running width animation is cancelled and the fill is
                // forced to full width. The stored scale is reset too, so it stays equal to
                // scaleX.
                if (progress >= 0.92f && !mixerMode && f.scaleX != 1f) {
                    volumeSliderFillWidthAnimator?.cancel()
                    f.scaleX = 1f
                    volumeSliderFillWidthScale = 1f
                }
            }
        }
        // The media icon host follows the classic fill height only outside mixer mode.
        if (trackStack != null && fill != null && !mixerMode) {
            syncVolumeSliderMediaIconHost(
                service,
                trackStack,
                fill,
                progress,
                volumeSliderClassicFillHeightPx(service, trackHeightPx, currentVolumeDisplayFraction(service), progress)
            )
        }
        mediaIcon?.let { icon ->
            if (mixerMode) {
                icon.visibility = View.INVISIBLE
                icon.alpha = 0f
            } else {
                icon.visibility = View.VISIBLE
                icon.alpha = ease
                val iconScale = (0.82f + ease * 0.18f) * ease
                icon.scaleX = iconScale
                icon.scaleY = iconScale
            }
        }

        content.findViewWithTag<LinearLayout>("volume_slider_stream_dots")?.let { row ->
            (row.layoutParams as? FrameLayout.LayoutParams)?.let { dotsLp ->
                if (mixerMode) {
                    row.visibility = View.GONE
                    row.alpha = 0f
                } else {
                    val showDots = progress > 0.42f
                    val gapPx = service.dp(14)
                    val dotHeightPx = service.dp(5)
                    val dotsRowWidthPx = volumeStreamDotsRowWidthPx(service)
                    // The dots row is centred on the track centre, including the track column's
                    // current translation. For example, on the left with a 6 px inset, a 44 px
                    // track and an 80 px row, the centre is 28 px and the start is clamped from
                    // -12 to 0.
                    val trackTranslationX = trackColumn?.translationX ?: 0f
                    val trackCenterXInContent = (if (service.volumeSliderRight) {
                        sliderWidthPx - trackInsetPx - trackWidthPx / 2f
                    } else {
                        trackInsetPx + trackWidthPx / 2f
                    }) + trackTranslationX
                    dotsLp.gravity = Gravity.TOP or Gravity.START
                    val dotsStartPx = Math.round(trackCenterXInContent - dotsRowWidthPx / 2f)
                    dotsLp.marginStart = if (dotsStartPx < 0) 0 else dotsStartPx
                    dotsLp.marginEnd = 0
                    // The dots sit one gap plus one dot height above the top of the track. The
                    // value is clamped at 0 when the track nearly fills the window.
                    val dotsTopMarginPx = windowHeightPx - trackBottomMarginPx - trackHeightPx - gapPx - dotHeightPx
                    dotsLp.topMargin = if (dotsTopMarginPx < 0) 0 else dotsTopMarginPx
                    row.layoutParams = dotsLp
                    row.visibility = if (showDots) View.VISIBLE else View.INVISIBLE
                    // Alpha remaps progress 0.42..1 to 0..1 before easing. For example, progress
                    // 0.71 maps to 0.5.
                    row.alpha = volumeSliderExpandEase(service, ((progress - 0.42f) / 0.58f).coerceIn(0f, 1f))
                    if (showDots) {
                        updateVolumeStreamDots(service)
                    }
                }
            }
        }

        // While touched and not animating, the full slider update runs instead of the
        // progress-based fill.
        if (service.volumeSliderTouchActive) {
            if (service.volumeSliderExpandAnimating) {
                applyVolumeSliderFillForExpandProgress(service, progress)
            } else {
                updateVolumeSlider(service, false)
            }
        } else {
            applyVolumeSliderFillForExpandProgress(service, progress)
        }
        // The touchable region is left unchanged during the out-animation and during a
        // minimal-style expand animation.
        if (!service.volumeSliderOutAnimating &&
            !(service.volumeSliderExpandAnimating && service.volumeSliderMinimalStyle)
        ) {
            applyVolumeSliderTouchableRegion(service)
        }
        if (service.volumeSliderMinimalStyle) {
            applyVolumeButtonPressLayout(service)
        }
    }
