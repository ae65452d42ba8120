/*
 * Owns at most one MediaPlayer at a time, made fresh by each setDataSource, plus the Surface that
 * links it to this view's texture. The texture can become available before or after a file is
 * opened, so both setDataSource and onSurfaceTextureAvailable attach the surface. The video size,
 * whether read after prepare or reported later, goes through setVideoSize, then requestLayout,
 * then onMeasure, then onSizeChanged, where the fitted size is posted once per change. The mute
 * choice outlives file changes because it is applied again after every prepare. The prepared and
 * started flags guard calls and completions the same way as in the audio player.
 */
package com.zenlavik.fnmulticam.fragment.editing.player;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zenlavik.download.Logger;

/**
 * One clip of FNVideoView: a MediaPlayer drawing into this TextureView. Several players are
 * stacked in FNVideoView and the active one is brought to the front, which a TextureView honours.
 * The view keeps the video's aspect ratio inside its parent, centred, and reports that fitted
 * size through notifyVideoSize(width, height), from which EditingFragment sizes the overlay.
 * The MediaPlayer is prepared in setDataSource, so seeks and pauses that follow right away are
 * taken; it is released when the view leaves the window.
 */
public class VideoPlayer extends TextureView implements TextureView.SurfaceTextureListener {

    private static final String TAG = "VideoPlayer";

    public interface VideoPlayerListener {
        void play();

        void stopVideo();

        void pauseVideo();

        void suspendVideo();

        void nextVideoClip();

        void notifyVideoSize(int width, int height);
    }

    private final VideoPlayerListener listener;
    private MediaPlayer mediaPlayer;
    /**
     * Not null only while the texture exists; it is created in onSurfaceTextureAvailable and
     * released in onSurfaceTextureDestroyed.
     */
    private Surface surface;
    private boolean prepared = false;
    /**
     * True between start() and the next pause, stop or completion; a completion that arrives after
     * a pause (the poll already moved on) is ignored.
     */
    private boolean started = false;
    /**
     * Survives setDataSource, because applyVolume runs again after each successful prepare.
     */
    private boolean mute = false;
    /**
     * This is the last video size accepted, always positive; it stays 0 until a size is known, and
     * while it is 0 onMeasure just fills the parent.
     */
    private int videoWidth;
    private int videoHeight;
    /**
     * This is the last fitted size sent to the listener; it keeps the same size from being
     * reported again on later layouts.
     */
    private int reportedWidth;
    private int reportedHeight;

    public VideoPlayer(Context context, VideoPlayerListener listener) {
        super(context);
        this.listener = listener;
        // The view first fills its parent, centred; onMeasure then shrinks one side to keep the
        // video's aspect ratio.
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        setSurfaceTextureListener(this);
    }

