/*
 * Stand-in for ExoPlayer 2.9-2.11 (not served here): only the members this app calls.
 * Playback is handed to the platform's android.media.MediaPlayer (see SimpleExoPlayer).
 */
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {
    public static final int TYPE_SOURCE = 0;
    public static final int TYPE_RENDERER = 1;
    public static final int TYPE_UNEXPECTED = 2;

    public final int type;

    ExoPlaybackException(int type, Throwable cause) {
        super(cause);
        this.type = type;
    }
}
