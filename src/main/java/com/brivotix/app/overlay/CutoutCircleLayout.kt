/*
 * Holds the integer size and position of a ring, plus a float hit-test circle given by its center
 * and radius.
 */
package com.brivotix.app.overlay

internal data class CutoutCircleLayout(
    val ringSize: Int,
    val ringLeft: Int,
    val ringTop: Int,
    val hitCx: Float,
    val hitCy: Float,
    val hitRadius: Float
)
