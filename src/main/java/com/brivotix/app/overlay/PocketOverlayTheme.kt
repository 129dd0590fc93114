/*
 * Groups eight Int theme values as a data class, compared by value.
 */
package com.brivotix.app.overlay

internal data class PocketOverlayTheme(
    val bg: Int,
    val card: Int,
    val chip: Int,
    val text: Int,
    val sub: Int,
    val border: Int,
    val scrim: Int,
    val handle: Int
)
