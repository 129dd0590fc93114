package com.brivotix.app.feedflags

/**
 * User’s feed flag preferences (settings only, no flagged text stored).
 * Per-app enabled flags are keyed by package name.
 */
data class FeedFlagsUserPrefs(
    val enabled: Boolean,
    val disclosureAccepted: Boolean,
    val oneTapMode: Boolean,
    val detectImmersiveFeeds: Boolean,
    val trapNudgeMinutes: Int,
    val pauseAppearDelaySeconds: Int,
    val urgencyQuickTest: Boolean,
    val urgencyAmberMinutes: Int,
    val urgencyRedMinutes: Int,
    val dailyBudgetMinutes: Int,
    val flagAi: Boolean,
    val flagBait: Boolean,
    val flagAdult: Boolean,
    val coverAdult: Boolean,
    val imageCheckAdult: Boolean,
    val appEnabled: Map<String, Boolean>,
)
