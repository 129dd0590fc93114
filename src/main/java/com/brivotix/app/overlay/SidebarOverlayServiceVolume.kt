package com.brivotix.app.overlay

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.KeyguardManager
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Outline
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.Region
import android.graphics.drawable.GradientDrawable
import android.media.AudioManager
import android.os.Build
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import android.view.Choreographer
import android.view.GestureDetector
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import callback.ActionCallback
import com.brivotix.app.R
import com.brivotix.app.SidePlusAccessibilityService
import com.brivotix.app.SidebarOverlayService
import compat.DisplayCutoutCompat
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

private const val VOLUME_BUTTON_PRESS_BASE_SCALE_Y = 1.28f
private const val VOLUME_BUTTON_PRESS_BOB_DELAY_MS = 120L
private const val VOLUME_BUTTON_PRESS_BOB_HEIGHT_STRETCH = 1.22f
private const val VOLUME_BUTTON_PRESS_BOB_PERIOD_MS = 900L
private const val VOLUME_BUTTON_PRESS_BOB_WIDTH_STRETCH = 1.42f
private const val VOLUME_BUTTON_PRESS_HEIGHT_DP = 84
private const val VOLUME_BUTTON_PRESS_MAX_OFFSET_DP = 196
private const val VOLUME_BUTTON_PRESS_PUSH_DP = 3
private const val VOLUME_BUTTON_PRESS_PUSH_IN_MS = 155L
private const val VOLUME_BUTTON_PRESS_PUSH_OUT_MS = 200L
private const val VOLUME_BUTTON_PRESS_SLIDE_DP = 14
private const val VOLUME_BUTTON_PRESS_SLIDE_IN_MS = 190L
private const val VOLUME_BUTTON_PRESS_SLIDE_OUT_MS = 165L
private const val VOLUME_BUTTON_PRESS_WIDTH_DP = 5
private const val VOLUME_DRAG_SLOP_DP = 14
private const val VOLUME_FILL_COLLAPSED_CORNER_DP = 4
private const val VOLUME_FILL_EXPANDED_CORNER_DP = 20
private const val VOLUME_MIXER_ICON_COLOR = "#B1B1B1"
private const val VOLUME_SLIDER_DRAG_FILL_MS = 72L
private const val VOLUME_SLIDER_FAILSAFE_HIDE_MS = 8000L
private const val VOLUME_SLIDER_IN_DURATION_MS = 180L
private const val VOLUME_SLIDER_IN_MAX_OVERSHOOT_SCALE = 1.04f
private const val VOLUME_SLIDER_IN_READY_DELAY_MS = 32L
private const val VOLUME_SLIDER_IN_REPLAY_READY_DELAY_MS = 8L
private const val VOLUME_SLIDER_IN_SETTLE_FRAMES = 1
private const val VOLUME_SLIDER_IN_START_SCALE = 0.7f
private const val VOLUME_SLIDER_LANDSCAPE_MIN_HEIGHT_DP = 200
private const val VOLUME_SLIDER_LEGACY_EDGE_SEPARATION_DP = 12
private const val VOLUME_SLIDER_MINIMAL_INTRO_COLLAPSE_MS = 200L
private const val VOLUME_SLIDER_MINIMAL_INTRO_EXPAND_MS = 220L
private const val VOLUME_SLIDER_MINIMAL_INTRO_HOLD_MS = 420L
private const val VOLUME_SLIDER_MIXER_BASE_WIDTH_DP = 130
private const val VOLUME_SLIDER_OUT_DURATION_MS = 110L
private const val VOLUME_SLIDER_REPEAT_FAILSAFE_MS = 4500L
private const val VOLUME_SLIDER_REPEAT_FILL_MS = 90L
private const val VOLUME_SLIDER_REPEAT_INITIAL_DELAY_MS = 420L
private const val VOLUME_SLIDER_REPEAT_STEP_MS = 90L
private const val VOLUME_SLIDER_TAP_FILL_MS = 130L
const val VOLUME_SLIDER_WINDOW_HEIGHT_DP = 288
private const val VOLUME_SLIDER_ZERO_EPSILON = 0.001f
private const val VOLUME_STREAM_DOT_ACTIVE = -1
private const val VOLUME_STREAM_DOT_COUNT = 3
private const val VOLUME_STREAM_DOT_INACTIVE = 0x66B0B0B0
private const val VOLUME_STREAM_SWIPE_AXIS_SLOP_DP = 10
private const val VOLUME_STREAM_SWIPE_THRESHOLD_DP = 28
private const val VOLUME_TRACK_COLLAPSED_CORNER_DP = 4
private const val VOLUME_TRACK_EXPANDED_CORNER_DP = 20

/**
 * File-level state, shared by every caller in the process rather than held per row.
 */
private var volumeMixerFillHeightAnimator: ValueAnimator? = null

/**
 * File-level state, so one copy exists for the whole process rather than one per service instance.
 */
private var volumeMixerFillWidthAnimator: ValueAnimator? = null
private var volumeMixerFillWidthKind: VolumeSliderStreamKind? = null
private const val volumeSliderCollapseDurationMs = 70L
private const val volumeSliderCollapsedTrackHDp = 140
private const val volumeSliderExpandDurationMs = 85L
private const val volumeSliderExpandedChannelMinDp = 58
private const val volumeSliderExpandedChannelYBottomVp = 119.0f
private const val volumeSliderExpandedChannelYTopVp = 46.0f
private const val volumeSliderExpandedEdgeInsetDp = 0
private const val volumeSliderExpandedTrackCenterBiasVp = 3.0f
private const val volumeSliderExpandedTrackHDp = 148
private const val volumeSliderExpandedTrackWDp = 44
private const val volumeSliderExpandedViewportH = 153.0f
private const val volumeSliderExpandedWidthDp = 56
private const val volumeSliderFillWidthAnimMs = 160L

/**
 * Shared by every call in this file. It is cancelled when expansion reaches 0.92, so a running
 * width animation cannot undo the reset there.
 */
private var volumeSliderFillWidthAnimator: ValueAnimator? = null
private const val volumeSliderFillWidthBoostScale = 1.25f
private const val volumeSliderMediaIconDp = 24
private const val volumeSliderMediaIconPadDp = 7
private const val volumeSliderMixerCornerDp = 3
private const val volumeSliderMixerExpandedChannelMinDp = 78
private const val volumeSliderMixerExpandedChannelYBottomVp = 118.0f
private const val volumeSliderMixerExpandedChannelYTopVp = 35.0f
private const val volumeSliderMixerExpandedTrackCenterBiasVp = 0.0f
private const val volumeSliderMixerExpandedTrackHDp = 168
private const val volumeSliderMixerFillActiveWDp = 14
private const val volumeSliderMixerFillIdleWDp = 10
private const val volumeSliderMixerGapDp = 13
private const val volumeSliderMixerIconDp = 16
private const val volumeSliderMixerIconPadDp = 6
private const val volumeSliderMixerTrackWDp = 6
private const val volumeSliderMixerTrailingPadDp = 10

/**
 * File-level, so one pending resync is shared by every service instance; scheduling again replaces
 * the pending one.
 */
private var volumeSliderOrientationResyncRunnable: Runnable? = null
private const val volumeSliderStreamDotDp = 5
private const val volumeSliderStreamDotGapDp = 6
private const val volumeSliderStreamDotsAboveTrackDp = 14
private val VOLUME_BUTTON_PRESS_SLIDE_IN_INTERP = PathInterpolator(0.16f, 1.0f, 0.3f, 1.0f)
private val VOLUME_BUTTON_PRESS_SLIDE_OUT_INTERP = PathInterpolator(0.33f, 0.0f, 0.2f, 1.0f)
private val volumeSliderFillTapInterpolator = PathInterpolator(0.15f, 0.9f, 0.1f, 1.0f)
private val volumeSliderCollapseInterpolator = PathInterpolator(0.4f, 0.0f, 1.0f, 1.0f)
private val volumeSliderExpandInterpolator = PathInterpolator(0.33f, 1.0f, 0.68f, 1.0f)

/**
 * The order in which mixer columns are laid out and recoloured on each progress update.
 * Order sets the tie-break in pickVolumeMixerKind: with equal distances the earlier kind wins,
 * because only a strictly smaller distance replaces the best.
 */
private val VOLUME_MIXER_KINDS = listOf(
    VolumeSliderStreamKind.CALL,
    VolumeSliderStreamKind.NOTIFICATION,
    VolumeSliderStreamKind.ALARM,
    VolumeSliderStreamKind.MEDIA,
)

/**
 * Kept equal to the fill's scaleX whenever the fill is forced back to full width.
 */
private var volumeSliderFillWidthScale = 1.0f
private const val VOLUME_PRESS_MAX_OFFSET_DP = 196
private const val VOLUME_PRESS_PEEK_OFFSET_DP = 14

/** A stream the slider or a mixer column sets, with its slider and mixer icons. */
enum class VolumeSliderStreamKind(val stream: Int, val iconRes: Int, val mixerIconRes: Int) {
    CALL(AudioManager.STREAM_VOICE_CALL, R.drawable.ic_overlay_call, R.drawable.ic_vol_mixer_call),
    NOTIFICATION(AudioManager.STREAM_NOTIFICATION, R.drawable.ic_overlay_notification, R.drawable.ic_vol_mixer_notifications),
    ALARM(AudioManager.STREAM_ALARM, R.drawable.ic_overlay_alarm, R.drawable.ic_vol_mixer_alarm),
    MEDIA(AudioManager.STREAM_MUSIC, R.drawable.ic_overlay_media, R.drawable.ic_vol_mixer_media);

    // The single slider's swipe cycles three streams (its three dots) from MEDIA.
    fun next() = VOLUME_SLIDER_CYCLE[(VOLUME_SLIDER_CYCLE.indexOf(this) + 1) % 3]
    fun prev() = VOLUME_SLIDER_CYCLE[(VOLUME_SLIDER_CYCLE.indexOf(this) + 2) % 3]
}

private val VOLUME_SLIDER_CYCLE = listOf(VolumeSliderStreamKind.MEDIA, VolumeSliderStreamKind.NOTIFICATION, VolumeSliderStreamKind.ALARM)

/** The slider window's touch listener: the gesture's state lives here between events. */
private class VolumeSliderTouchListener(
    val service: SidebarOverlayService, val touchConsumed: BooleanArray, val detector: GestureDetector,
    val downRawX: Ref.FloatRef, val downRawY: Ref.FloatRef, val startedOnTrack: Ref.BooleanRef, val gestureAxis: Ref.IntRef,
    val streamSwitched: Ref.BooleanRef, val dragCommitted: Ref.BooleanRef, val dragStartFraction: Ref.FloatRef,
    val lastRawY: Ref.FloatRef, val columnH: Int,
) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent) = service.onVolumeSliderTouch(
        touchConsumed, detector, downRawX, downRawY, startedOnTrack, gestureAxis, streamSwitched, dragCommitted,
        dragStartFraction, lastRawY, columnH, v, event,
    )
}

// Applies an expand progress value to the slider's window, track, fill,
// media icon, mixer columns and stream dots.
fun SidebarOverlayService.applyVolumeSliderExpandProgress(progress0: Float) {
        val service = this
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
        val ease = service.volumeSliderExpandEase(progress)
        val root = service.volumeSliderView as? FrameLayout ?: return
        val wm = service.volumeSliderWm
        val lp = service.volumeSliderWindowParams
        val content = service.volumeSliderContentView ?: return
        val bgCollapsed = root.findViewWithTag<ImageView>("volume_slider_bg_collapsed")
        val bgExpanded = root.findViewWithTag<ImageView>("volume_slider_bg_expanded")
        val trackColumn = content.findViewWithTag<FrameLayout>("volume_slider_track_column")
        val trackStack = content.findViewWithTag<FrameLayout>("volume_slider_track_stack")
        val fill = trackStack?.findViewWithTag<FrameLayout>("volume_slider_fill")
        var mediaIcon = if (trackStack != null && fill != null) {
            service.findVolumeSliderMediaIcon(trackStack, fill)
        } else {
            null
        }
        val track = trackStack?.findViewWithTag<View>("volume_slider_track")

        val collapsedW = service.dp(service.volumeSliderWidthDp)
        val expandedTargetW = service.dp(service.volumeSliderTargetExpandedWidthDp())
        // Linear width between the collapsed and expanded sizes. For example, 60 px collapsed, 300
        // px expanded and progress 0.5 give 180 px.
        val sliderWidthPx = Math.round(collapsedW + (expandedTargetW - collapsedW) * progress)
        val windowHeightPx = service.volumeSliderWindowHeightPx()
        val inPadY = service.volumeSliderInVerticalPadPx(windowHeightPx)
        val targetWindowWidth = service.volumeSliderOuterWindowWidthPx(sliderWidthPx)
        // The vertical pad is added above and below the panel. The panel's top margin equals one
        // pad.
        val targetWindowHeight = windowHeightPx + inPadY * 2
        val panelLayer = service.volumeSliderAnimLayer()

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
            service.applyVolumeSliderExpandedBackground(bgExpanded, sliderWidthPx)
        }
        // Scale is reset only when no in or out animation, pending first attach or ready callback
        // may be driving the panel's scale.
        if (!service.volumeSliderInAnimating &&
            !service.volumeSliderOutAnimating &&
            !service.volumeSliderFirstAttachPending &&
            service.volumeSliderInReadyRunnable == null
        ) {
            service.volumeSliderAnimLayer()?.let {
                it.scaleX = 1f
                it.scaleY = 1f
            }
        }

        val (trackBottomMarginPx, trackHeightPx) = service.volumeSliderTrackLayout(windowHeightPx, progress)
        val mixerMode = service.volumeMixerModeActive()
        val mixerRow = content.findViewWithTag<LinearLayout>("volume_mixer_row")
        // In mixer mode the single track keeps its collapsed width.
        val collapsedTrackW = service.dp(8)
        // For example, 8 dp collapsed to 44 dp expanded gives 26 dp at progress 0.5. In mixer mode
        // the width stays at 8 dp.
        val expandedTrackW = if (mixerMode) collapsedTrackW else service.dp(volumeSliderExpandedTrackWDp)
        val trackWidthPx = Math.round(collapsedTrackW + (expandedTrackW - collapsedTrackW) * progress)
        val trackCornerExpandProgress = if (mixerMode) 0f else progress
        val trackCornerPx = service.volumeTrackCornerPx(trackCornerExpandProgress)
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
                    val mixerContentHeightPx = service.volumeMixerTrackAreaHeightPx(trackHeightPx)
                    val mixerTrackWidthPx = service.dp(14)
                    // Columns are at least 16 dp wide around a 14 dp track. With these values each
                    // column is 16 dp.
                    val mixerColumnWidthPx = max(mixerTrackWidthPx, service.dp(16))
                    VOLUME_MIXER_KINDS.forEach { kind ->
                        val col = mixerRow.findViewWithTag<LinearLayout>(service.volumeMixerColumnTag(kind))
                        val colLp = col?.layoutParams as? LinearLayout.LayoutParams
                        if (col != null && colLp != null) {
                            colLp.width = mixerColumnWidthPx
                            colLp.height = trackHeightPx
                            col.clipChildren = false
                            col.clipToPadding = false
                            col.layoutParams = colLp
                        }
                        val stack = mixerRow.findViewWithTag<FrameLayout>(service.volumeMixerTrackStackTag(kind))
                        val stackLp = stack?.layoutParams as? LinearLayout.LayoutParams
                        if (stack != null && stackLp != null) {
                            stackLp.width = mixerTrackWidthPx
                            stackLp.height = mixerContentHeightPx
                            stack.clipChildren = false
                            stack.clipToPadding = false
                            stack.layoutParams = stackLp
                        }
                        mixerRow.findViewWithTag<ImageView>(service.volumeMixerIconTag(kind))?.let { icon ->
                            icon.alpha = ease
                            // Icons grow from nothing. Ease 0 gives scale 0, ease 0.5 gives about
                            // 0.455, and ease 1 gives 1.
                            val iconScale = (0.82f + ease * 0.18f) * ease
                            icon.scaleX = iconScale
                            icon.scaleY = iconScale
                        }
                        service.applyVolumeMixerIconColorForLevel(
                            mixerRow,
                            kind,
                            service.getStreamVolumeFraction(kind.stream),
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
        track?.let { trackView ->
            (trackView.layoutParams as? FrameLayout.LayoutParams)?.let { tlp ->
                tlp.width = FrameLayout.LayoutParams.MATCH_PARENT
                tlp.height = trackHeightPx
                trackView.layoutParams = tlp
                (trackView.background as? GradientDrawable)?.cornerRadius = trackCornerPx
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
            service.syncVolumeSliderMediaIconHost(
                trackStack,
                fill,
                progress,
                service.volumeSliderClassicFillHeightPx(trackHeightPx, service.currentVolumeDisplayFraction(), progress)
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
                    val gapPx = service.dp(volumeSliderStreamDotsAboveTrackDp)
                    val dotHeightPx = service.dp(volumeSliderStreamDotDp)
                    val dotsRowWidthPx = service.volumeStreamDotsRowWidthPx()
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
                    row.alpha = service.volumeSliderExpandEase(((progress - 0.42f) / 0.58f).coerceIn(0f, 1f))
                    if (showDots) {
                        service.updateVolumeStreamDots()
                    }
                }
            }
        }

        // While touched and not animating, the full slider update runs instead of the
        // progress-based fill.
        if (service.volumeSliderTouchActive) {
            if (service.volumeSliderExpandAnimating) {
                service.applyVolumeSliderFillForExpandProgress(progress)
            } else {
                service.updateVolumeSlider(false)
            }
        } else {
            service.applyVolumeSliderFillForExpandProgress(progress)
        }
        // The touchable region is left unchanged during the out-animation and during a
        // minimal-style expand animation.
        if (!service.volumeSliderOutAnimating &&
            !(service.volumeSliderExpandAnimating && service.volumeSliderMinimalStyle)
        ) {
            service.applyVolumeSliderTouchableRegion()
        }
        if (service.volumeSliderMinimalStyle) {
            service.applyVolumeButtonPressLayout()
        }
    }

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
    val track = volumeSliderContentView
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
    val track = volumeSliderContentView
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
    val content = volumeSliderContentView ?: return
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
    indicator.layoutParams = FrameLayout.LayoutParams(dp(VOLUME_BUTTON_PRESS_WIDTH_DP), dp(VOLUME_BUTTON_PRESS_HEIGHT_DP)).apply {
        gravity = (if (volumeSliderRight) Gravity.END else Gravity.START) or Gravity.TOP
        topMargin = volumeButtonPressTopMarginPx(offsetYDp, verticalPadPx)
    }
    applyVolumeButtonPressMirror(indicator)
    // Stretches the 84 dp indicator to about 107.5 dp tall around its centre pivot.
    indicator.scaleY = VOLUME_BUTTON_PRESS_BASE_SCALE_Y
    indicator.translationX = volumeButtonPressSlideOffsetPx()
    return indicator
}

/**
 * Hides the slider. A classic-style slider that is mostly expanded leaves while still expanded. An
 * expanded or expanding one collapses first and hides after the collapse. Otherwise the window
 * animates out directly.
 */
fun SidebarOverlayService.hideVolumeSliderWindow() {
    val service = this
    val volumeSliderView = service.volumeSliderView
    // With no view there is nothing to animate, so only the flags are cleared and the edge bar is
    // re-evaluated.
    if (volumeSliderView == null) {
        service.volumeSliderActive = false
        service.volumeSliderClosing = false
        service.updateEdgeBarVisibilityForVolumeSlider()
        return
    }
    // A close is already running, so cancelling timers again would change nothing.
    if (service.volumeSliderClosing) return
    service.cancelVolumeSliderAutoHide()
    service.cancelVolumeSliderFailsafeHide()
    service.cancelVolumeSliderCollapseHide()
    // While an expand animation runs, the live progress is used. A settled expanded slider counts
    // as fully open (1).
    val currentProgress = if (service.volumeSliderExpandAnimating) {
        service.volumeSliderExpandProgress
    } else if (service.volumeSliderExpanded) {
        1f
    } else {
        service.volumeSliderExpandProgress
    }
    if (!service.volumeSliderMinimalStyle && currentProgress > 0.12f && !service.volumeSliderExpandAnimating) {
        // Freeze the expanded state and let the window animate out from there.
        service.volumeSliderExpandAnimator?.cancel()
        service.volumeSliderExpandAnimator = null
        service.volumeSliderExpandAnimating = false
        // Progress is raised to at least 0.92, so the exit starts from a near-full state. For
        // example, 0.5 becomes 0.92 and 1.0 stays 1.0.
        service.volumeSliderOutFreezeProgress = currentProgress.coerceAtLeast(0.92f)
        service.volumeSliderExpanded = true
        service.volumeSliderExpandProgress = service.volumeSliderOutFreezeProgress!!
        service.applyVolumeSliderExpandProgress(service.volumeSliderOutFreezeProgress!!)
    } else if (service.volumeSliderExpanded || (service.volumeSliderExpandAnimating && service.volumeSliderExpandProgress > 0.02f)) {
        // The collapse path reads this flag and finishes the hide once the slider has collapsed.
        service.volumeSliderHideAfterCollapse = true
        service.setVolumeSliderExpanded(false, animate = true)
        return
    }
    service.hideVolumeSliderWindowCore(volumeSliderView)
}

/**
 * Starts the exit animation. A detached view cannot animate, so it is torn down directly instead.
 */
fun SidebarOverlayService.hideVolumeSliderWindowCore(v: View) {
    val service = this
    if (service.volumeSliderClosing) return
    if (!v.isAttachedToWindow) {
        service.tearDownVolumeSliderOnSleep()
        return
    }
    // The closing flag is set before the touchable region is recomputed, so the region reflects
    // the closing state.
    service.volumeSliderClosing = true
    service.applyVolumeSliderTouchableRegion()
    service.volumeSliderHideAfterCollapse = false
    service.cancelVolumeSliderInReady()
    service.cancelVolumeSliderMinimalIntro()
    service.volumeSliderFirstAttachPending = false
    service.volumeSliderPopInPlayed = false
    service.clearVolumeSliderKeyActions()
    service.volumeSliderExpandAnimator?.cancel()
    service.resetVolumeButtonPressPush()
    service.volumeButtonPressHeldRaise = null
    service.volumeSliderExpandAnimator = null
    service.volumeSliderExpandAnimating = false
    // A frozen exit keeps its expanded state visible until the out animation ends. Only an
    // unfrozen exit collapses here.
    if (service.volumeSliderOutFreezeProgress == null) {
        service.volumeSliderExpanded = false
        service.volumeSliderExpandProgress = 0f
    }
    service.volumeSliderFillAnimator?.cancel()
    service.volumeSliderFillAnimator = null
    volumeMixerFillHeightAnimator?.cancel()
    volumeMixerFillHeightAnimator = null
    service.setVolumeSliderFillWidthScale(1f, animate = false)
    service.setVolumeMixerFillWidth(null, active = false, animate = false)
    if (!service.volumeSliderMinimalStyle) {
        service.beginEdgeBarRevealForClassicVolumeDismiss()
    }
    service.animateVolumeSliderWindowOut(v) {
        // Remove the window and reset all slider state once the out animation is done.
        v.animate().cancel()
        service.volumeSliderContentView?.findViewWithTag<View>("volume_slider_fill")?.animate()?.cancel()
        (v as? FrameLayout)?.setLayerType(View.LAYER_TYPE_NONE, null)
        service.volumeSliderAnimLayer()?.let { service.demoteVolumeSliderHardwareLayer(it) }
        service.volumeSliderHardwareLayerDepth = 0
        service.lastAppliedVolumeSliderExpandProgress = -1f
        // References are cleared only if they still point at this view. A newer slider created
        // during the animation keeps its own.
        if (service.volumeSliderView === v) {
            service.volumeSliderView = null
            service.volumeSliderContentView = null
            service.volumeSliderWindowParams = null
        }
        // Removal failures are ignored. State below is still reset, so the slider never stays
        // marked active.
        try {
            (service.volumeSliderWm ?: service.windowManager)?.removeView(v)
        } catch (e: Exception) {}
        service.volumeSliderWm = null
        service.volumeSliderClosing = false
        service.volumeSliderActive = false
        service.volumeSliderTouchActive = false
        service.cancelVolumeSliderTouchFailsafeClear()
        service.volumeUiFraction = null
        service.volumeMixerDragKind = null
        service.volumeMixerDragFraction = null
        service.volumeSliderOutFreezeProgress = null
        service.volumeSliderExpanded = false
        service.volumeSliderExpandProgress = 0f
        service.volumeSliderInAnimating = false
        service.volumeSliderInAnimator = null
        service.volumeSliderOutAnimating = false
        service.volumeSliderOutAnimator = null
        service.resetVolumeSliderStreamKind()
        service.volumeSliderLastSyncedLandscapePlacement = null
        service.cancelVolumeSliderFailsafeHide()
        service.updateEdgeBarVisibilityForVolumeSlider()
    }
}

