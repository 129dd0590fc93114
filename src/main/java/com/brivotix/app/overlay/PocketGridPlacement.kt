package com.brivotix.app.overlay

import com.brivotix.app.PocketStore

/** Position of an item in the pocket grid: column, top offset and height. */
internal data class PocketGridPlacement(
    val item: PocketStore.PocketItem,
    val column: Int,
    val top: Int,
    val height: Int
)
