/*
 * Pairs a keyword with its replacement value and a creation timestamp.
 */
package com.brivotix.app.overlay

data class AudioSnippetEntry(
    val keyword: String,
    val value: String,
    val createdAt: Long
)
