/*
 * Holds the parsed feed flags config: shared match lists plus per-package app settings.
 */
package com.brivotix.app.feedflags

data class FeedFlagsConfigData(
    val version: Int,
    val remoteUrl: String,
    val aiLabels: List<String>,
    val aiHashtags: List<String>,
    val baitRegex: List<String>,
    val adultKeywords: List<String>,
    val apps: Map<String, AppFeedConfig>,
)
