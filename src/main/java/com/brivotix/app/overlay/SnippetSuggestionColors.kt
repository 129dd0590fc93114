package com.brivotix.app.overlay

/** Resolved snippet suggestion colors. */
data class SnippetSuggestionColors(
    val surface: Int,
    val ink: Int,
    val iconChip: Int,
    /** Null when there is no stroke. */
    val strokeArgb: Int?,
)
