package com.brivotix.app.overlay

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.media.AudioManager
import android.view.GestureDetector
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.brivotix.app.R
import com.brivotix.app.SidebarOverlayService
import kotlin.jvm.internal.Ref
import kotlin.jvm.internal.p_2
import kotlin.jvm.internal.r_2

fun SidebarOverlayService.buildVolumeMixerColumn(kind: VolumeSliderStreamKind, columnH: Int): LinearLayout {
    val trackWidthPx = dp(6)
    val fillWidthPx = dp(10)
    val trackStackWidthPx = dp(14)
    val iconSizePx = dp(16)
    val iconTopMarginPx = dp(6)
    val trackAreaHeightPx = volumeMixerTrackAreaHeightPx(columnH)
    // The icon (16dp) is wider than the track stack (14dp), so the column takes the wider of the
    // two.
    val columnWidthPx = Math.max(trackStackWidthPx, iconSizePx)
    val initialFillH = volumeMixerColumnFillHeightPx(
        trackAreaHeightPx,
        getStreamVolumeFraction(kind.stream),
        0f,
    )
    val trackCornerPx = dp(3).toFloat()
    // The fill is wider than the track, so its corners scale up with it but never drop below the track's radius.
    var fillCornerPx = fillWidthPx * trackCornerPx / trackWidthPx
    if (fillCornerPx < trackCornerPx) {
        fillCornerPx = trackCornerPx
    }

    val column = LinearLayout(this).apply {
        tag = volumeMixerColumnTag(kind)
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        clipChildren = false
        clipToPadding = false
        layoutParams = LinearLayout.LayoutParams(columnWidthPx, columnH)
    }

    val trackStack = FrameLayout(this).apply {
        tag = volumeMixerTrackStackTag(kind)
        // Clipping here keeps the 10dp fill inside the rounded 14dp stack while its height
        // changes.
        clipChildren = true
        clipToPadding = true
        layoutParams = LinearLayout.LayoutParams(trackStackWidthPx, trackAreaHeightPx)
    }
    applyVolumeTrackStackRoundedClip(trackStack, trackCornerPx)

    val trackView = View(this).apply {
        tag = volumeMixerTrackTag(kind)
        background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = trackCornerPx
            setColor(Color.parseColor("#33B0B0B0"))
        }
        layoutParams = FrameLayout.LayoutParams(trackWidthPx, FrameLayout.LayoutParams.MATCH_PARENT).apply {
            gravity = Gravity.CENTER_HORIZONTAL
        }
    }

    val fillView = FrameLayout(this).apply {
        tag = volumeMixerFillTag(kind)
        clipChildren = false
        clipToPadding = false
        background = volumeFillBackground(
            fillCornerPx,
            fillCornerPx,
            parseColorSafe(volumeSliderColorHex, -1),
        )
        layoutParams = FrameLayout.LayoutParams(fillWidthPx, initialFillH).apply {
            // Anchored to the bottom, so a taller fill rises from the bottom of the track.
            gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
        }
    }
    trackStack.addView(trackView)
    trackStack.addView(fillView)
    // Runs after the fill has its initial height, so a zero-volume fill can start hidden.
    applyVolumeFillBarVisibility(fillView, initialFillH)

    val iconView = ImageView(this).apply {
        tag = volumeMixerIconTag(kind)
        setImageResource(kind.mixerIconRes)
        scaleType = ImageView.ScaleType.FIT_CENTER
        setColorFilter(Color.parseColor("#B1B1B1"), PorterDuff.Mode.SRC_IN)
        // The icon starts fully transparent.
        alpha = 0f
        layoutParams = LinearLayout.LayoutParams(iconSizePx, iconSizePx).apply {
            topMargin = iconTopMarginPx
            gravity = Gravity.CENTER_HORIZONTAL
        }
    }
    column.addView(trackStack)
    column.addView(iconView)
    return column
}

