/*
 * Holds a package name, a display label and a fullscreen-launch flag, which defaults to off.
 */
package com.brivotix.app.overlay

data class AppLibraryShortcut(
    val packageName: String,
    val label: String,
    val launchFullscreen: Boolean = false
)
