package com.brivotix.app.feedflags

/** What the overlay shows: the post to pause on, if any, and the posts flagged by the last scan. */
data class FeedFlagsUiState(
    val activePost: FeedPostSnapshot? = null,
    val flaggedPosts: List<FeedPostSnapshot> = emptyList(),
)
