/*
 * Cutout media style (media_controller_style "cutout"): while media plays, a progress ring sits on
 * the display cutout (media_cutout_size_dp, media_cutout_offset_x_dp/_y_dp); a tap on it opens the
 * media top dock under it (title, artist, previous / play-pause / next), a touch outside closes it.
 */
package com.brivotix.app.overlay

import android.content.Context
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.brivotix.app.R
import com.brivotix.app.SidebarOverlayService
import kotlin.math.roundToInt

private const val MEDIA_TOP_DOCK_WIDTH_DP = 260
private const val MEDIA_TOP_DOCK_ANIM_MS = 200L

private fun SidebarOverlayService.cutoutPrefs() = getSharedPreferences("sideplus_overlay", Context.MODE_PRIVATE)

fun SidebarOverlayService.usesCutoutMediaStyle(): Boolean =
    cutoutPrefs().getString("media_controller_style", "edge") == "cutout"

/** The ring box in screen pixels, centred on the top cutout (or the top centre) plus the offsets. */
internal fun SidebarOverlayService.cutoutCircleLayout(): CutoutCircleLayout {
    val sp = cutoutPrefs()
    val size = dp(sp.getInt("media_cutout_size_dp", 44).coerceIn(28, 80))
    @Suppress("DEPRECATION")
    val cutout = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) windowManager?.defaultDisplay?.cutout?.boundingRectTop?.takeUnless { it.isEmpty } else null
    val cx = (cutout?.exactCenterX() ?: (resources.displayMetrics.widthPixels / 2f)) + dp(sp.getInt("media_cutout_offset_x_dp", 0))
    val cy = (cutout?.exactCenterY() ?: (size / 2f)) + dp(sp.getInt("media_cutout_offset_y_dp", 0))
    val left = (cx - size / 2f).roundToInt()
    val top = (cy - size / 2f).roundToInt().coerceAtLeast(0)
    return CutoutCircleLayout(size, left, top, cx - left, cy - top, size / 2f)
}

private fun SidebarOverlayService.cutoutWindowParams(w: Int, h: Int, x: Int, y: Int) =
    WindowManager.LayoutParams(
        w, h, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        activeOverlayWindowFlags() or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT,
    ).also {
        it.gravity = Gravity.TOP or Gravity.START
        it.x = x
        it.y = y
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
    }

