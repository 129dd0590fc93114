package com.brivotix.app

import java.util.Comparator

class SnippetThenByCreatedAtComparator(private val previousComparator: Comparator<Any>): Comparator<Any> {
  /**
   * Ties under the previous comparator fall back to createdAt, newest first.
   */
  override fun compare(o: Any, o1: Any): Int =
    previousComparator.compare(o, o1).takeIf { it != 0 } ?: compareValues((o1 as SidePlusAccessibilityService.NativeSnippet).createdAt, (o as SidePlusAccessibilityService.NativeSnippet).createdAt)
}
