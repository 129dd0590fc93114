/*
 * Pairs an icon pack's package name with its display label.
 */
package com.brivotix.app

data class IconPackInfo(
  val packageName: String,
  val label: String
)