/**
 * Removes the slider at once without an out animation. Every animator and pending timer is
 * cancelled first, so none fires on a removed view.
 */
fun SidebarOverlayService.hideVolumeSliderWindowImmediately() {
    val service = this
    service.volumeSliderActive = false
    service.volumeSliderClosing = true
    service.applyVolumeSliderTouchableRegion()
    service.cancelVolumeSliderAutoHide()
    service.cancelVolumeSliderFailsafeHide()
    service.cancelVolumeSliderCollapseHide()
    service.cancelVolumeSliderInReady()
    service.cancelVolumeSliderMinimalIntro()
    service.volumeSliderFirstAttachPending = false
    service.volumeSliderPopInPlayed = false
    service.clearVolumeSliderKeyActions()
    service.volumeSliderHideAfterCollapse = false
    service.volumeSliderInAnimator?.cancel()
    service.volumeSliderInAnimating = false
    service.volumeSliderOutAnimator?.cancel()
    service.volumeSliderOutAnimating = false
    service.volumeSliderOutFreezeProgress = null
    service.volumeSliderExpandAnimator?.cancel()
    service.volumeSliderExpandAnimator = null
    service.volumeSliderFillAnimator?.cancel()
    service.volumeSliderFillAnimator = null
    val view = service.volumeSliderView
    if (view != null) {
        service.clearVolumeSliderGestureExclusion()
        view.animate().cancel()
        service.volumeSliderContentView?.animate()?.cancel()
        try {
            (service.volumeSliderWm ?: service.windowManager)?.removeView(view)
        } catch (e: Exception) {}
        (view as? FrameLayout)?.setLayerType(View.LAYER_TYPE_NONE, null)
    }
    service.volumeSliderView = null
    service.volumeSliderContentView = null
    service.volumeSliderWindowParams = null
    service.volumeSliderWm = null
    service.volumeSliderClosing = false
    service.volumeSliderActive = false
    service.volumeSliderTouchActive = false
    service.volumeUiFraction = null
    service.volumeSliderExpanded = false
    service.volumeSliderExpandAnimating = false
    service.resetVolumeSliderStreamKind()
    service.volumeSliderLastSyncedLandscapePlacement = null
    service.updateEdgeBarVisibilityForVolumeSlider()
}

private fun SidebarOverlayService.isLandscapeOrientation(): Boolean {
    val service = this
    if (service.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) return true
    val dm = service.resources.displayMetrics
    return dm.widthPixels > dm.heightPixels
}

fun SidebarOverlayService.isTouchOnVolumeSliderBar(event: MotionEvent): Boolean {
    val service = this
    val root = service.volumeSliderContentView ?: return false
    // A mixer slider that is still collapsed (progress below 0.12) gets a wider 14dp slop instead
    // of 6dp.
    val earlyMixer = service.volumeMixerModeActive() &&
        !service.volumeSliderExpanded && service.volumeSliderCurrentExpandProgress() < 0.12f
    val slop = service.dp(if (earlyMixer) 14 else 6)
    // While collapsed, the animation layer is the visible track, so it is hit-tested too.
    val useCompactTrack =
        (!service.volumeSliderMinimalStyle && !service.volumeMixerModeActive() &&
            service.volumeSliderCurrentExpandProgress() < 0.12f) ||
            earlyMixer
    if (useCompactTrack) {
        if (isTouchOnVolumeSliderBarHitView(event, slop, service.volumeSliderAnimLayer())) return true
    }

    if (isTouchOnVolumeSliderBarHitView(
            event, slop, root.findViewWithTag<View>("volume_slider_track_column")
        )) return true

    val stack = root.findViewWithTag<View>("volume_slider_track_stack")
    if (isTouchOnVolumeSliderBarHitView(event, slop, stack)) return true

    val fill = if (stack != null) {
        stack.findViewWithTag<View>("volume_slider_fill")
    } else {
        null
    }
    if (isTouchOnVolumeSliderBarHitView(event, slop, fill)) return true

    return false
}

/**
 * Screen-coordinate hit test, widened by slop on all sides. Hidden or zero-sized views never
 * match.
 */
private fun isTouchOnVolumeSliderBarHitView(event: MotionEvent, slop: Int, view: View?): Boolean {
    if (view == null || view.visibility != View.VISIBLE || view.width <= 0 || view.height <= 0) return false
    val loc = IntArray(2)
    view.getLocationOnScreen(loc)
    var left = loc[0].toFloat()
    var right = loc[0] + view.width.toFloat()
    // The fill may be scaled horizontally around its pivot; use its visible bounds.
    if (view.tag == "volume_slider_fill") {
        val fillScale = view.scaleX
        if (kotlin.math.abs(fillScale - 1f) > 0.01f) {
            // Example: width 100, pivotX 100, scaleX 0.5 gives left = x + 50 and right = x + 100.
            left = loc[0] + view.pivotX * (1f - fillScale)
            right = left + view.width * fillScale
        }
    }
    return event.rawX >= left - slop && event.rawX <= right + slop &&
        event.rawY >= loc[1] - slop && event.rawY <= loc[1] + view.height + slop
}

fun SidebarOverlayService.isTouchOnVolumeSliderOverlay(event: MotionEvent): Boolean {
    val service = this
    if (!service.volumeSliderActive && service.volumeSliderView == null) return false
    val view = service.volumeSliderView ?: return false
    // A closing or detached slider reports no hit, so touches are not claimed during the exit.
    if (!view.isAttachedToWindow || service.volumeSliderClosing) return false
    if (view.width <= 0 || view.height <= 0) return false
    val loc = IntArray(2)
    view.getLocationOnScreen(loc)
    val slop = service.dp(10)
    return event.rawX >= loc[0] - slop && event.rawX <= loc[0] + view.width + slop &&
        event.rawY >= loc[1] - slop && event.rawY <= loc[1] + view.height + slop
}

private fun isVivoFamilyDevice(): Boolean {
    val mfr = Build.MANUFACTURER.lowercase(Locale.US)
    val brand = Build.BRAND.lowercase(Locale.US)
    return mfr.contains("vivo") || brand.contains("vivo") ||
        mfr.contains("iqoo") || brand.contains("iqoo")
}

/**
 * The deadline must come from SystemClock.uptimeMillis, since both sides are compared on that
 * clock.
 */
fun SidebarOverlayService.isVolumeSliderLandscapePreviewActive(): Boolean =
    SystemClock.uptimeMillis() < volumeSliderLandscapePreviewUntilMs

// Shorter side of the display, never below one pixel.
private fun SidebarOverlayService.landscapeViewportHeightPx(): Int {
    val metrics = resources.displayMetrics
    return minOf(metrics.widthPixels, metrics.heightPixels).coerceAtLeast(1)
}

/**
 * The volume slider is always torn down. Brightness and compass are prepared only when no tool
 * dock is open.
 */
internal fun SidebarOverlayService.prepareForOemSensitiveSystemAction() {
    hideVolumeSliderWindowImmediately()
    resetVolumeSliderForSystemInterruption()
    if (isActiveToolDockOpen) return
    prepareBrightnessForOemHide()
    prepareCompassForOemHide()
}

/**
 * Returns the column under rawX in screen coordinates. Otherwise it returns the one with the
 * nearest center, e.g. columns 0..100 and 150..250 with rawX 130 give distances 80 and 70, so the
 * second wins. Returns null without the frame, the mixer row or any measured column.
 */
internal fun SidebarOverlayService.pickVolumeMixerKind(rawX: Float): VolumeSliderStreamKind? {
    val frame = volumeSliderContentView ?: return null
    val mixer = frame.findViewWithTag<LinearLayout>("volume_mixer_row")
        ?: return null
    var bestKind: VolumeSliderStreamKind? = null
    var bestDist = Float.MAX_VALUE
    for (kind in VOLUME_MIXER_KINDS) {
        val col = mixer.findViewWithTag<View>(volumeMixerColumnTag(kind)) ?: continue
        // Unmeasured columns have no screen extent, so they cannot win.
        if (col.width <= 0) continue
        val loc = IntArray(2)
        col.getLocationOnScreen(loc)
        val left = loc[0].toFloat()
        val right = left + col.width
        if (rawX in left..right) return kind
        val center = (left + right) * 0.5f
        val dist = abs(rawX - center)
        if (dist < bestDist) {
            bestDist = dist
            bestKind = kind
        }
    }
    return bestKind
}

private fun SidebarOverlayService.prepareVolumeSliderInScale(pill: View) {
    val layer = volumeSliderAnimLayerOn(pill) ?: return
    // Falls back to the computed window size when the layer has not been laid out yet, so the
    // pivot is still placed.
    val measWidth = layer.width.takeIf { it > 0 } ?: volumeSliderWindowWidthPx(0f)
    val measHeight = layer.height.takeIf { it > 0 } ?: volumeSliderWindowHeightPx()
    val (pivotX, pivotY) = volumeSliderInAnimationPivot(measWidth, measHeight)
    layer.pivotX = pivotX
    layer.pivotY = pivotY
    // The in-animation starts at 70% scale around that pivot.
    layer.scaleX = VOLUME_SLIDER_IN_START_SCALE
    layer.scaleY = VOLUME_SLIDER_IN_START_SCALE
    layer.translationX = 0f
    layer.translationY = 0f
    layer.alpha = 1f
}

private fun SidebarOverlayService.prepareVolumeSliderInSlide(pill: View) {
    val layer = volumeSliderAnimLayerOn(pill) ?: return
    val measWidth = layer.width.takeIf { it > 0 } ?: volumeSliderWindowWidthPx(0f)
    // Slides in from the docked edge: the pivot is the right edge when docked right, the left edge
    // otherwise.
    layer.pivotX = if (volumeSliderRight) measWidth.toFloat() else 0f
    layer.pivotY = (layer.height.takeIf { it > 0 } ?: volumeSliderWindowHeightPx()) / 2f
    layer.scaleX = 1f
    layer.scaleY = 1f
    layer.translationY = 0f
    layer.translationX = volumeSliderClassicSlideOffsetPx(measWidth)
    layer.alpha = 1f
}

internal fun SidebarOverlayService.promoteVolumeSliderHardwareLayer(view: View) {
    // Depth counter: only the first of nested promotions changes the layer type. Later ones just
    // count.
    if (volumeSliderHardwareLayerDepth == 0) {
        view.setLayerType(View.LAYER_TYPE_HARDWARE, null)
    }
    volumeSliderHardwareLayerDepth++
}

internal fun SidebarOverlayService.refreshVolumeSliderAppearance() {
    // No refresh while closing or animating out, so the exit motion is not disturbed.
    if (volumeSliderClosing || volumeSliderOutAnimating) return
    if (isVolumeSliderLandscapePreviewActive()) {
        if (volumeSliderView != null && volumeSliderView!!.isAttachedToWindow) {
            syncVolumeSliderWindowLayout()
            applyVolumeSliderVisualRefresh()
            return
        }
        val remaining = volumeSliderLandscapePreviewUntilMs - SystemClock.uptimeMillis()
        // Restarting the preview gives it at least 500 ms, even if its deadline has passed. For
        // example, 200 ms left becomes 500 ms.
        startVolumeSliderLandscapePreview(remaining.coerceAtLeast(500L))
        return
    }
    val view = volumeSliderView
    if (view != null && view.isAttachedToWindow) {
        // A resync rebuilds the layout, so the visual refresh is skipped this pass.
        if (volumeSliderNeedsLayoutResync()) {
            syncVolumeSliderWindowLayout()
            return
        }
        applyVolumeSliderVisualRefresh()
    }
}

internal fun SidebarOverlayService.resetVolumeSliderForSystemInterruption() {
    cancelVolumeSliderAutoHide()
    volumeSliderBypassUntilMs = 0L
    volumeSliderClosing = false
    volumeSliderActive = false
    volumeSliderTouchActive = false
    volumeUiFraction = null
    cancelVolumeButtonPressBob()
    volumeButtonPressHeldRaise = null
    // Drops a detached view first, so only an attached one reaches removeView.
    purgeOrphanedVolumeSliderIfDetached()
    val view = volumeSliderView
    if (view != null && view.isAttachedToWindow) {
        try {
            val manager = volumeSliderWm ?: windowManager
            // Removal failures are ignored. State is cleared below either way.
            manager?.removeView(view)
        } catch (_: Exception) {
        }
    }
    volumeSliderView = null
    volumeSliderContentView = null
    volumeSliderWindowParams = null
    volumeSliderWm = null
    volumeSliderFillAnimator?.cancel()
    volumeSliderFillAnimator = null
    updateEdgeBarVisibilityForVolumeSlider()
}

internal fun SidebarOverlayService.purgeOrphanedVolumeSliderIfDetached() {
    val view = volumeSliderView
    if (view == null) {
        // No view but stale flags: clear them so the edge bar stops reacting to the slider.
        if (volumeSliderActive || volumeSliderClosing) {
            volumeSliderActive = false
            volumeSliderClosing = false
            updateEdgeBarVisibilityForVolumeSlider()
        }
        return
    }
    if (!view.isAttachedToWindow) {
        volumeSliderView = null
        volumeSliderContentView = null
        volumeSliderWindowParams = null
        volumeSliderWm = null
        volumeSliderActive = false
        volumeSliderClosing = false
        volumeButtonPressHeldRaise = null
        updateEdgeBarVisibilityForVolumeSlider()
    }
}

internal fun SidebarOverlayService.resetVolumeSliderInteractionState() {
    cancelVolumeSliderInReady()
    cancelVolumeSliderMinimalIntro()
    cancelVolumeSliderTouchFailsafeClear()
    volumeSliderFirstAttachPending = false
    clearVolumeSliderKeyActions()
    volumeSliderRepeatActive = false
    volumeSliderRepeatRunnable?.let(mainHandler::removeCallbacks)
    volumeSliderRepeatRunnable = null
    volumeSliderRepeatFailsafeRunnable?.let(mainHandler::removeCallbacks)
    volumeSliderRepeatFailsafeRunnable = null
    volumeSliderTouchActive = false
    volumeSliderRepeatCount = 0
    cancelVolumeButtonPressIndicatorMotion()
    resetVolumeButtonPressPush()
    volumeButtonPressHeldRaise = null
    cancelVolumeSliderAutoHide()
    cancelVolumeSliderFailsafeHide()
    cancelVolumeMixerFillHeightAnimator()
}

private fun SidebarOverlayService.resetVolumeButtonPressIndicatorMotion(indicator: ImageView) {
    indicator.translationY = 0f
    applyVolumeButtonPressMirror(indicator)
    indicator.scaleY = VOLUME_BUTTON_PRESS_BASE_SCALE_Y
}

private fun SidebarOverlayService.resetVolumeButtonPressPush() {
    cancelVolumeButtonPressPush()
    volumeButtonPressPushPx = 0f
    val column = volumeSliderTrackColumn()
    if (column != null) {
        column.translationX = 0f
        // The push animation is over, so the hardware layer is dropped.
        column.setLayerType(View.LAYER_TYPE_NONE, null)
    }
}

internal fun SidebarOverlayService.removeVolumeSliderWindow() {
    cancelVolumeSliderOrientationResync()
    val view = volumeSliderView ?: return
    // Taken before the fields are nulled, because the view must be removed from the manager it was
    // added to.
    val wm = volumeSliderWm ?: windowManager
    volumeSliderClosing = false
    volumeSliderActive = false
    volumeSliderExpanded = false
    volumeSliderOutFreezeProgress = null
    volumeMixerDragKind = null
    volumeMixerDragFraction = null
    volumeSliderExpandAnimator?.cancel()
    volumeSliderExpandAnimator = null
    resetVolumeButtonPressPush()
    volumeButtonPressHeldRaise = null
    // Refs are cleared before removeView, so the state is reset even if removal throws.
    volumeSliderView = null
    volumeSliderContentView = null
    volumeSliderWindowParams = null
    volumeSliderWm = null
    volumeSliderLastSyncedLandscapePlacement = null
    updateEdgeBarVisibilityForVolumeSlider()
    clearVolumeSliderGestureExclusion()
    try {
        wm?.removeView(view)
    } catch (_: Exception) {
    }
    volumeSliderFillAnimator?.cancel()
    volumeSliderFillAnimator = null
}

internal fun SidebarOverlayService.resetVolumeSliderStreamKind() {
    volumeSliderStreamKind = VolumeSliderStreamKind.MEDIA
    volumeSliderStreamCyclePosition = 0
}

// On the lock screen the accessibility service's window manager is used so the slider can show above the keyguard.
private fun SidebarOverlayService.resolveVolumeSliderWindow(): Pair<WindowManager, Int>? {
    // A missing KeyguardManager counts as unlocked.
    val locked = (getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager)?.isKeyguardLocked == true
    val ax = SidePlusAccessibilityService.instance
    if (locked && ax != null) {
        (ax.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)?.let { return it to WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY }
    }
    // Falls back to the accessibility service's window manager when the service has none;
    // TYPE_PHONE is used below API 26.
    val wm = windowManager
        ?: ax?.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
        ?: return null
    val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
    } else {
        WindowManager.LayoutParams.TYPE_PHONE
    }
    return wm to type
}

internal fun SidebarOverlayService.resyncVolumeSliderForOrientationChange() {
    // Skipped while the slider is closing or animating out, so a rotation never re-lays out a
    // window that is on its way off screen.
    if (volumeSliderClosing || volumeSliderOutAnimating) return
    if (volumeSliderView?.isAttachedToWindow != true) return
    // Clearing the stored landscape placement before syncing keeps the sync from reusing the
    // placement from before the rotation.
    volumeSliderLastSyncedLandscapePlacement = null
    syncVolumeSliderWindowLayout()
    applyVolumeSliderVisualRefresh()
}

internal fun SidebarOverlayService.scheduleVolumeSliderOrientationResync() {
    volumeSliderOrientationResyncRunnable?.let { mainHandler.removeCallbacks(it) }
    // Resyncs at once and again 120 ms later; the removeCallbacks above leaves only one delayed
    // pass during rapid rotations.
    resyncVolumeSliderForOrientationChange()
    volumeSliderOrientationResyncRunnable = Runnable {
        volumeSliderOrientationResyncRunnable = null
        resyncVolumeSliderForOrientationChange()
    }
    mainHandler.postDelayed(volumeSliderOrientationResyncRunnable!!, 120L)
}

internal fun SidebarOverlayService.scheduleVolumeSliderWindowIn(pill: View, isFirstAttach: Boolean) {
    // A re-attach never replays the pop-in once it has played; only the first attach always
    // schedules one.
    if (!isFirstAttach && volumeSliderPopInPlayed) return
    cancelVolumeSliderInReady()

    val layer = volumeSliderAnimLayer()
    val layoutReady = layer != null &&
        layer.width > 0 && layer.height > 0 &&
        pill.isAttachedToWindow
    // 0 ms when the layer already has a size and the pill is attached, 32 ms on a first attach,
    // otherwise 8 ms.
    val delayMs = when {
        layoutReady -> 0L
        isFirstAttach -> VOLUME_SLIDER_IN_READY_DELAY_MS
        else -> VOLUME_SLIDER_IN_REPLAY_READY_DELAY_MS
    }
    // Minimal style keeps the pill invisible until the pop-in runs, because runPopIn is what sets
    // alpha back to 1.
    if (isFirstAttach && !layoutReady && volumeSliderMinimalStyle) {
        pill.alpha = 0f
    }

    fun runPopIn(first: Boolean) {
        // Drops a stale run when the slider view was replaced by another pill or is closing.
        if (volumeSliderView !== pill || volumeSliderClosing) return
        if (!first && volumeSliderPopInPlayed) return
        volumeSliderFirstAttachPending = false
        pill.alpha = 1f
        if (volumeSliderMinimalStyle && isFirstAttach) {
            volumeSliderAnimLayer()?.apply {
                scaleX = 1f
                scaleY = 1f
            }
            volumeSliderContentView?.alpha = 0f
            clearVolumeSliderKeyActions()
            // A null held direction starts the intro as a raise.
            startVolumeSliderMinimalIntro(volumeButtonPressHeldRaise ?: true)
            return
        }
        if (volumeSliderMinimalStyle) {
            prepareVolumeSliderInScale(pill)
        } else {
            prepareVolumeSliderInSlide(pill)
        }
        animateVolumeSliderWindowIn(pill)
    }

    volumeSliderInReadyRunnable = Runnable {
        volumeSliderInReadyRunnable = null
        if (volumeSliderView !== pill || volumeSliderClosing) return@Runnable
        val layerNow = volumeSliderAnimLayer() ?: return@Runnable
        // The layer can still be zero-sized when the runnable fires; one layout frame is waited
        // before popping in.
        if (layerNow.width <= 0 || layerNow.height <= 0) {
            waitVolumeSliderLayoutFrames(layerNow, 1) {
                runPopIn(isFirstAttach)
            }
            return@Runnable
        }
        runPopIn(isFirstAttach)
    }
    val readyRunnable = volumeSliderInReadyRunnable ?: return
    if (delayMs <= 0L) mainHandler.post(readyRunnable)
    else mainHandler.postDelayed(readyRunnable, delayMs)
}

internal fun SidebarOverlayService.setEdgeBarRevealAlphaForVolumeDismiss(alpha: Float) {
    if (volumeSliderMinimalStyle) return
    val a = alpha.coerceIn(0f, 1f)
    collapsedStrip?.alpha = a
    collapsedStripVisual?.alpha = a
}

internal fun SidebarOverlayService.scheduleVolumeSliderFailsafeHide() {
    cancelVolumeSliderFailsafeHide()
    if (volumeSliderView == null && !volumeSliderActive) return
    if (volumeMixerDockExpandedVisible()) return
    volumeSliderFailsafeHideRunnable = Runnable {
        volumeSliderFailsafeHideRunnable = null
        // Fires after 8 s only if the slider is still up and not being touched; it also stops key
        // repeat so no repeat keeps changing volume after the hide.
        if (volumeSliderView != null && volumeSliderActive && !volumeSliderTouchActive) {
            if (volumeMixerDockExpandedVisible()) return@Runnable
            volumeSliderRepeatActive = false
            volumeSliderRepeatRunnable?.let { mainHandler.removeCallbacks(it) }
            volumeSliderRepeatRunnable = null
            volumeSliderRepeatFailsafeRunnable?.let { mainHandler.removeCallbacks(it) }
            volumeSliderRepeatFailsafeRunnable = null
            volumeSliderRepeatCount = 0
            hideVolumeSliderWindow()
        }
    }
    mainHandler.postDelayed(volumeSliderFailsafeHideRunnable!!, VOLUME_SLIDER_FAILSAFE_HIDE_MS)
}

