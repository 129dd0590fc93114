/*
 * Shows, refreshes and hides the overlay's media controller dock (or the cutout-style top dock),
 * with its play/pause, rewind and fast-forward buttons and album art.
 * updateMediaControllerDockVisibility decides from isMediaControllerStillAlive whether a dock
 * stays, refreshes an existing dock's icon and artwork, and queues one delayed recheck. All state
 * lives on SidebarOverlayService: the dock view, the transitioning flag, the last-active time, the
 * UI playing flag with the user-tap time, and the artwork key and load generation.
 * showMediaControllerDock builds and animates the dock in, and the transitioning flag is cleared
 * only when that animation ends. Artwork from a URI is decoded on a background thread and applied
 * only if no newer bind happened.
 */
package com.brivotix.app.overlay

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.media.AudioManager
import android.media.MediaMetadata
import android.net.Uri
import android.os.SystemClock
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.KeyEvent
import android.view.View
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import com.brivotix.app.R
import com.brivotix.app.SidebarOverlayService
import java.util.concurrent.Executors

/**
 * Delay before a queued recheck runs; scheduleMediaControllerCheck keeps at most one pending.
 */
private const val MEDIA_CONTROLLER_CHECK_INTERVAL_MS = 1500L
/**
 * Idle window after playback was last seen. If it was last seen at uptime 100000 ms, the
 * controller still counts as alive until 114999 ms.
 */
private const val MEDIA_CONTROLLER_IDLE_HIDE_DELAY_MS = 15000L
private const val MEDIA_DOCK_CLASSIC_FF_MARGIN_DP = 28
private const val MEDIA_DOCK_CLASSIC_HEIGHT_DP = 172
private const val MEDIA_DOCK_CLASSIC_RW_MARGIN_DP = 28
private const val MEDIA_DOCK_FF_MARGIN_DP = 58
private const val MEDIA_DOCK_HEIGHT_DP = 240
private const val MEDIA_DOCK_WIDTH_DP = 62
private const val MEDIA_PLAY_PAUSE_IN_MS = 180L
private const val MEDIA_PLAY_PAUSE_OUT_MS = 90L
/**
 * After a tap, system sync is skipped for this long so a slow player state cannot flip the
 * optimistic icon back.
 */
private const val MEDIA_PLAY_PAUSE_USER_GRACE_MS = 3000L

/**
 * Cutout style takes its own branch. Otherwise state is reset when there is no overlay root, the
 * call is skipped while the dock animates, and an existing dock is refreshed. The runnable from
 * scheduleMediaControllerCheck passes false, so that delayed check does not queue another.
 */
fun SidebarOverlayService.updateMediaControllerDockVisibility(forceSchedule: Boolean = true) {
    if (usesCutoutMediaStyle()) {
        // While the top dock animates its views are in flux, so only a recheck is queued.
        if (mediaTopDockTransitioning) {
            if (forceSchedule) scheduleMediaControllerCheck()
            return
        }
        if (!isMediaControllerStillAlive() && mediaTopDockView != null) {
            hideMediaTopDock(true)
        } else {
            syncCutoutMediaChrome()
            if (mediaTopDockView != null) refreshMediaTopDockContent()
        }
        if (forceSchedule) scheduleMediaControllerCheck()
        return
    }
    // With no overlay root nothing can host the dock, so every dock field goes back to idle,
    // timestamps included, and a later show starts fresh.
    if (overlayRoot == null) {
        mediaControllerVisible = false
        mediaControllerDockView = null
        mediaControllerLastActiveAtMs = 0L
        mediaControllerManuallyHidden = false
        mediaControllerTransitioning = false
        mediaControllerUiPlaying = false
        mediaControllerPlayPauseUserAtMs = 0L
        updateEdgeBarVisibilityForMediaController()
        return
    }
    // Mid-animation the dock reference may be about to change, so the work is deferred to a later
    // check.
    if (mediaControllerTransitioning) {
        if (forceSchedule) {
            scheduleMediaControllerCheck()
        }
        return
    }
    val shouldShow = isMediaControllerStillAlive()
    // Forgets the last-active time, so later checks report not alive until playback is seen again.
    if (!shouldShow && mediaControllerVisible && mediaControllerDockView == null) {
        mediaControllerLastActiveAtMs = 0L
    }
    // This only refreshes a dock that already exists; both refresh steps return early when
    // mediaControllerDockView is null, so no dock is created here.
    if (shouldShow) {
        refreshMediaControllerDock()
    }
    // The flag follows whether a dock view exists, not whether media is playing.
    mediaControllerVisible = mediaControllerDockView != null
    updateEdgeBarVisibilityForMediaController()
    if (forceSchedule) {
        scheduleMediaControllerCheck()
    }
}

