package com.brivotix.app.overlay

import android.media.MediaMetadata

/** Playback progress and track info captured at one moment. */
data class MediaProgressSnapshot(
    val playing: Boolean,
    val positionMs: Long,
    val durationMs: Long,
    val speed: Float,
    val title: String,
    val artist: String,
    val metadata: MediaMetadata?,
)