internal fun SidebarOverlayService.scheduleVolumeSliderAutoHide(delayMs: Long = 3_000L) {
    if (volumeSliderTouchActive) return
    if (volumeSliderRepeatActive) {
        // While a volume key is held the repeat continues and no hide is scheduled.
        if (SidebarOverlayService.isVolumeKeyHeld) return
        volumeSliderRepeatActive = false
        volumeSliderRepeatRunnable?.let { mainHandler.removeCallbacks(it) }
        volumeSliderRepeatRunnable = null
        volumeSliderRepeatCount = 0
    }
    val showing = volumeSliderView != null || volumeSliderActive
    if (!showing) return
    // With the mixer dock expanded there is no failsafe; while the mixer is adjusting volume, both
    // hide timers are cancelled.
    if (volumeMixerDockExpandedVisible()) {
        if (volumeMixerAdjustingVolume()) {
            cancelVolumeSliderAutoHide()
            cancelVolumeSliderFailsafeHide()
            return
        }
        ensureVolumeSliderHideRunnable()
        cancelVolumeSliderAutoHide()
        mainHandler.postDelayed(volumeSliderHideRunnable!!, delayMs)
        cancelVolumeSliderFailsafeHide()
        return
    }
    ensureVolumeSliderHideRunnable()
    cancelVolumeSliderAutoHide()
    mainHandler.postDelayed(volumeSliderHideRunnable!!, delayMs)
    scheduleVolumeSliderFailsafeHide()
}

/**
 * A SecurityException with FLAG_ALLOW_RINGER_MODES is retried once without the flag; any other
 * exception, or one from the retry, returns false.
 */
fun AudioManager.safeAdjustVolume(direction: Int, allowRingerModes: Boolean): Boolean {
    val flags = if (allowRingerModes) AudioManager.FLAG_ALLOW_RINGER_MODES else 0
    return try {
        try {
            adjustVolume(direction, flags)
            true
        } catch (e: SecurityException) {
            if (flags != 0) {
                adjustVolume(direction, 0)
                true
            } else false
        }
    } catch (e: Exception) {
        false
    }
}

fun AudioManager.safeAdjustStreamVolume(
    stream: Int,
    direction: Int,
    allowRingerModes: Boolean,
): Boolean {
    val flags = if (allowRingerModes) AudioManager.FLAG_ALLOW_RINGER_MODES else 0
    return try {
        try {
            adjustStreamVolume(stream, direction, flags)
            true
        } catch (e: SecurityException) {
            if (flags != 0) {
                adjustStreamVolume(stream, direction, 0)
                true
            } else false
        }
    } catch (e: Exception) {
        false
    }
}

fun AudioManager.safeSetStreamVolume(
    stream: Int,
    volume: Int,
    allowRingerModes: Boolean,
): Boolean {
    val flags = if (allowRingerModes) AudioManager.FLAG_ALLOW_RINGER_MODES else 0
    return try {
        try {
            setStreamVolume(stream, volume, flags)
            true
        } catch (e: SecurityException) {
            if (flags != 0) {
                setStreamVolume(stream, volume, 0)
                true
            } else false
        }
    } catch (e: Exception) {
        false
    }
}

private fun SidebarOverlayService.setFuntouchMediaVolumeViaSettings(
    audio: AudioManager,
    target: Int,
    volBefore: Int,
): Int {
    // Without settings write access nothing is changed and volBefore is returned.
    if (!hasWriteSettingsForVolume()) return volBefore
    try {
        Settings.System.putInt(contentResolver, "volume_music", target)
    } catch (e: Exception) {
    }
    val allowRingerModes = false
    try {
        audio.safeSetStreamVolume(AudioManager.STREAM_MUSIC, target, allowRingerModes)
    } catch (e: Exception) {
    }
    // If the stream level is unchanged, one adjust step is tried instead, e.g. before 5 and target
    // 8 gives a single raise.
    val settled = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
    if (settled != volBefore) return settled

    // The absolute set was ignored; nudge the stream one step towards the target instead.
    val direction = when {
        target > volBefore -> AudioManager.ADJUST_RAISE
        target < volBefore -> AudioManager.ADJUST_LOWER
        else -> return volBefore
    }
    try {
        audio.safeAdjustStreamVolume(AudioManager.STREAM_MUSIC, direction, false)
    } catch (e: Exception) {
    }
    return audio.getStreamVolume(AudioManager.STREAM_MUSIC)
}

private fun SidebarOverlayService.setStreamVolumeStep(
    audio: AudioManager,
    stream: Int,
    raise: Boolean,
): Int {
    val volBefore = audio.getStreamVolume(stream)
    // Max is at least 1 so the step target always has a nonzero range.
    val max = audio.getStreamMaxVolume(stream).coerceAtLeast(1)
    // getStreamMinVolume needs API 28; earlier versions use 0.
    val minForStream = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        audio.getStreamMinVolume(stream)
    } else {
        0
    }
    val target = volumeTargetForStep(volBefore, raise, minForStream, max)
    // At a bound the target equals volBefore and no set call is made.
    if (target == volBefore) return volBefore
    audio.safeSetStreamVolume(stream, target, false)
    return audio.getStreamVolume(stream)
}

private fun SidebarOverlayService.scheduleVolumeButtonPressBob(raise: Boolean) {
    cancelVolumeButtonPressBob()
}

/**
 * Width change on one mixer fill layer. Bottom edge stays anchored (gravity BOTTOM);
 * the fill grows horizontally from center via width only.
 * A previously highlighted stream is reset to the collapsed width first.
 */
fun SidebarOverlayService.setVolumeMixerFillWidth(
    kind: VolumeSliderStreamKind?,
    active: Boolean,
    animate: Boolean,
) {
    volumeMixerFillWidthAnimator?.cancel()
    volumeMixerFillWidthAnimator = null
    val collapsedWidth = dp(volumeSliderMixerFillIdleWDp)
    val expandedWidth = dp(volumeSliderMixerFillActiveWDp)
    val radiusScaleWidthPx = max(1f, dp(6).toFloat())
    val radiusFloorPx = dp(3).toFloat()
    val previousKind = volumeMixerFillWidthKind
    // Collapse the stream highlighted before, so at most one mixer fill is widened. This runs
    // before the null return, so passing null only clears the highlight.
    if (previousKind != null && previousKind !== kind) {
        applyVolumeMixerFillWidth(
            radiusScaleWidthPx,
            radiusFloorPx,
            previousKind,
            collapsedWidth,
        )
    }
    // Recorded before the view lookups below, so the next call collapses this stream even if this
    // call returns early.
    volumeMixerFillWidthKind = kind
    if (kind == null) {
        return
    }
    val targetWidth = if (active) expandedWidth else collapsedWidth
    if (!animate) {
        applyVolumeMixerFillWidth(radiusScaleWidthPx, radiusFloorPx, kind, targetWidth)
        return
    }
    val content = volumeSliderContentView ?: return
    val mixerRow = content.findViewWithTag<LinearLayout>("volume_mixer_row") ?: run {
        return
    }
    val kindFillTag = volumeMixerFillTag(kind)
    val fill = mixerRow.findViewWithTag<FrameLayout>(kindFillTag) ?: return
    val fillReference = fill.layoutParams as? FrameLayout.LayoutParams ?: return
    // A width below collapsedWidth, including MATCH_PARENT (-1) and WRAP_CONTENT (-2), is treated
    // as collapsedWidth.
    val startWidth = fillReference.width.takeIf { it >= collapsedWidth } ?: collapsedWidth
    if (startWidth == targetWidth) {
        applyVolumeMixerFillWidth(radiusScaleWidthPx, radiusFloorPx, kind, targetWidth)
        return
    }
    volumeMixerFillWidthAnimator = ValueAnimator.ofInt(startWidth, targetWidth).apply {
        duration = 160L
        interpolator = PathInterpolator(0.22f, 0.9f, 0.18f, 1f)
        addUpdateListener { anim ->
            applyVolumeMixerFillWidth(radiusScaleWidthPx, radiusFloorPx, kind, anim.animatedValue as Int)
        }
        start()
    }
}

/**
 * Apply rectangle width + corner radius growing from center.
 * The radius scales with the width (about half of it) and never drops below 3dp.
 */
private fun SidebarOverlayService.applyVolumeMixerFillWidth(
    radiusScaleWidthPx: Float,
    radiusFloorPx: Float,
    kind: VolumeSliderStreamKind,
    widthPx: Int,
) {
    val content = volumeSliderContentView ?: return
    val mixerRow = content.findViewWithTag<LinearLayout>("volume_mixer_row") ?: return
    val kindFillTag = volumeMixerFillTag(kind)
    val fill = mixerRow.findViewWithTag<FrameLayout>(kindFillTag) ?: return
    val lp = fill.layoutParams as? FrameLayout.LayoutParams ?: return
    lp.width = widthPx
    lp.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
    fill.layoutParams = lp
    val kindTrackTag = volumeMixerTrackStackTag(kind)
    mixerRow.findViewWithTag<View>(kindTrackTag)?.height?.takeIf { it > 0 }
    // Width times 3dp over 6dp is half the width. At density 2, a 28px fill gets a 14px radius,
    // floored at 6px (3dp).
    val radius = (widthPx * radiusFloorPx / radiusScaleWidthPx)
        .coerceAtLeast(radiusFloorPx)
    applyVolumeFillCornerRadii(fill, lp.height, radius)
}

/**
 * Expand / collapse of the volume panel.
 * Expanding uses an ease-out curve, collapsing an ease-in curve; while the minimal intro
 * is active both run with longer durations.
 */
fun SidebarOverlayService.setVolumeSliderExpanded(expanded: Boolean, animate: Boolean = true) {
    // Return only when the target is already reached. An animation in flight toward the other
    // state is reversed from its current progress.
    if (volumeSliderExpanded == expanded && !volumeSliderExpandAnimating) {
        return
    }
    val wasExpanding = volumeSliderExpanded
    val startProgress = when {
        // Resume from the live progress so a reversal does not restart from 0 or 1.
        volumeSliderExpandAnimating -> volumeSliderExpandProgress
        wasExpanding -> 1f
        else -> 0f
    }
    volumeSliderExpanded = expanded
    val endProgress = if (expanded) 1f else 0f
    // startProgress is read before this cancel because the cancelled animator's end listener still
    // runs. That listener overwrites volumeSliderExpandProgress with its own end value.
    volumeSliderExpandAnimator?.cancel()
    val content = volumeSliderView as? FrameLayout
    if (!animate) {
        volumeSliderExpandAnimating = false
        volumeSliderExpandProgress = endProgress
        content?.animate()?.cancel()
        volumeSliderAnimLayer()?.let { demoteVolumeSliderHardwareLayer(it) }
        applyVolumeSliderExpandProgress(endProgress)
        // A pending hide fires only on collapse. The flag is cleared first so it fires once.
        if (volumeSliderHideAfterCollapse && !expanded) {
            volumeSliderHideAfterCollapse = false
            content?.let { hideVolumeSliderWindowCore(it) }
        } else {
            updateVolumeSlider(false)
        }
        return
    }
    val duration = when {
        volumeSliderMinimalIntroActive && expanded -> VOLUME_SLIDER_MINIMAL_INTRO_EXPAND_MS
        volumeSliderMinimalIntroActive -> VOLUME_SLIDER_MINIMAL_INTRO_COLLAPSE_MS
        expanded -> volumeSliderExpandDurationMs
        else -> volumeSliderCollapseDurationMs
    }
    volumeSliderExpandAnimator = ValueAnimator.ofFloat(startProgress, endProgress).apply {
        this.duration = duration
        interpolator = if (expanded) volumeSliderExpandInterpolator else volumeSliderCollapseInterpolator
        addUpdateListener { anim ->
            applyVolumeSliderExpandProgress(anim.animatedValue as Float)
        }
        addListener(VolumeSliderExpandAnimatorListener(this@setVolumeSliderExpanded, content, expanded, endProgress))
        start()
    }
}

fun SidebarOverlayService.setVolumeSliderFillWidthScale(target: Float, animate: Boolean) {
    val fill = volumeSliderContentView?.findViewWithTag<FrameLayout>("volume_slider_fill") ?: return
    volumeSliderFillWidthAnimator?.cancel()
    if (!animate) {
        fill.scaleX = target
        volumeSliderFillWidthScale = target
        return
    }
    // Starts from the stored scale, not fill.scaleX. The cancel above runs the old end listener,
    // so this already holds the previous target.
    volumeSliderFillWidthAnimator = ValueAnimator.ofFloat(volumeSliderFillWidthScale, target).apply {
        duration = volumeSliderFillWidthAnimMs
        interpolator = LinearInterpolator()
        addUpdateListener { anim ->
            fill.scaleX = anim.animatedValue as Float
        }
        addListener(
            object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    volumeSliderFillWidthScale = target
                    // The touchable region is refreshed once the scale has settled.
                    applyVolumeSliderTouchableRegion()
                }
            },
        )
        start()
    }
}

private fun SidebarOverlayService.setVolumeSliderWindowNotTouchable(notTouchable: Boolean) {
    val params = volumeSliderWindowParams ?: return
    val wm = volumeSliderWm ?: return
    val view = volumeSliderView ?: return
    // updateViewLayout needs an attached view, so detached views are skipped.
    if (!view.isAttachedToWindow) {
        return
    }
    // The infix `and` binds tighter than `!=`, so this tests the masked bit. Matching state skips
    // the window update.
    val hasFlag = params.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE != 0
    if (notTouchable == hasFlag) {
        return
    }
    params.flags = if (notTouchable) {
        params.flags or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
    } else {
        params.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE.inv()
    }
    try {
        wm.updateViewLayout(view, params)
    } catch (e: Exception) {
    }
}

/** Brief vertical shake of the slider window. */
fun SidebarOverlayService.shakeVolumeSlider() {
    val target = volumeSliderView ?: return
    // Reset any running animation and transform first, so every shake starts from a neutral pose.
    target.animate().cancel()
    target.scaleX = 1f
    target.scaleY = 1f
    target.translationX = 0f
    target.translationY = 0f
    val shakePx = dp(4).toFloat()
    // 4dp amplitude decaying to 0.6 and 0.3 of it. The nine values are spread linearly over 300ms,
    // about 37ms per segment.
    ObjectAnimator.ofFloat(
        target,
        "translationY",
        0f,
        -shakePx,
        shakePx,
        -shakePx * 0.6f,
        shakePx * 0.6f,
        -shakePx * 0.3f,
        shakePx * 0.3f,
        0f,
    ).apply {
        duration = 300L
        interpolator = LinearInterpolator()
        start()
    }
}

/** True on vivo / iQOO family devices while the active stream is media. */
fun SidebarOverlayService.shouldStepMediaVolumeViaPillTouch(): Boolean {
    return isVivoFamilyDevice() && volumeSliderActiveStream() == AudioManager.STREAM_MUSIC
}

/** Shows the volume key press indicator inside the minimal-style pill. */
fun SidebarOverlayService.showVolumeButtonPress(raise: Boolean) {
    // No indicator while the minimal intro runs or before the first attach.
    if (!volumeSliderMinimalStyle || volumeSliderMinimalIntroActive || volumeSliderFirstAttachPending) {
        return
    }
    val target = volumeButtonPressIndicator(raise)
    // Same key already shown with its indicator in place: nothing to do.
    if (volumeButtonPressHeldRaise == raise && target != null &&
        kotlin.math.abs(target.translationX) < dp(2).toFloat()
    ) {
        return
    }

    // Stored before the root lookup, so a repeat of the same key takes the early return above.
    volumeButtonPressHeldRaise = raise
    cancelVolumeButtonPressIndicatorMotion()
    animatePressPushIn()

    val root = volumeButtonPressRoot() ?: return
    val offmap = volumeButtonPressSlideOffsetPx()
    val activeTag = if (raise) "volume_button_press_up" else "volume_button_press_down"
    val otherTag = if (raise) "volume_button_press_down" else "volume_button_press_up"
    val active = root.findViewWithTag<ImageView>(activeTag)
    val other = root.findViewWithTag<ImageView>(otherTag)
    other?.animate()?.cancel()
    other?.translationY = 0f
    // Park the other indicator at the slide-off offset so it slides in from there next time.
    other?.translationX = offmap

    active?.let { animatePressSlideIn(it, raise) }
}

/** Shows the slider for a system volume change and syncs it with the system volume shortly after. */
fun SidebarOverlayService.showVolumeSliderForSystemVolumeChange() {
    purgeOrphanedVolumeSliderIfDetached()
    showVolumeSliderWindow()
    mainHandler.postDelayed({ syncVolumeSliderFromSystem() }, 40L)
}

internal fun SidebarOverlayService.showVolumeSliderWindow() {
    clearStaleEdgeBarGestureState()
    if (isEdgeBarGestureBlockingVolume || SidebarOverlayService.shouldBypassVolumeKeys()) return
    hideBrightnessSliderWindowImmediately()
    purgeOrphanedVolumeSliderIfDetached()
    val v = volumeSliderView
    if (v != null && v.isAttachedToWindow) {
        cancelVolumeSliderCollapseHide()
        volumeSliderActive = true
        volumeSliderClosing = false
        volumeSliderOutAnimator?.cancel()
        volumeSliderOutAnimating = false
        stabilizeVolumeSliderForKeyAdjust()
        updateEdgeBarVisibilityForVolumeSlider()
        scheduleVolumeSliderAutoHide()
        // While a key repeat runs, only the level is refreshed. The layout resync and
        // touchable-region pass are skipped on every 90 ms step.
        if (volumeSliderRepeatActive) {
            updateVolumeSlider(animate = true)
            return
        }
        if (volumeSliderNeedsLayoutResync()) {
            syncVolumeSliderWindowLayout()
        }
        stabilizeVolumeSliderForKeyAdjust()
        updateVolumeSlider(animate = true)
        v.post {
            applyVolumeSliderTouchableRegion()
        }
        return
    }
    if (v != null) purgeOrphanedVolumeSliderIfDetached()
    volumeSliderActive = true
    updateEdgeBarVisibilityForVolumeSlider()
    volumeSliderClosing = false
    volumeSliderBypassUntilMs = 0L
    val w = dp(volumeSliderWidthDp)
    val outerH = volumeSliderWindowHeightPx()
    val pad = volumeSliderInVerticalPadPx(outerH)
    val outerW = volumeSliderOuterWindowWidthPx(w)
    val wrapH = volumeSliderOuterWindowHeightPx(outerH)
    val (wm, type) = resolveVolumeSliderWindow() ?: return
    val layoutFlags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or
        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
    val params = WindowManager.LayoutParams(
        outerW,
        wrapH,
        type,
        layoutFlags,
        PixelFormat.TRANSLUCENT
    ).apply {
        // This is only applied on API 28 (P) and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            DisplayCutoutCompat.applyLayoutInDisplayCutoutMode(this)
        }
        val (gravity, x, yCenterAligned) = volumeSliderWindowPlacement(outerH)
        this.gravity = gravity
        this.x = x
        // Shift up by the vertical pad added around the content.
        y = yCenterAligned - pad
    }
    volumeSliderWindowParams = params
    val content = buildVolumeSlider(w, outerH, pad)
    volumeSliderWm = wm
    volumeSliderPopInPlayed = false
    try {
        // Prepare the entry animation unless a touch is already in progress.
        if (!volumeSliderTouchActive) {
            if (volumeSliderMinimalStyle) {
                prepareVolumeSliderInScale(content)
            } else {
                prepareVolumeSliderInSlide(content)
            }
        }
        wm.addView(content, params)
        volumeSliderView = content
        updateEdgeBarVisibilityForVolumeSlider()
        content.post { applyVolumeSliderTouchableRegion() }
        // A touch is already on the slider, so the entry animation is dropped and every transform
        // is snapped to its resting value.
        if (volumeSliderTouchActive) {
            volumeSliderInAnimator?.cancel()
            volumeSliderInAnimating = false
            content.animate().cancel()
            content.alpha = 1f
            content.translationX = 0f
            content.translationY = 0f
            content.scaleX = 1f
            content.scaleY = 1f
            content.post { updateVolumeSlider(animate = false) }
        } else {
            volumeSliderFirstAttachPending = true
            if (volumeSliderMinimalStyle) {
                content.alpha = 0f
            } else {
                content.alpha = 1f
                applyVolumeSliderTouchableRegion()
            }
            scheduleVolumeSliderWindowIn(content, isFirstAttach = true)
        }
        // This records the placement this window was built with, so later calls can compare
        // against it.
        volumeSliderLastSyncedLandscapePlacement = useLandscapeVolumeSliderPlacement()
        scheduleVolumeSliderAutoHide()
    } catch (_: Exception) {
        // A failed addView clears the view and params, so the next call builds a new window
        // instead of reusing a half-added one.
        volumeSliderActive = false
        volumeSliderView = null
        volumeSliderContentView = null
        volumeSliderWindowParams = null
        updateEdgeBarVisibilityForVolumeSlider()
    }
}

/** Starts repeating volume steps while a volume key is held. */
internal fun SidebarOverlayService.startVolumeSliderRepeat(raise: Boolean) {
    // Earlier failsafe and step runnables are removed so a second start never runs two chains at
    // once.
    volumeSliderRepeatFailsafeRunnable?.let { mainHandler.removeCallbacks(it) }
    volumeSliderRepeatActive = true
    volumeSliderRepeatCount = 0
    cancelVolumeSliderAutoHide()
    volumeSliderRepeatRunnable?.let { mainHandler.removeCallbacks(it) }
    // Failsafe in case the key release is never seen.
    val failsafe = Runnable { stopVolumeSliderRepeat() }
    volumeSliderRepeatFailsafeRunnable = failsafe
    // The failsafe counts from the start of the hold, not from the last step. With the first step
    // at 420 ms and then one every 90 ms, at most 46 steps run (420 + 45 × 90 = 4470 ms) before it
    // stops the repeat, even if the key is still held.
    mainHandler.postDelayed(failsafe, VOLUME_SLIDER_REPEAT_FAILSAFE_MS)
    val runnable = object : Runnable {
        override fun run() {
            // Returning without reposting ends the chain, so stopping the repeat or disabling the
            // slider is enough to halt it.
            if (!volumeSliderRepeatActive || !volumeSliderEnabled) return
            if (
                volumeSliderMinimalStyle &&
                volumeSliderMinimalIntroActive &&
                (!volumeSliderExpanded || volumeSliderExpandAnimating)
            ) {
                // While the minimal intro has not finished expanding, this polls every 35 ms
                // without stepping, so no volume change happens before the slider is visible.
                mainHandler.postDelayed(this, 35L)
                return
            }
            stepVolume(raise)
            volumeSliderRepeatCount++
            mainHandler.postDelayed(this, VOLUME_SLIDER_REPEAT_STEP_MS)
        }
    }
    volumeSliderRepeatRunnable = runnable
    mainHandler.postDelayed(runnable, VOLUME_SLIDER_REPEAT_INITIAL_DELAY_MS)
}

/** Settles the slider into a static, fully visible state for a key-driven volume change. */
internal fun SidebarOverlayService.stabilizeVolumeSliderForKeyAdjust() {
    cancelVolumeSliderInReady()
    volumeSliderInAnimator?.cancel()
    volumeSliderInAnimator = null
    volumeSliderInAnimating = false

    if (volumeSliderMinimalIntroActive || volumeSliderMinimalIntroCollapseRunnable != null) {
        // Any progress above 0.02 counts as already expanding. This is read before the intro is
        // cancelled.
        val expandedVisual = volumeSliderExpanded ||
            volumeSliderExpandAnimating ||
            volumeSliderExpandProgress > 0.02f
        cancelVolumeSliderMinimalIntroCollapse()
        volumeSliderMinimalIntroActive = false
        volumeButtonPressPopInAnimator?.cancel()
        volumeButtonPressPopInAnimator = null
        // Collapse only if the intro has not started expanding and no touch is active.
        if (!volumeSliderTouchActive && !expandedVisual) {
            volumeSliderExpanded = false
            volumeSliderExpandAnimating = false
            volumeSliderExpandAnimator?.cancel()
            volumeSliderExpandAnimator = null
            volumeSliderExpandProgress = 0f
            applyVolumeSliderExpandProgress(0f)
        }
    }

    volumeSliderPopInPlayed = true
    volumeSliderAnimLayer()?.apply {
        animate().cancel()
        scaleX = 1f
        scaleY = 1f
        translationX = 0f
        translationY = 0f
        alpha = 1f
    }
    volumeSliderView?.apply {
        animate().cancel()
        alpha = 1f
        translationX = 0f
        translationY = 0f
    }
    volumeSliderContentView?.alpha = 1f
}

