/*
 * Groups an on/off switch, case-sensitivity and audio-flow flags with the list of snippets.
 */
package com.brivotix.app.overlay

data class AudioSnippetConfig(
    val enabled: Boolean,
    val caseSensitive: Boolean,
    val applyToAudioFlow: Boolean,
    val snippets: List<AudioSnippetEntry>
)
