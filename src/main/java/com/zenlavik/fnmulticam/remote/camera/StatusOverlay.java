/*
 * Builds a camera's live view from an FNPlayerView that fills the frame and a status text in the
 * top-left corner, and keeps the recording and broadcast indicators in step with the camera's
 * state through refresh. Attaching to the window starts the picture and asks the camera for its
 * current broadcast status on a background thread; detaching stops the picture and clears the
 * recording indicator. Public calls may come from any thread, so every view change is posted
 * through onUi. The display-mode setters all go through apply, which checks the values against the
 * ExtraConfig enums, stores them and writes them as text onto the player.
 */
package com.zenlavik.fnmulticam.remote.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.camera.CameraResult;
import com.zenlavik.fnmulticam.camera.CameraUi;
import com.zenlavik.fnmulticam.fragment.live.RecordingStatusView;
import com.zenlavik.fnmulticam.fragment.livestream.view.LiveStreamStatusView;
import com.zenlavik.fnmulticam.player.FNPlayerView;
import com.zenlavik.fnmulticam.setting.CameraCommand;
import com.zenlavik.fnmulticam.setting.ExtraConfig;

/**
 * A remote camera's live view: its live picture (RTSP on the camera's port 554, P - 1 behind a
 * "host:P" address), a status line (camera and mode) that the camera's notices show and hide,
 * the recording and broadcast indicators, and the VR display modes of a fisheye picture. It plays
 * while it is on screen. Callable from any thread; the views change on the UI thread.
 */
public class StatusOverlay extends CameraUi {

    private final RemoteCameraHandler camera;
    private final RecordingStatusView recordingView;
    private final LiveStreamStatusView liveView;
    private final FNPlayerView player;
    private final TextView status;
    /** A display-mode change is under way. */
    private volatile boolean busy = false;
    /**
     * The display mode last accepted by apply; the setters reuse the parts they do not change.
     */
    private int position, vrMode, dewarpMode, glass, control;

    public StatusOverlay(Context context, RemoteCameraHandler camera, RecordingStatusView recordingView, LiveStreamStatusView liveView) {
        super(context);
        this.camera = camera;
        this.recordingView = recordingView;
        this.liveView = liveView;
        // The player is added first, so the status text is drawn on top of it.
        player = new FNPlayerView(context);
        addView(player, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        status = new TextView(context);
        status.setTextColor(Color.WHITE);
        // Half-transparent black (alpha 0x80) keeps the white text readable over the picture.
        status.setBackgroundColor(0x80000000);
        addView(status, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
        // The display mode starts as the settings stored it (the settings list's defaults when unset).
        apply(ExtraConfig.getInt("vr_direction", 0), ExtraConfig.getInt("vr_fisheyes_mode", ExtraConfig.VrMode.MODE_360_VR.ordinal()),
                ExtraConfig.getInt("vr_display_mode", 0), ExtraConfig.getInt("vr_settings", 0), ExtraConfig.getInt("vr_control", 0));
    }

    /** The live picture is connecting: the camera sets up its stream. */
    public boolean isRunning() {
        // True only between play and the player being prepared, not while the picture plays.
        return player.isConnecting();
    }

    public boolean isBusy() {
        return busy;
    }

    /** The camera's live address: rtsp://host:554/live, or port P - 1 for a "host:P" address. */
    String getLiveAddress() {
        String ip = camera.ip;
        int colon = ip == null ? -1 : ip.lastIndexOf(':');
        return ip == null ? null : colon > 0
                ? "rtsp://" + ip.substring(0, colon) + ":" + (Integer.parseInt(ip.substring(colon + 1)) - 1) + "/live"
                : "rtsp://" + ip + ":554/live";
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // refresh follows play, so the indicators show the stored settings before the camera
        // answers.
        play();
        refresh();
        // The broadcast may have been switched on since the settings were loaded: ask the camera.
        final CameraCommand rtmp = camera.info.settings.get("rtmp_status");
        // Only a camera whose settings include rtmp_status is asked, and the indicators refresh
        // again only when the query succeeds.
        if (rtmp != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (camera.updateSetting(rtmp).success) {
                        refresh();
                    }
                }
            }).start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stopping also fires any callback waiting on the player.
        player.stop();
        recordingView.setRecording(false);
        super.onDetachedFromWindow();
    }

    private void play() {
        // Does nothing without a camera address or while a picture is already connecting or
        // playing, so show and attach can both call it without restarting the stream.
        if (getLiveAddress() != null && !player.isPlaying() && !player.isConnecting()) {
            player.play(getLiveAddress());
        }
    }

    private void onUi(Runnable task) {
        MyApplication.runOnUiThread(task);
    }

    /** Shows the overlay's status again (after a command or a notice from the camera); a picture that ended starts again. */
    public void show() {
        onUi(new Runnable() {
            @Override
            public void run() {
                status.setVisibility(View.VISIBLE);
                // The picture restarts only while the overlay is on screen; show before attach
                // only makes the status visible.
                if (isAttachedToWindow()) {
                    play();
                }
                refresh();
            }
        });
    }

