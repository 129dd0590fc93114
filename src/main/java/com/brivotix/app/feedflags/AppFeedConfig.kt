package com.brivotix.app.feedflags

/** One app's entry in the feed flags config: how its posts are found in the window tree. */
data class AppFeedConfig(
    val packageName: String,
    val displayName: String,
    val postRootViewIds: List<String>,
    val postRootClassNames: List<String>,
    val maxPostDepth: Int,
    val minPostHeightDp: Int,
    val overflowViewIds: List<String>,
    val overflowContentDescriptions: List<String>,
    val notInterestedLabels: List<String>,
    val confirmLabels: List<String>,
)