/**
 * While a tool dock is open the collapsed strip is fully hidden and disabled. Otherwise it is
 * restored to its rest pose unless it is already visible at alpha 0.5 or more. A visible strip
 * mid-fade at alpha 0.3 is snapped to 1.
 */
fun SidebarOverlayService.updateEdgeBarVisibilityForMediaController() {
    val bar = collapsedStrip ?: return
    if (isActiveToolDockOpen) {
        // A running animation is cancelled first so its end values cannot undo the hidden state.
        bar.animate().cancel()
        bar.visibility = View.GONE
        bar.alpha = 0f
        bar.translationX = 0f
        bar.scaleX = 1f
        bar.scaleY = 1f
        bar.isEnabled = false
        return
    }
    val alreadyVisible = bar.visibility == View.VISIBLE && bar.alpha >= 0.5f
    if (alreadyVisible) return
    bar.visibility = View.VISIBLE
    bar.alpha = 1f
    bar.translationX = 0f
    bar.scaleX = 1f
    bar.scaleY = 1f
    bar.isEnabled = true
    bar.isClickable = true
    // The touch listener is reattached only when one exists.
    overlayTouchListener?.let { bar.setOnTouchListener(it) }
}

/**
 * Reveals the dock only in the non-cutout style, with media alive, nothing animating and no dock
 * present. The manual-hide flag is cleared before the reveal starts.
 */
fun SidebarOverlayService.revealMediaControllerDockFromEdgeTap() {
    if (usesCutoutMediaStyle()) return
    if (!isMediaControllerStillAlive()) return
    if (mediaControllerTransitioning || expandedTransitioning) return
    if (mediaControllerDockView != null) return

    mediaControllerManuallyHidden = false
    beginMediaControllerFromOverlay()
}

fun SidebarOverlayService.hideMediaControllerDock() {
    if (overlayRoot == null) return
    val dock = mediaControllerDockView ?: return
    ++mediaControllerUiGeneration
    // The transitioning flag blocks updateMediaControllerDockVisibility and edge-tap reveals until
    // the out-animation finishes.
    mediaControllerTransitioning = true
    mediaControllerVisible = false
    animateToolDockOut(dock) {
        removeToolDockWindow()
        // The reference and flag are cleared only if no newer dock replaced this one during the
        // animation (identity check). The remaining resets always run.
        if (mediaControllerDockView === dock) {
            mediaControllerDockView = null
            mediaControllerTransitioning = false
        }
        mediaControllerUiPlaying = false
        mediaControllerPlayPauseUserAtMs = 0L
        // Clearing the key forces the next dock to rebind artwork, even for the same track.
        lastBoundMediaArtKey = null
        clearToolDockVerticalAnchor()
        restoreEdgeBarAfterMediaDock()
    }
}

/**
 * A dock that exists or is mid-transition counts as alive. Otherwise active playback stamps the
 * current uptime and returns true. Failing that, the last stamp decides: stamped at 100000 ms, it
 * is alive at 112000 (12000 < 15000) but not at 115000. A stamp of 0 means playback was never
 * seen, so the result is false.
 */
fun SidebarOverlayService.isMediaControllerStillAlive(): Boolean =
    if (usesCutoutMediaStyle()) {
        val hasTopDock = mediaTopDockView != null || mediaTopDockTransitioning
        when {
            hasTopDock -> true
            isMediaPlaybackActive() -> {
                mediaControllerLastActiveAtMs = SystemClock.uptimeMillis()
                true
            }
            else -> {
                val last = mediaControllerLastActiveAtMs
                if (last <= 0L) false
                else SystemClock.uptimeMillis() - last < MEDIA_CONTROLLER_IDLE_HIDE_DELAY_MS
            }
        }
    } else {
        val hasDock = mediaControllerDockView != null || mediaControllerTransitioning
        when {
            hasDock -> true
            isMediaPlaybackActive() -> {
                mediaControllerLastActiveAtMs = SystemClock.uptimeMillis()
                true
            }
            else -> {
                val last = mediaControllerLastActiveAtMs
                if (last <= 0L) false
                else SystemClock.uptimeMillis() - last < MEDIA_CONTROLLER_IDLE_HIDE_DELAY_MS
            }
        }
    }

