/*
 * Checks FeedFlagClassifier.classify against a small hand-built config. A type is returned only if
 * it is in the enabled set, and matching ignores case. AI, whether from a platform label or a
 * hashtag, wins over BAIT and ADULT. The bait list holds "(unclosed", which is not a valid regex,
 * yet "link in bio" still matches, so the bad pattern is skipped instead of failing.
 */
package com.brivotix.app.feedflags

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class FeedFlagClassifierTest {
  private val all = setOf(FeedFlagType.AI, FeedFlagType.BAIT, FeedFlagType.ADULT)
  private val classifier = FeedFlagClassifier(
    FeedFlagsConfigData(1, "", listOf("AI info"), listOf("#aiart"), listOf("(unclosed", "link in bio"), listOf("onlyfans"), emptyMap()),
  )

  @Test
  fun baitCaptionMatchesLowercasedAndBadPatternsAreSkipped() {
    // Upper-case "LINK IN BIO" matches the lower-case pattern.
    assertEquals(FeedFlagType.BAIT, classifier.classify("anna", "New drop! LINK IN BIO", emptyList(), all))
    assertNull(classifier.classify("anna", "New drop! LINK IN BIO", emptyList(), setOf(FeedFlagType.AI, FeedFlagType.ADULT)))
    assertNull(classifier.classify("anna", "A walk by the sea", emptyList(), all))
  }

  @Test
  fun aiFromPlatformLabelOrHashtagWinsOverBaitAndAdult() {
    // The label "AI Info" differs in case from the config's "AI info" but still gives AI, even
    // though the caption also matches bait and adult.
    assertEquals(FeedFlagType.AI, classifier.classify("bob", "link in bio onlyfans", listOf("AI Info"), all))
    assertEquals(FeedFlagType.AI, classifier.classify("bob", "sunset #AIart", emptyList(), all))
    // With only BAIT enabled, the AI hashtag is passed over and the bait match is reported.
    assertEquals(FeedFlagType.BAIT, classifier.classify("bob", "sunset #AIart link in bio", emptyList(), setOf(FeedFlagType.BAIT)))
  }

  @Test
  fun adultKeywordInAuthorOrCaption() {
    // The adult keyword is found in the author name alone, in a different case.
    assertEquals(FeedFlagType.ADULT, classifier.classify("OnlyFans promo", "hi", emptyList(), all))
    assertNull(classifier.classify("OnlyFans promo", "hi", emptyList(), setOf(FeedFlagType.BAIT)))
  }
}
