/*
 * Plays a stream address with MediaPlayer onto a SurfaceView and writes a text label over it
 * showing the address, the connection state and the display-mode text given to setView. play
 * always stops any earlier player first, then prepares asynchronously; the prepared, completion
 * and error listeners move the connecting and playing flags and call stop when playback ends or
 * fails. stop releases the player and fires a pending PlayerCallback once, and setPlayerCallback
 * fires it at once when nothing is connecting or playing. The surface callbacks attach and detach
 * the display as the surface comes and goes, since it may not exist yet when play is called.
 */
package com.zenlavik.fnmulticam.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The view that plays a camera's live (RTSP) picture inside its overlay, through Android's own
 * MediaPlayer. It has no fisheye renderer: the VR/dewarp display mode the settings choose
 * is kept and written over the picture (with the address it plays), not drawn. In Robolectric the
 * host simulates the player (ShadowMediaPlayer); it does not connect to the camera's RTSP port.
 */
public class FNPlayerView extends FrameLayout implements SurfaceHolder.Callback {

    /** Told when the player has finished what it was playing. */
    public interface PlayerCallback {
        void onFinished();
    }

    private final SurfaceView surface;
    private final TextView label;
    private MediaPlayer player;
    /**
     * view is the display-mode text shown under the address; it starts empty.
     */
    private String url, view = "";
    /**
     * Volatile because other threads read these flags through isConnecting and isPlaying while the
     * player's listeners change them.
     */
    private volatile boolean connecting, playing;
    /**
     * Remembered so the volume can be applied once the player is prepared; until then setVolume is
     * not called.
     */
    private boolean muted;
    private PlayerCallback callback;

    public FNPlayerView(Context context) {
        super(context);
        surface = new SurfaceView(context);
        surface.getHolder().addCallback(this);
        addView(surface);
        label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        addView(label);
    }

    /** Connects to url and plays it; connecting until the player is prepared. */
    public void play(String url) {
        // Stopping first releases the previous player and fires any pending callback before the
        // new address takes over.
        stop();
        this.url = url;
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                connecting = false;
                playing = true;
                // Applies a mute that was asked for while connecting, now that playing is true.
                setMuted(muted);
                mp.start();
                update();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stop();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                stop();
                return true;
            }
        });
        try {
            player.setDataSource(url);
            // The display is attached here only if the surface already exists; otherwise
            // surfaceCreated attaches it later.
            if (surface.getHolder().getSurface() != null && surface.getHolder().getSurface().isValid()) {
                player.setDisplay(surface.getHolder());
            }
            connecting = true;
            player.prepareAsync();
        } catch (Exception ex) {
            // A bad address or a failed setDataSource ends in stop, which leaves connecting false.
            stop();
        }
        update();
    }

    /** Stops the picture; a waiting callback is told. */
    public void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
        connecting = playing = false;
        update();
        // The callback is cleared before it is called, so it runs only once even if onFinished
        // calls stop again.
        PlayerCallback finished = callback;
        callback = null;
        if (finished != null) {
            finished.onFinished();
        }
    }

    public boolean isConnecting() {
        return connecting;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setMuted(boolean mute) {
        muted = mute;
        // Only a prepared player gets the volume; before that, muted is just stored.
        if (playing) {
            player.setVolume(mute ? 0f : 1f, mute ? 0f : 1f);
        }
    }

    /** Told once the picture has finished; at once when none plays. */
    public void setPlayerCallback(PlayerCallback callback) {
        this.callback = callback;
        // With nothing to wait for, stop runs now and calls the callback straight away.
        if (!connecting && !playing) {
            stop();
        }
    }

    /** Keeps the display mode the picture is to be shown in. */
    public void setView(String view) {
        this.view = view;
        update();
    }

    private void update() {
        // Shows the address with " …" while connecting, no mark while playing and " ■" once
        // stopped, with the view text on the next line; before any play, only the view text shows.
        label.setText(url == null ? view : url + (connecting ? " …" : playing ? "" : " ■") + "\n" + view);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (player != null) {
            player.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (player != null) {
            // Detaching keeps the player from drawing into a surface that no longer exists.
            player.setDisplay(null);
        }
    }
}