fun SidebarOverlayService.scheduleMediaControllerCheck() {
    // Any pending check is removed before a new one is posted, so repeated calls push the check
    // back instead of stacking checks.
    mediaControllerCheckRunnable?.let { mainHandler.removeCallbacks(it) }
    mediaControllerCheckRunnable = Runnable {
        // The runnable clears its own reference before running, so the check can schedule a fresh
        // one.
        mediaControllerCheckRunnable = null
        updateMediaControllerDockVisibility(forceSchedule = false)
    }
    mainHandler.postDelayed(
        mediaControllerCheckRunnable!!,
        MEDIA_CONTROLLER_CHECK_INTERVAL_MS,
    )
}

/**
 * Syncs the play/pause icon, which honours the user-tap grace, and then the artwork.
 */
fun SidebarOverlayService.refreshMediaControllerDock() {
    syncMediaPlayPauseFromSystem(this, force = false)
    bindMediaDockArtwork()
}

/**
 * With now-playing chrome off, the fallback image shows and the key is cleared. Otherwise an
 * embedded bitmap is applied at once, and a URI is decoded on mediaArtExecutor.
 */
fun SidebarOverlayService.bindMediaDockArtwork() {
    val dock = mediaControllerDockView ?: return
    val shell = dock.toolDockShell() as? MediaDockClipLayout ?: return
    val fallback = dock.findViewWithTag<ImageView>("media_dock_fallback")
    if (!mediaNowPlayingChromeEnabled) {
        lastBoundMediaArtKey = null
        shell.setAlbumArt(null)
        fallback?.visibility = View.VISIBLE
        return
    }

    val metadata = playingMediaMetadata()
    val bitmap = liveAlbumArtBitmap(metadata)
    val artUri = artUriFromMediaMetadata(metadata)

    val artKey = albumArtBindKey(metadata, bitmap, artUri)
    // An unchanged key means the same art, so each check skips re-preparing it.
    if (artKey == lastBoundMediaArtKey) return

    // A shell that has not been laid out reports 0, so the dock's dp size is used instead.
    val dockW = shell.width.takeIf { it > 0 } ?: dp(MEDIA_DOCK_WIDTH_DP)
    val dockH = shell.height.takeIf { it > 0 } ?: dp(MEDIA_DOCK_HEIGHT_DP)

    if (bitmap != null) {
        lastBoundMediaArtKey = artKey
        ++mediaArtLoadGeneration
        applyMediaDockArt(this, shell, fallback, bitmap, dockW, dockH)
        return
    }
    // With no bitmap and no URI, the current art and the stored key stay as they are.
    if (artUri == null) return

    // The key is stored before decoding so later checks do not start duplicate loads. A failed
    // decode keeps this key, so there is no retry until the metadata changes.
    lastBoundMediaArtKey = artKey

    // Decode the cover off the main thread; a newer bind invalidates this load.
    val generation = ++mediaArtLoadGeneration
    mediaArtExecutor.execute {
        val decoded = decodeMediaArtUri(this, artUri, dockW, dockH)
        mainHandler.post {
            // A null decode result leaves the fallback and the current art in place.
            if (generation == mediaArtLoadGeneration && decoded != null) {
                applyMediaDockArt(this, shell, fallback, decoded, dockW, dockH)
            }
        }
    }
}

/**
 * Joins media ID, title, artist, URI and bitmap identity with "|". The bitmap part uses
 * generationId plus size, e.g. "7:512x512", so in-place edits change the key. A missing or
 * recycled bitmap gives "none".
 */