private fun SidebarOverlayService.startVolumeButtonPressBob(raise: Boolean) {
    cancelVolumeButtonPressBob()
}

/** Plays the minimal-style intro: pops in the pressed button glyph, then expands the slider. */
internal fun SidebarOverlayService.startVolumeSliderMinimalIntro(raise: Boolean) {
    if (!volumeSliderMinimalStyle || volumeSliderView == null) return
    cancelVolumeSliderMinimalIntro()
    volumeSliderMinimalIntroActive = true
    volumeButtonPressHeldRaise = raise
    volumeSliderContentView?.alpha = 0f
    volumeSliderAnimLayer()?.apply {
        scaleX = 1f
        scaleY = 1f
    }
    val root = volumeButtonPressRoot()
    val activeTag = if (raise) {
        "volume_button_press_up"
    } else {
        "volume_button_press_down"
    }
    val idleTag = if (raise) {
        "volume_button_press_down"
    } else {
        "volume_button_press_up"
    }
    // If either the press root or the active glyph is missing, the intro is abandoned with the
    // content left at alpha 0.
    val activeGlyph = root?.findViewWithTag<ImageView>(activeTag) ?: return
    val idleGlyph = root.findViewWithTag<ImageView?>(idleTag)
    val slidePx = volumeButtonPressSlideOffsetPx()
    idleGlyph?.animate()?.cancel()
    idleGlyph?.translationY = 0f
    // Reset the idle glyph and offset it horizontally by the slide distance.
    idleGlyph?.translationX = slidePx
    animateVolumeButtonPressPopIn(activeGlyph) {
        // This runs after the pop-in animation, so the slider may have closed or the intro been
        // cancelled meanwhile.
        if (!volumeSliderMinimalIntroActive || volumeSliderView == null || volumeSliderClosing) return@animateVolumeButtonPressPopIn
        val content = volumeSliderContentView ?: return@animateVolumeButtonPressPopIn
        // Content is revealed and expanded only after one layout frame, so the expansion starts
        // from a measured view.
        waitVolumeSliderLayoutFrames(content, 1) {
            if (!volumeSliderMinimalIntroActive || volumeSliderView == null || volumeSliderClosing) return@waitVolumeSliderLayoutFrames
            content.alpha = 1f
            setVolumeSliderExpanded(true, true)
        }
    }
}

/** Shows the volume slider for a clamped duration, then hides it. */
internal fun SidebarOverlayService.startVolumeSliderPreview(durationMs: Long) {
    // For example, 500 becomes 1000 and 20000 becomes 15000.
    val hold = durationMs.coerceIn(1000L, 15000L)
    cancelVolumeSliderLandscapePreviewEnd()
    // A zero deadline marks this preview as not a landscape preview.
    volumeSliderLandscapePreviewUntilMs = 0L
    if (!SidebarOverlayService.isVolumeSliderEnabled(applicationContext)) {
        hideVolumeSliderWindow()
        return
    }
    loadAppearanceFromPrefs()
    showVolumeSliderWindow()
    // Auto-hide is cancelled so only the preview's own timer hides the slider.
    cancelVolumeSliderAutoHide()
    val endRunnable = Runnable {
        // The reference is cleared first so a later cancel does not act on a runnable that has
        // already fired.
        volumeSliderLandscapePreviewEndRunnable = null
        hideVolumeSliderWindow()
    }
    volumeSliderLandscapePreviewEndRunnable = endRunnable
    mainHandler.postDelayed(endRunnable, hold)
}

/**
 * Shows the volume slider in landscape-preview mode until the clamped duration elapses,
 * then ends the preview and hides the slider.
 */
internal fun SidebarOverlayService.startVolumeSliderLandscapePreview(durationMs: Long) {
    val hold = durationMs.coerceIn(1000L, 15000L)
    cancelVolumeSliderLandscapePreviewEnd()
    // The deadline uses uptime and is set before the enabled check.
    volumeSliderLandscapePreviewUntilMs = SystemClock.uptimeMillis() + hold
    if (!SidebarOverlayService.isVolumeSliderEnabled(applicationContext)) {
        endVolumeSliderLandscapePreview()
        return
    }
    loadAppearanceFromPrefs()
    showVolumeSliderWindow()
    cancelVolumeSliderAutoHide()
    val endRunnable = Runnable {
        volumeSliderLandscapePreviewEndRunnable = null
        endVolumeSliderLandscapePreview()
        hideVolumeSliderWindow()
    }
    volumeSliderLandscapePreviewEndRunnable = endRunnable
    mainHandler.postDelayed(endRunnable, hold)
}

/** Repeat fail-safe: ends an active repeat that was never stopped by a key release. */
private fun SidebarOverlayService.startVolumeSliderRepeatLambda() {
    // Cleared first because this runnable is the one now running; if the repeat was already
    // stopped, nothing else needs undoing.
    volumeSliderRepeatFailsafeRunnable = null
    if (!volumeSliderRepeatActive) return
    volumeSliderRepeatActive = false
    volumeSliderRepeatRunnable?.let { mainHandler.removeCallbacks(it) }
    volumeSliderRepeatRunnable = null
    volumeSliderRepeatCount = 0
    hideVolumeButtonPress()
    scheduleVolumeSliderAutoHide()
}

private fun SidebarOverlayService.stepFuntouchMediaVolume(
    am: AudioManager,
    raise: Boolean,
    volBefore: Int,
): Int {
    // Kept at least 1 so the step target always has a nonzero upper bound.
    val maxVol = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
    // getStreamMinVolume exists only from API 28; older releases take 0 as the minimum.
    val minVol =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            am.getStreamMinVolume(AudioManager.STREAM_MUSIC)
        } else {
            0
        }
    val target = volumeTargetForStep(volBefore, raise, minVol, maxVol)
    // Already at the bound, so no write is attempted and the caller sees no change.
    if (target == volBefore) return volBefore

    if (hasWriteSettingsForVolume()) {
        val afterSettings = setFuntouchMediaVolumeViaSettings(am, target, volBefore)
        // An unchanged result from the settings path falls through to the stream-delta and
        // pill-dispatch attempts.
        if (afterSettings != volBefore) return afterSettings
    }

    volumeSliderTouchActive = true
    try {
        if (applyStreamVolumeDelta(raise)) {
            return am.getStreamVolume(AudioManager.STREAM_MUSIC)
        }
    } finally {
        // Cleared in finally so the flag stays true only during the delta call, even if that call
        // throws.
        volumeSliderTouchActive = false
    }
    if (dispatchPillVolumeStep(raise)) {
        return am.getStreamVolume(AudioManager.STREAM_MUSIC)
    }
    return volBefore
}

internal fun SidebarOverlayService.stepVolume(raise: Boolean) {
    // Read before stepping; a press in the same direction as the held one skips the tick haptic
    // below, and a null held value never matches.
    val alreadyHolding = volumeButtonPressHeldRaise == raise
    val am = getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
    if (volumeMixerDockExpandedVisible()) {
        cancelVolumeSliderAutoHide()
        cancelVolumeSliderFailsafeHide()
    }
    val stream = volumeSliderActiveStream()
    val before = am.getStreamVolume(stream)
    val dir = if (raise) AudioManager.ADJUST_RAISE else AudioManager.ADJUST_LOWER
    var after = if (stream == AudioManager.STREAM_MUSIC && isVivoFamilyDevice()) {
        stepFuntouchMediaVolume(am, raise, before)
    } else {
        setStreamVolumeStep(am, stream, raise)
    }
    // Fallbacks when the direct step did not change the volume.
    if (after == before && !(stream == AudioManager.STREAM_MUSIC && isVivoFamilyDevice())) {
        am.safeAdjustStreamVolume(stream, dir, false)
        after = am.getStreamVolume(stream)
    }
    if (after == before && !(stream == AudioManager.STREAM_MUSIC && isVivoFamilyDevice())) {
        am.safeAdjustVolume(dir, false)
        after = am.getStreamVolume(stream)
    }
    if (after == before) {
        if (isVivoFamilyDevice()) {
            SidePlusAccessibilityService.stepVolumeHeldIfNeeded(raise)
        }
        after = am.getStreamVolume(stream)
    }
    volumeUiFraction = null
    val changed = after != before
    if (changed) playDockVolumeStepSfx(raise)
    updateVolumeSlider(changed)
    // Counts as a limit only when nothing changed; the lower bound checked here is 0.
    val atLimit =
        after == before &&
            (after >= am.getStreamMaxVolume(stream) || after <= 0)
    // Boundary feedback fires at most once per 600 ms window: a limit hit at uptime 1000 blocks
    // further feedback until uptime passes 1600.
    val hitLimitFeedback =
        atLimit && SystemClock.uptimeMillis() > volumeBoundaryHapticUntilMs
    if (hitLimitFeedback) {
        volumeBoundaryHapticUntilMs = SystemClock.uptimeMillis() + 600L
        vibrateDevice()
        if (hapticsEnabled) {
            // REJECT exists only from API 30; older releases use LONG_PRESS instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                volumeSliderView?.performHapticFeedback(HapticFeedbackConstants.REJECT)
            } else {
                volumeSliderView?.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            }
        }
        shakeVolumeSlider()
    } else if (!alreadyHolding && hapticsEnabled) {
        volumeSliderView?.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
    }
    scheduleVolumeSliderAutoHide()
    SidePlusAccessibilityService.scheduleDismissSystemVolumePanel()
}

internal fun SidebarOverlayService.stopVolumeSliderPreview() {
    cancelVolumeSliderLandscapePreviewEnd()
    hideVolumeSliderWindow()
}

internal fun SidebarOverlayService.stopVolumeSliderRepeat() {
    volumeSliderRepeatActive = false
    volumeSliderRepeatRunnable?.let { mainHandler.removeCallbacks(it) }
    volumeSliderRepeatRunnable = null
    volumeSliderRepeatFailsafeRunnable?.let { mainHandler.removeCallbacks(it) }
    volumeSliderRepeatFailsafeRunnable = null
    volumeSliderRepeatCount = 0
    if (!volumeSliderMinimalIntroActive) hideVolumeButtonPress()
    scheduleVolumeSliderAutoHide()
}

internal fun SidebarOverlayService.switchVolumeSliderStream(forward: Boolean) {
    if (volumeMixerModeActive()) return
    volumeSliderStreamCyclePosition += if (forward) 1 else -1
    volumeSliderStreamKind =
        if (forward) volumeSliderStreamKind.next() else volumeSliderStreamKind.prev()
    applyVolumeSliderStreamIcon()
    updateVolumeStreamDots()
    updateVolumeSlider(animate = true)
    cancelVolumeSliderAutoHide()
    scheduleVolumeSliderAutoHide()
}

internal fun SidebarOverlayService.syncVolumeSliderFromSystem() {
    volumeUiFraction = null
    // Keeps re-posting every 60 ms until neither the in nor the out animation is running.
    if (volumeSliderInAnimating || volumeSliderOutAnimating) {
        // Retry once the in/out animation has had time to finish.
        mainHandler.postDelayed(
            { syncVolumeSliderFromSystem() },
            60L,
        )
        return
    }
    updateVolumeSlider(animate = true)
    scheduleVolumeSliderAutoHide()
}

internal fun SidebarOverlayService.syncVolumeSliderMediaIconHost(
    trackStack: FrameLayout?,
    fillView: FrameLayout?,
    expandT: Float,
    fillHeightPx: Int,
) {
    if (volumeMixerModeActive()) return
    if (trackStack == null || fillView == null) return
    val icon = findVolumeSliderMediaIcon(trackStack, fillView) ?: return
    // With no visible fill on an expanded slider the icon sits on the track, tinted white.
    val iconOnTrack = fillHeightPx <= 0 && expandT > 0.32f
    val targetHost: FrameLayout = if (iconOnTrack) trackStack else fillView
    // Reparents only on a host change; the icon is removed from its old parent before being added,
    // since a view with a parent cannot be added elsewhere.
    if (icon.parent !== targetHost) {
        (icon.parent as? ViewGroup)?.removeView(icon)
        targetHost.addView(icon, volumeSliderMediaIconLayoutParams())
    }
    if (iconOnTrack) {
        icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
    } else {
        icon.clearColorFilter()
    }
}

internal fun SidebarOverlayService.syncVolumeSliderWindowLayout() {
    val lp = volumeSliderWindowParams ?: return
    val wm = volumeSliderWm ?: return
    val hostView = volumeSliderView as? FrameLayout ?: return
    // The expand animation is stopped so the layout below uses one fixed progress value.
    volumeSliderExpandAnimator?.cancel()
    volumeSliderExpandAnimator = null
    volumeSliderExpandAnimating = false
    val expandT = volumeSliderCurrentExpandProgress()
    volumeSliderExpandProgress = expandT
    val contentH = volumeSliderWindowHeightPx()
    val contentW = volumeSliderWindowWidthPx(expandT)
    val verticalPad = volumeSliderInVerticalPadPx(contentH)
    val winW = volumeSliderOuterWindowWidthPx(contentW)
    val winH = volumeSliderOuterWindowHeightPx(contentH)
    lp.width = winW
    lp.height = winH
    val (gravity, x, y) = volumeSliderWindowPlacement(contentH)
    lp.gravity = gravity
    lp.x = x
    // The window is taller than the content by the pad, and the content sits at topMargin =
    // verticalPad, so shifting y up by the pad keeps the content at the placement y.
    lp.y = y - verticalPad
    val introSettled = !volumeSliderInAnimating && !volumeSliderOutAnimating
    // Transforms are reset only when no in/out animation is running, so a running one is not cut
    // short.
    if (introSettled) {
        hostView.animate().cancel()
        volumeSliderAnimLayer()?.animate()?.cancel()
        hostView.translationX = 0f
        hostView.translationY = 0f
        volumeSliderAnimLayer()?.apply {
            translationX = 0f
            translationY = 0f
            scaleX = 1f
            scaleY = 1f
        }
    }
    hostView.layoutParams = FrameLayout.LayoutParams(winW, winH)
    volumeSliderAnimLayer()?.let { anim ->
        val lpFl = anim.layoutParams as? FrameLayout.LayoutParams
        if (lpFl != null) {
            lpFl.width = contentW
            lpFl.topMargin = verticalPad
            lpFl.gravity = (if (volumeSliderRight) Gravity.END else Gravity.START) or Gravity.TOP
            anim.layoutParams = lpFl
        }
    }
    // If the window update throws, the progress, slider and touch region are left unapplied.
    try {
        wm.updateViewLayout(hostView, lp)
    } catch (_: Exception) {
        return
    }
    applyVolumeSliderExpandProgress(expandT)
    updateVolumeSlider(animate = false)
    applyVolumeSliderTouchableRegion()
    volumeSliderLastSyncedLandscapePlacement = useLandscapeVolumeSliderPlacement()
}

internal fun SidebarOverlayService.tearDownVolumeSliderOnSleep() {
    stopVolumeSliderRepeat()
    cancelVolumeSliderAutoHide()
    cancelVolumeSliderFailsafeHide()
    cancelVolumeSliderCollapseHide()
    volumeSliderExpandAnimator?.cancel()
    volumeSliderExpandAnimator = null
    volumeSliderFillAnimator?.cancel()
    volumeSliderFillAnimator = null
    cancelVolumeButtonPressIndicatorMotion()
    resetVolumeButtonPressPush()
    // Cleared so the first press after waking counts as a fresh press.
    volumeButtonPressHeldRaise = null
    hideVolumeSliderWindowImmediately()
}

/** Adds the visible view's bounds, in [root] coordinates and grown by [slopPx], to [region]. */
private fun unionVolumeViewBoundsToRegion(
    root: ViewGroup,
    view: View,
    region: Region,
    slopPx: Int = 0,
) {
    if (view.visibility != View.VISIBLE) return
    val r = Rect()
    view.getDrawingRect(r)
    // view must be a descendant of root, or this call throws.
    root.offsetDescendantRectToMyCoords(view, r)
    if (slopPx > 0) {
        // A negative inset grows the rect: slop 8 turns a 100×40 rect into 116×56.
        r.inset(-slopPx, -slopPx)
    }
    region.op(r, Region.Op.UNION)
}

internal fun SidebarOverlayService.updateEdgeBarVisibilityForVolumeSlider() {
    val strip = collapsedStrip ?: return
    // The strip is left untouched while the sidebar is expanded or mid-transition.
    if (expanded || expandedTransitioning) return
    val sliderVisible = volumeSliderActive && volumeSliderView?.isAttachedToWindow == true && !volumeSliderClosing
    val visual = collapsedStripVisual

    if (sliderVisible) {
        strip.animate().cancel()
        // In minimal style the strip stays visible but cannot be touched. Otherwise it is hidden
        // outright.
        if (volumeSliderMinimalStyle) {
            strip.visibility = View.VISIBLE
            strip.alpha = 1f
            strip.translationX = 0f
            strip.scaleX = 1f
            strip.scaleY = 1f
            strip.isEnabled = false
            strip.isClickable = false
            strip.setOnTouchListener(null)
            visual?.isClickable = false
            visual?.setOnTouchListener(null)
        } else {
            strip.visibility = View.INVISIBLE
            strip.alpha = 0f
            strip.isEnabled = false
            strip.isClickable = false
            strip.setOnTouchListener(null)
            visual?.alpha = 0f
            visual?.isClickable = false
            visual?.setOnTouchListener(null)
        }
    } else if (strip.visibility != View.VISIBLE || strip.alpha < 0.5f || !strip.isEnabled) {
        strip.animate().cancel()
        strip.visibility = View.VISIBLE
        strip.alpha = 1f
        strip.translationX = 0f
        strip.scaleX = 1f
        strip.scaleY = 1f
        strip.isEnabled = true
        strip.isClickable = true
        strip.alpha = 1f
        overlayTouchListener?.let { strip.setOnTouchListener(it) }
        visual?.apply {
            isClickable = true
            alpha = 1f
            setOnTouchListener(overlayTouchListener)
        }
        ensureCollapsedStripTouchHandling()
        overlayRoot?.post { applyCollapsedGestureExclusion() }
    }
    // The morph layout is reapplied only once the morph exceeds 0.05.
    if (mindfulFeedMorph > 0.05f) {
        applyCollapsedHandleMorphLayout()
        attachFeedFlagsOverlay()
    }
    // Touches pass through the overlay only while a minimal-style slider is showing.
    applyOverlayTouchPassThroughForVolumeSlider(sliderVisible && volumeSliderMinimalStyle)
    // Posted so the touchable region is computed after the slider lays out.
    volumeSliderView?.post { applyVolumeSliderTouchableRegion() }
}

private fun SidebarOverlayService.updateVolumeButtonPressIndicatorLayout(indicator: ImageView, offsetYDp: Int) {
    val lp = indicator.layoutParams as? FrameLayout.LayoutParams ?: return
    lp.topMargin = volumeButtonPressTopMarginPx(offsetYDp)
    lp.gravity = Gravity.TOP or if (volumeSliderRight) Gravity.END else Gravity.START
    lp.marginStart = 0
    lp.marginEnd = 0
    indicator.layoutParams = lp
    applyVolumeButtonPressMirror(indicator)
    indicator.scaleY = VOLUME_BUTTON_PRESS_BASE_SCALE_Y
    indicator.clearColorFilter()
}

internal fun SidebarOverlayService.updateVolumeMixerFills(animate: Boolean = true) {
    if (!volumeMixerModeActive()) return
    val contentFrame = volumeSliderContentView ?: return
    val row = contentFrame.findViewWithTag<LinearLayout>("volume_mixer_row") ?: return
    val expandT = volumeSliderCurrentExpandProgress()
    // Prefer the measured track height; fall back to the computed layout before the first layout pass.
    val barH = row.findViewWithTag<View>(volumeMixerTrackStackTag(VOLUME_MIXER_KINDS.first()))
        ?.takeIf { it.height > dp(8) }?.height
        ?: volumeMixerTrackAreaHeightPx(volumeSliderTrackLayout(volumeSliderWindowHeightPx(), expandT).second)
    for (kind in VOLUME_MIXER_KINDS) {
        // The dragged stream shows the live drag fraction, falling back to its stream volume when
        // there is none.
        val frac = if (kind == volumeMixerDragKind) {
            volumeMixerDragFraction ?: getStreamVolumeFraction(kind.stream)
        } else {
            getStreamVolumeFraction(kind.stream)
        }
        applyVolumeMixerFill(
            kind,
            frac,
            barH,
            expandT,
            animate = animate && (!volumeSliderRepeatActive || kind == VolumeSliderStreamKind.MEDIA)
        )
        applyVolumeMixerIconColorForLevel(row, kind, frac, expandT)
    }
}

internal fun SidebarOverlayService.updateVolumeSlider(animate: Boolean = true) {
    if (volumeSliderView == null) return
    (getSystemService(Context.AUDIO_SERVICE) as? AudioManager) ?: return
    val expandT = volumeSliderCurrentExpandProgress()
    // Mixer chrome appears once expansion passes 0.08, so the classic fill and the mixer bars
    // overlap between 0.08 and 0.85.
    val useMixerChrome = volumeMixerModeActive() && expandT > 0.08f
    // The classic fill is only hidden once the mixer is almost fully expanded.
    if (!(useMixerChrome && expandT > 0.85f)) {
        val frac = currentVolumeDisplayFraction()
        val contentFrame = volumeSliderContentView ?: return
        val trackStack = contentFrame.findViewWithTag<FrameLayout>("volume_slider_track_stack") ?: return
        val fill = trackStack.findViewWithTag<FrameLayout>("volume_slider_fill") ?: return
        val fillLp = fill.layoutParams as? FrameLayout.LayoutParams ?: return
        val h = volumeSliderEffectiveTrackHeightPx(trackStack)
        val fillH = volumeSliderClassicFillHeightPx(h, frac, expandT)

        applyVolumeFillBarVisibility(fill, fillH)

        val cornerR = volumeFillCornerPx(expandT)
        // The fill jumps directly while touched, during the expand animation, or during the entry
        // animation.
        val shouldAnimateFill = animate &&
            !volumeSliderTouchActive &&
            !volumeSliderExpandAnimating &&
            (!volumeSliderInAnimating || volumeSliderTouchActive)

        if (shouldAnimateFill) {
            // Repeat presses get a shorter animation so the fill keeps pace with the key.
            val durationMs = if (volumeSliderRepeatActive) VOLUME_SLIDER_REPEAT_FILL_MS else VOLUME_SLIDER_TAP_FILL_MS
            animateVolumeSliderFill(
                fill,
                fillLp,
                fillH,
                h,
                cornerR,
                animate = true,
                durationMs = durationMs,
                trackStack = trackStack,
                expandT = expandT
            )
        } else {
            volumeSliderFillAnimator?.cancel()
            fillLp.height = fillH
            fill.layoutParams = fillLp
            applyVolumeFillCornerRadii(fill, fillH, cornerR)
            applyVolumeFillBarVisibility(fill, fillH)
            syncVolumeSliderMediaIconHost(trackStack, fill, expandT, fillH)
        }
        syncVolumeSliderMediaIconHost(trackStack, fill, expandT, fillH)
    }

    if (useMixerChrome) {
        updateVolumeMixerFills(
            animate = !volumeSliderTouchActive && !volumeSliderExpandAnimating &&
                (animate || volumeSliderRepeatActive || SidebarOverlayService.isVolumeKeyHeld)
        )
    }
}

