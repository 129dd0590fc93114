/*
 * Checks that the Instagram adapter from ConfigFeedAppAdapter turns an accessibility snapshot into
 * flagged posts. Each row node with the comment-row view id is a post, and its text children give
 * the author and caption. A post is reported with the row's bounds and its caption only when its
 * flag type is enabled. The bundled bait patterns are expected to match the first caption but not
 * the second, so exactly one post is expected.
 */
package com.brivotix.app.feedflags

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Rect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FeedPostFlaggingTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * View id of the rows that hold an author and a caption; both posts in feed() use it.
   */
  private val row = "com.instagram.android:id/row_feed_comment_textview_layout"
  /**
   * One root covers the whole 1080x2400 screen and holds two rows: anna's caption is bait-like,
   * bob's is not.
   */
  private fun feed() = listOf(
    node(Rect(0, 0, 1080, 2400), null, null,
      node(Rect(0, 200, 1080, 400), null, row, node(Rect(0, 200, 1080, 250), "anna"), node(Rect(0, 250, 1080, 400), "Comment WIN below and I'll send the guide")),
      node(Rect(0, 500, 1080, 700), null, row, node(Rect(0, 500, 1080, 550), "bob"), node(Rect(0, 550, 1080, 700), "Lovely sunset"))),
  )

  @Before fun bundledConfig() { FeedFlagsConfig.reload(app) }

  @Test
  fun withFlagBaitOnTheInstagramAdapterFlagsTheBaitCaptionPost() {
    // The default prefs enable only BAIT, the type the first post should get.
    val types = FeedFlagsPrefs.enabledFlagTypes(FeedFlagsPrefs.load(app))
    val posts = ConfigFeedAppAdapter.forPackage("com.instagram.android")!!.flagPosts(app, feed(), types)
    assertEquals(1, posts.size)
    val post = posts.single()
    assertEquals(FeedFlagType.BAIT, post.flagType)
    assertEquals(Rect(0, 200, 1080, 400), post.bounds)
    assertEquals("Comment WIN below and I'll send the guide", post.textPreview)
    // The reported id is a "post:" key, not the row's own view id.
    assertTrue(post.viewIdResourceName.startsWith("post:"))
  }

  @Test
  fun noPostsWithFlagsOffOrForAnAppWithoutPostRoots() {
    assertTrue(ConfigFeedAppAdapter.forPackage("com.instagram.android")!!.flagPosts(app, feed(), emptySet()).isEmpty())
    // The same snapshot gives nothing for reddit, whose adapter finds no post root among these
    // Instagram rows.
    assertTrue(ConfigFeedAppAdapter.forPackage("com.reddit.frontpage")!!.flagPosts(app, feed(), setOf(FeedFlagType.BAIT)).isEmpty())
  }

  @Test
  fun adultImageCheckAnswersFalseWithoutItsBundledModel() {
    // No model file is bundled in the test run, so isAvailable is false and classify answers false
    // instead of throwing.
    val classifier = NsfwImageClassifier(app)
    assertFalse(classifier.isAvailable())
    assertFalse(classifier.classify(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)))
  }
}