private fun albumArtBindKey(
    metadata: MediaMetadata?,
    bitmap: Bitmap?,
    artUri: Uri?,
): String =
    listOf(
        metadata?.getString(MediaMetadata.METADATA_KEY_MEDIA_ID).orEmpty(),
        mediaTitle(metadata),
        mediaArtist(metadata),
        artUri?.toString().orEmpty(),
        if (bitmap != null && !bitmap.isRecycled) "${bitmap.generationId}:${bitmap.width}x${bitmap.height}" else "none",
    ).joinToString("|")

/**
 * A recycled bitmap is treated as absent.
 */
private fun liveAlbumArtBitmap(metadata: MediaMetadata?): Bitmap? =
    bitmapFromMediaMetadata(metadata)?.takeUnless { it.isRecycled }

/**
 * Returns the first non-null of album art, art and display icon.
 */
private fun bitmapFromMediaMetadata(metadata: MediaMetadata?): Bitmap? {
    if (metadata == null) return null
    return metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART)
        ?: metadata.getBitmap(MediaMetadata.METADATA_KEY_ART)
        ?: metadata.getBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON)
}

/**
 * The limit is 3 times the larger dock side, clamped to 720..2048. A 186x720 px dock gives 2160,
 * clamped to 2048. A 4096x2048 source then scales by 0.5 to 2048x1024.
 */
private fun prepareAlbumArt(src: Bitmap, dockW: Int, dockH: Int): Bitmap? {
    if (src.isRecycled) return null
    val limit = (maxOf(dockW, dockH, 1) * 3).coerceIn(720, 2048)
    val maxSide = maxOf(src.width, src.height).coerceAtLeast(1)
    return try {
        val scaled = if (maxSide <= limit) {
            src
        } else {
            val scale = limit.toFloat() / maxSide
            val w = (src.width * scale).toInt().coerceAtLeast(1)
            val h = (src.height * scale).toInt().coerceAtLeast(1)
            Bitmap.createScaledBitmap(src, w, h, true)
        }
        // When no scaling happened, a copy is returned so the shell holds its own bitmap rather
        // than the metadata's. ARGB_8888 is tried first, then the source config.
        if (scaled !== src) scaled else {
            val config = src.config ?: Bitmap.Config.ARGB_8888
            src.copy(Bitmap.Config.ARGB_8888, false)
                ?: src.copy(config, false)
        }
    } catch (e: Exception) {
        // Any thrown Exception gives null, and applyMediaDockArt then leaves the shell unchanged.
        null
    }
}

private fun applyMediaDockArt(
    service: SidebarOverlayService,
    shell: MediaDockClipLayout,
    fallback: ImageView?,
    bitmap: Bitmap,
    dockW: Int,
    dockH: Int,
) {
    // The fallback is hidden only when prepared art was actually set.
    val prepared = prepareAlbumArt(bitmap, dockW, dockH) ?: return
    shell.setAlbumArt(prepared)
    fallback?.visibility = View.GONE
}

/**
 * Takes the first non-blank of three URI keys, trimmed. A parse failure returns null.
 */
private fun artUriFromMediaMetadata(metadata: MediaMetadata?): Uri? {
    val raw = metadata?.let {
        sequenceOf(
            it.getString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI),
            it.getString(MediaMetadata.METADATA_KEY_ART_URI),
            it.getString(MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI),
        )
            .mapNotNull { raw -> raw?.trim()?.takeIf { trimmed -> trimmed.isNotEmpty() } }
            .firstOrNull()
    } ?: return null
    return try {
        Uri.parse(raw)
    } catch (e: Exception) {
        null
    }
}

/**
 * One worker thread runs decodes one at a time in submission order. It is top-level, so all
 * service instances share it.
 */
private val mediaArtExecutor = Executors.newSingleThreadExecutor()

/**
 * First pass reads only the image bounds; second pass decodes with a power-of-two sample size.
 * Failing to open either stream returns null.
 */