internal fun SidebarOverlayService.updateVolumeSliderPositionIfShowing() {
    val view = volumeSliderView ?: return
    if (!view.isAttachedToWindow) return
    if (!volumeSliderNeedsLayoutResync()) return
    syncVolumeSliderWindowLayout()
}

internal fun SidebarOverlayService.updateVolumeStreamDots(swipeDx: Float? = null, swipeThresholdPx: Float = dp(VOLUME_STREAM_SWIPE_THRESHOLD_DP).toFloat()) {
    // Stream dots exist only outside mixer mode.
    if (volumeMixerModeActive()) return
    val contentFrame = volumeSliderContentView ?: return
    val dotsRow = contentFrame.findViewWithTag<LinearLayout>("volume_slider_stream_dots") ?: return
    val activeIdx = volumeStreamActiveDotIndex()
    val swipeBlend: Float
    val adjacentIdx: Int
    if (swipeDx != null && abs(swipeDx) > 0f) {
        // Progress runs from 0 at no swipe to 1 at the threshold, then is eased by smoothstep: a
        // 7px swipe against 28px gives t=0.25 and a blend of 0.0625*2.5≈0.156. The divisor is at
        // least 1 so a zero threshold cannot divide by zero.
        val t = (abs(swipeDx) / swipeThresholdPx.coerceAtLeast(1f)).coerceIn(0f, 1f)
        // Smoothstep easing of the swipe progress.
        swipeBlend = t * t * (3f - 2f * t)
        val towardForward = volumeStreamSwipeAdvancesForward(swipeDx)
        adjacentIdx = volumeStreamDotIndexForStep(
            if (towardForward) volumeSliderStreamCyclePosition + 1 else volumeSliderStreamCyclePosition - 1
        )
    } else {
        swipeBlend = 0f
        adjacentIdx = activeIdx
    }
    val inactiveColor = VOLUME_STREAM_DOT_INACTIVE
    val activeColor = VOLUME_STREAM_DOT_ACTIVE
    // There are always three dots, and any dot that cannot be found is skipped.
    for (i in 0 until VOLUME_STREAM_DOT_COUNT) {
        val dot = dotsRow.findViewWithTag<View>("volume_stream_dot_$i") ?: continue
        val weight = when {
            // The active dot fades by the same amount the adjacent dot gains, so the two weights
            // always sum to 1. If the step lands back on the active index, that dot stays at full
            // weight.
            i == activeIdx -> if (swipeBlend == 0f || activeIdx == adjacentIdx) 1f else 1f - swipeBlend
            i == adjacentIdx && activeIdx != adjacentIdx -> swipeBlend
            else -> 0f
        }
        val color = blendStreamDotColors(inactiveColor, activeColor, weight)
        (dot.background as? GradientDrawable)?.setColor(color)
        // The scale runs from 1.0 for weight 0 up to 1.3 for a fully active dot.
        val scale = 1f + weight * 0.30f
        dot.scaleX = scale
        dot.scaleY = scale
    }
}

private fun SidebarOverlayService.useLandscapeVolumeSliderPlacement(): Boolean =
    isLandscapeOrientation() || isVolumeSliderLandscapePreviewActive()

internal fun SidebarOverlayService.vibrateDevice() {
    if (!hapticsEnabled) return
    // Vibration failures are swallowed so haptics can never break the overlay.
    try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From S onward the default vibrator comes from VibratorManager. From O the effect API
            // is used, and earlier releases fall back to a 40 ms pulse.
            val vm = getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager ?: return
            vm.defaultVibrator?.vibrate(VibrationEffect.createOneShot(40L, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION")
            val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(40L, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(40)
            }
        }
    } catch (_: Exception) {
    }
}

private fun SidebarOverlayService.volumeButtonPressIndicator(raise: Boolean): ImageView? {
    val root = volumeButtonPressRoot() ?: return null
    val tag = if (raise) "volume_button_press_up" else "volume_button_press_down"
    return root.findViewWithTag(tag)
}

private fun SidebarOverlayService.volumeButtonPressRoot(): FrameLayout? =
    volumeSliderView as? FrameLayout

private fun SidebarOverlayService.volumeSliderOuterWindowHeightPx(contentH: Int): Int =
    volumeSliderInVerticalPadPx(contentH) * 2 + contentH

internal fun SidebarOverlayService.volumeSliderOuterWindowWidthPx(contentW: Int): Int =
    contentW + volumeSliderInHorizontalPadPx(contentW)

internal fun SidebarOverlayService.volumeSliderTargetExpandedWidthDp(): Int =
    if (volumeMixerModeActive()) volumeSliderMixerExpandedWidthDp() else volumeSliderExpandedWidthDp

private fun SidebarOverlayService.volumeSliderTrackColumn(): FrameLayout? =
    volumeSliderContentView?.findViewWithTag<FrameLayout>("volume_slider_track_column")

/** Returns the track column's bottom margin and the channel height, interpolated by [expandProgress]. */
fun SidebarOverlayService.volumeSliderTrackLayout(
    sliderH: Int,
    expandProgress: Float,
    mixer: Boolean = volumeMixerModeActive()
): Pair<Int, Int> {
    val minChannelH = dp(volumeSliderCollapsedTrackHDp)
    val expandedChannelH = volumeSliderExpandedChannelHeightPx(sliderH, mixer)
    val maxChannelH = dp(if (mixer) volumeSliderMixerExpandedTrackHDp else volumeSliderExpandedTrackHDp)
    val targetChannelH = expandedChannelH.coerceAtMost(maxChannelH)
    val targetBottom = volumeSliderExpandedColumnBottomPx(sliderH, targetChannelH, mixer)
    // At progress 0 the channel is 140dp and vertically centred. At progress 1 it is capped at
    // 168dp in mixer mode, otherwise 148dp.
    val channelH = (minChannelH + (targetChannelH - minChannelH) * expandProgress).roundToInt()
    val collapsedBottom = (sliderH - minChannelH) / 2
    val columnBottom = (collapsedBottom + (targetBottom - collapsedBottom) * expandProgress).roundToInt()
    return columnBottom to channelH
}

fun SidebarOverlayService.volumeSliderVpYToBottomMarginPx(pillH: Int, yVp: Float): Int =
    (((volumeSliderExpandedViewportH - yVp) / volumeSliderExpandedViewportH) * pillH).roundToInt()

fun SidebarOverlayService.volumeSliderWindowHeightPx(): Int {
    val nominal = dp(VOLUME_SLIDER_WINDOW_HEIGHT_DP)
    if (!useLandscapeVolumeSliderPlacement()) return nominal
    val viewportH = landscapeViewportHeightPx()
    // The height stays 20dp below the viewport but never drops below 200dp.
    return min(nominal, viewportH - dp(20)).coerceAtLeast(dp(VOLUME_SLIDER_LANDSCAPE_MIN_HEIGHT_DP))
}

/** Returns the window gravity, x offset and y offset for the volume slider window. */
fun SidebarOverlayService.volumeSliderWindowPlacement(sliderH: Int): Triple<Int, Int, Int> {
    val horizontalGravity = if (volumeSliderRight) Gravity.RIGHT else Gravity.LEFT
    if (useLandscapeVolumeSliderPlacement()) {
        val freeH = landscapeViewportHeightPx() - sliderH
        // freeH is negative when the slider is taller than the viewport, so the offset clamps to
        // 0.
        val y = (freeH / 2f).roundToInt().coerceIn(0, freeH.coerceAtLeast(0))
        return Triple(horizontalGravity or Gravity.TOP, 0, y)
    }
    val offsetY = dp(volumeSliderOffsetYDp)
    val dockCenterY = dp(collapsedHeightDp) / 2 + offsetY
    val halfH = sliderH / 2
    var y = dockCenterY - halfH
    // Before API 33, a slider on the dock's side sits below the collapsed dock instead of centred on it.
    if (Build.VERSION.SDK_INT < 33 && volumeSliderRight == dockRight && !expanded && !expandedTransitioning) {
        val dockOffsetY = dp(volumeSliderOffsetYDp)
        val dockBottomY = dp(collapsedHeightDp) + dockOffsetY
        val belowDockY = dp(12) + dockBottomY - halfH
        y = if (belowDockY >= 0) belowDockY else 0
    }
    return Triple(horizontalGravity or Gravity.TOP, 0, y)
}

fun SidebarOverlayService.volumeSliderWindowShouldAcceptTouches(): Boolean {
    if (!volumeSliderActive) return false
    val v = volumeSliderView ?: return false
    if (!v.isAttachedToWindow) return false
    if (volumeSliderClosing && !volumeSliderTouchActive) return false
    if (!volumeSliderMinimalStyle) return true
    val layerAlpha = volumeSliderAnimLayer()?.alpha
    val alpha = layerAlpha ?: v.alpha
    // Minimal style accepts touches only when both the view and its animation layer are above 0.05
    // alpha.
    if (v.alpha > 0.05f && alpha > 0.05f) return true
    if (volumeSliderTouchActive) return true
    // On the first attach, touches are refused until the entry animation's first attach has
    // completed.
    if (volumeSliderInAnimating && volumeSliderFirstAttachPending) return false
    if (volumeSliderInAnimating) return true
    if (volumeSliderOutAnimating) return false
    return false
}

fun SidebarOverlayService.volumeSliderWindowWidthPx(expandProgress: Float): Int {
    val narrowW = dp(volumeSliderWidthDp)
    val wideW = dp(volumeSliderTargetExpandedWidthDp())
    return (narrowW + (wideW - narrowW) * expandProgress.coerceIn(0f, 1f)).roundToInt()
}

private fun SidebarOverlayService.volumeStepDelta(min: Int, max: Int): Int {
    val levels = volumeSliderStepLevels.coerceIn(1, 18)
    val range = (max - min).coerceAtLeast(1)
    // With range 15, 5 levels give a delta of 3, while 18 levels give 0.83, which rounds up to the
    // minimum of 1, so a step always moves.
    return (range.toFloat() / levels).roundToInt().coerceAtLeast(1)
}

fun SidebarOverlayService.volumeStreamActiveDotIndex(): Int =
    ((volumeSliderStreamCyclePosition % 3) + 3) % 3

private fun volumeStreamDotIndexForStep(step: Int): Int =
    ((step % 3) + 3) % 3

private fun SidebarOverlayService.volumeStreamDotsRowWidthPx(): Int =
    6 * dp(3) + 3 * dp(5)

fun SidebarOverlayService.volumeStreamSwipeAdvancesForward(dx: Float): Boolean =
    if (volumeSliderRight) dx < 0f else dx > 0f

private fun SidebarOverlayService.volumeTargetForStep(current: Int, up: Boolean, min: Int, max: Int): Int {
    val delta = volumeStepDelta(min, max)
    val next = if (up) current + delta else current - delta
    return next.coerceIn(min, max)
}

private fun SidebarOverlayService.volumeTrackCornerPx(expandProgress: Float): Float {
    val collapsedCorner = dp(VOLUME_TRACK_COLLAPSED_CORNER_DP).toFloat()
    val cornerRange = dp(VOLUME_TRACK_EXPANDED_CORNER_DP) - collapsedCorner
    return expandProgress.coerceIn(0f, 1f) * cornerRange + collapsedCorner
}

private fun SidebarOverlayService.waitVolumeSliderLayoutFrames(root: View, frames: Int, then: () -> Unit) {
    // Waits the given number of frames, one Choreographer frame at a time.
    fun waitRemaining(remaining: Int) {
        if (remaining <= 0) then() else Choreographer.getInstance().postFrameCallback { waitRemaining(remaining - 1) }
    }
    // A root with no size yet is laid out first: counting starts at the first pre-draw where both
    // sides are non-zero. With a dead observer or frames <= 0, then() runs at once.
    if (frames <= 0) then() else if (root.width > 0 && root.height > 0) waitRemaining(frames) else {
        val vto = root.viewTreeObserver
        if (!vto.isAlive) {
            then()
        } else {
            vto.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    if (root.width > 0 && root.height > 0) {
                        // The observer is fetched again because the one captured before attach can
                        // stop being alive.
                        root.viewTreeObserver.removeOnPreDrawListener(this)
                        waitRemaining(frames)
                    }
                    // Returning true lets the frame draw even while the root still has no size.
                    return true
                }
            })
        }
    }
}

fun AudioManager.promoteRingerForVolumeUp(raise: Boolean) {
    // Currently does nothing.
}

private fun volumeFillBottomCornerPx(fillH: Int, corner: Float): Float =
    if (fillH <= 0) 0f else corner

private fun volumeFillTopCornerPx(fillH: Int, corner: Float): Float {
    if (fillH <= 0) return 0f
    // Capping at half the fill height keeps both top radii within a short fill.
    return corner.coerceAtMost(fillH / 2f)
}

private fun volumeFractionIsZero(frac: Float): Boolean =
    frac <= VOLUME_SLIDER_ZERO_EPSILON

private fun SidebarOverlayService.animatePressPushIn() {
    // Push in by VOLUME_BUTTON_PRESS_PUSH_DP; push out returns to zero with overshoot.
    animateVolumeButtonPressPush(dp(VOLUME_BUTTON_PRESS_PUSH_DP).toFloat(), VOLUME_BUTTON_PRESS_PUSH_IN_MS)
}

private fun SidebarOverlayService.animatePressPushOut() {
    animateVolumeButtonPressPush(0f, VOLUME_BUTTON_PRESS_PUSH_OUT_MS, true)
}

// Slides the press indicator in from its edge offset back to rest.
private fun SidebarOverlayService.animatePressSlideIn(active: ImageView, raise: Boolean) {
    cancelVolumeButtonPressSlide()
    val offsetPx = volumeButtonPressSlideOffsetPx()
    active.translationY = 0f
    active.translationX = offsetPx
    active.scaleX = buttonPressBaseScaleX()
    active.scaleY = VOLUME_BUTTON_PRESS_BASE_SCALE_Y
    // The layer is dropped again on both end and cancel so it does not outlive the slide.
    active.setLayerType(View.LAYER_TYPE_HARDWARE, null)
    val animator = ObjectAnimator.ofFloat(active, View.TRANSLATION_X, offsetPx, 0f)
    animator.duration = VOLUME_BUTTON_PRESS_SLIDE_IN_MS
    animator.interpolator = VOLUME_BUTTON_PRESS_SLIDE_IN_INTERP
    animator.addListener(object : AnimatorListenerAdapter() {
        // Cancel snaps to rest position but leaves scale as is; only a full end restores base
        // scale too.
        override fun onAnimationCancel(animation: Animator) {
            active.translationX = 0f
            active.setLayerType(View.LAYER_TYPE_NONE, null)
            volumeButtonPressSlideAnimator = null
        }

        override fun onAnimationEnd(animation: Animator) {
            active.translationX = 0f
            active.scaleX = buttonPressBaseScaleX()
            active.scaleY = VOLUME_BUTTON_PRESS_BASE_SCALE_Y
            active.setLayerType(View.LAYER_TYPE_NONE, null)
            volumeButtonPressSlideAnimator = null
        }
    })
    animator.start()
    // Kept on the service so cancelVolumeButtonPressSlide can stop it later.
    volumeButtonPressSlideAnimator = animator
}

private fun SidebarOverlayService.animatePressSlideOut(indicator: ImageView, slideTo: Float) {
    indicator.animate().cancel()
    val from = indicator.translationX
    // Already at the target position: nothing to animate.
    if (abs(from - slideTo) < 1f && abs(indicator.translationY) < 0.5f) {
        return
    }
    indicator.setLayerType(View.LAYER_TYPE_HARDWARE, null)
    val animator = ObjectAnimator.ofFloat(indicator, View.TRANSLATION_X, from, slideTo)
    animator.duration = VOLUME_BUTTON_PRESS_SLIDE_OUT_MS
    animator.interpolator = VOLUME_BUTTON_PRESS_SLIDE_OUT_INTERP
    animator.addListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            indicator.translationX = slideTo
            indicator.translationY = 0f
            indicator.setLayerType(View.LAYER_TYPE_NONE, null)
            resetVolumeButtonPressIndicatorMotion(indicator)
            volumeButtonPressSlideAnimator = null
        }

        // On cancel the indicator stays where it stopped; only the layer is released.
        override fun onAnimationCancel(animation: Animator) {
            indicator.setLayerType(View.LAYER_TYPE_NONE, null)
            volumeButtonPressSlideAnimator = null
        }
    })
    animator.start()
    volumeButtonPressSlideAnimator = animator
}

// Grows the press indicator from a reduced scale to its base scale, keeping it anchored to the screen edge.
private fun SidebarOverlayService.animateVolumeButtonPressPopIn(indicator: ImageView, onComplete: () -> Unit) {
    // A pop-in or slide still running would keep writing scale or translation over the reset
    // values below.
    volumeButtonPressPopInAnimator?.cancel()
    cancelVolumeButtonPressSlide()
    indicator.translationX = 0f
    indicator.translationY = 0f
    applyVolumeButtonPressMirror(indicator)
    val baseScaleX = buttonPressBaseScaleX()
    indicator.alpha = 1f
    indicator.setLayerType(View.LAYER_TYPE_HARDWARE, null)
    // Same 0.7 factor the update formula yields at progress zero, so there is no jump on the first
    // frame.
    indicator.scaleX = VOLUME_SLIDER_IN_START_SCALE * baseScaleX
    indicator.scaleY = VOLUME_SLIDER_IN_START_SCALE * VOLUME_BUTTON_PRESS_BASE_SCALE_Y
    val popIn = ValueAnimator.ofFloat(0f, 1f)
    popIn.duration = VOLUME_SLIDER_IN_DURATION_MS
    popIn.interpolator = LinearInterpolator()
    popIn.addUpdateListener { anim ->
        val scale = volumeSliderInEaseProgress(anim.animatedFraction) * 0.3f + VOLUME_SLIDER_IN_START_SCALE
        indicator.scaleX = baseScaleX * scale
        indicator.scaleY = VOLUME_BUTTON_PRESS_BASE_SCALE_Y * scale
        // Half the width lost to scaling is shifted back so the edge-side border stays put. With
        // dp(VOLUME_BUTTON_PRESS_WIDTH_DP) at 15 px and scale 0.7, shift is 0.3 * 15 / 2 = 2.25
        // px.
        val shift = (1f - scale) * dp(VOLUME_BUTTON_PRESS_WIDTH_DP) / 2f
        // The sign follows volumeSliderRight so the shift always points toward the side the slider
        // sits on.
        indicator.translationX = if (!volumeSliderRight) -shift else shift
    }
    popIn.addListener(object : AnimatorListenerAdapter() {
        override fun onAnimationCancel(animation: Animator) {
            // Cancel runs the same reset as end, so a pop-in cut short still leaves base scale,
            // zero translation and a released layer, and still calls onComplete.
            onAnimationEnd(animation)
        }

        override fun onAnimationEnd(animation: Animator) {
            // Cleared before onComplete so a pop-in started from onComplete is not dropped from
            // the field afterwards.
            volumeButtonPressPopInAnimator = null
            indicator.scaleX = baseScaleX
            indicator.scaleY = VOLUME_BUTTON_PRESS_BASE_SCALE_Y
            indicator.translationX = 0f
            indicator.setLayerType(View.LAYER_TYPE_NONE, null)
            onComplete()
        }
    })
    popIn.start()
    volumeButtonPressPopInAnimator = popIn
}

private fun SidebarOverlayService.animateVolumeButtonPressPush(
    targetPx: Float,
    durationMs: Long,
    bounceOut: Boolean = false,
) {
    // The running push stops at its current value first, which becomes the new start.
    cancelVolumeButtonPressPush()
    val from = volumeButtonPressPushPx
    // Within half a pixel of the target there is nothing visible to animate.
    if (abs(from - targetPx) < 0.5f) {
        return
    }
    val col = volumeSliderTrackColumn()
    // The hardware layer lasts only for the animation and is released on both cancel and end.
    col?.setLayerType(View.LAYER_TYPE_HARDWARE, null)
    val animator = ValueAnimator.ofFloat(from, targetPx)
    animator.duration = durationMs
    // Only the release path overshoots; pushing in eases without passing the target.
    animator.interpolator = if (bounceOut) OvershootInterpolator(1.15f) else VOLUME_BUTTON_PRESS_SLIDE_IN_INTERP
    animator.addUpdateListener { va ->
        volumeButtonPressPushPx = va.animatedValue as Float
        applyVolumeButtonPressPushToTrackColumn()
    }
    animator.addListener(object : AnimatorListenerAdapter() {
        override fun onAnimationCancel(animation: Animator) {
            col?.setLayerType(View.LAYER_TYPE_NONE, null)
        }

        override fun onAnimationEnd(animation: Animator) {
            col?.setLayerType(View.LAYER_TYPE_NONE, null)
        }
    })
    animator.start()
    volumeButtonPressPushAnimator = animator
}

// Animates a mixer row's fill height to targetH, or applies it directly when the change is at most one pixel.
private fun SidebarOverlayService.animateVolumeMixerFill(
    fillView: View,
    lp: FrameLayout.LayoutParams,
    targetH: Int,
    trackH: Int,
    trackCornerPx: Float,
    row: LinearLayout,
    kind: VolumeSliderStreamKind,
    frac: Float,
    expandT: Float,
) {
    // Negative heights such as MATCH_PARENT or WRAP_CONTENT are treated as an empty fill so the
    // animation starts from zero.
    var current = lp.height
    if (current < 0) {
        current = 0
    }
    // A change of zero or one pixel is applied directly, since an animation that short would not
    // show.
    if (current != targetH && abs(current - targetH) > 1) {
        // One height animator is shared by every mixer row; starting one cancels any other row's
        // fill, which then settles at its own target.
        volumeMixerFillHeightAnimator?.cancel()
        // While a key repeats, a shorter linear fill (90 ms vs 130 ms) lets each step run into the
        // next without easing pauses.
        val repeating = volumeSliderRepeatActive || SidebarOverlayService.isVolumeKeyHeld
        val animator = ValueAnimator.ofInt(current, targetH)
        animator.duration = if (repeating) VOLUME_SLIDER_REPEAT_FILL_MS else VOLUME_SLIDER_TAP_FILL_MS
        animator.interpolator = if (repeating) LinearInterpolator() else volumeSliderFillTapInterpolator
        animator.addUpdateListener {
            val h = animator.animatedValue as Int
            // Corner radii follow the in-flight height, so a short fill does not keep corners
            // sized for a taller one.
            applyVolumeFillCornerRadii(fillView, h, trackCornerPx)
            lp.height = h
            // Reassigning layoutParams is what makes the new height take effect; mutating lp alone
            // does not.
            fillView.layoutParams = lp
        }
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationCancel(animation: Animator) {
                // A cancelled row settles at its own target height instead of the in-flight one.
                applyVolumeFillCornerRadii(fillView, targetH, trackCornerPx)
                lp.height = targetH
                fillView.layoutParams = lp
                // Cleared only if this is still the current animator, so callbacks of a replaced
                // animator never drop a newer one.
                if (volumeMixerFillHeightAnimator === animation) {
                    volumeMixerFillHeightAnimator = null
                }
            }

            override fun onAnimationEnd(animation: Animator) {
                if (volumeMixerFillHeightAnimator === animation) {
                    volumeMixerFillHeightAnimator = null
                }
                // Visibility and icon colour use the height actually reached.
                applyVolumeFillBarVisibility(fillView, lp.height)
                applyVolumeMixerIconColorForLevel(row, kind, frac, expandT)
            }
        })
        animator.start()
        volumeMixerFillHeightAnimator = animator
        return
    }
    applyVolumeFillCornerRadii(fillView, targetH, trackCornerPx)
    lp.height = targetH
    fillView.layoutParams = lp
    applyVolumeFillBarVisibility(fillView, targetH)
    applyVolumeMixerIconColorForLevel(row, kind, frac, expandT)
}

