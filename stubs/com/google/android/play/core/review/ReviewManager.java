// Stand-in (not the real library) for Play In-App Review's com.google.android.play.core.review.ReviewManager (a
// class here). No Play Store: the request succeeds and the launch completes at once without showing anything,
// as the real flow completes without telling whether a review was given.
package com.google.android.play.core.review;

import android.app.Activity;
import com.google.android.gms.tasks.Task;

public class ReviewManager {
  ReviewManager() {}

  public Task<ReviewInfo> requestReviewFlow() {
    return new Task<>(new ReviewInfo(), null);
  }

  public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
    return new Task<>(null, null);
  }
}
