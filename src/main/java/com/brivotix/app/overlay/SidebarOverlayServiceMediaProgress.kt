/*
 * Keeps a progress indicator on the collapsed edge bar, or the cutout media chrome, in step with
 * whatever media session is playing. attachEdgeBarMediaProgressOverlay picks the presentation,
 * adds or removes the EdgeBarMediaProgressView on the collapsed strip, and starts or stops
 * updates. Updates come from an active-sessions listener, an audio playback callback and a
 * self-rescheduling tick, all run on mainHandler and all ending in syncEdgeBarMediaProgress. The
 * listener, callback and tick are kept in service fields, so starting twice does not register
 * twice and stopEdgeBarMediaProgress can undo all of them.
 */
package com.brivotix.app.overlay

import android.content.ComponentName
import android.media.AudioManager
import android.media.AudioPlaybackConfiguration
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Build
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.core.app.NotificationManagerCompat
import com.brivotix.app.SidePlusMediaNotificationListener
import com.brivotix.app.SidebarOverlayService
import com.brivotix.app.isIgnoredVideoPackage

/**
 * Delay before the first run of the polling Runnable and between each later run.
 */
private const val MEDIA_EDGE_PROGRESS_TICK_MS = 1500L

/**
 * Only sessions seen through the notification listener component are returned, with ignored video
 * packages dropped and only those matching a posted media notification kept. Without listener
 * access, or with no posted media, the session service is never queried; any exception from
 * getActiveSessions also gives an empty list.
 */
private fun SidebarOverlayService.activeMediaControllers(): List<MediaController> {
    if (!hasMediaNotificationListenerAccess()) return emptyList()
    val postedMedia = SidePlusMediaNotificationListener.postedMedia
    if (postedMedia.isEmpty()) return emptyList()
    val manager = getSystemService(MediaSessionManager::class.java) ?: return emptyList()
    val component = ComponentName(this, SidePlusMediaNotificationListener::class.java)
    return try {
        manager.getActiveSessions(component)
            .filter { !isIgnoredVideoPackage(it.packageName) && postedMedia.matches(it.sessionToken, it.packageName) }
    } catch (e: Exception) {
        emptyList()
    }
}

fun SidebarOverlayService.attachEdgeBarMediaProgressOverlay() {
    // While the morph lock holds, nothing is attached, removed or started.
    if (isHsuiDockMorphLocked()) return
    if (usesCutoutMediaStyle()) {
        // The cutout style draws its own media chrome, so the edge bar view is not needed.
        edgeBarMediaProgressView?.let { view ->
            (view.parent as? FrameLayout)?.removeView(view)
        }
        edgeBarMediaProgressView = null
        syncCutoutMediaChrome()
        // Cutout style always polls and listens for audio changes, whether or not
        // mediaEdgeProgressEnabled is set.
        startEdgeBarMediaProgress(periodicPoll = true, audioPlaybackCallback = true)
        return
    }
    val strip = collapsedStrip
    if (strip == null) {
        stopEdgeBarMediaProgress()
        return
    }
    val visual = collapsedStripVisual
    if (visual == null) {
        stopEdgeBarMediaProgress()
        return
    }
    val gravity = if (dockRight) Gravity.END else Gravity.START
    // When the visual is the strip itself the progress fills it; otherwise it copies the visual's
    // width so both line up under the same gravity.
    val width = if (visual === strip) FrameLayout.LayoutParams.MATCH_PARENT else visual.layoutParams.width
    fun progressLayoutParams(): FrameLayout.LayoutParams =
        FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT).also { it.gravity = gravity }
    if (mediaEdgeProgressEnabled) {
        val view = edgeBarMediaProgressView ?: EdgeBarMediaProgressView(this).also {
            it.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            it.isClickable = false
            it.isFocusable = false
            edgeBarMediaProgressView = it
        }
        if (view.parent !== strip) {
            (view.parent as? FrameLayout)?.removeView(view)
            strip.addView(view, progressLayoutParams())
        } else {
            view.layoutParams = progressLayoutParams()
        }
        view.setDockRight(dockRight)
        view.setStrokeColor(overlayToolIconTint())
        // Hidden during expansion or once the download morph passes 0.2, the same threshold
        // syncEdgeBarMediaProgress uses.
        view.visibility =
            if (expanded || expandedTransitioning || downloadProgressMorph > 0.2f) View.INVISIBLE else View.VISIBLE
    } else {
        edgeBarMediaProgressView?.let { view ->
            (view.parent as? FrameLayout)?.removeView(view)
        }
        edgeBarMediaProgressView = null
    }
    val edgeProgress = mediaEdgeProgressEnabled && !usesCutoutMediaStyle()
    val cutoutStyle = usesCutoutMediaStyle()
    val nowPlayingChrome = mediaNowPlayingChromeEnabled && mediaControllerDockView != null
    if (edgeProgress || cutoutStyle || nowPlayingChrome) {
        // With only the now-playing chrome enabled, periodicPoll is false, so just the session
        // listener runs and any pending tick is cancelled.
        startEdgeBarMediaProgress(
            periodicPoll = edgeProgress || cutoutStyle,
            audioPlaybackCallback = edgeProgress || cutoutStyle,
        )
        syncEdgeBarMediaProgress()
        return
    }
    stopEdgeBarMediaProgress()
    // With nothing needing updates, dock artwork is still bound once here.
    if (mediaControllerDockView != null) bindMediaDockArtwork()
}

