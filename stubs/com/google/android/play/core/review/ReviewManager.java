/*
 * Stand-in for Play In-App Review's ReviewManager: not the real library. Both calls give tasks of
 * com.google.android.gms.tasks (as Play Review 2.x does) that have already succeeded.
 */
package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.gms.tasks.Task;

public interface ReviewManager {
    Task<ReviewInfo> requestReviewFlow();

    Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo);
}
