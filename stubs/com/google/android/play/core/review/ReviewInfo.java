// Stand-in (not the real library) for Play In-App Review's com.google.android.play.core.review.ReviewInfo.
package com.google.android.play.core.review;

public final class ReviewInfo {
  ReviewInfo() {}
}