/**
 * Adds the time since the last position report only in STATE_PLAYING, ignoring playback speed.
 * Example: position 10000 reported 5000 ms ago while playing gives 15000; when buffering it stays
 * 10000. A negative position is clamped to 0.
 */
private fun estimatedMediaPosition(state: PlaybackState): Long {
    var position = state.position.coerceAtLeast(0L)
    if (state.state == PlaybackState.STATE_PLAYING && state.lastPositionUpdateTime > 0L) {
        position += (SystemClock.elapsedRealtime() - state.lastPositionUpdateTime).coerceAtLeast(0L)
    }
    return position
}

/**
 * Access means this package is among the enabled notification listeners; any exception counts as
 * no access.
 */
private fun SidebarOverlayService.hasMediaNotificationListenerAccess(): Boolean {
    return try {
        NotificationManagerCompat.getEnabledListenerPackages(this).contains(packageName)
    } catch (e: Exception) {
        false
    }
}

/**
 * Takes the first trimmed, non-empty value among artist, album artist and display subtitle.
 * Example: artist "  " and album artist "Band" gives "Band"; null metadata or all blank gives "".
 */
fun mediaArtist(meta: MediaMetadata?): String =
    meta?.let {
        sequenceOf(
            it.getString(MediaMetadata.METADATA_KEY_ARTIST),
            it.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST),
            it.getString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE),
        ).mapNotNull { value -> value?.trim()?.takeIf { text -> text.isNotEmpty() } }.firstOrNull()
    } ?: ""

/**
 * Same rule as mediaArtist, trying title before display title.
 */
fun mediaTitle(meta: MediaMetadata?): String =
    meta?.let {
        sequenceOf(
            it.getString(MediaMetadata.METADATA_KEY_TITLE),
            it.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE),
        ).mapNotNull { value -> value?.trim()?.takeIf { text -> text.isNotEmpty() } }.firstOrNull()
    } ?: ""

/**
 * Prefers metadata from the chosen playing session and falls back to the first visible session
 * with any metadata, even one that is paused.
 */
fun SidebarOverlayService.playingMediaMetadata(): MediaMetadata? {
    readActiveMediaProgress()?.metadata?.let { return it }
    return activeMediaControllers().firstOrNull { it.metadata != null }?.metadata
}

/**
 * Builds a snapshot for each actively playing session and returns null when there is none. A
 * missing duration reads as 0 and a non-positive speed becomes 1f. Example: A playing with
 * duration 0 and B playing with 200000 gives B; if every duration is 0, the first session in order
 * wins.
 */
fun SidebarOverlayService.readActiveMediaProgress(): MediaProgressSnapshot? {
    return activeMediaControllers()
        .mapNotNull { controller ->
            val playback = controller.playbackState
            if (playback == null || !isMediaSessionActivelyPlaying(playback.state)) {
                null
            } else {
                val metadata = controller.metadata
                val duration = metadata?.getLong(MediaMetadata.METADATA_KEY_DURATION) ?: 0L
                MediaProgressSnapshot(
                    playing = true,
                    positionMs = estimatedMediaPosition(playback),
                    durationMs = duration,
                    speed = playback.playbackSpeed.takeIf { it > 0f } ?: 1f,
                    title = mediaTitle(metadata),
                    artist = mediaArtist(metadata),
                    metadata = metadata,
                ) to duration
            }
        }
        .ifEmpty { return null }
        .let { candidates ->
            // Prefer a session that reports a known duration.
            candidates.firstOrNull { it.second > 0L }?.first ?: candidates.first().first
        }
}