private fun decodeMediaArtUri(service: SidebarOverlayService, uri: Uri, dockW: Int, dockH: Int): Bitmap? {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    try {
        service.contentResolver.openInputStream(uri)?.use { input ->
            BitmapFactory.decodeStream(input, null, bounds)
        }
    } catch (e: Exception) {
        return null
    }

    val largerDockSide = maxOf(dockW, dockH, 1)
    val maxSide = (largerDockSide * 3).coerceIn(720, 2048)
    var sample = 1
    // Integer halving stops once the larger side fits or the sample reaches 8. For 4000 px and a
    // 2048 cap: 4000 > 2048, so the sample becomes 2; 2000 fits, so it stays 2.
    while (maxOf(bounds.outWidth, bounds.outHeight) / sample > maxSide && sample < 8) {
        sample *= 2
    }
    val opts = BitmapFactory.Options().apply {
        inPreferredConfig = Bitmap.Config.ARGB_8888
        inSampleSize = sample.coerceAtLeast(1)
    }
    return try {
        service.contentResolver.openInputStream(uri)?.use { input ->
            BitmapFactory.decodeStream(input, null, opts)
        }
    } catch (e: Exception) {
        null
    }
}

/**
 * Without force, this is skipped within 3 s of a tap. The icon animates only when the system state
 * differs from mediaControllerUiPlaying.
 */
private fun syncMediaPlayPauseFromSystem(service: SidebarOverlayService, force: Boolean) {
    val dock = service.mediaControllerDockView ?: return
    val controls = dock.findViewWithTag<FrameLayout>("media_controls") ?: return
    val button = controls.findViewWithTag<ImageView>("media_play_pause") ?: return
    if (!force &&
        SystemClock.uptimeMillis() - service.mediaControllerPlayPauseUserAtMs < MEDIA_PLAY_PAUSE_USER_GRACE_MS
    ) {
        return
    }
    val playing = service.isMediaPlaybackActive()
    if (service.mediaControllerUiPlaying == playing) return
    service.mediaControllerUiPlaying = playing
    setMediaPlayPauseIcon(button, playing, animate = true, service)
}

/**
 * The state already shown is read from contentDescription. A match reassigns the icon without
 * animation. A change shrinks and fades the icon over 90 ms, swaps it, then grows it back over 180
 * ms with overshoot.
 */
private fun setMediaPlayPauseIcon(
    button: ImageView,
    playing: Boolean,
    animate: Boolean,
    service: SidebarOverlayService,
) {
    val iconRes = if (playing) {
        R.drawable.ic_overlay_pause
    } else {
        R.drawable.ic_overlay_play
    }
    val cd = if (playing) "Pause" else "Play"
    if (isShowingPlayPauseState(button, playing)) {
        button.setImageResource(iconRes)
        button.contentDescription = cd
        return
    }

    // The non-animated path resets the scale and alpha that an interrupted animation may have
    // left.
    if (!animate) {
        button.animate().cancel()
        button.scaleX = 1f
        button.scaleY = 1f
        button.alpha = 1f
        button.setImageResource(iconRes)
        button.contentDescription = cd
        return
    }

    // Cancelling and resetting first means a quick second toggle starts from full size, not
    // mid-shrink.
    button.animate()
        .cancel()
    button.scaleX = 1f
    button.scaleY = 1f
    button.alpha = 1f
    button.animate()
        .scaleX(0.62f)
        .scaleY(0.62f)
        .alpha(0.35f)
        .setDuration(MEDIA_PLAY_PAUSE_OUT_MS)
        .withEndAction {
            button.setImageResource(iconRes)
            button.contentDescription = cd
            button.animate()
                .scaleX(1f)
                .scaleY(1f)
                .alpha(1f)
                .setDuration(MEDIA_PLAY_PAUSE_IN_MS)
                .setInterpolator(OvershootInterpolator(2.4f))
                .start()
        }
        .start()
}

/**
 * Any description other than "Pause" or "Play" returns false, which forces the icon to update.
 */
private fun isShowingPlayPauseState(button: ImageView, playing: Boolean): Boolean =
    when (button.contentDescription) {
        "Pause" -> playing
        "Play" -> !playing
        else -> false
    }

/**
 * Playback counts as active whenever readActiveMediaProgress returns non-null.
 */
fun SidebarOverlayService.isMediaPlaybackActive(): Boolean =
    readActiveMediaProgress() != null

/**
 * A damped shake on the X axis over 280 ms, mirrored when docked right. At 6 dp = 12 px, a forward
 * shake on a left dock goes 12, -6.6, 4.8, -2.64, then 0.
 */