fun SidebarOverlayService.buildVolumeMixerRow(columnH: Int): LinearLayout {
    val columnGapPx = dp(13)
    val barOffsetPx = dp(volumeSliderBarOffsetXDp)
    val row = LinearLayout(this).apply {
        tag = "volume_mixer_row"
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.BOTTOM
        // The whole row starts both transparent and INVISIBLE.
        alpha = 0f
        visibility = View.INVISIBLE
        clipChildren = false
        clipToPadding = false
        setPadding(0, 0, 0, 0)
        layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, columnH).apply {
            // The row hugs the same screen edge as the slider. The bar offset is applied only on
            // that edge's side.
            gravity = Gravity.BOTTOM or (if (volumeSliderRight) Gravity.END else Gravity.START)
            marginStart = if (!volumeSliderRight) barOffsetPx else 0
            marginEnd = if (!volumeSliderRight) 0 else barOffsetPx
        }
    }
    volumeMixerKindsInDisplayOrder().forEachIndexed { index, kind ->
        if (index > 0) {
            val spacer = View(this)
            // The spacer is 1px tall because only its width matters in a horizontal row.
            spacer.layoutParams = LinearLayout.LayoutParams(columnGapPx, 1)
            row.addView(spacer)
        }
        row.addView(buildVolumeMixerColumn(kind, columnH))
    }
    return row
}

