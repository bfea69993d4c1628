/*
 * Stand-in for ExoPlayer 2.9-2.11 (not served here): only the members this app calls.
 * Playback is handed to the platform's android.media.MediaPlayer (see SimpleExoPlayer).
 */
package com.google.android.exoplayer2;

public final class PlaybackParameters {
    public final float speed;
    public final float pitch;

    public PlaybackParameters(float speed, float pitch) {
        this.speed = speed;
        this.pitch = pitch;
    }
}