    public void setDataSource(String path) {
        // Frees the old player and clears both flags; the surface is kept for the new player.
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (started) {
                    started = false;
                    listener.nextVideoClip();
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Logger.error(TAG, "playback error " + what + "/" + extra);
                prepared = false;
                started = false;
                listener.stopVideo();
                return true;
            }
        });
        mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                // This can fire after prepare, for example when the stream changes size, and it
                // relays the size through the same path as the first one.
                setVideoSize(width, height);
            }
        });
        try {
            mediaPlayer.setDataSource(path);
            // Without a surface yet, the player is attached later in onSurfaceTextureAvailable.
            if (surface != null) {
                mediaPlayer.setSurface(surface);
            }
            mediaPlayer.prepare();
            prepared = true;
            // Must follow prepared = true, since applyVolume does nothing until then.
            applyVolume();
            // An audio-only file reports 0 by 0, which setVideoSize ignores.
            setVideoSize(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
        } catch (Exception e) {
            Logger.error(TAG, "cannot open " + path + ": " + e);
            // A failed open leaves the player in place but unusable until the next setDataSource.
            prepared = false;
        }
    }

    public void setMute(boolean mute) {
        this.mute = mute;
        applyVolume();
    }

    public boolean getMute() {
        return mute;
    }

    public boolean isPlaying() {
        try {
            return prepared && mediaPlayer.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    public void start() {
        if (prepared) {
            mediaPlayer.start();
            started = true;
            listener.play();
        }
    }

    public void pause() {
        // Cleared first so a completion after a pause does not skip to the next clip.
        started = false;
        if (isPlaying()) {
            mediaPlayer.pause();
            listener.pauseVideo();
        }
    }

    /**
     * Position in milliseconds within the clip file; shows the frame there.
     */
    public void seekTo(int position) {
        if (prepared) {
            // From API 26, SEEK_CLOSEST shows the exact frame; the older call may land on an
            // earlier sync frame.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mediaPlayer.seekTo(position, MediaPlayer.SEEK_CLOSEST);
            } else {
                mediaPlayer.seekTo(position);
            }
        }
    }

    public int getCurrentPosition() {
        if (prepared) {
            try {
                return mediaPlayer.getCurrentPosition();
            } catch (IllegalStateException e) {
                return 0;
            }
        }
        return 0;
    }

    private void applyVolume() {
        if (prepared) {
            float volume = mute ? 0f : 1f;
            mediaPlayer.setVolume(volume, volume);
        }
    }

    private void setVideoSize(int width, int height) {
        // Non-positive sizes and repeats of the current size are dropped, so layout is requested
        // only on a real change.
        if (width > 0 && height > 0 && (width != videoWidth || height != videoHeight)) {
            videoWidth = width;
            videoHeight = height;
            requestLayout();
        }
    }

    /**
     * Fits the video into the space the parent offers, keeping its aspect ratio.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0 && width > 0 && height > 0) {
            // Cross-multiplying in long compares the two aspect ratios without floats or overflow.
            // For a 1920x1080 video in 1000x1000, 1920000000 > 1080000000 holds, so height becomes
            // 1000*1080/1920 = 562.
            if ((long) videoWidth * height > (long) width * videoHeight) {
                height = (int) ((long) width * videoHeight / videoWidth);
            } else {
                // The taller case: a 1080x1920 video in 1000x1000 gets width 1000*1080/1920 = 562.
                width = (int) ((long) height * videoWidth / videoHeight);
            }
        }
        // The fitted size is set directly, without calling super.onMeasure.
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero size, or the same size again, is not reported.
        if (w > 0 && h > 0 && (w != reportedWidth || h != reportedHeight)) {
            reportedWidth = w;
            reportedHeight = h;
            // Posted, since the listener changes layout parameters and this runs inside a layout
            // pass.
            post(new Runnable() {
                @Override
                public void run() {
                    listener.notifyVideoSize(w, h);
                }
            });
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        surface = new Surface(surfaceTexture);
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
            // Shows the frame at the current position on the new surface.
            if (prepared && !isPlaying()) {
                // Seeking to the current position paints the paused frame on the new surface;
                // while playing, new frames arrive on their own.
                seekTo(getCurrentPosition());
            }
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        // The MediaPlayer fills the surface at any size; onMeasure keeps the aspect ratio.
        invalidate();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (mediaPlayer != null) {
            // The player lets go of the surface before the surface is released.
            mediaPlayer.setSurface(null);
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        // Returning true tells TextureView to release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        // Each new frame is drawn by TextureView itself.
        return;
    }

    /**
     * FNVideoView drops its players by removing their views, so this is where each MediaPlayer is
     * freed. A clip that was playing reports itself suspended.
     */
    @Override
    protected void onDetachedFromWindow() {
        // Read before release, because release clears prepared and isPlaying would then return
        // false.
        boolean wasPlaying = isPlaying();
        release();
        if (wasPlaying) {
            listener.suspendVideo();
        }
        super.onDetachedFromWindow();
    }

    private void release() {
        prepared = false;
        started = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