fun SidebarOverlayService.buildVolumeSlider(
        sliderW: Int,
        sliderH: Int,
        verticalPadPx: Int,
    ): View {
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        val activeStream = volumeSliderActiveStream()
        val currentVolume = audioManager?.getStreamVolume(activeStream)?.toFloat() ?: 0f
        // A stream maximum below 1, or no AudioManager, falls back to 1 so the division below
        // never divides by zero. With no AudioManager the base volume comes out as 0.
        val maxVolume = audioManager?.getStreamMaxVolume(activeStream)?.toFloat()?.takeIf { it >= 1f } ?: 1f
        // This is the volume as a fraction of the stream maximum. For example, volume 6 of 15
        // gives 0.4. The clamp keeps the fraction in 0..1 even if the reported current value
        // exceeds the maximum.
        val baseVolume = (currentVolume / maxVolume).coerceIn(0f, 1f)

        val trackWidthPx = dp(8)
        val trackHeightPx = dp(140)
        // This centres the track vertically. For example, sliderH 400 px with a 280 px track gives
        // 60 px above and below. If sliderH is shorter than the track, the margin goes negative.
        val trackBottomPx = (sliderH - trackHeightPx) / 2

        val inHPad = volumeSliderInHorizontalPadPx(sliderW)
        val totalPillWidthPx = inHPad + sliderW
        val container = FrameLayout(this).apply {
            // Height leaves verticalPadPx above and below the slider. The animation layer's top
            // margin matches that padding.
            layoutParams = FrameLayout.LayoutParams(totalPillWidthPx, verticalPadPx * 2 + sliderH)
            clipChildren = false
            clipToPadding = false
            isClickable = true
            isHapticFeedbackEnabled = hapticsEnabled
        }

        val animLayer = FrameLayout(this).apply {
            tag = "volume_slider_anim_layer"
            layoutParams = FrameLayout.LayoutParams(sliderW, sliderH).apply {
                gravity = (if (volumeSliderRight) Gravity.END else Gravity.START) or
                    Gravity.TOP
                topMargin = verticalPadPx
            }
            clipChildren = false
            clipToPadding = false
        }
        if (!volumeSliderMinimalStyle) {
            val pillBgCollapsed = ImageView(this).apply {
                tag = "volume_slider_bg_collapsed"
                scaleType = ImageView.ScaleType.FIT_XY
                bindHsuiPureBlackShell(
                    if (volumeSliderRight) R.drawable.ic_dock_expanded_bg_right else R.drawable.ic_dock_expanded_bg,
                )
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                )
            }

            val pillBgExpanded = ImageView(this).apply {
                tag = "volume_slider_bg_expanded"
                if (volumeMixerModeActive()) {
                    setImageResource(R.drawable.vol_mixer_dock)
                } else {
                    setImageResource(
                        if (volumeSliderRight) {
                            R.drawable.ic_overlay_vol_expanded_right
                        } else {
                            R.drawable.ic_overlay_expanded_vol
                        },
                    )
                }
                scaleType = ImageView.ScaleType.FIT_XY
                setColorFilter(volumeSliderPillBackgroundColor(), PorterDuff.Mode.SRC_IN)
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                )
                alpha = 0f
            }
            applyVolumeSliderExpandedBackground(pillBgExpanded, sliderW)

            animLayer.addView(pillBgCollapsed)
            animLayer.addView(pillBgExpanded)
        }

        val trackView = View(this).apply {
            tag = "volume_slider_track"
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = dp(4).toFloat()
                setColor(Color.parseColor("#33B0B0B0"))
            }
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
        }

        val initialFillH = volumeSliderClassicFillHeightPx(trackHeightPx, baseVolume, 0f)
        val fillView = FrameLayout(this).apply {
            tag = "volume_slider_fill"
            // The pivot sits at the bottom corner on the docked edge, so scaling the fill grows it
            // away from the screen edge and upward.
            pivotX = if (volumeSliderRight) trackWidthPx.toFloat() else 0f
            pivotY = trackHeightPx.toFloat()
            clipChildren = true
            clipToPadding = true
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                initialFillH,
            ).apply { gravity = Gravity.BOTTOM }
        }
        applyVolumeFillCornerRadii(fillView, initialFillH, volumeFillCornerPx(0f))
        applyVolumeFillBarVisibility(fillView, initialFillH)
        val volumeStreamIcon = ImageView(this).apply {
            tag = "volume_slider_media_icon"
            setImageResource(
                if (volumeMixerModeActive()) {
                    VolumeSliderStreamKind.MEDIA.mixerIconRes
                } else {
                    volumeSliderStreamKind.iconRes
                },
            )
            scaleType = ImageView.ScaleType.FIT_CENTER
            alpha = 0f
            visibility = View.VISIBLE
            scaleX = 0.82f
            scaleY = 0.82f
            isClickable = false
            isFocusable = false
            layoutParams = FrameLayout.LayoutParams(dp(24), dp(24)).apply {
                gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
                bottomMargin = dp(7)
            }
        }
        // The stream icon is a child of the fill, so it rides at the bottom of the fill and is
        // clipped with it.
        fillView.addView(volumeStreamIcon)
        val trackClip = FrameLayout(this).apply {
            tag = "volume_slider_track_stack"
            clipChildren = true
            clipToPadding = true
            layoutParams = FrameLayout.LayoutParams(trackWidthPx, trackHeightPx).apply {
                gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
            }
        }
        // The clip is applied before children are added. The fill and track both sit inside this
        // rounded stack.
        applyVolumeTrackStackRoundedClip(trackClip, volumeTrackCornerPx(0f))
        trackClip.addView(trackView)
        trackClip.addView(fillView)

        val trackColumn = FrameLayout(this).apply {
            tag = "volume_slider_track_column"
            layoutParams = FrameLayout.LayoutParams(trackWidthPx, trackHeightPx).apply {
                gravity = (if (volumeSliderRight) Gravity.END else Gravity.START) or
                    Gravity.BOTTOM
                bottomMargin = trackBottomPx
                marginEnd = if (volumeSliderRight) {
                    dp(volumeSliderBarOffsetXDp)
                } else {
                    0
                }
                marginStart = if (!volumeSliderRight) {
                    dp(volumeSliderBarOffsetXDp)
                } else {
                    0
                }
            }
            addView(trackClip)
        }
        applyVolumeButtonPressPushToTrackColumn()

        val contentLayer = FrameLayout(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )
            clipChildren = false
            clipToPadding = false
            addView(trackColumn)
            // Stream dots are shown only outside mixer mode. Mixer mode adds the column row
            // instead.
            if (!volumeMixerModeActive()) {
                addView(buildVolumeStreamDotsRow())
            }
        }
        if (volumeMixerModeActive()) {
            contentLayer.addView(buildVolumeMixerRow(trackHeightPx))
        }
        animLayer.addView(contentLayer)
        if (volumeSliderMinimalStyle) {
            // In minimal style the content starts hidden and no pill backgrounds exist.
            contentLayer.alpha = 0f
        }
        container.addView(animLayer)
        if (volumeSliderMinimalStyle) {
            container.addView(buildVolumeButtonPressIndicator("volume_button_press_up", volumeSliderVolUpOffsetYDp, verticalPadPx))
            container.addView(buildVolumeButtonPressIndicator("volume_button_press_down", volumeSliderVolDownOffsetYDp, verticalPadPx))
        }
        volumeSliderContentView = contentLayer

        // Every newly built slider starts collapsed.
        volumeSliderExpanded = false

        // This is a one-element array so the gesture listener and the touch listener share one
        // mutable flag.
        val longPressHandled = BooleanArray(1) { false }
        val tapDetector = GestureDetector(
            this,
            object : GestureDetector.SimpleOnGestureListener() {
                // Returning true from onDown lets the detector keep receiving the gesture, which
                // it needs to report taps and long presses.
                override fun onDown(e: MotionEvent): Boolean = true
                override fun onLongPress(e: MotionEvent) {
                    // A long press during an active slider touch is ignored. Otherwise it
                    // collapses the slider, stops repeat stepping and bypasses the slider for 2.5
                    // s.
                    if (!volumeSliderTouchActive) {
                        longPressHandled[0] = true
                        stopVolumeSliderRepeat()
                        setVolumeSliderExpanded(false)
                        bypassVolumeSliderTemporarily(2500L)
                        if (hapticsEnabled) container.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                    }
                }
                override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                    // In mixer mode, a tap that misses the bar while the slider is nearly
                    // collapsed is consumed without expanding anything.
                    if (volumeMixerModeActive() && volumeSliderCurrentExpandProgress() < 0.12f && !isTouchOnVolumeSliderBar(e)) {
                        return true
                    }
                    val hitContent = isTouchOnVolumeSliderBar(e) || (!volumeSliderMinimalStyle && isTouchOnVolumeSliderOverlay(e))
                    // The slider expands only from an almost-collapsed state (progress under 0.12)
                    // and only when the tap lands on the bar or, outside minimal style, on the
                    // overlay.
                    if (volumeSliderCurrentExpandProgress() < 0.12f && hitContent) {
                        if (!volumeMixerModeActive()) {
                            setVolumeSliderFillWidthScale(1.25f, animate = true)
                        }
                        setVolumeSliderExpanded(true, animate = true)
                        updateVolumeSlider(true)
                    }
                    // Every confirmed tap restarts the auto-hide countdown, including taps that do
                    // not expand.
                    cancelVolumeSliderAutoHide()
                    scheduleVolumeSliderAutoHide()
                    return true
                }
            },
        )

        val toggleFillWidthScale = Ref.FloatRef()
        val touchBaseVolume = Ref.FloatRef()
        // The drag starts from the volume fraction measured at build time.
        touchBaseVolume.element = baseVolume
        val lastTouchY = Ref.FloatRef()
        val lastTouchX = Ref.FloatRef()
        val mixerSwipeActive = p_2()
        val activePointerId = r_2()
        val dragActive = p_2()
        val repeatActive = p_2()

        container.setOnTouchListener(
            VolumeSliderTouchListener(
                this,
                longPressHandled,
                tapDetector,
                lastTouchY,
                lastTouchX,
                mixerSwipeActive,
                activePointerId,
                dragActive,
                repeatActive,
                touchBaseVolume,
                toggleFillWidthScale,
                trackHeightPx,
            ),
        )

        return container
    }
