/*
 * Stand-in for Play In-App Review's ReviewInfo: not the real library. An opaque token from
 * requestReviewFlow for launchReviewFlow.
 */
package com.google.android.play.core.review;

public abstract class ReviewInfo {
}