/** Shows, moves and fills the cutout ring while a session plays (or the top dock is open); else removes it. */
fun SidebarOverlayService.syncCutoutMediaChrome() {
    if (!usesCutoutMediaStyle() || overlayRoot == null || !isMediaControllerStillAlive()) {
        removeCutoutMediaChrome()
        return
    }
    val layout = cutoutCircleLayout()
    val lp = cutoutWindowParams(layout.ringSize, layout.ringSize, layout.ringLeft, layout.ringTop)
    val host = mediaCutoutHost ?: CutoutHitCircleHost(this).also { h ->
        h.addView(CutoutMediaProgressView(this), FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        h.onCircleTap = { if (mediaTopDockView != null) hideMediaTopDock(true) else beginMediaControllerFromOverlay() }
        windowManager?.addView(h, lp)
        mediaCutoutHost = h
    }
    windowManager?.updateViewLayout(host, lp)
    host.hitCx = layout.hitCx
    host.hitCy = layout.hitCy
    host.hitRadius = layout.hitRadius
    val snapshot = readActiveMediaProgress()
    (host.getChildAt(0) as CutoutMediaProgressView)
        .setPlayback(snapshot != null, snapshot?.positionMs ?: 0L, snapshot?.durationMs ?: 0L, snapshot?.speed ?: 1f)
}

fun SidebarOverlayService.removeCutoutMediaChrome() {
    hideMediaTopDock(false)
    val host = mediaCutoutHost ?: return
    mediaCutoutHost = null
    try {
        windowManager?.removeView(host)
    } catch (_: Exception) {
    }
}

/** The media tool, an edge swipe or an edge tap: the top dock in the cutout style, else the controller dock. */
fun SidebarOverlayService.beginMediaControllerFromOverlay() {
    if (usesCutoutMediaStyle()) showMediaTopDock() else showMediaControllerDock()
}

fun SidebarOverlayService.showMediaTopDock() {
    if (mediaTopDockView != null || mediaTopDockTransitioning) return
    val wm = windowManager ?: return
    if (expanded) setExpanded(false)
    val tint = overlayToolIconTint()
    fun text(tag: String, sp: Float) = TextView(this).apply {
        this.tag = tag
        textSize = sp
        setTextColor(tint)
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        gravity = Gravity.CENTER_HORIZONTAL
    }
    fun button(tag: String, res: Int, onClick: () -> Unit) = ImageView(this).apply {
        this.tag = tag
        setImageResource(res)
        setColorFilter(tint, PorterDuff.Mode.SRC_IN)
        setOnClickListener { onClick() }
    }
    val buttons = LinearLayout(this).apply { gravity = Gravity.CENTER }
    val size = dp(28)
    val buttonLp = LinearLayout.LayoutParams(size, size).apply { marginStart = dp(14); marginEnd = dp(14) }
    buttons.addView(button("media_top_prev", R.drawable.ic_overlay_fast_rewind) { sendMediaAction(KeyEvent.KEYCODE_MEDIA_PREVIOUS) }, buttonLp)
    buttons.addView(button("media_top_play_pause", R.drawable.ic_overlay_play) {
        sendMediaKeyEvent(if (isMediaPlaybackActive()) KeyEvent.KEYCODE_MEDIA_PAUSE else KeyEvent.KEYCODE_MEDIA_PLAY)
        mainHandler.postDelayed({ refreshMediaTopDockContent() }, 700L)
    }, LinearLayout.LayoutParams(buttonLp))
    buttons.addView(button("media_top_next", R.drawable.ic_overlay_fast_forward) { sendMediaAction(KeyEvent.KEYCODE_MEDIA_NEXT) }, LinearLayout.LayoutParams(buttonLp))
    val column = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(16), dp(10), dp(16), dp(10))
        background = GradientDrawable().apply {
            cornerRadius = dp(24).toFloat()
            setColor(overlayBackgroundColor())
        }
        addView(text("media_top_title", 14f))
        addView(text("media_top_artist", 12f))
        addView(buttons, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) })
    }
    val dock = FrameLayout(this).apply {
        addView(column)
        setOnTouchListener { _, e -> if (e.actionMasked == MotionEvent.ACTION_OUTSIDE) hideMediaTopDock(true); false }
    }
    val ring = cutoutCircleLayout()
    val w = dp(MEDIA_TOP_DOCK_WIDTH_DP)
    val cx = ring.ringLeft + ring.hitCx
    wm.addView(dock, cutoutWindowParams(w, WindowManager.LayoutParams.WRAP_CONTENT, (cx - w / 2f).roundToInt(), ring.ringTop + ring.ringSize + dp(8)))
    mediaTopDockView = dock
    mediaControllerManuallyHidden = false
    refreshMediaTopDockContent()
    mediaTopDockTransitioning = true
    dock.alpha = 0f
    dock.translationY = -dp(12).toFloat()
    dock.animate().alpha(1f).translationY(0f).setDuration(MEDIA_TOP_DOCK_ANIM_MS).withEndAction {
        mediaTopDockTransitioning = false
        refreshMediaTopDockContent()
        scheduleMediaControllerCheck()
    }.start()
}

fun SidebarOverlayService.hideMediaTopDock(animated: Boolean) {
    val dock = mediaTopDockView ?: return
    mediaTopDockView = null
    val remove = Runnable {
        mediaTopDockTransitioning = false
        try {
            windowManager?.removeView(dock)
        } catch (_: Exception) {
        }
    }
    dock.animate().cancel()
    if (!animated) return remove.run()
    mediaTopDockTransitioning = true
    dock.animate().alpha(0f).translationY(-dp(12).toFloat()).setDuration(MEDIA_TOP_DOCK_ANIM_MS).withEndAction(remove).start()
}

fun SidebarOverlayService.refreshMediaTopDockContent() {
    val dock = mediaTopDockView ?: return
    val meta = playingMediaMetadata()
    dock.findViewWithTag<TextView>("media_top_title")?.text = mediaTitle(meta)
    dock.findViewWithTag<TextView>("media_top_artist")?.text = mediaArtist(meta)
    val playing = isMediaPlaybackActive()
    dock.findViewWithTag<ImageView>("media_top_play_pause")?.apply {
        setImageResource(if (playing) R.drawable.ic_overlay_pause else R.drawable.ic_overlay_play)
        contentDescription = if (playing) "Pause" else "Play"
    }
}

/** The edge bar's pressed look while a touch arms it. */
fun SidebarOverlayService.applyStripArmedVisual(armed: Boolean) {
    collapsedStripVisual?.isPressed = armed
}