/** onAnimationUpdate：更新 [lp] 与填充层高度、圆角并切换填充条可见性。 */
private fun SidebarOverlayService.onVolumeMixerFillTick(
    view: View,
    animator: ValueAnimator,
    lp: FrameLayout.LayoutParams,
    fillCornerPx: Float,
    anim: ValueAnimator,
) {
    if (volumeSliderClosing || volumeSliderView == null || !view.isAttachedToWindow) {
        animator.cancel()
        return
    }
    val animated = (anim.animatedValue as Int).coerceAtLeast(0)
    lp.height = animated
    view.layoutParams = lp
    applyVolumeFillCornerRadii(view, animated, fillCornerPx)
    applyVolumeFillBarVisibility(view, animated)
}

/** 将填充层高度过渡到 [targetH]；与当前高度相差不超过 1px 时直接设置。 */
internal fun SidebarOverlayService.animateVolumeSliderFill(
    fillView: View,
    lp: FrameLayout.LayoutParams,
    targetH: Int,
    trackH: Int,
    fillCornerPx: Float,
    animate: Boolean = true,
    durationMs: Long = 80L,
    trackStack: FrameLayout? = null,
    expandT: Float = volumeSliderCurrentExpandProgress(),
) {
    // LayoutParams uses negative constants for MATCH_PARENT (-1) and WRAP_CONTENT (-2), so any
    // negative height counts as 0 here.
    val currentH = lp.height.coerceAtLeast(0)
    // A step of at most 1px is applied directly with no animator: current 40, target 41 sets 41 at
    // once.
    if (currentH == targetH || Math.abs(currentH - targetH) <= 1) {
        applyVolumeFillCornerRadii(fillView, targetH, fillCornerPx)
        lp.height = targetH
        fillView.layoutParams = lp
        applyVolumeFillBarVisibility(fillView, targetH)
        trackStack?.let { syncVolumeSliderMediaIconHost(it, fillView as FrameLayout, expandT, targetH) }
        return
    }

    // Only one fill animator may drive lp.height; the old one is cancelled before a new one starts
    // or the height is set directly.
    volumeSliderFillAnimator?.cancel()
    if (animate) {
        // During a repeat the steps arrive back to back, so each uses a short linear 90ms run to
        // chain evenly; single taps use the eased curve.
        val isRepeatAnim = volumeSliderRepeatActive
        val anim = ValueAnimator.ofInt(currentH, targetH).apply {
            duration = if (isRepeatAnim) VOLUME_SLIDER_REPEAT_FILL_MS else durationMs
            interpolator = if (isRepeatAnim) {
                LinearInterpolator()
            } else {
                volumeSliderFillTapInterpolator
            }
        }
        anim.addUpdateListener {
            onVolumeSliderFillTick(fillView, anim, lp, fillCornerPx, trackStack, expandT, it)
        }
        anim.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // Reads lp.height rather than targetH because ValueAnimator also calls
                // onAnimationEnd after cancel(), so the icon host and bar visibility follow the
                // height the animation actually reached.
                val h = lp.height.coerceAtLeast(0)
                trackStack?.let { syncVolumeSliderMediaIconHost(it, fillView as FrameLayout, expandT, h) }
                applyVolumeFillBarVisibility(fillView, h)
            }
        })
        anim.start()
        volumeSliderFillAnimator = anim
    } else {
        lp.height = targetH
        fillView.layoutParams = lp
        applyVolumeFillCornerRadii(fillView, targetH, fillCornerPx)
        trackStack?.let { syncVolumeSliderMediaIconHost(it, fillView as FrameLayout, expandT, targetH) }
    }
}

/** 填充动画逐帧更新；高度降到 0 时同步 [trackStack] 内的媒体图标。 */
private fun SidebarOverlayService.onVolumeSliderFillTick(
    view: View,
    animator: ValueAnimator,
    lp: FrameLayout.LayoutParams,
    fillCornerPx: Float,
    trackStack: FrameLayout?,
    expandT: Float,
    anim: ValueAnimator,
) {
    // Stops the fill if the window is closing, gone or detached; the cancel then reaches the end
    // listener, which applies the last height.
    if (volumeSliderClosing || volumeSliderView == null || !view.isAttachedToWindow) {
        animator.cancel()
        return
    }
    val animated = (anim.animatedValue as Int).coerceAtLeast(0)
    lp.height = animated
    view.layoutParams = lp
    applyVolumeFillCornerRadii(view, animated, fillCornerPx)
    // The media icon host is synced mid-run only when the fill reaches 0; other heights are synced
    // when the run ends.
    if (animated > 0) {
        applyVolumeFillBarVisibility(view, animated)
    } else {
        trackStack?.let { syncVolumeSliderMediaIconHost(it, view as FrameLayout, expandT, 0) }
        applyVolumeFillBarVisibility(view, 0)
    }
}

/** 弹入音量窗；已播放过弹入时仅复位动画层，尚未测量时推迟到绘制前。 */
private fun SidebarOverlayService.animateVolumeSliderWindowIn(pill: View) {
    val animLayer = volumeSliderAnimLayer() ?: return
    // Pop-in already played on this attached pill, so the layer is only reset to rest and queued
    // key actions are flushed, with no replay.
    if (volumeSliderPopInPlayed && volumeSliderView === pill && pill.isAttachedToWindow) {
        pill.alpha = 1f
        animLayer.scaleX = 1f
        animLayer.scaleY = 1f
        animLayer.translationX = 0f
        animLayer.translationY = 0f
        animLayer.alpha = 1f
        flushVolumeSliderKeyActions()
        return
    }
    // Every animation that could move the layer or fill is stopped first, so none of them
    // overwrites the new start values.
    volumeSliderOutAnimator?.cancel()
    volumeSliderInAnimator?.cancel()
    cancelVolumeSliderInReady()
    animLayer.animate().cancel()
    pill.animate().cancel()
    volumeSliderFillAnimator?.cancel()
    // Clipping is turned off on pill, layer and content so scaled or slid children can draw past
    // their parents' bounds.
    if (pill is ViewGroup) {
        pill.clipChildren = false
        pill.clipToPadding = false
    }
    animLayer.clipChildren = false
    animLayer.clipToPadding = false
    volumeSliderContentView?.let { content ->
        content.clipChildren = false
        content.clipToPadding = false
    }
    volumeSliderContentView?.findViewWithTag<View>("volume_slider_fill")?.apply {
        animate().cancel()
        scaleX = 1f
        scaleY = 1f
    }
    when {
        // Zero size means the layer is not measured yet, so the start waits for the next pre-draw.
        animLayer.width > 0 && animLayer.height > 0 ->
            startVolumeSliderInAnimation(animLayer, pill)
        else -> {
            val vto = animLayer.viewTreeObserver
            val layout = object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    // The listener removes itself so the pop-in starts once; returning true lets
                    // that frame draw.
                    animLayer.viewTreeObserver.removeOnPreDrawListener(this)
                    startVolumeSliderInAnimation(animLayer, pill)
                    return true
                }
            }
            vto.addOnPreDrawListener(layout)
        }
    }
}

private fun SidebarOverlayService.startVolumeSliderInAnimation(
    animLayer: FrameLayout,
    pill: View,
) {
    // Falls back to the computed window size if the layer still reports 0.
    val w = if (animLayer.width > 0) animLayer.width else volumeSliderWindowWidthPx(0f)
    val h = if (animLayer.height > 0) animLayer.height else volumeSliderWindowHeightPx()
    promoteVolumeSliderHardwareLayer(animLayer)
    pill.alpha = 1f
    animLayer.translationY = 0f
    volumeSliderInAnimating = true
    updateVolumeSlider(animate = false)
    flushVolumeSliderKeyActions()

    if (!volumeSliderMinimalStyle) {
        // 经典样式：从滑条所在一侧平移滑入。
        animLayer.scaleX = 1f
        animLayer.scaleY = 1f
        // The pivot sits on the edge the slider is docked to.
        animLayer.pivotX = if (volumeSliderRight) w.toFloat() else 0f
        animLayer.pivotY = h / 2f
        val slideOffsetPx = volumeSliderClassicSlideOffsetPx(w)
        animLayer.translationX = slideOffsetPx
        animLayer.alpha = 1f

        val anim = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = VOLUME_SLIDER_IN_DURATION_MS
            interpolator = PathInterpolator(0.22f, 1f, 0.36f, 1f)
        }
        anim.addUpdateListener { a ->
            animLayer.translationX = (1f - (a.animatedValue as Float).coerceIn(0f, 1f)) * slideOffsetPx
            animLayer.alpha = 1f
            animLayer.scaleX = 1f
            animLayer.scaleY = 1f
        }
        anim.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                volumeSliderInAnimating = false
                volumeSliderInAnimator = null
                volumeSliderPopInPlayed = true
                demoteVolumeSliderHardwareLayer(animLayer)
                animLayer.scaleX = 1f
                animLayer.scaleY = 1f
                animLayer.translationX = 0f
                animLayer.translationY = 0f
                animLayer.alpha = 1f
                applyVolumeSliderTouchableRegion()
                // Refresh and auto-hide only if this pill is still the shown one and no touch is
                // active; auto-hide also waits while a repeat runs.
                if (volumeSliderView === pill && !volumeSliderTouchActive) {
                    updateVolumeSlider(animate = false)
                }
                if (volumeSliderView === pill && !volumeSliderTouchActive && !volumeSliderRepeatActive) {
                    scheduleVolumeSliderAutoHide()
                }
            }

            override fun onAnimationCancel(animation: Animator) {
                volumeSliderInAnimating = false
                volumeSliderInAnimator = null
                demoteVolumeSliderHardwareLayer(animLayer)
                animLayer.scaleX = 1f
                animLayer.scaleY = 1f
                animLayer.translationX = 0f
                animLayer.translationY = 0f
                animLayer.alpha = 1f
                applyVolumeSliderTouchableRegion()
            }
        })
        anim.start()
        volumeSliderInAnimator = anim
        // The touchable region is set at start and again on end or cancel, as the layer moves.
        applyVolumeSliderTouchableRegion()
        return
    }

    // 极简样式：绕 pivot 由 0.7 缩放到 1。
    val (originX, originY) = volumeSliderInAnimationPivot(w, h)
    animLayer.pivotX = originX
    animLayer.pivotY = originY
    animLayer.translationX = 0f
    animLayer.scaleX = VOLUME_SLIDER_IN_START_SCALE
    animLayer.scaleY = VOLUME_SLIDER_IN_START_SCALE
    animLayer.alpha = 1f
    val anim = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = VOLUME_SLIDER_IN_DURATION_MS
        interpolator = LinearInterpolator()
    }
    anim.addUpdateListener { a ->
        val scale = volumeSliderInEaseProgress(a.animatedFraction) * 0.3f + VOLUME_SLIDER_IN_START_SCALE
        animLayer.scaleX = scale
        animLayer.scaleY = scale
    }
    anim.addListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            volumeSliderInAnimating = false
            volumeSliderInAnimator = null
            volumeSliderPopInPlayed = true
            demoteVolumeSliderHardwareLayer(animLayer)
            animLayer.scaleX = 1f
            animLayer.scaleY = 1f
            animLayer.translationX = 0f
            animLayer.translationY = 0f
            if (volumeSliderView === pill && !volumeSliderTouchActive) updateVolumeSlider(animate = false)
            if (volumeSliderView === pill && !volumeSliderTouchActive && !volumeSliderRepeatActive) {
                scheduleVolumeSliderAutoHide()
            }
        }

        override fun onAnimationCancel(animation: Animator) {
            volumeSliderInAnimating = false
            volumeSliderInAnimator = null
            demoteVolumeSliderHardwareLayer(animLayer)
            animLayer.scaleX = 1f
            animLayer.scaleY = 1f
            animLayer.translationX = 0f
            animLayer.translationY = 0f
        }
    })
    anim.start()
    volumeSliderInAnimator = anim
}

/** 收起音量窗；没有动画层时直接回调 [onComplete]。 */
private fun SidebarOverlayService.animateVolumeSliderWindowOut(
    pill: View,
    onComplete: ActionCallback,
) {
    // With no animation layer, onComplete still runs at once, so the close sequence is never left
    // waiting.
    val animLayer = volumeSliderAnimLayer() ?: run {
        onComplete.invoke()
        return
    }
    volumeSliderOutAnimator?.cancel()
    volumeSliderInAnimator?.cancel()
    cancelVolumeSliderInReady()
    animLayer.animate().cancel()
    pill.animate().cancel()
    volumeSliderFillAnimator?.cancel()
    volumeSliderContentView?.findViewWithTag<View>("volume_slider_fill")?.animate()?.cancel()
    // An unmeasured layer has no size to animate from, so the start is posted until after layout.
    if (animLayer.width <= 0 || animLayer.height <= 0) {
        animLayer.post { startOutAnimation(animLayer, pill, onComplete) }
    } else {
        startOutAnimation(animLayer, pill, onComplete)
    }
}

// Exit animation of the slider window: a slide-out in the classic style, a shrink in the minimal style.
private fun SidebarOverlayService.startOutAnimation(animLayer: FrameLayout, view: View, onComplete: () -> Unit) {
    if (!volumeSliderMinimalStyle) {
        val freeze = volumeSliderOutFreezeProgress
        if (freeze != null) {
            // A frozen expand progress is pinned to 0.92–1 and written back, so that width and
            // expand agree below.
            val clamped = freeze.coerceIn(0.92f, 1f)
            volumeSliderOutFreezeProgress = clamped
            applyVolumeSliderExpandProgress(clamped)
        } else {
            applyVolumeSliderExpandProgress(0f)
        }
        val expand = volumeSliderOutFreezeProgress ?: 0f
        // Before the first layout the width is 0, so it is estimated from the expand progress used
        // here.
        val layerW = animLayer.width.takeIf { it > 0 } ?: volumeSliderWindowWidthPx(expand)
        val layerH = animLayer.height.takeIf { it > 0 } ?: volumeSliderWindowHeightPx()
        promoteVolumeSliderHardwareLayer(animLayer)
        animLayer.scaleX = 1f
        animLayer.scaleY = 1f
        animLayer.alpha = 1f
        animLayer.translationX = 0f
        animLayer.translationY = 0f
        // The layer pivots on the docked edge, the right edge when docked right.
        animLayer.pivotX = if (volumeSliderRight) layerW.toFloat() else 0f
        animLayer.pivotY = layerH / 2f
        view.alpha = 1f
        view.translationX = 0f
        view.translationY = 0f
        view.scaleX = 1f
        view.scaleY = 1f
        val toX = volumeSliderClassicSlideOffsetPx(layerW)
        volumeSliderOutAnimating = true
        val animator = ValueAnimator.ofFloat(0f, 1f)
        animator.duration = 200L
        animator.interpolator = PathInterpolator(0.33f, 0f, 0.2f, 1f)
        animator.addUpdateListener { anim ->
            val t = (anim.animatedValue as Float).coerceIn(0f, 1f)
            animLayer.translationX = toX * t
            // Alpha holds at 1 until t = 0.65, then falls linearly to 0 at t = 1; for example t =
            // 0.825 gives 0.5.
            animLayer.alpha = if (t < 0.65f) 1f else 1f - (t - 0.65f) / 0.35f
            animLayer.scaleX = 1f
            animLayer.scaleY = 1f
            // The edge bar stays hidden for the first 12% of the exit, then fades in linearly; for
            // example t = 0.56 gives 0.5.
            setEdgeBarRevealAlphaForVolumeDismiss(if (t < 0.12f) 0f else ((t - 0.12f) / 0.88f).coerceIn(0f, 1f))
            // The touchable region is recomputed on each frame so touches follow the moving layer.
            applyVolumeSliderTouchableRegion()
        }
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                volumeSliderOutAnimating = false
                volumeSliderOutAnimator = null
                animLayer.alpha = 0f
                animLayer.translationX = toX
                demoteVolumeSliderHardwareLayer(animLayer)
                applyVolumeSliderTouchableRegion()
                // onComplete runs only if a close is still pending when the animation stops.
                if (volumeSliderClosing) {
                    onComplete()
                }
            }

            // On cancel the layer keeps its mid-animation position instead of jumping to the end
            // state.
            override fun onAnimationCancel(animation: Animator) {
                volumeSliderOutAnimating = false
                volumeSliderOutAnimator = null
                demoteVolumeSliderHardwareLayer(animLayer)
                applyVolumeSliderTouchableRegion()
                if (volumeSliderClosing) {
                    onComplete()
                }
            }
        })
        animator.start()
        volumeSliderOutAnimator = animator
        return
    }
    // The minimal style shrinks from the current expand state rather than a fixed one.
    applyVolumeSliderExpandProgress(volumeSliderCurrentExpandProgress())
    val layerW = animLayer.width.takeIf { it > 0 } ?: volumeSliderWindowWidthPx(volumeSliderCurrentExpandProgress())
    val layerH = animLayer.height.takeIf { it > 0 } ?: volumeSliderWindowHeightPx()
    promoteVolumeSliderHardwareLayer(animLayer)
    animLayer.translationY = 0f
    view.alpha = 1f
    view.translationX = 0f
    view.translationY = 0f
    view.scaleX = 1f
    view.scaleY = 1f
    volumeSliderOutAnimating = true
    val (pivotX, pivotY) = volumeSliderInAnimationPivot(layerW, layerH)
    animLayer.pivotX = pivotX
    animLayer.pivotY = pivotY
    animLayer.translationX = 0f
    animLayer.scaleX = 1f
    animLayer.scaleY = 1f
    animLayer.alpha = 1f
    val animator = ValueAnimator.ofFloat(0f, 1f)
    animator.duration = VOLUME_SLIDER_OUT_DURATION_MS
    animator.interpolator = LinearInterpolator()
    animator.addUpdateListener { anim ->
        val shrink = volumeSliderOutShrinkProgress(anim.animatedFraction)
        animLayer.scaleX = shrink
        animLayer.scaleY = shrink
        applyVolumeSliderTouchableRegion()
    }
    animator.addListener(object : AnimatorListenerAdapter() {
        override fun onAnimationCancel(animation: Animator) {
            volumeSliderOutAnimating = false
            volumeSliderOutAnimator = null
            demoteVolumeSliderHardwareLayer(animLayer)
            applyVolumeSliderTouchableRegion()
            if (volumeSliderClosing) {
                onComplete()
            }
        }

        override fun onAnimationEnd(animation: Animator) {
            volumeSliderOutAnimating = false
            volumeSliderOutAnimator = null
            // The end state is pinned at scale 0 so the last frame cannot leave a sliver showing.
            animLayer.scaleX = 0f
            animLayer.scaleY = 0f
            demoteVolumeSliderHardwareLayer(animLayer)
            applyVolumeSliderTouchableRegion()
            if (volumeSliderClosing) {
                onComplete()
            }
        }
    })
    animator.start()
    volumeSliderOutAnimator = animator
}

/**
 * This returns true only when the stream volume really changed. It returns false with no
 * AudioManager, at either bound, or when the write did not take effect.
 */
fun SidebarOverlayService.applyStreamVolumeDelta(raise: Boolean): Boolean {
    val audioManager = getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return false
    val stream = volumeSliderActiveStream()
    val max = audioManager.getStreamMaxVolume(stream)
    // getStreamMinVolume exists only from API 28, so older releases treat 0 as the floor.
    val min = if (Build.VERSION.SDK_INT >= 28) audioManager.getStreamMinVolume(stream) else 0
    val current = audioManager.getStreamVolume(stream)
    val next = (current + if (raise) 1 else -1).coerceIn(min, max)
    if (next == current) return false
    audioManager.safeSetStreamVolume(stream, next, false)
    // The volume is read back because the write may be refused or adjusted.
    return audioManager.getStreamVolume(stream) != current
}

fun SidebarOverlayService.applyVolumeButtonPressLayout() {
    // Indicator layout applies only to the minimal style.
    if (!volumeSliderMinimalStyle) return
    val root = volumeButtonPressRoot() ?: return
    root.findViewWithTag<ImageView>("volume_button_press_up")?.let { upIndicator ->
        updateVolumeButtonPressIndicatorLayout(upIndicator, volumeSliderVolUpOffsetYDp)
    }
    root.findViewWithTag<ImageView>("volume_button_press_down")?.let { downIndicator ->
        updateVolumeButtonPressIndicatorLayout(downIndicator, volumeSliderVolDownOffsetYDp)
    }
}

private fun SidebarOverlayService.applyVolumeButtonPressMirror(indicator: ImageView) {
    // This pivots on the centre of the 5dp by 84dp indicator.
    indicator.pivotX = dp(VOLUME_BUTTON_PRESS_WIDTH_DP) / 2f
    indicator.pivotY = dp(VOLUME_BUTTON_PRESS_HEIGHT_DP) / 2f
    indicator.scaleX = buttonPressBaseScaleX()
    indicator.scaleY = 1f
}

private fun SidebarOverlayService.applyVolumeButtonPressPushToTrackColumn() {
    val column = volumeSliderTrackColumn() ?: return
    val off = volumeButtonPressPushPx
    // The column is pushed away from the docked edge, which is leftward when docked right.
    column.translationX = if (volumeSliderRight) -off else off
}

private fun applyVolumeFillBarVisibility(fillView: View, fillHeight: Int) {
    // INVISIBLE keeps the bar's layout slot, so the column does not reflow at zero.
    fillView.visibility = if (fillHeight <= 0) View.INVISIBLE else View.VISIBLE
}

private fun SidebarOverlayService.applyVolumeFillCornerRadii(
    fillView: View,
    fillHeight: Int,
    fillCornerRadius: Float,
) {
    val top = volumeFillTopCornerPx(fillHeight, fillCornerRadius)
    val bottom = volumeFillBottomCornerPx(fillHeight, fillCornerRadius)
    val fillWhite = parseColorSafe(volumeSliderColorHex, Color.WHITE)
    // GradientDrawable takes x/y pairs for top-left, top-right, bottom-right and bottom-left, so
    // the first four values are the top corners.
    val radii = floatArrayOf(top, top, top, top, bottom, bottom, bottom, bottom)
    val background = fillView.background as? GradientDrawable
    // The existing drawable is reused, and a new one is built only if none is present.
    if (background != null) {
        background.cornerRadii = radii
        background.setColor(fillWhite)
    } else {
        fillView.background = volumeFillBackground(top, bottom, fillWhite)
    }
}

fun SidebarOverlayService.applyVolumeMixerFill(
    kind: VolumeSliderStreamKind,
    frac: Float,
    trackH: Int,
    progress: Float,
    animate: Boolean,
) {
    val content = volumeSliderContentView ?: return
    val row = content.findViewWithTag<LinearLayout>("volume_mixer_row") ?: return
    val fillView = row.findViewWithTag<FrameLayout>(volumeMixerFillTag(kind)) ?: return
    val fillParams = fillView.layoutParams as? FrameLayout.LayoutParams ?: return
    val fillHeight = volumeMixerColumnFillHeightPx(trackH, frac, progress)
    applyVolumeFillBarVisibility(fillView, fillHeight)
    // Corner radius scales with the bar width relative to a 6dp reference width, never below 3dp.
    val referenceWidth = dp(6).toFloat().coerceAtLeast(1f)
    val fillWidth = fillParams.width.takeIf { it > 0 } ?: dp(10)
    // For example, a 10dp bar gives 3 × 10 / 6 = 5dp.
    val fillCornerRadius = (dp(3).toFloat() * fillWidth / referenceWidth).coerceAtLeast(dp(3).toFloat())
    // While dragging or expanding, the fill is set directly so it tracks without lag.
    if (animate && !volumeSliderTouchActive && !volumeSliderExpandAnimating) {
        animateVolumeMixerFill(fillView, fillParams, fillHeight, trackH, fillCornerRadius, row, kind, frac, progress)
        return
    }
    // A running animation is cancelled so it cannot overwrite the height set here.
    volumeMixerFillHeightAnimator?.cancel()
    volumeMixerFillHeightAnimator = null
    fillParams.height = fillHeight
    // MATCH_PARENT and WRAP_CONTENT are negative, so both become a fixed 10dp.
    if (fillParams.width <= 0) fillParams.width = dp(10)
    fillParams.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
    fillView.layoutParams = fillParams
    applyVolumeFillCornerRadii(fillView, fillHeight, fillCornerRadius)
    applyVolumeFillBarVisibility(fillView, fillHeight)
    applyVolumeMixerIconColorForLevel(row, kind, frac, progress)
}

