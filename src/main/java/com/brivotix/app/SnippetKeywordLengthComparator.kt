/*
 * Orders snippets by keyword length, longest first, because the arguments are swapped; keywords of
 * equal length compare as 0.
 */
package com.brivotix.app

import java.util.Comparator

class SnippetKeywordLengthComparator: Comparator<SidePlusAccessibilityService.NativeSnippet> {
  override fun compare(
    first: SidePlusAccessibilityService.NativeSnippet,
    second: SidePlusAccessibilityService.NativeSnippet,
  ): Int =
    compareValues(second.keyword.length, first.keyword.length)
}