private fun jitterMediaSeekButton(service: SidebarOverlayService, button: View, forward: Boolean) {
    button.animate().cancel()
    button.translationX = 0f
    val px = service.dp(6).toFloat()
    val sign = if (service.dockRight) -1f else 1f
    val direction = sign * if (forward) 1f else -1f
    ObjectAnimator.ofFloat(
        button,
        View.TRANSLATION_X,
        0f,
        direction * px,
        -direction * px * 0.55f,
        direction * px * 0.4f,
        -direction * px * 0.22f,
        0f,
    ).apply {
        duration = 280
        interpolator = LinearInterpolator()
        start()
    }
}

/**
 * Optimistic toggle: flips the UI state, stamps the tap time for the grace window, animates, then
 * sends the key. Forced resyncs at 700 ms and 2 s bypass the grace so the icon matches what the
 * player actually did.
 */
private fun toggleMediaPlayPause(service: SidebarOverlayService, button: ImageView) {
    val nextPlaying = !service.mediaControllerUiPlaying
    service.mediaControllerUiPlaying = nextPlaying
    service.mediaControllerPlayPauseUserAtMs = SystemClock.uptimeMillis()
    setMediaPlayPauseIcon(button, nextPlaying, animate = true, service)
    service.sendMediaKeyEvent(
        if (nextPlaying) KeyEvent.KEYCODE_MEDIA_PLAY else KeyEvent.KEYCODE_MEDIA_PAUSE,
    )
    service.mainHandler.postDelayed({ syncMediaPlayPauseFromSystem(service, force = true) }, 700L)
    service.mainHandler.postDelayed({ syncMediaPlayPauseFromSystem(service, force = true) }, 2_000L)
}

/**
 * The fallback key is always sent 40 ms after the primary, not only when the primary fails. Fast
 * forward is followed by next, rewind by previous.
 */
fun SidebarOverlayService.sendMediaAction(primary: Int, fallback: Int? = null) {
    sendMediaKeyEvent(primary)
    if (fallback != null) {
        mainHandler.postDelayed({ sendMediaKeyEvent(fallback) }, 40L)
    }
}

/**
 * Down and up share one timestamp, with repeat 0. Without an AudioManager nothing is sent.
 */
fun SidebarOverlayService.sendMediaKeyEvent(keyCode: Int) {
    val now = SystemClock.uptimeMillis()
    val down = KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0)
    val up = KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0)
    val audioManager = getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
    try {
        audioManager.dispatchMediaKeyEvent(down)
        audioManager.dispatchMediaKeyEvent(up)
    } catch (e: Exception) {
        // Dispatch failures are ignored.
    }
}

/**
 * Classic mode uses 172 dp height and the expanded panel width. The new style is 62x240 dp and
 * uses the 58 dp margin for both seek buttons.
 */
