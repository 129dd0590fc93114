package com.brivotix.app

import java.util.Comparator

class SnippetKeywordLengthComparator: Comparator<Any> {
  /**
   * The arguments are swapped, so longer keywords sort first.
   */
  override fun compare(o: Any, o1: Any): Int =
    compareValues((o1 as SidePlusAccessibilityService.NativeSnippet).keyword.length, (o as SidePlusAccessibilityService.NativeSnippet).keyword.length)
}