fun SidebarOverlayService.applyVolumeMixerIconColorForLevel(
    row: LinearLayout,
    kind: VolumeSliderStreamKind,
    frac: Float,
    expandT: Float,
) {
    val icon = row.findViewWithTag<ImageView>(volumeMixerIconTag(kind)) ?: return
    // Below 15% expand the icon keeps its current tint.
    if (expandT < 0.15f) return
    val iconColor = if (volumeFractionIsZero(frac)) Color.WHITE else Color.parseColor(VOLUME_MIXER_ICON_COLOR)
    icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN)
}

fun SidebarOverlayService.buildVolumeMixerColumn(kind: VolumeSliderStreamKind, columnH: Int): LinearLayout {
    val trackWidthPx = dp(6)
    val fillWidthPx = dp(10)
    val trackStackWidthPx = dp(14)
    val iconSizePx = dp(volumeSliderMixerIconDp)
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
        setColorFilter(Color.parseColor(VOLUME_MIXER_ICON_COLOR), PorterDuff.Mode.SRC_IN)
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
    val columnGapPx = dp(volumeSliderMixerGapDp)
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
                    this,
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
            layoutParams = FrameLayout.LayoutParams(dp(volumeSliderMediaIconDp), dp(volumeSliderMediaIconDp)).apply {
                gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
                bottomMargin = dp(volumeSliderMediaIconPadDp)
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
                            setVolumeSliderFillWidthScale(volumeSliderFillWidthBoostScale, animate = true)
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

        val lastRawY = Ref.FloatRef()
        val dragStartFraction = Ref.FloatRef()
        // The drag starts from the volume fraction measured at build time.
        dragStartFraction.element = baseVolume
        val downRawX = Ref.FloatRef()
        val downRawY = Ref.FloatRef()
        val startedOnTrack = Ref.BooleanRef()
        val gestureAxis = Ref.IntRef()
        val streamSwitched = Ref.BooleanRef()
        val dragCommitted = Ref.BooleanRef()

        container.setOnTouchListener(
            VolumeSliderTouchListener(
                this,
                longPressHandled,
                tapDetector,
                downRawX,
                downRawY,
                startedOnTrack,
                gestureAxis,
                streamSwitched,
                dragCommitted,
                dragStartFraction,
                lastRawY,
                trackHeightPx,
            ),
        )

        return container
    }

/**
 * Only the minimal style gets a touch region. While collapsed, it covers the track views padded by
 * 6 dp. The animation layer is the fallback when none are found.
 */
private fun SidebarOverlayService.buildVolumeSliderTouchRegion(root: FrameLayout): Region {
    if (!volumeSliderMinimalStyle) return Region()
    val region = Region()
    val pad = dp(6)
    val anim = volumeSliderAnimLayer()
    val cv = volumeSliderContentView
    if (volumeSliderCurrentExpandProgress() < 0.12f && cv != null) {
        fun add(v: View?) {
            if (v == null) return
            unionVolumeViewBoundsToRegion(root, v, region, pad)
        }
        add(cv.findViewWithTag("volume_slider_track_column"))
        val stack = cv.findViewWithTag<View>("volume_slider_track_stack")
        add(stack)
        add(stack?.findViewWithTag("volume_slider_fill"))
        if (volumeMixerModeActive()) {
            add(cv.findViewWithTag("volume_mixer_row"))
        }
    }
    // The animation layer is used only when no track view added area and it is visible.
    if (region.isEmpty && anim != null && anim.visibility == View.VISIBLE) {
        unionVolumeViewBoundsToRegion(root, anim, region, pad)
    }
    return region
}

// Touch handling of the volume slider window. The gesture axis is 0 while undecided,
// 1 for a vertical volume drag and 2 for a horizontal stream swipe.
private fun SidebarOverlayService.onVolumeSliderTouch(
    touchConsumed: BooleanArray,
    detector: GestureDetector,
    downRawX: Ref.FloatRef,
    downRawY: Ref.FloatRef,
    startedOnTrack: Ref.BooleanRef,
    gestureAxis: Ref.IntRef,
    streamSwitched: Ref.BooleanRef,
    dragCommitted: Ref.BooleanRef,
    dragStartFraction: Ref.FloatRef,
    lastRawY: Ref.FloatRef,
    columnH: Int,
    v: View,
    event: MotionEvent
): Boolean {
    // No gesture starts when the window should not take touches and none is in progress. Returning
    // false leaves the event unconsumed.
    if (!volumeSliderWindowShouldAcceptTouches() && !volumeSliderTouchActive && event.actionMasked == MotionEvent.ACTION_DOWN) {
        return false
    }
    // In mixer mode, a down away from both the bar and the edge strip while collapsed closes the
    // slider. The touch is still consumed.
    if (event.actionMasked == MotionEvent.ACTION_DOWN &&
        volumeMixerModeActive() &&
        !volumeSliderExpanded &&
        !isTouchInEdgeBarStripBand(event) &&
        !isTouchOnVolumeSliderBar(event)
    ) {
        touchConsumed[0] = false
        volumeSliderTouchActive = false
        cancelVolumeSliderAutoHide()
        hideVolumeSliderWindow()
        return true
    }
    detector.onTouchEvent(event)
    when (event.action) {
        MotionEvent.ACTION_DOWN -> {
            val barHit = isTouchOnVolumeSliderBar(event)
            val overlayHit = !volumeSliderMinimalStyle && isTouchOnVolumeSliderOverlay(event)
            // A down off the bar while collapsed only restarts the auto-hide timer and starts no
            // drag.
            if (!(barHit || overlayHit) && volumeSliderCurrentExpandProgress() < 0.12f) {
                cancelVolumeSliderAutoHide()
                scheduleVolumeSliderAutoHide()
                return true
            }
            downRawX.element = event.rawX
            downRawY.element = event.rawY
            startedOnTrack.element = barHit || overlayHit
            gestureAxis.element = 0
            streamSwitched.element = false
            dragCommitted.element = false
            touchConsumed[0] = false
            volumeSliderTouchActive = true
            // The failsafe clear is cancelled on UP or CANCEL.
            scheduleVolumeSliderTouchFailsafeClear()
            // Long press stays off for the whole gesture and is turned back on at release.
            detector.setIsLongpressEnabled(false)
            cancelVolumeSliderAutoHide()
            cancelVolumeSliderCollapseHide()
            cancelVolumeSliderFailsafeHide()
            val attached = volumeSliderView?.isAttachedToWindow == true
            if (!attached) {
                showVolumeSliderWindow()
            }
            // This is decided after the window may have been shown. It is true only for a touch on
            // the bar while the slider is still collapsed.
            val expandAnimThisDown = volumeSliderCurrentExpandProgress() < 0.12f && isTouchOnVolumeSliderBar(event)
            if (expandAnimThisDown) {
                if (!volumeMixerModeActive()) {
                    setVolumeSliderFillWidthScale(volumeSliderFillWidthBoostScale, true)
                }
                setVolumeSliderExpanded(true, true)
                updateVolumeSlider(true)
            }

            if (volumeMixerModeActive()) {
                // Rows count as visible once expanding or past 0.08 progress. Before that no row
                // can be aimed at, so MEDIA is used.
                val rowsVisible = volumeSliderExpanded || volumeSliderExpandAnimating ||
                    volumeSliderCurrentExpandProgress() > 0.08f
                val kind = if (!rowsVisible) {
                    VolumeSliderStreamKind.MEDIA
                } else {
                    pickVolumeMixerKind(event.rawX) ?: VolumeSliderStreamKind.MEDIA
                }
                volumeMixerDragKind = kind
                volumeMixerDragFraction = getStreamVolumeFraction(kind.stream)
                // A null mixer fraction starts the drag from 0.
                dragStartFraction.element = volumeMixerDragFraction ?: 0f
                volumeUiFraction = null
                setVolumeMixerFillWidth(kind, true, animate = true)
                setVolumeSliderFillWidthScale(1.0f, rowsVisible)
            } else {
                volumeMixerDragKind = null
                volumeMixerDragFraction = null
                dragStartFraction.element = getSystemVolumeFraction()
                volumeUiFraction = null
                if (!expandAnimThisDown) {
                    if (volumeSliderCurrentExpandProgress() < 0.12f) {
                        setVolumeSliderFillWidthScale(volumeSliderFillWidthBoostScale, true)
                    } else {
                        setVolumeSliderFillWidthScale(1.0f, false)
                    }
                }
            }

            // When the expand animation started on this down, the animated update has already run,
            // so the plain update is skipped.
            if (!expandAnimThisDown) updateVolumeSlider(false)
            lastRawY.element = event.rawY
            return true
        }
        MotionEvent.ACTION_MOVE -> {
            if (touchConsumed[0]) return true
            cancelVolumeSliderAutoHide()
            cancelVolumeSliderFailsafeHide()
            val dx = event.rawX - downRawX.element
            val dy = downRawY.element - event.rawY
            val streamSwipePossible = startedOnTrack.element &&
                !volumeMixerModeActive() &&
                volumeSliderCurrentExpandProgress() > 0.85f
            // Moves are swallowed while the expand animation runs without an active touch.
            if (volumeSliderExpandAnimating && !volumeSliderTouchActive) {
                return true
            }
            // When a stream swipe is possible, the dead zone shrinks to 10 dp so horizontal intent
            // is caught sooner. Once set, the axis stays fixed until UP or CANCEL.
            if (streamSwipePossible && gestureAxis.element == 0) {
                val horizDead = dp(VOLUME_STREAM_SWIPE_AXIS_SLOP_DP)
                if (abs(dx) > horizDead || abs(dy) > horizDead) {
                    gestureAxis.element = if (abs(dx) > abs(dy)) {
                        2
                    } else {
                        1
                    }
                }
            } else if (gestureAxis.element == 0) {
                val dead = dp(VOLUME_DRAG_SLOP_DP)
                if (abs(dx) > dead || abs(dy) > dead) {
                    gestureAxis.element = if (streamSwipePossible && abs(dx) > abs(dy)) {
                        2
                    } else {
                        1
                    }
                }
            }
            when (gestureAxis.element) {
                2 -> {
                    updateVolumeStreamDots(dx)
                    if (!streamSwitched.element) {
                        // A swipe of 28 dp switches the stream once. streamSwitched blocks further
                        // switches in the same gesture.
                        val thresholdPx = dp(VOLUME_STREAM_SWIPE_THRESHOLD_DP)
                        if (abs(dx) >= thresholdPx) {
                            streamSwitched.element = true
                            switchVolumeSliderStream(volumeStreamSwipeAdvancesForward(dx))
                            if (hapticsEnabled) {
                                v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                            }
                        }
                    }
                    return true
                }
                1 -> Unit
                else -> return true
            }

            // On the first vertical move, the start fraction is re-read and downRawY is reset to
            // this point, so the distance spent crossing the dead zone does not jump the volume.
            if (!dragCommitted.element) {
                dragCommitted.element = true
                dragStartFraction.element = when {
                    volumeMixerModeActive() -> volumeMixerDragFraction ?: getSystemVolumeFraction()
                    else -> getSystemVolumeFraction()
                }
                volumeUiFraction = dragStartFraction.element
                downRawY.element = event.rawY
            }
            val totalDy = downRawY.element - event.rawY
            val trackPxForDrag: Int
            val kind = volumeMixerDragKind
            if (kind != null && volumeMixerModeActive()) {
                val layout = volumeSliderContentView
                val rows = layout?.findViewWithTag<LinearLayout>("volume_mixer_row")
                val stack = rows?.findViewWithTag<View>(volumeMixerTrackStackTag(kind))
                // A height of 0 means the stack is not laid out yet, so the computed track height
                // is used instead.
                trackPxForDrag = stack?.height?.takeIf { it > 0 } ?: volumeMixerTrackAreaHeightPx(columnH)
            } else {
                val layout = volumeSliderContentView
                val stack = layout?.findViewWithTag<FrameLayout>("volume_slider_track_stack")
                trackPxForDrag = stack?.height?.takeIf { it > 0 } ?: columnH
            }
            // Worked example: a 300 px track, a 150 px upward drag and a start of 0.2 give 0.7,
            // clamped to 0..1.
            val deltaFraction = totalDy / trackPxForDrag.toFloat()
            val desiredFrac = (dragStartFraction.element + deltaFraction).coerceIn(0f, 1f)
            val am = getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return true
            val stream: Int
            if (kind != null && volumeMixerModeActive()) {
                volumeMixerDragFraction = desiredFrac
                stream = kind.stream
            } else {
                volumeUiFraction = desiredFrac
                stream = volumeSliderActiveStream()
            }
            updateVolumeSlider(false)
            val maxVol = am.getStreamMaxVolume(stream)
            val minVol = 0
            val old = am.getStreamVolume(stream)
            // With a max of 15, a fraction of 0.68 gives 10.2, which rounds to level 10.
            val targetVol = (desiredFrac * maxVol).roundToInt()
            // When rounding lands back on the current level, a drag of at least 35% of one step
            // still moves one step. With a max of 15, one step is about 0.067, so a drag of about
            // 0.023 is enough. deltaFraction counts from the drag start, not from the last move.
            val finalTarget = if (targetVol == old) {
                // coerceAtLeast(1) keeps the step size finite when a stream reports a max volume
                // of 0.
                val stepFrac = 1f / maxVol.coerceAtLeast(1).toFloat()
                if (deltaFraction >= stepFrac * 0.35f && old < maxVol) {
                    old + 1
                } else if (deltaFraction <= -stepFrac * 0.35f && old > minVol) {
                    old - 1
                } else {
                    targetVol
                }
            } else {
                targetVol
            }
            if (finalTarget != old) {
                am.safeSetStreamVolume(stream, finalTarget, false)
                playDockVolumeStepSfx(finalTarget > old)
                if (hapticsEnabled) {
                    v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                }
            } else if ((finalTarget >= maxVol && old >= maxVol) || (finalTarget <= minVol && old <= minVol)) {
                if (SystemClock.uptimeMillis() > volumeBoundaryHapticUntilMs) {
                    volumeBoundaryHapticUntilMs = SystemClock.uptimeMillis() + 600L
                    vibrateDevice()
                    if (hapticsEnabled) {
                        // REJECT needs API 30, so older releases use LONG_PRESS.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            v.performHapticFeedback(HapticFeedbackConstants.REJECT)
                        } else {
                            v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                        }
                    }
                    shakeVolumeSlider()
                }
            }
            return true
        }
        MotionEvent.ACTION_CANCEL,
        MotionEvent.ACTION_UP -> {
            touchConsumed[0] = false
            volumeSliderTouchActive = false
            cancelVolumeSliderTouchFailsafeClear()
            volumeUiFraction = null
            gestureAxis.element = 0
            streamSwitched.element = false
            dragCommitted.element = false
            updateVolumeStreamDots()
            // The kind is captured before it is cleared, so the released mixer row can be
            // collapsed.
            val mixerReleasedKind = volumeMixerDragKind
            volumeMixerDragKind = null
            volumeMixerDragFraction = null
            detector.setIsLongpressEnabled(true)
            stopVolumeSliderRepeat()
            updateVolumeSlider(true)
            scheduleVolumeSliderAutoHide()
            if (volumeMixerModeActive()) {
                setVolumeMixerFillWidth(mixerReleasedKind, false, true)
                setVolumeSliderFillWidthScale(1.0f, animate = false)
            } else {
                setVolumeSliderFillWidthScale(1.0f, animate = true)
            }
            return true
        }
        // An outside touch is ignored during a touch, during expansion, or while the non-minimal
        // style is below 0.92 progress.
        MotionEvent.ACTION_OUTSIDE -> {
            if (volumeSliderTouchActive) return true
            if (volumeSliderExpandAnimating) return true
            if (!volumeSliderMinimalStyle && volumeSliderCurrentExpandProgress() < 0.92f) return true
            cancelVolumeSliderAutoHide()
            hideVolumeSliderWindow()
            setVolumeSliderFillWidthScale(1.0f, true)
            setVolumeMixerFillWidth(null, false, false)
            return true
        }
        else -> return false
    }
}

/**
 * Each dot is 5 dp with its pivot at the centre, so scaling keeps it in place.
 */
private fun SidebarOverlayService.buildVolumeStreamDot(): View {
    val sz = dp(volumeSliderStreamDotDp)
    return View(this).apply {
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(VOLUME_STREAM_DOT_INACTIVE)
        }
        pivotX = sz / 2f
        pivotY = sz / 2f
        layoutParams = LinearLayout.LayoutParams(sz, sz).apply {
            marginStart = dp(3)
            marginEnd = dp(3)
        }
    }
}

/**
 * The row starts hidden with alpha 0. Its three dots are tagged volume_stream_dot_0 to
 * volume_stream_dot_2.
 */
private fun SidebarOverlayService.buildVolumeStreamDotsRow(): LinearLayout {
    return LinearLayout(this).apply {
        tag = "volume_slider_stream_dots"
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER
        alpha = 0f
        visibility = View.INVISIBLE
        layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
        }
        repeat(VOLUME_STREAM_DOT_COUNT) { index ->
            addView(buildVolumeStreamDot().apply { tag = "volume_stream_dot_$index" })
        }
    }
}

fun SidebarOverlayService.bypassVolumeSliderTemporarily(durationMs: Long = 3000L) {
    // The bypass lasts at least 500 ms, whatever duration is passed.
    volumeSliderBypassUntilMs = SystemClock.uptimeMillis() + durationMs.coerceAtLeast(500L)
    hideVolumeSliderWindow()
}

private fun SidebarOverlayService.cancelVolumeButtonPressBob() {
    cancelVolumeButtonPressIndicatorMotion()
}

/**
 * Pending runnables are removed before the animators are cancelled, and then both indicators are
 * reset.
 */
private fun SidebarOverlayService.cancelVolumeButtonPressIndicatorMotion() {
    volumeButtonPressBobRunnable?.let { mainHandler.removeCallbacks(it) }
    volumeButtonPressBobRunnable = null
    volumeButtonPressBobAnimator?.cancel()
    volumeButtonPressBobAnimator = null
    volumeButtonPressPopInAnimator?.cancel()
    volumeButtonPressPopInAnimator = null
    cancelVolumeButtonPressSlide()
    volumeButtonPressIndicator(true)?.let { resetVolumeButtonPressIndicatorMotion(it) }
    volumeButtonPressIndicator(false)?.let { resetVolumeButtonPressIndicatorMotion(it) }
}

private fun SidebarOverlayService.cancelVolumeButtonPressPush() {
    volumeButtonPressPushInRunnable?.let { mainHandler.removeCallbacks(it) }
    volumeButtonPressPushInRunnable = null
    volumeButtonPressPushAnimator?.cancel()
    volumeButtonPressPushAnimator = null
}

/**
 * When the slider is on the right, the indicator is mirrored horizontally.
 */
private fun SidebarOverlayService.buttonPressBaseScaleX(): Float =
    if (volumeSliderRight) -1f else 1f

// Top-level volume slider helpers for SidebarOverlayService.

private fun SidebarOverlayService.cancelVolumeButtonPressSlide() {
  volumeButtonPressSlideAnimator?.cancel()
  volumeButtonPressSlideAnimator = null
}

private fun SidebarOverlayService.cancelVolumeMixerFillHeightAnimator() {
  volumeMixerFillHeightAnimator?.cancel()
  volumeMixerFillHeightAnimator = null
}

fun SidebarOverlayService.ensureVolumeSliderHideRunnable() {
  // One instance is kept so removeCallbacks can match the posted runnable.
  if (volumeSliderHideRunnable == null) {
    volumeSliderHideRunnable = Runnable { hideVolumeSliderWindow() }
  }
}

fun SidebarOverlayService.cycleVolumeSliderStream() {
  switchVolumeSliderStream(forward = true)
}

fun SidebarOverlayService.enqueueVolumeSliderKeyAction(action: () -> Unit) {
  // Until the first attach finishes, key actions wait here and later run in arrival order.
  if (volumeSliderFirstAttachPending) {
    volumeSliderPendingKeyActions.add(action)
    return
  }
  action.invoke()
}

fun SidebarOverlayService.clearVolumeSliderKeyActions() {
  volumeSliderPendingKeyActions.clear()
}

fun SidebarOverlayService.flushVolumeSliderKeyActions() {
  if (volumeSliderPendingKeyActions.isEmpty()) return
  // Snapshot then clear, so actions queued while these run are neither lost nor disturb this loop.
  val pending = volumeSliderPendingKeyActions.toList()
  volumeSliderPendingKeyActions.clear()
  pending.forEach { it.invoke() }
}

fun SidebarOverlayService.clearVolumeSliderGestureExclusion() {
  // systemGestureExclusionRects needs API 29.
  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
  volumeSliderView?.systemGestureExclusionRects = emptyList()
}

fun SidebarOverlayService.cancelVolumeSliderAutoHide() {
  volumeSliderHideRunnable?.let { mainHandler.removeCallbacks(it) }
}

fun SidebarOverlayService.cancelVolumeSliderCollapseHide() {
  volumeSliderCollapseHideRunnable?.let { mainHandler.removeCallbacks(it) }
  volumeSliderCollapseHideRunnable = null
  volumeSliderHideAfterCollapse = false
}

fun SidebarOverlayService.cancelVolumeSliderFailsafeHide() {
  volumeSliderFailsafeHideRunnable?.let { mainHandler.removeCallbacks(it) }
  volumeSliderFailsafeHideRunnable = null
}

fun SidebarOverlayService.cancelVolumeSliderInReady() {
  volumeSliderInReadyRunnable?.let { mainHandler.removeCallbacks(it) }
  volumeSliderInReadyRunnable = null
}

fun SidebarOverlayService.cancelVolumeSliderLandscapePreviewEnd() {
  volumeSliderLandscapePreviewEndRunnable?.let { mainHandler.removeCallbacks(it) }
  volumeSliderLandscapePreviewEndRunnable = null
}

fun SidebarOverlayService.endVolumeSliderLandscapePreview() {
  // Zero means no preview deadline.
  volumeSliderLandscapePreviewUntilMs = 0L
  cancelVolumeSliderLandscapePreviewEnd()
}

fun SidebarOverlayService.cancelVolumeSliderMinimalIntro() {
  cancelVolumeSliderMinimalIntroCollapse()
  volumeSliderMinimalIntroActive = false
  // The layer's transforms go back to identity so a cancelled intro leaves it neither scaled nor
  // shifted.
  volumeSliderAnimLayer()?.let { layer ->
    layer.scaleX = 1f
    layer.scaleY = 1f
    layer.translationX = 0f
    layer.translationY = 0f
  }
  volumeButtonPressPopInAnimator?.cancel()
  volumeButtonPressPopInAnimator = null
}

fun SidebarOverlayService.cancelVolumeSliderMinimalIntroCollapse() {
  volumeSliderMinimalIntroCollapseRunnable?.let { mainHandler.removeCallbacks(it) }
  volumeSliderMinimalIntroCollapseRunnable = null
}

private fun SidebarOverlayService.cancelVolumeSliderOrientationResync() {
  volumeSliderOrientationResyncRunnable?.let { mainHandler.removeCallbacks(it) }
  volumeSliderOrientationResyncRunnable = null
}

fun SidebarOverlayService.demoteVolumeSliderHardwareLayer(view: View) {
  // Depth counts nested promotions; the layer is dropped only when the last holder releases, and
  // extra demotes cannot push the count below zero.
  volumeSliderHardwareLayerDepth = (volumeSliderHardwareLayerDepth - 1).coerceAtLeast(0)
  if (volumeSliderHardwareLayerDepth == 0) {
    view.setLayerType(View.LAYER_TYPE_NONE, null)
  }
}