fun SidebarOverlayService.buildMediaControllerDock(oldLp: FrameLayout.LayoutParams? = null): FrameLayout {
    val dockHeightDp = if (useOldDock) MEDIA_DOCK_CLASSIC_HEIGHT_DP else MEDIA_DOCK_HEIGHT_DP
    val dockHeight = dp(dockHeightDp)
    val dockWidth = dp(if (useOldDock) expandedWidthDp else MEDIA_DOCK_WIDTH_DP)
    val ffMarginDp = if (useOldDock) MEDIA_DOCK_CLASSIC_FF_MARGIN_DP else MEDIA_DOCK_FF_MARGIN_DP
    val rwMarginDp = if (useOldDock) MEDIA_DOCK_CLASSIC_RW_MARGIN_DP else MEDIA_DOCK_FF_MARGIN_DP

    val container = FrameLayout(this).apply {
        layoutParams = FrameLayout.LayoutParams(dockWidth, dockHeight).also { lp ->
            lp.gravity = toolDockLayoutGravity()
            lp.topMargin = 0
            lp.bottomMargin = 0
            lp.marginEnd = 0
            lp.marginStart = 0
        }
        setPadding(0, 0, 0, 0)
        clipChildren = true
        clipToPadding = true
    }

    val controls = FrameLayout(this).apply {
        tag = "media_controls"
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        )
    }

    // Local factory for a 20 dp tinted icon. A click runs the action, then a haptic tick.
    fun buildMediaButton(
        iconRes: Int,
        contentDescription: String,
        tag: String,
        onClick: (ImageView) -> Unit,
    ) = ImageView(this).apply {
        this.tag = tag
        layoutParams = FrameLayout.LayoutParams(dp(20), dp(20)).also { lp ->
            lp.gravity = Gravity.CENTER_HORIZONTAL
        }
        scaleType = ImageView.ScaleType.FIT_CENTER
        setImageResource(iconRes)
        setColorFilter(overlayToolIconTint(), PorterDuff.Mode.SRC_IN)
        this.contentDescription = contentDescription
        setOnClickListener {
            onClick(this)
            performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
        }
    }

    val fastForward = buildMediaButton(
        R.drawable.ic_overlay_fast_forward,
        "Fast forward",
        "media_ff",
        { btn ->
            jitterMediaSeekButton(this, btn, forward = true)
            sendMediaAction(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, KeyEvent.KEYCODE_MEDIA_NEXT)
        },
    ).apply {
        layoutParams = FrameLayout.LayoutParams(dp(20), dp(20)).also { lp ->
            lp.gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
            lp.topMargin = dp(ffMarginDp)
        }
    }

    // The starting icon comes from mediaControllerUiPlaying, so a new dock opens in the right
    // state.
    val playPause = buildMediaButton(
        if (mediaControllerUiPlaying) {
            R.drawable.ic_overlay_pause
        } else {
            R.drawable.ic_overlay_play
        },
        if (mediaControllerUiPlaying) "Pause" else "Play",
        "media_play_pause",
        { btn -> toggleMediaPlayPause(this, btn) },
    ).apply {
        layoutParams = FrameLayout.LayoutParams(dp(26), dp(26)).also { lp ->
            lp.gravity = Gravity.CENTER
        }
    }

    // The play/pause button sits in a rounded capsule. Its 26 dp centred params are set again
    // after addView.
    val playPauseHole = FrameLayout(this).apply {
        if (useOldDock) {
            tag = "classic_dock_capsule"
        }
        val holeSize = dp(if (useOldDock) 44 else 40)
        val holeH = dp(if (useOldDock) 32 else 36)
        layoutParams = FrameLayout.LayoutParams(holeSize, holeH).also { lp ->
            lp.gravity = Gravity.CENTER
        }
        background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(if (useOldDock) 14 else 15).toFloat()
            setColor(
                if (useOldDock) {
                    overlayDockCapsuleColor()
                } else {
                    Color.parseColor("#353535")
                },
            )
        }
        clipChildren = true
        clipToPadding = true
        addView(playPause)
        playPause.layoutParams = FrameLayout.LayoutParams(dp(26), dp(26)).also { lp ->
            lp.gravity = Gravity.CENTER
        }
    }

    val fastRewind = buildMediaButton(
        R.drawable.ic_overlay_fast_rewind,
        "Rewind",
        "media_rw",
        { btn ->
            jitterMediaSeekButton(this, btn, forward = false)
            sendMediaAction(KeyEvent.KEYCODE_MEDIA_REWIND, KeyEvent.KEYCODE_MEDIA_PREVIOUS)
        },
    ).apply {
        layoutParams = FrameLayout.LayoutParams(dp(20), dp(20)).also { lp ->
            lp.gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
            lp.bottomMargin = dp(rwMarginDp)
        }
    }

    controls.addView(fastForward)
    controls.addView(playPauseHole)
    controls.addView(fastRewind)

    if (useOldDock) {
        val oldShell = FrameLayout(this).apply {
            tag = "tool_dock_shell"
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
            clipChildren = true
            clipToPadding = true
        }
        oldShell.addView(createToolDockShellBackground())
        oldShell.addView(controls)
        container.addView(oldShell)
    } else {
        // dockRight is copied first because inside the shell's apply block the name refers to the
        // shell's own property.
        val serviceDockRight = dockRight
        val shell = MediaDockClipLayout(this).apply {
            tag = "tool_dock_shell"
            dockRight = serviceDockRight
            setFillColor(overlayBackgroundColor())
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
            clipChildren = true
            clipToPadding = true
        }
        val shellBg = ImageView(this).apply {
            tag = "media_dock_fallback"
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
            scaleType = ImageView.ScaleType.FIT_XY
            setImageResource(R.drawable.ic_overlay_musicplayer_dock)
            setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN)
            // The fallback artwork is mirrored horizontally when the overlay is docked right.
            scaleX = if (this@buildMediaControllerDock.dockRight) -1f else 1f
        }
        shell.addView(shellBg)
        shell.addView(controls)
        container.addView(shell)
    }

    return container
}

