package com.zenlavik.fnmulticam.remote.camera;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.zenlavik.fnmulticam.camera.CameraResult;
import com.zenlavik.fnmulticam.camera.CameraUi;
import com.zenlavik.fnmulticam.fragment.live.RecordingStatusView;
import com.zenlavik.fnmulticam.fragment.livestream.view.LiveStreamStatusView;
import com.zenlavik.fnmulticam.player.FNPlayerView;

/**
 * A remote camera's live view: its live picture, the recording and broadcast indicators, and
 * the VR display modes of a fisheye picture.
 */
public class StatusOverlay extends CameraUi {

    private static final String PENDING = "pending: Live view: StatusOverlay, record, photo and mode";

    private final RemoteCameraHandler camera;
    private final RecordingStatusView recordingView;
    private final LiveStreamStatusView liveView;
    /** running: the live picture or a local recording of it runs; busy: a mode change is under way. */
    private volatile boolean running = false, busy = false;

    public StatusOverlay(Context context, RemoteCameraHandler camera, RecordingStatusView recordingView, LiveStreamStatusView liveView) {
        super(context);
        this.camera = camera;
        this.recordingView = recordingView;
        this.liveView = liveView;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isBusy() {
        return busy;
    }

    /** Shows the overlay's status again (after a command or a notice from the camera). */
    public void show() {
        throw new UnsupportedOperationException(PENDING);
    }

    /** Re-reads the camera's status into the indicators. */
    public void refresh() {
        throw new UnsupportedOperationException(PENDING);
    }

    /** Hides the overlay's status (camera notice 34). */
    public void hide() {
        setVisibility(View.INVISIBLE);
    }

    /** Cancels what the overlay shows (camera notice 44). */
    public void cancel() {
        throw new UnsupportedOperationException(PENDING);
    }

    public void setMuted(boolean mute) {
        throw new UnsupportedOperationException(PENDING);
    }

    /** Stops the local recording of the live picture; filePath is the recorded file. */
    public CameraResult stopLiveStream() {
        throw new UnsupportedOperationException(PENDING);
    }

    /** Told once the player has finished playing. */
    public void setPlayerCallback(FNPlayerView.PlayerCallback callback) {
        throw new UnsupportedOperationException(PENDING);
    }

    public boolean applyBottomMode(Activity activity, int vrMode, int dewarpMode) {
        throw new UnsupportedOperationException(PENDING);
    }

    public boolean applyUpperMode(Activity activity, int vrMode, int dewarpMode) {
        throw new UnsupportedOperationException(PENDING);
    }

    public boolean applyFrontMode(Activity activity, int vrMode, int dewarpMode) {
        throw new UnsupportedOperationException(PENDING);
    }

    public void setNormalMode(int mode) {
        throw new UnsupportedOperationException(PENDING);
    }

    public boolean setGlassMode(int glass) {
        throw new UnsupportedOperationException(PENDING);
    }

    public void setVrMode(int direction, int dewarpMode) {
        throw new UnsupportedOperationException(PENDING);
    }

    public boolean showSegmentation() {
        throw new UnsupportedOperationException(PENDING);
    }

    public void setBallMode(int direction, int dewarpMode) {
        throw new UnsupportedOperationException(PENDING);
    }

    public void setAsteroidMode(int direction, int dewarpMode) {
        throw new UnsupportedOperationException(PENDING);
    }

    public boolean setControlMode(int control) {
        throw new UnsupportedOperationException(PENDING);
    }
}
