/*
 * Stand-in for ExoPlayer 2.9-2.11 (not served here): only the members this app calls.
 * Playback is handed to the platform's android.media.MediaPlayer (see SimpleExoPlayer).
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;
import com.google.android.exoplayer2.upstream.DataSource;

public final class ExtractorMediaSource implements MediaSource {
    private final Uri uri;

    private ExtractorMediaSource(Uri uri) {
        this.uri = uri;
    }

    /** Where the media is: a file, content, http(s) or data (RFC 2397) URI. */
    public Uri getUri() {
        return uri;
    }

    public static final class Factory {
        public Factory(DataSource.Factory dataSourceFactory) {
        }

        public ExtractorMediaSource createMediaSource(Uri uri) {
            return new ExtractorMediaSource(uri);
        }
    }
}