fun SidebarOverlayService.showMediaControllerDock() {
    // Builds the dock, binds its artwork and animates it in once the window is ready.
    fun finishAttachMediaDock(oldLp: FrameLayout.LayoutParams?, fromExpandedPanel: Boolean = false) {
        // The playing state is seeded from the system and the tap stamp cleared, so the first sync
        // is not held back.
        mediaControllerUiPlaying = isMediaPlaybackActive()
        mediaControllerPlayPauseUserAtMs = 0L
        captureToolDockVerticalAnchorFromLiveWindow()
        hideEdgeBarForMediaController()
        val dock = buildMediaControllerDock(oldLp)
        mediaControllerDockView = dock
        mediaControllerManuallyHidden = false
        bindMediaDockArtwork()
        if (!fromExpandedPanel) {
            updateOverlayWindowWidth()
        }
        attachToolDockAfterModalWindowReady(dock) {
            animateToolDockIn(
                dock,
                !useOldDock,
                false,
                if (useOldDock) null else 480L,
            ) {
                // The transitioning flag is cleared only here, so checks before this point just
                // reschedule.
                mediaControllerTransitioning = false
                hideEdgeBarForMediaController()
                applyCollapsedGestureExclusion()
                scheduleMediaControllerCheck()
                if (!expandedTransitioning) {
                    updateOverlayWindowWidth()
                }
            }
        }
    }

    // Needs the overlay root and no existing dock. Other tool docks are closed first, and the
    // function returns if the window layout params are missing.
    val root = overlayRoot ?: return
    if (mediaControllerDockView != null) return
    hideBrightnessSliderWindowImmediately()
    hideCompassDockImmediately()
    if (audioFlowDockView != null) {
        hideAudioFlowDockImmediately()
    }
    if (layoutParams == null) return
    dockEditHintView?.visibility = View.GONE
    val panel = expandedPanel
    // Counts as coming from the expanded panel if it is expanded, mid-transition, or still visibly
    // attached to the root.
    val fromExpanded = expanded || expandedTransitioning ||
        (panel != null && panel.parent == root && panel.visibility == View.VISIBLE)
    prepareToolDockVerticalAnchor(fromExpanded)
    expanded = false
    mediaControllerVisible = true
    mediaControllerTransitioning = true
    // Outside touches are ignored for 700 ms so the tap that opened the dock does not close it.
    mediaControllerIgnoreOutsideUntilMs = SystemClock.uptimeMillis() + 700L
    if (fromExpanded && panel != null && panel.parent == root) {
        hideEdgeBarForMediaController()
        expandedTransitioning = true
        val oldLp = panel.layoutParams as? FrameLayout.LayoutParams
        // Classic mode attaches only after the panel slide-out finishes.
        if (useOldDock) {
            animateExpandedPanelSlideOutForToolDock(panel) {
                expandedTransitioning = false
                updateOverlayWindowWidth()
                finishAttachMediaDock(oldLp, false)
            }
            return
        }
        // The new style attaches during the slide-out. Passing true skips the width update until
        // the slide-out callback runs.
        animateExpandedPanelSlideOutForToolDock(panel) {
            expandedTransitioning = false
            updateOverlayWindowWidth()
        }
        finishAttachMediaDock(oldLp, true)
        return
    }
    // From the collapsed state: classic waits for the edge-bar hide animation, while the new style
    // hides it and attaches at once.
    expandedPanel?.visibility = View.GONE
    expandedTransitioning = false
    stripArmed = false
    applyStripArmedVisual(false)
    if (useOldDock) {
        animateCollapsedEdgeBarHide {
            finishAttachMediaDock(null, false)
        }
        return
    }
    hideEdgeBarForMediaController()
    finishAttachMediaDock(null, false)
}
