/*
 * Stand-in for ExoPlayer 2.9-2.11 (not served here): only the members this app calls.
 * The playback itself is done by the platform's android.media.MediaPlayer: prepare() hands it the
 * media source's URI (a data: URI is decoded to a file in the cache first), and its prepared,
 * completion, error, seek and video callbacks become the player states and listener calls.
 * Listeners are called on the looper of the thread that built the player, as ExoPlayer does.
 */
package com.google.android.exoplayer2;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.Surface;
import android.view.TextureView;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.video.VideoListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Of the EventListener callbacks, only state changes, errors and completed seeks are ever called;
 * timeline, track, loading, repeat-mode, discontinuity and playback-parameter callbacks, which
 * ExoPlayer fires, never are.
 */
public class SimpleExoPlayer implements ExoPlayer {
    private static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private final Context context;
    private final Handler handler;
    private final List<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private final List<VideoListener> videoListeners = new CopyOnWriteArrayList<>();
    private MediaPlayer mediaPlayer;
    private boolean prepared;
    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;
    private PlaybackParameters playbackParameters = new PlaybackParameters(1f, 1f);
    private float volume = 1f;
    private TextureView textureView;
    private Format videoFormat;
    private File dataFile;

    SimpleExoPlayer(Context context) {
        this.context = context;
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    @Override
    public synchronized void prepare(MediaSource mediaSource) {
        releaseMediaPlayer();
        Uri uri = ((ExtractorMediaSource) mediaSource).getUri();
        MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        setState(STATE_BUFFERING);
        try {
            if ("data".equals(uri.getScheme())) {
                // data:[<mediatype>][;base64],<data>
                String spec = uri.toString();
                String data = spec.substring(spec.indexOf(',') + 1);
                byte[] bytes = spec.substring(0, spec.indexOf(',')).endsWith(";base64")
                        ? Base64.decode(data, Base64.DEFAULT) : Uri.decode(data).getBytes("UTF-8");
                dataFile = File.createTempFile("exo", ".data", context.getCacheDir());
                try (FileOutputStream out = new FileOutputStream(dataFile)) {
                    out.write(bytes);
                }
                player.setDataSource(dataFile.getPath());
            } else {
                player.setDataSource(context, uri);
            }
            player.setVolume(volume, volume);
            attachSurface(player);
            player.setOnPreparedListener(p -> handler.post(() -> onPrepared(p)));
            player.setOnCompletionListener(p -> handler.post(() -> {
                if (p == mediaPlayer) setState(STATE_ENDED);
            }));
            player.setOnErrorListener((p, what, extra) -> {
                // Every platform error, decoding ones included, is reported as TYPE_SOURCE,
                // whereas ExoPlayer reports renderer failures as TYPE_RENDERER.
                handler.post(() -> fail(p, new ExoPlaybackException(ExoPlaybackException.TYPE_SOURCE,
                        new IOException("MediaPlayer error " + what + "/" + extra))));
                return true;
            });
            player.setOnSeekCompleteListener(p -> handler.post(() -> {
                if (p != mediaPlayer) return;
                for (Player.EventListener listener : listeners) listener.onSeekProcessed();
            }));
            player.setOnVideoSizeChangedListener((p, width, height) -> handler.post(() -> {
                if (p != mediaPlayer || width == 0 || height == 0) return;
                // Rotation is always 0 and the pixel ratio always 1 here, whatever the stream
                // holds; ExoPlayer reports the stream's own values.
                videoFormat = new Format(1f);
                for (VideoListener listener : videoListeners) listener.onVideoSizeChanged(width, height, 0, 1f);
            }));
            player.setOnInfoListener((p, what, extra) -> {
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    handler.post(() -> {
                        for (VideoListener listener : videoListeners) listener.onRenderedFirstFrame();
                    });
                }
                return false;
            });
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            handler.post(() -> fail(player, new ExoPlaybackException(ExoPlaybackException.TYPE_SOURCE, e)));
        }
    }

    private synchronized void onPrepared(MediaPlayer player) {
        if (player != mediaPlayer) return;
        prepared = true;
        if (playWhenReady) startPlayer();
        setState(STATE_READY);
    }

    private void fail(MediaPlayer player, ExoPlaybackException error) {
        if (player != mediaPlayer) return;
        releaseMediaPlayer();
        setState(STATE_IDLE);
        for (Player.EventListener listener : listeners) listener.onPlayerError(error);
    }

    private void startPlayer() {
        if (playbackState == STATE_ENDED) {
            mediaPlayer.seekTo(0);
        }
        mediaPlayer.start();
        applyPlaybackParameters();
    }

    /**
     * Parameters set while paused or before preparing take effect only at the next start, whereas
     * ExoPlayer applies them at once.
     */
    private void applyPlaybackParameters() {
        // the platform player starts playing when given parameters, so they wait for playback
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.setPlaybackParams(new PlaybackParams()
                    .setSpeed(playbackParameters.speed).setPitch(playbackParameters.pitch));
        }
    }

    private void setState(int state) {
        playbackState = state;
        boolean play = playWhenReady;
        handler.post(() -> {
            for (Player.EventListener listener : listeners) listener.onPlayerStateChanged(play, state);
        });
    }

    private void attachSurface(MediaPlayer player) {
        if (textureView == null) return;
        SurfaceTexture texture = textureView.getSurfaceTexture();
        if (texture != null) player.setSurface(new Surface(texture));
    }

    @Override
    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void addVideoListener(VideoListener listener) {
        videoListeners.add(listener);
    }

    @Override
    public synchronized void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) return;
        this.playWhenReady = playWhenReady;
        if (prepared) {
            if (playWhenReady) {
                startPlayer();
                setState(STATE_READY);
            } else {
                if (mediaPlayer.isPlaying()) mediaPlayer.pause();
                setState(playbackState);
            }
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public synchronized void seekTo(long positionMs) {
        // Seeks made before preparation are dropped here; ExoPlayer keeps the position and starts
        // from it once prepared.
        if (!prepared) return;
        mediaPlayer.seekTo((int) Math.max(0, positionMs));
        if (playbackState == STATE_ENDED) {
            setState(STATE_READY);
            if (playWhenReady) mediaPlayer.start();
        }
    }

    /**
     * This stub drops the mode; ExoPlayer would seek to the exact position or to the previous sync
     * frame as asked.
     */
    public void setSeekParameters(SeekParameters seekParameters) {
    }

    @Override
    public synchronized long getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public synchronized long getDuration() {
        return prepared ? mediaPlayer.getDuration() : TIME_UNSET;
    }

    @Override
    public synchronized void setPlaybackParameters(PlaybackParameters playbackParameters) {
        this.playbackParameters = playbackParameters;
        applyPlaybackParameters();
    }

    public synchronized void setVolume(float volume) {
        this.volume = volume;
        if (mediaPlayer != null) mediaPlayer.setVolume(volume, volume);
    }

    public synchronized void setVideoTextureView(TextureView textureView) {
        this.textureView = textureView;
        if (mediaPlayer != null) attachSurface(mediaPlayer);
    }

    /** The format of the video being played, or null while there is none. */
    public Format getVideoFormat() {
        return videoFormat;
    }

    @Override
    public synchronized void stop() {
        releaseMediaPlayer();
        setState(STATE_IDLE);
    }

    @Override
    public synchronized void release() {
        releaseMediaPlayer();
        listeners.clear();
        videoListeners.clear();
    }

    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        videoFormat = null;
        if (dataFile != null) {
            dataFile.delete();
            dataFile = null;
        }
    }
}
