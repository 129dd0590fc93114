package com.brivotix.app.feedflags

/** Why a post is flagged; the label is what the flag shows. */
enum class FeedFlagType(val label: String) { AI("AI"), BAIT("Bait"), ADULT("Adult"), IMMERSIVE("Immersive feed") }
