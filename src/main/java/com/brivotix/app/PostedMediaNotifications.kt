/*
 * Holds the media session tokens and package names of posted media notifications, and checks
 * whether a given session token or package belongs to them.
 */
package com.brivotix.app

import android.media.session.MediaSession

internal data class PostedMediaNotifications(
    val sessionTokens: Set<MediaSession.Token> = emptySet(),
    val packages: Set<String> = emptySet(),
) {
    fun isEmpty(): Boolean = sessionTokens.isEmpty() && packages.isEmpty()

    fun matches(token: MediaSession.Token?, packageName: String?): Boolean {
        if (token != null && token in sessionTokens) return true
        // A matching token wins first; otherwise the name is trimmed, so " com.x " matches a
        // stored "com.x", and a null or blank name never matches.
        val normalizedPackage = packageName?.trim().orEmpty()
        return normalizedPackage.isNotEmpty() && normalizedPackage in packages
    }
}