private fun SidebarOverlayService.registerEdgeBarAudioPlaybackCallback() {
    // Needs API 26; an already stored callback is left as it is.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || edgeBarAudioPlaybackCallback != null) return
    val audio = getSystemService(AudioManager::class.java) ?: return
    val callback = object : AudioManager.AudioPlaybackCallback() {
        override fun onPlaybackConfigChanged(configs: List<AudioPlaybackConfiguration>) {
            mainHandler.post {
                syncEdgeBarMediaProgress()
            }
        }
    }
    // Stored before registering and cleared again if registration throws, so a later start can
    // retry.
    edgeBarAudioPlaybackCallback = callback
    try {
        audio.registerAudioPlaybackCallback(callback, mainHandler)
    } catch (e: Exception) {
        edgeBarAudioPlaybackCallback = null
    }
}

private fun SidebarOverlayService.registerEdgeBarSessionListener() {
    if (edgeBarMediaSessionsListener != null || !hasMediaNotificationListenerAccess()) return
    val manager = getSystemService(MediaSessionManager::class.java) ?: return
    // Session changes are posted to mainHandler rather than synced inline.
    val listener = MediaSessionManager.OnActiveSessionsChangedListener {
        mainHandler.post { syncEdgeBarMediaProgress() }
    }
    try {
        manager.addOnActiveSessionsChangedListener(
            listener,
            ComponentName(this, SidePlusMediaNotificationListener::class.java),
            mainHandler,
        )
        // Stored only after a successful add, so a failed add leaves the field null and the next
        // start tries again.
        edgeBarMediaSessionsListener = listener
    } catch (e: Exception) {
        edgeBarMediaSessionsListener = null
    }
}

fun SidebarOverlayService.shouldSwipeOpenMediaController(): Boolean =
    mediaEdgeSwipeOpensController && isMediaPlaybackActive()

/**
 * The session listener is always ensured; the audio callback follows its flag, and periodicPoll
 * false cancels any running tick.
 */
private fun SidebarOverlayService.startEdgeBarMediaProgress(
    periodicPoll: Boolean,
    audioPlaybackCallback: Boolean,
) {
    registerEdgeBarSessionListener()
    if (audioPlaybackCallback) registerEdgeBarAudioPlaybackCallback() else unregisterEdgeBarAudioPlaybackCallback()
    if (!periodicPoll) {
        edgeBarMediaProgressTick?.let(mainHandler::removeCallbacks)
        edgeBarMediaProgressTick = null
        return
    }
    // A tick already scheduled is left alone, so the chain is never doubled.
    if (edgeBarMediaProgressTick != null) return
    // Refreshes the playback position while progress is shown; stops itself when nothing is left to update.
    lateinit var tick: Runnable
    tick = Runnable {
        // Outside cutout style, the chain ends once edge progress is turned off or the view is
        // gone.
        if (!usesCutoutMediaStyle() && (!mediaEdgeProgressEnabled || edgeBarMediaProgressView == null)) {
            edgeBarMediaProgressTick = null
            return@Runnable
        }
        syncEdgeBarMediaProgress()
        // Polling ends while the sidebar is expanded or expanding, or when no session is playing;
        // under cutout style it continues regardless.
        val keepPolling = edgeBarMediaProgressView != null &&
            mediaEdgeProgressEnabled &&
            !expanded &&
            !expandedTransitioning &&
            readActiveMediaProgress() != null
        if (!usesCutoutMediaStyle() && !keepPolling) {
            edgeBarMediaProgressTick = null
            return@Runnable
        }
        mainHandler.postDelayed(tick, MEDIA_EDGE_PROGRESS_TICK_MS)
    }
    edgeBarMediaProgressTick = tick
    mainHandler.postDelayed(tick, MEDIA_EDGE_PROGRESS_TICK_MS)
}