// Feeds a short synthetic drag to the pill so its own touch handling steps the volume.
// Returns whether the active stream's volume changed.
private fun SidebarOverlayService.dispatchPillVolumeStep(raise: Boolean): Boolean {
  val view = volumeSliderView ?: return false
  if (!view.isAttachedToWindow) return false
  val stream = volumeSliderActiveStream()
  val am = getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return false
  val volumeBefore = am.getStreamVolume(stream)
  val location = IntArray(2)
  view.getLocationOnScreen(location)
  val centerX = view.width / 2f + location[0]
  val centerY = view.height / 2f + location[1]
  // Travel is 168dp in mixer mode, else 148dp; the drag covers 14% of it, e.g. 148dp * 0.14 =
  // 20.72dp or 168dp * 0.14 = 23.52dp. coerceAtLeast keeps travel from reaching zero.
  val travel = dp(if (volumeMixerModeActive()) volumeSliderMixerExpandedTrackHDp else volumeSliderExpandedTrackHDp).coerceAtLeast(1)
  val delta = (if (raise) travel else -travel) * 0.14f
  val downTime = SystemClock.uptimeMillis()
  val down = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, centerX, centerY, 0)
  // Screen y grows downward, so a raise drags the finger up.
  val endY = centerY - delta
  // MOVE and UP come 16ms and 32ms after DOWN, so the pill sees a short, ordered gesture.
  val move = MotionEvent.obtain(downTime, downTime + 16L, MotionEvent.ACTION_MOVE, centerX, endY, 0)
  val up = MotionEvent.obtain(downTime, downTime + 32L, MotionEvent.ACTION_UP, centerX, endY, 0)
  down.source = InputDevice.SOURCE_TOUCHSCREEN
  move.source = InputDevice.SOURCE_TOUCHSCREEN
  up.source = InputDevice.SOURCE_TOUCHSCREEN
  try {
    view.dispatchTouchEvent(down)
    view.dispatchTouchEvent(move)
    view.dispatchTouchEvent(up)
  } finally {
    down.recycle()
    move.recycle()
    up.recycle()
  }
  // This is false when the stream is already at its limit or the drag did not step it.
  return am.getStreamVolume(stream) != volumeBefore
}

/**
 * A pending UI fraction wins over the system volume while it is set.
 */
fun SidebarOverlayService.currentVolumeDisplayFraction(): Float =
  volumeUiFraction ?: getSystemVolumeFraction()

fun SidebarOverlayService.getStreamVolumeFraction(stream: Int): Float {
  val am = getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return 0f
  // Max is at least 1 so a zero max cannot divide by zero, e.g. volume 7 of max 15 gives about
  // 0.47.
  val max = am.getStreamMaxVolume(stream).toFloat().coerceAtLeast(1f)
  return (am.getStreamVolume(stream).toFloat() / max).coerceIn(0f, 1f)
}

fun SidebarOverlayService.getSystemVolumeFraction(): Float =
  getStreamVolumeFraction(volumeSliderActiveStream())

internal fun SidebarOverlayService.handleVolumeSliderKeyWhileVisible(raise: Boolean) {
  val view = volumeSliderView ?: return
  if (!view.isAttachedToWindow) return
  stabilizeVolumeSliderForKeyAdjust()
  volumeSliderActive = true
  volumeSliderClosing = false
  volumeSliderOutAnimator?.cancel()
  volumeSliderOutAnimating = false
  // Both hide timers are cancelled before rescheduling, so the auto-hide countdown restarts from
  // this key press.
  cancelVolumeSliderAutoHide()
  cancelVolumeSliderFailsafeHide()
  scheduleVolumeSliderAutoHide()
  // During key repeat only the slider is refreshed; otherwise one step is taken with its press
  // indicator.
  if (volumeSliderRepeatActive) {
    updateVolumeSlider(true)
  } else {
    showVolumeButtonPress(raise)
    stepVolume(raise)
  }
}

fun SidebarOverlayService.hasWriteSettingsForVolume(): Boolean = Settings.System.canWrite(this)

private fun SidebarOverlayService.findVolumeSliderMediaIcon(
  trackStack: FrameLayout,
  fillView: FrameLayout,
): ImageView? =
  fillView.findViewWithTag<ImageView>("volume_slider_media_icon")
    ?: trackStack.findViewWithTag("volume_slider_media_icon")

private fun SidebarOverlayService.hideVolumeButtonPressSlideOutIfVisible(
  offset: Float,
  indicator: ImageView,
) {
  // An indicator already shifted by 2dp or more is snapped to the offset instead of animated
  // again.
  if (abs(indicator.translationX) >= dp(2)) {
    indicator.translationX = offset
    indicator.translationY = 0f
  } else {
    animatePressSlideOut(indicator, offset)
  }
}

fun SidebarOverlayService.hideVolumeButtonPress() {
  if (!volumeSliderMinimalStyle) return
  volumeButtonPressBobRunnable?.let { mainHandler.removeCallbacks(it) }
  volumeButtonPressBobRunnable = null
  volumeButtonPressBobAnimator?.cancel()
  volumeButtonPressBobAnimator = null
  cancelVolumeButtonPressSlide()
  volumeButtonPressHeldRaise = null
  val root = volumeButtonPressRoot() ?: return

  // Slide both press indicators out, then push the pill back out.
  val offset = volumeButtonPressSlideOffsetPx()
  root.findViewWithTag<ImageView>("volume_button_press_up")?.let { indicator ->
    hideVolumeButtonPressSlideOutIfVisible(offset, indicator)
  }
  root.findViewWithTag<ImageView>("volume_button_press_down")?.let { indicator ->
    hideVolumeButtonPressSlideOutIfVisible(offset, indicator)
  }

  animatePressPushOut()
}

private fun SidebarOverlayService.volumeButtonPressSlideOffsetPx(): Float =
    if (volumeSliderRight) dp(VOLUME_PRESS_PEEK_OFFSET_DP).toFloat()
    else -dp(VOLUME_PRESS_PEEK_OFFSET_DP).toFloat()

private fun SidebarOverlayService.volumeButtonPressTopMarginPx(
    offsetYDp: Int,
    verticalPadPx: Int =
        (volumeSliderAnimLayer()?.layoutParams as? FrameLayout.LayoutParams)?.topMargin ?: 0,
): Int =
    dp(offsetYDp.coerceIn(0, VOLUME_PRESS_MAX_OFFSET_DP)) + verticalPadPx

private fun volumeFillBackground(
    topCornerRadiusPx: Float,
    bottomCornerRadiusPx: Float,
    color: Int,
): GradientDrawable = GradientDrawable().apply {
    shape = GradientDrawable.RECTANGLE
    // The radii go in pairs (x, y) for top-left, top-right, bottom-right and bottom-left.
    cornerRadii = floatArrayOf(
        topCornerRadiusPx, topCornerRadiusPx,
        topCornerRadiusPx, topCornerRadiusPx,
        bottomCornerRadiusPx, bottomCornerRadiusPx,
        bottomCornerRadiusPx, bottomCornerRadiusPx,
    )
    setColor(color)
}

private fun SidebarOverlayService.volumeFillCornerPx(expandProgress: Float): Float {
    val squeezed = dp(VOLUME_FILL_COLLAPSED_CORNER_DP).toFloat()
    val fullRound = dp(VOLUME_FILL_EXPANDED_CORNER_DP) - squeezed
    // The corner grows from 4 dp squeezed to 20 dp expanded; at 0.5 it is 12 dp.
    return squeezed + fullRound * expandProgress.coerceIn(0f, 1f)
}

private fun SidebarOverlayService.volumeSliderInAnimationPivot(
    layerW: Int,
    layerH: Int,
): Pair<Float, Float> {
    // The pivot sits on the edge the slider is docked to.
    val pivotX = if (volumeSliderRight) layerW.toFloat() else 0f
    val content = volumeSliderContentView
    val track = content?.findViewWithTag<View>("volume_slider_track_column")
    val pivotY = if (track != null && track.height > 0 && content != null) {
        content.top + track.top + track.height / 2f
    } else {
        val trackH = dp(140)
        // Without a measured track, it assumes a 140 dp track centred vertically. With layerH 400
        // and trackH 140 px, bottom is 270 and the pivot is 200.
        val bottom = layerH - (layerH - trackH) / 2
        bottom - trackH / 2f
    }
    return pivotX to pivotY
}

fun SidebarOverlayService.volumeMixerModeActive(): Boolean =
    volumeMixerEnabled && !volumeSliderMinimalStyle

private fun SidebarOverlayService.volumeMixerTrackTag(kind: VolumeSliderStreamKind) =
    "volume_mixer_track_${kind.name}"

private fun SidebarOverlayService.volumeMixerFillTag(kind: VolumeSliderStreamKind) =
    "volume_mixer_fill_${kind.name}"

private fun SidebarOverlayService.volumeMixerTrackStackTag(kind: VolumeSliderStreamKind) =
    "volume_mixer_track_stack_${kind.name}"

private fun SidebarOverlayService.volumeMixerIconTag(kind: VolumeSliderStreamKind) =
    "volume_mixer_icon_${kind.name}"

private fun SidebarOverlayService.volumeMixerColumnTag(kind: VolumeSliderStreamKind) =
    "volume_mixer_column_${kind.name}"

fun SidebarOverlayService.volumeMixerKindsInDisplayOrder(): List<VolumeSliderStreamKind> =
    if (volumeSliderRight) VOLUME_MIXER_KINDS else VOLUME_MIXER_KINDS.asReversed()

fun SidebarOverlayService.volumeSliderActiveStream(): Int =
    (if (volumeMixerModeActive()) VolumeSliderStreamKind.MEDIA else volumeSliderStreamKind).stream

internal fun SidebarOverlayService.volumeSliderAnimLayer(): FrameLayout? =
    (volumeSliderView as? FrameLayout)?.findViewWithTag<FrameLayout>("volume_slider_anim_layer")

private fun SidebarOverlayService.volumeSliderAnimLayerOn(pill: View): FrameLayout? =
    (pill as? FrameLayout)?.findViewWithTag<FrameLayout>("volume_slider_anim_layer")

private fun SidebarOverlayService.volumeSliderClassicFillHeightPx(
    trackH: Int,
    frac: Float,
    expandT: Float,
): Int {
    // Zero volume gives no fill at all, bypassing the minimum height.
    if (volumeFractionIsZero(frac)) return 0
    val targetH = (trackH * frac).toInt()
    val fillMin = if (expandT > 0f) volumeSliderFillMinHeightPx(expandT) else 0
    return targetH.coerceIn(fillMin, trackH)
}

private fun SidebarOverlayService.volumeSliderClassicSlideOffsetPx(contentW: Int): Float {
    // Slides by the full content width, at least 24 dp.
    val offset = contentW.coerceAtLeast(dp(24)).toFloat()
    return if (volumeSliderRight) offset else -offset
}

private fun SidebarOverlayService.volumeSliderCurrentExpandProgress(): Float =
    volumeSliderOutFreezeProgress ?: when {
        volumeSliderExpandAnimating -> volumeSliderExpandProgress
        volumeSliderExpanded -> 1f
        else -> 0f
    }

// Falls back to the computed track layout while the track stack is not laid out yet.
private fun SidebarOverlayService.volumeSliderEffectiveTrackHeightPx(trackStack: View): Int {
    val height = trackStack.height
    // Heights of 8 dp or less count as not laid out yet.
    if (height > dp(8)) return height
    val windowH = volumeSliderWindowHeightPx()
    val trackH = volumeSliderTrackLayout(windowH, volumeSliderCurrentExpandProgress()).second
    return trackH.coerceAtLeast(dp(4))
}

fun SidebarOverlayService.volumeMixerMinFillHeightPx(progress: Float): Int = dp(4)

fun SidebarOverlayService.volumeSliderFillMinHeightPx(expandProgress: Float): Int {
    if (expandProgress <= 0f) return dp(4)
    // While the expand animation runs, the minimum stays at the squeezed 4 dp until progress
    // reaches 0.92.
    if (volumeSliderExpandAnimating && expandProgress < 0.92f) return dp(4)
    return volumeSliderMinFillHeightPx(expandProgress)
}

fun SidebarOverlayService.volumeSliderMinFillHeightPx(progress: Float): Int {
    if (progress <= 0f) return dp(4)
    val expandedTopPad = dp(7)
    val expandedCapInside = dp(24) + expandedTopPad * 2
    val expandedMinFill = expandedCapInside.coerceAtLeast(dp(4))
    val squeezedMinFill = dp(4)
    // Eases from 4 dp to about 38 dp (a 24 dp cap plus 7 dp padding on each side). At progress 0.5
    // it is about 21 dp.
    return (squeezedMinFill + (expandedMinFill - squeezedMinFill) * progress.coerceIn(0f, 1f))
        .roundToInt()
}

// Smoothstep of the clamped progress.
fun SidebarOverlayService.volumeSliderExpandEase(t: Float): Float {
    val x = t.coerceIn(0f, 1f)
    return x * x * (3f - 2f * x)
}

// Ease-out quad for the slide-in.
private fun volumeSliderInEaseProgress(linearT: Float): Float {
    val remaining = 1f - linearT.coerceIn(0f, 1f)
    return 1f - remaining * remaining
}

// Ease-in cubic for the shrink on the way out.
private fun volumeSliderOutShrinkProgress(linearT: Float): Float {
    val x = linearT.coerceIn(0f, 1f)
    return 1f - x * x * x
}

private fun SidebarOverlayService.volumeSliderInHorizontalPadPx(contentW: Int): Int =
    (contentW * 0.03999996f).roundToInt().coerceAtLeast(dp(3))

internal fun SidebarOverlayService.volumeSliderInVerticalPadPx(contentH: Int): Int =
    (contentH * 0.03999996f / 2f).roundToInt().coerceIn(dp(12), dp(32))

private fun SidebarOverlayService.volumeSliderMediaIconLayoutParams(): FrameLayout.LayoutParams =
    FrameLayout.LayoutParams(dp(volumeSliderMediaIconDp), dp(volumeSliderMediaIconDp)).apply {
        gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        bottomMargin = dp(volumeSliderMediaIconPadDp)
    }

private fun SidebarOverlayService.volumeSliderMixerExpandedWidthDp(): Int {
    val columnDp = maxOf(14, 16)
    val offsetDp = volumeSliderBarOffsetXDp.coerceAtLeast(0)
    val columnsDp = VOLUME_MIXER_KINDS.size * columnDp + offsetDp
    val gaps = (VOLUME_MIXER_KINDS.size - 1).coerceAtLeast(0)
    // Four 16 dp columns, three 13 dp gaps and 14 dp come to 117 dp plus the offset. The 130 dp
    // floor applies until the offset exceeds 13 dp.
    return maxOf(VOLUME_SLIDER_MIXER_BASE_WIDTH_DP, gaps * 13 + columnsDp + 14)
}

private fun SidebarOverlayService.volumeSliderNeedsLayoutResync(): Boolean {
    val landscape = useLandscapeVolumeSliderPlacement()
    // A landscape/portrait switch or absent window params always forces a resync.
    if (volumeSliderLastSyncedLandscapePlacement != landscape) return true
    val params = volumeSliderWindowParams ?: return true
    val progress = volumeSliderCurrentExpandProgress()
    val contentH = volumeSliderWindowHeightPx()
    val contentW = volumeSliderWindowWidthPx(progress)
    val verticalPad = volumeSliderInVerticalPadPx(contentH)
    val placement = volumeSliderWindowPlacement(contentH)
    val gravity = placement.first
    // The window sits higher by the vertical padding, so it is compared against the adjusted y.
    val y = placement.third - verticalPad
    return params.height != volumeSliderOuterWindowHeightPx(contentH) ||
        params.width != volumeSliderOuterWindowWidthPx(contentW) ||
        params.gravity != gravity ||
        params.y != y
}

fun SidebarOverlayService.volumeSliderExpandedChannelHeightPx(
    pillH: Int,
    mixer: Boolean = volumeMixerModeActive(),
): Int {
    // Mixer keeps (118 − 35) / 153 ≈ 0.54 of the pill and the single slider (119 − 46) / 153 ≈
    // 0.48. For a 300 px pill that is 163 px or 143 px, never below 78 dp or 58 dp.
    val fraction = if (mixer) {
        (volumeSliderMixerExpandedChannelYBottomVp - volumeSliderMixerExpandedChannelYTopVp) / volumeSliderExpandedViewportH
    } else {
        (volumeSliderExpandedChannelYBottomVp - volumeSliderExpandedChannelYTopVp) / volumeSliderExpandedViewportH
    }
    return (pillH * fraction).roundToInt().coerceAtLeast(
        dp(if (mixer) volumeSliderMixerExpandedChannelMinDp else volumeSliderExpandedChannelMinDp)
    )
}

fun SidebarOverlayService.volumeSliderExpandedColumnBottomPx(
    pillH: Int,
    trackH: Int,
    mixer: Boolean = volumeMixerModeActive(),
): Int {
    val centerVp = if (mixer) 76.5f else 82.5f
    val topVp = if (mixer) volumeSliderMixerExpandedChannelYTopVp else volumeSliderExpandedChannelYTopVp
    val bottomVp = if (mixer) volumeSliderMixerExpandedChannelYBottomVp else volumeSliderExpandedChannelYBottomVp
    // The single-slider centre sits 3 units lower than its nominal 82.5.
    val centerMarginDown = volumeSliderVpYToBottomMarginPx(pillH, centerVp + if (mixer) volumeSliderMixerExpandedTrackCenterBiasVp else volumeSliderExpandedTrackCenterBiasVp)
    val topMarginDown = volumeSliderVpYToBottomMarginPx(pillH, topVp)
    val bottomMarginUp = volumeSliderVpYToBottomMarginPx(pillH, bottomVp)
    val centeredUp = (centerMarginDown - trackH / 2f).roundToInt()
    // Raising the upper bound to at least bottomMarginUp keeps the coerceIn range below non-empty,
    // so it cannot throw.
    val visualTopUp = (topMarginDown - trackH).coerceAtLeast(bottomMarginUp)
    // The track centred on the centre line, held between the bottom margin and the point where its
    // top meets the top line.
    return centeredUp.coerceIn(bottomMarginUp, visualTopUp)
}

private fun SidebarOverlayService.volumeMixerTrackAreaHeightPx(columnH: Int): Int {
    val gap = dp(6)
    val icon = dp(16)
    // The track area is the column minus the 6 dp gap and the 16 dp icon, at least 40 dp.
    return (columnH - gap - icon).coerceAtLeast(dp(40))
}

private fun SidebarOverlayService.volumeMixerDockExpandedVisible(): Boolean =
    volumeMixerModeActive() && volumeSliderCurrentExpandProgress() > 0.08f

private fun SidebarOverlayService.volumeMixerColumnFillHeightPx(
    trackH: Int,
    frac: Float,
    expandT: Float,
): Int {
    if (volumeFractionIsZero(frac)) return 0
    val fillMin = volumeMixerMinFillHeightPx(expandT)
    val targetH = (frac.coerceIn(0f, 1f) * trackH).toInt()
    return targetH.coerceIn(fillMin, trackH)
}

private fun SidebarOverlayService.volumeMixerAdjustingVolume(): Boolean =
    volumeSliderTouchActive ||
        volumeSliderRepeatActive ||
        volumeMixerDragKind != null ||
        SidebarOverlayService.isVolumeKeyHeld

// Slider helpers: touch failsafe, edge-bar state, pill and shell colors, and touch pass-through.

private var volumeSliderTouchFailsafeRunnable: Runnable? = null

/** Clears a slider touch whose UP or CANCEL never arrives. */
private fun SidebarOverlayService.scheduleVolumeSliderTouchFailsafeClear() {
    cancelVolumeSliderTouchFailsafeClear()
    val r = Runnable { volumeSliderTouchFailsafeRunnable = null; volumeSliderTouchActive = false }
    volumeSliderTouchFailsafeRunnable = r
    mainHandler.postDelayed(r, VOLUME_SLIDER_FAILSAFE_HIDE_MS)
}

private fun SidebarOverlayService.cancelVolumeSliderTouchFailsafeClear() {
    volumeSliderTouchFailsafeRunnable?.let(mainHandler::removeCallbacks)
    volumeSliderTouchFailsafeRunnable = null
}

/** An edge-bar gesture blocks the slider only while the collapsed strip is being touched. */
private fun SidebarOverlayService.clearStaleEdgeBarGestureState() {
    if (!collapsedStripTouchActive) isEdgeBarGestureBlockingVolume = false
}

private fun SidebarOverlayService.volumeSliderPillBackgroundColor(): Int = overlayDockCapsuleColor()

/** Sets a dock shell drawable on [v], tinted pure black. */
fun SidebarOverlayService.bindHsuiPureBlackShell(v: ImageView, res: Int) {
    v.setImageResource(res)
    reassertHsuiPureBlack(v)
}

fun SidebarOverlayService.reassertHsuiPureBlack(v: ImageView) = v.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN)

/** While a minimal-style slider shows, the dock window lets touches through. */
private fun SidebarOverlayService.applyOverlayTouchPassThroughForVolumeSlider(passThrough: Boolean) {
    val lp = layoutParams ?: return
    val flag = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
    val flags = if (passThrough) lp.flags or flag else lp.flags and flag.inv()
    if (flags == lp.flags) return
    lp.flags = flags
    try {
        windowManager?.updateViewLayout(overlayRoot, lp)
    } catch (_: Exception) {
    }
}

/** Whether a touch falls in the screen rows the collapsed edge strip spans. */
private fun SidebarOverlayService.isTouchInEdgeBarStripBand(event: MotionEvent): Boolean {
    val strip = collapsedStrip ?: return false
    val loc = IntArray(2)
    strip.getLocationOnScreen(loc)
    return event.rawY >= loc[1] && event.rawY <= loc[1] + strip.height
}

// Companion members: the bridge module (preview, stop, refresh) and the accessibility service (volume keys).

fun SidebarOverlayService.Companion.previewVolumeSlider(durationMs: Int) {
    instance?.startVolumeSliderPreview(durationMs.toLong())
}

fun SidebarOverlayService.Companion.previewVolumeSliderLandscape(durationMs: Int) {
    instance?.startVolumeSliderLandscapePreview(durationMs.toLong())
}

fun SidebarOverlayService.Companion.stopVolumeSliderPreview() {
    instance?.stopVolumeSliderPreview()
}

fun SidebarOverlayService.Companion.refreshVolumeSliderAppearance() {
    instance?.refreshVolumeSliderAppearance()
}

/** The slider is on in the appearance prefs and the overlay service runs. */
fun SidebarOverlayService.Companion.isVolumeSliderEnabled(ctx: Context): Boolean =
    instance != null && ctx.getSharedPreferences("sideplus_overlay", Context.MODE_PRIVATE).getBoolean("volume_slider_enabled", false)

/** Volume keys go to the system while no overlay runs or the slider is bypassed for a while. */
fun SidebarOverlayService.Companion.shouldBypassVolumeKeys(): Boolean {
    val svc = instance ?: return true
    return SystemClock.uptimeMillis() < svc.volumeSliderBypassUntilMs
}

/**
 * A volume key handed over by the accessibility service: the first down shows the slider, steps the
 * stream once it is attached and repeats while held; the up ends the hold. False when no overlay runs.
 */
fun SidebarOverlayService.Companion.onVolumeKey(raise: Boolean, down: Boolean): Boolean {
    val svc = instance ?: return false
    if (!down) {
        isVolumeKeyHeld = false
        svc.stopVolumeSliderRepeat()
        return true
    }
    if (isVolumeKeyHeld) return true
    isVolumeKeyHeld = true
    svc.volumeButtonPressHeldRaise = raise
    svc.showVolumeSliderWindow()
    svc.enqueueVolumeSliderKeyAction { svc.handleVolumeSliderKeyWhileVisible(raise) }
    svc.startVolumeSliderRepeat(raise)
    return true
}
