/*
 * Particle with mutable position, velocity and remaining life; maximum life and color stay fixed.
 */
package com.brivotix.app.overlay

data class ScuttleParticle(
    var x: Float,
    var y: Float,
    var vx: Float,
    var vy: Float,
    var lifeMs: Float,
    val maxLifeMs: Float,
    val color: Int
)
