/*
 * Stand-in for ExoPlayer 2.9-2.11 (not served here): only the members this app calls.
 * Playback is handed to the platform's android.media.MediaPlayer (see SimpleExoPlayer).
 */
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector extends TrackSelector {
    public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {
    }
}
