/*
 * Holds fixed lane and type, with mutable y, rotation and collected flag.
 */
package com.brivotix.app.overlay

data class ScuttleEntity(
    val lane: Int,
    var y: Float,
    val type: ScuttleEntityType,
    var rotation: Float = 0f,
    var collected: Boolean = false
)
