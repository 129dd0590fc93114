/*
 * Declares one private constant, the grain tile size in pixels.
 */
package com.brivotix.app.overlay

private const val GRAIN_TILE_PX = 64
