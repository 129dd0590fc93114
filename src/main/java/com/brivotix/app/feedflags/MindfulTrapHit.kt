/*
 * Result of a positive feed detection, holding a package:label id, a display label and screen
 * bounds.
 */
package com.brivotix.app.feedflags

import android.graphics.Rect

data class MindfulTrapHit(
    val id: String,
    val label: String,
    val bounds: Rect,
)
