package com.brivotix.app.feedflags

import android.graphics.Rect

/** A post the scan flagged (or the immersive feed to pause on); bounds are screen coordinates. */
data class FeedPostSnapshot(
    val packageName: String,
    val viewIdResourceName: String,
    val rawText: String,
    val flagLabel: String,
    val matchedPhrase: List<String>,
    val bounds: Rect,
    val flagType: FeedFlagType,
    val textPreview: String,
)