    /** Re-reads the camera's status into the indicators. */
    public void refresh() {
        onUi(new Runnable() {
            @Override
            public void run() {
                // Playback mode takes precedence over photo or video in the status line.
                status.setText(getContext().getString(R.string.live_status, camera.name, camera.isPlaybackMode()
                        ? "playback" : getContext().getString(camera.isPhotoMode() ? R.string.live_mode_photo : R.string.live_mode_video)));
                recordingView.setRecording(camera.isRecording());
                CameraCommand rtmp = camera.info.settings.get("rtmp_status");
                // A camera without rtmp_status hands null to the broadcast indicator.
                liveView.setStatus(rtmp != null ? rtmp.value : null);
            }
        });
    }

    /** Hides the overlay's status (camera notice 34). */
    public void hide() {
        onUi(new Runnable() {
            @Override
            public void run() {
                status.setVisibility(View.INVISIBLE);
            }
        });
    }

    /** Cancels what the overlay shows (camera notice 44): the picture stops and the status hides. */
    public void cancel() {
        onUi(new Runnable() {
            @Override
            public void run() {
                player.stop();
                status.setVisibility(View.INVISIBLE);
            }
        });
    }

    public void setMuted(final boolean mute) {
        onUi(new Runnable() {
            @Override
            public void run() {
                player.setMuted(mute);
            }
        });
    }

    /**
     * Stops the live picture. Android's media player keeps no local copy of a stream, so no file
     * comes of it (filePath stays null); it fails when no picture was playing.
     */
    public CameraResult stopLiveStream() {
        // Read before cancel, which stops the player only later, on the UI thread.
        final boolean wasPlaying = player.isPlaying();
        cancel();
        // Code 0 on success, -101 when no picture was playing.
        return new CameraResult(wasPlaying, wasPlaying ? 0 : -101);
    }

    /** Told once the player has finished playing. */
    public void setPlayerCallback(final FNPlayerView.PlayerCallback callback) {
        onUi(new Runnable() {
            @Override
            public void run() {
                // If nothing is connecting or playing when this runs, the callback is called at
                // once.
                player.setPlayerCallback(callback);
            }
        });
    }

    /** Takes a display mode in when its values are known ones, and shows it over the picture. */
    private boolean apply(int position, int vrMode, int dewarpMode, int glass, int control) {
        // position, vrMode and dewarpMode must be ordinals of their enums, while glass and control
        // need only be non-negative; any bad value leaves the mode unchanged and returns false.
        if (position < 0 || position >= ExtraConfig.SettingsPosition.values().length || vrMode < 0 || vrMode >= ExtraConfig.VrMode.values().length
                || dewarpMode < 0 || dewarpMode >= ExtraConfig.DewarpMode.values().length || glass < 0 || control < 0) {
            return false;
        }
        // busy stays true until the UI thread has shown the new mode, so isBusy reports a change
        // still on its way.
        busy = true;
        this.position = position;
        this.vrMode = vrMode;
        this.dewarpMode = dewarpMode;
        this.glass = glass;
        this.control = control;
        // Joins the three enum values' string forms with the glass and control numbers into the
        // text the player shows.
        final String view = ExtraConfig.VrMode.values()[vrMode] + " " + ExtraConfig.SettingsPosition.values()[position] + " "
                + ExtraConfig.DewarpMode.values()[dewarpMode] + " glass " + glass + " control " + control;
        onUi(new Runnable() {
            @Override
            public void run() {
                player.setView(view);
                busy = false;
            }
        });
        return true;
    }

    public boolean applyBottomMode(Activity activity, int vrMode, int dewarpMode) {
        // The activity is not used; bottom, upper and front differ only in the position they pass,
        // and each keeps the current glass and control.
        return apply(ExtraConfig.SettingsPosition.SETTINGS_BOTTOM.ordinal(), vrMode, dewarpMode, glass, control);
    }

    public boolean applyUpperMode(Activity activity, int vrMode, int dewarpMode) {
        return apply(ExtraConfig.SettingsPosition.SETTINGS_UPPER.ordinal(), vrMode, dewarpMode, glass, control);
    }

    public boolean applyFrontMode(Activity activity, int vrMode, int dewarpMode) {
        return apply(ExtraConfig.SettingsPosition.SETTINGS_FRONT.ordinal(), vrMode, dewarpMode, glass, control);
    }

    public void setNormalMode(int mode) {
        // Nothing is returned, so an invalid dewarp mode is dropped without notice.
        apply(position, ExtraConfig.VrMode.MODE_NORMAL.ordinal(), mode, glass, control);
    }

    public boolean setGlassMode(int glass) {
        return apply(position, vrMode, dewarpMode, glass, control);
    }

    public void setVrMode(int direction, int dewarpMode) {
        // direction is used as the position ordinal.
        apply(direction, ExtraConfig.VrMode.MODE_360_VR.ordinal(), dewarpMode, glass, control);
    }

    public boolean showSegmentation() {
        // Keeps the position and dewarp mode and switches to the four-in-one split.
        return apply(position, ExtraConfig.VrMode.MODE_SEGMENTATION_4IN1.ordinal(), dewarpMode, glass, control);
    }

    public void setBallMode(int direction, int dewarpMode) {
        apply(direction, ExtraConfig.VrMode.MODE_BALL.ordinal(), dewarpMode, glass, control);
    }

    public void setAsteroidMode(int direction, int dewarpMode) {
        apply(direction, ExtraConfig.VrMode.MODE_ASTEROID.ordinal(), dewarpMode, glass, control);
    }

    public boolean setControlMode(int control) {
        // As with setGlassMode, only control changes, and any non-negative value is accepted.
        return apply(position, vrMode, dewarpMode, glass, control);
    }
}
