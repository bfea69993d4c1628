/*
 * Stand-in for ExoPlayer 2.9-2.11 (not served here): only the members this app calls.
 * Playback is handed to the platform's android.media.MediaPlayer (see SimpleExoPlayer).
 */
package com.google.android.exoplayer2;

/** The platform player seeks to the closest frame either way; the mode is kept for its callers. */
public final class SeekParameters {
    public static final SeekParameters EXACT = new SeekParameters();
    public static final SeekParameters PREVIOUS_SYNC = new SeekParameters();

    private SeekParameters() {}
}