/**
 * Also removes the progress view, so attachEdgeBarMediaProgressOverlay has to create a new one
 * before it shows again.
 */
fun SidebarOverlayService.stopEdgeBarMediaProgress() {
    edgeBarMediaProgressTick?.let(mainHandler::removeCallbacks)
    edgeBarMediaProgressTick = null
    unregisterEdgeBarAudioPlaybackCallback()
    unregisterEdgeBarSessionListener()
    edgeBarMediaProgressView?.let { view ->
        (view.parent as? FrameLayout)?.removeView(view)
    }
    edgeBarMediaProgressView = null
}

fun SidebarOverlayService.syncEdgeBarMediaProgress() {
    if (isHsuiDockMorphLocked()) return
    // Cutout style hands the whole update to syncCutoutMediaChrome and skips the edge view.
    if (usesCutoutMediaStyle()) {
        syncCutoutMediaChrome()
        return
    }
    val snapshot = readActiveMediaProgress()
    val hasMediaSession = snapshot != null
    val hidden = expanded || expandedTransitioning
    edgeBarMediaProgressView?.let { view ->
        if (mediaEdgeProgressEnabled) {
            view.setDockRight(dockRight)
            view.setStrokeColor(overlayToolIconTint())
            view.visibility = if (hidden || downloadProgressMorph > 0.2f) View.INVISIBLE else View.VISIBLE
            if (snapshot != null && hasMediaSession) {
                view.setPlayback(
                    active = true,
                    positionMs = snapshot.positionMs,
                    durationMs = snapshot.durationMs,
                    speed = snapshot.speed,
                )
            } else {
                // With no playing session, active is false and position and duration are zeroed,
                // so the view is reset.
                view.setPlayback(active = hasMediaSession, positionMs = 0L, durationMs = 0L, speed = 1f)
            }
        }
    }
    if (mediaNowPlayingChromeEnabled && mediaControllerDockView != null) bindMediaDockArtwork()
}

/**
 * Returns true when the swipe is consumed. If the controller is already docked, visible or
 * transitioning, the swipe is consumed only when the setting is on, and nothing reopens; otherwise
 * it opens only when swiping is enabled and playback is active.
 */
fun SidebarOverlayService.tryOpenMediaControllerFromEdgeSwipe(): Boolean {
    if (usesCutoutMediaStyle()) return false
    if (mediaControllerDockView != null || mediaControllerTransitioning || mediaControllerVisible) {
        return mediaEdgeSwipeOpensController
    }
    if (!shouldSwipeOpenMediaController()) return false
    // Clears the manual-hide flag before opening.
    mediaControllerManuallyHidden = false
    beginMediaControllerFromOverlay()
    return true
}

/**
 * The field is cleared before unregistering, so repeated calls do nothing and failures are
 * ignored.
 */
private fun SidebarOverlayService.unregisterEdgeBarAudioPlaybackCallback() {
    val callback = edgeBarAudioPlaybackCallback ?: return
    edgeBarAudioPlaybackCallback = null
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        try {
            getSystemService(AudioManager::class.java)?.unregisterAudioPlaybackCallback(callback)
        } catch (e: Exception) {
        }
    }
}

/**
 * Same clear-then-remove order as the audio callback; errors are ignored.
 */
private fun SidebarOverlayService.unregisterEdgeBarSessionListener() {
    val listener = edgeBarMediaSessionsListener ?: return
    edgeBarMediaSessionsListener = null
    try {
        getSystemService(MediaSessionManager::class.java)?.removeOnActiveSessionsChangedListener(listener)
    } catch (e: Exception) {
    }
}

/**
 * Buffering, seeking, skipping and connecting count as playing; paused, stopped, error and none do
 * not.
 */
private fun isMediaSessionActivelyPlaying(state: Int): Boolean =
    state == PlaybackState.STATE_PLAYING ||
        state == PlaybackState.STATE_BUFFERING ||
        state == PlaybackState.STATE_FAST_FORWARDING ||
        state == PlaybackState.STATE_REWINDING ||
        state == PlaybackState.STATE_SKIPPING_TO_NEXT ||
        state == PlaybackState.STATE_SKIPPING_TO_PREVIOUS ||
        state == PlaybackState.STATE_CONNECTING
