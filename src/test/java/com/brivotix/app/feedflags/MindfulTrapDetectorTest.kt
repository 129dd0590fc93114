/*
 * Checks MindfulTrapDetector.detect, which takes a package name, a list of nodes and the screen,
 * and returns null or a hit. A hit's id joins the package and the label with a colon. Its bounds
 * are the outer window's, not the labelled node's. Its label comes from a hint word in a node
 * label, or, with no hint, from the window's height.
 */
package com.brivotix.app.feedflags

import android.app.Application
import android.graphics.Rect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MindfulTrapDetectorTest {
  private val ig = "com.instagram.android"
  /**
   * Builds one window whose two nodes both span 1080 px by the given height; only the second node
   * carries the label.
   */
  private fun window(height: Int, label: String?) =
    listOf(node(Rect(0, 0, 1080, height), null, null, node(Rect(0, 0, 1080, height), label)))

  @Test
  fun instagramWindowWithATallReelsNodeIsAHit() {
    val hit = MindfulTrapDetector.detect(ig, listOf(node(Rect(0, 0, 1080, 2400), null, null, node(Rect(0, 100, 1080, 2300), "Reels"))), screen)!!
    assertEquals("$ig:Reels", hit.id)
    assertEquals("Reels", hit.label)
    assertEquals(Rect(0, 0, 1080, 2400), hit.bounds)
  }

  @Test
  fun hintsAndHeightsDecidePerApp() {
    // A reel hint alone is enough for Instagram; "short" wins the label over "reel".
    assertEquals("Reels", MindfulTrapDetector.detect(ig, window(300, "Reels"), screen)!!.label)
    assertEquals("Shorts", MindfulTrapDetector.detect(ig, window(300, "Reels Shorts"), screen)!!.label)
    // A tall window without hint is an immersive feed.
    assertEquals("Immersive feed", MindfulTrapDetector.detect(ig, window(500, "Home"), screen)!!.label)
  }

  @Test
  fun noHitWithoutHintOrHeightForUnsupportedAppsOrNoWindows() {
    // Height 300 with no hint gives nothing, while 500 gives an immersive feed, so Instagram's
    // height cutoff lies between the two for this screen.
    assertNull(MindfulTrapDetector.detect(ig, window(300, "Home"), screen))
    // Reddit needs height as well as the hint.
    assertNull(MindfulTrapDetector.detect("com.reddit.frontpage", window(300, "Reels"), screen))
    assertNull(MindfulTrapDetector.detect("com.example.other", window(2400, "Reels"), screen))
    assertNull(MindfulTrapDetector.detect(ig, emptyList(), screen))
  }
}
