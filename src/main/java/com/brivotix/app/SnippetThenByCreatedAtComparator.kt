/*
 * Keeps the wrapped comparator's non-zero result and breaks its ties by createdAt, newest first,
 * because the arguments are reversed here.
 */
package com.brivotix.app

import java.util.Comparator

class SnippetThenByCreatedAtComparator(
  private val previousComparator: Comparator<SidePlusAccessibilityService.NativeSnippet>
): Comparator<SidePlusAccessibilityService.NativeSnippet> {
  override fun compare(
    first: SidePlusAccessibilityService.NativeSnippet,
    second: SidePlusAccessibilityService.NativeSnippet,
  ): Int =
    previousComparator.compare(first, second).takeIf { it != 0 } ?: compareValues(second.createdAt, first.createdAt)
}
