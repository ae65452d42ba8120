package com.zenlavik.fnmulticam.camera.local;

import android.content.Context;

import com.zenlavik.fnmulticam.camera.CameraBase;
import com.zenlavik.fnmulticam.camera.CameraInfo;
import com.zenlavik.fnmulticam.camera.CameraResult;
import com.zenlavik.fnmulticam.camera.CameraUi;
import com.zenlavik.fnmulticam.event.CameraEvent;
import com.zenlavik.fnmulticam.fragment.live.RecordingStatusView;
import com.zenlavik.fnmulticam.fragment.livestream.view.LiveStreamStatusView;
import com.zenlavik.fnmulticam.media.CameraSettings;
import com.zenlavik.fnmulticam.setting.CameraCommand;

/**
 * The phone's own camera. It is always there; opening it only marks it open (its picture is
 * shown by the live view), and its files are the app's media folder. It has no camera settings of
 * its own, so the setting-based answers of CameraBase (see RemoteCameraHandler) come out as for a
 * camera without those settings; the mode is kept here.
 *
 * CameraBase's names keep their (scrambled) meanings: disconnect() opens, connect(boolean)
 * closes, pause() loads the settings, isSelfTimer() is "video mode", isCharging() "photo mode",
 * isPreviewing() "playback mode", isReady() "recording", isDisconnected() "busy".
 */
public class LocalCamera extends CameraBase {

    protected static final String LIVE_VIEW = "pending: Live view: StatusOverlay, record, photo and mode";
    protected static final String FILES = "pending: Files: browse, preview, download, share and delete";

    private CameraMode mode = CameraMode.MODE_VIDEO;
    protected boolean opened = false;
    private boolean recording = false;
    private boolean muted = false;
    private CameraUi ui;
    private CameraSettings currentFile;

    public LocalCamera(String name) {
        this.type = CameraType.CAMERA_PHONE;
        this.message = name;
        this.info = new CameraInfo();
    }

    private String settingValue(String key) {
        CameraCommand setting = info.settings.get(key);
        return setting != null ? setting.value : null;
    }

    private boolean hasSetting(String key) {
        return info.settings.get(key) != null;
    }

    private boolean isOn(String key) {
        String value = settingValue(key);
        return value != null && !value.equals("off");
    }

    /** Opening the phone camera: it is there, so it opens at once. */
    @Override
    public synchronized CameraResult disconnect() {
        opened = true;
        return new CameraResult(true);
    }

    /** Closing: forgets the mode state and leaves the registry. */
    @Override
    public synchronized CameraResult connect(boolean notify) {
        opened = false;
        recording = false;
        mode = CameraMode.MODE_VIDEO;
        removeCamera(this, notify);
        return new CameraResult(true);
    }

    /** Loading the settings: the phone camera has none to read, so this succeeds once it is open. */
    @Override
    public CameraResult pause() {
        return new CameraResult(opened, opened ? 0 : -3);
    }

    /** The phone camera is always available. */
    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public boolean isDisconnected() {
        return false;
    }

    @Override
    public boolean isSelfTimer() {
        return mode == CameraMode.MODE_VIDEO || mode == CameraMode.MODE_VIDEO_TIMELAPSE;
    }

    @Override
    public boolean isCharging() {
        return mode == CameraMode.MODE_PHOTO || mode == CameraMode.MODE_PHOTO_CAPTURE
                || mode == CameraMode.MODE_PHOTO_SELFTIMER || mode == CameraMode.MODE_PHOTO_TIMELAPSE;
    }

    @Override
    public boolean isPreviewing() {
        return mode == CameraMode.MODE_PLAYBACK;
    }

    @Override
    public boolean isReady() {
        return recording;
    }

    @Override
    public boolean hasSdCard() {
        return true;
    }

    @Override
    public boolean isCapturing() {
        return true;
    }

    @Override
    public boolean isStreaming() {
        return mode == CameraMode.MODE_PHOTO_CAPTURE;
    }

    @Override
    public boolean isBatteryLow() {
        return isOn("video_timelapse");
    }

    @Override
    public boolean isFormatting() {
        return isOn("photo_timelapse");
    }

    @Override
    public boolean isLocked() {
        return hasSetting("photo_timelapse");
    }

    @Override
    public boolean isPlaying() {
        return hasSetting("capture_mode");
    }

    @Override
    public boolean isSupported() {
        return hasSetting("video_timelapse");
    }

    @Override
    public boolean isTimelapse() {
        return hasSetting("photo_selftimer");
    }

    @Override
    public boolean isUpdating() {
        String value = settingValue("capture_mode");
        return value != null && !isFormatting() && !value.equals("normal");
    }

    @Override
    public boolean isWaiting() {
        return isOn("photo_selftimer") && !isFormatting();
    }

    @Override
    public boolean isRecording() {
        return isFormatting() && isStreaming();
    }

    @Override
    public boolean isRemote() {
        return isBatteryLow() && isReady();
    }

    @Override
    public String getName() {
        return settingValue("video_fisheye_mode");
    }

    @Override
    public String getAddress() {
        return settingValue("photo_fisheye_mode");
    }

    @Override
    public String getMac() {
        return settingValue("fisheye_mode");
    }

    @Override
    public CameraSettings getSettings() {
        return currentFile;
    }

    @Override
    public void release() {
        currentFile = null;
    }

    /** Leaving the files: the camera goes back from playback to video. */
    @Override
    public synchronized void reset() {
        if (mode == CameraMode.MODE_PLAYBACK) {
            mode = CameraMode.MODE_VIDEO;
        }
    }

    @Override
    public void setMuted(boolean mute) {
        muted = mute;
    }

    @Override
    public CameraUi getUi() {
        return ui;
    }

    @Override
    public CameraUi createUi(Context context, RecordingStatusView recordingStatusView, LiveStreamStatusView liveStreamStatusView) {
        throw new UnsupportedOperationException(LIVE_VIEW);
    }

    @Override
    public CameraResult startRecord(boolean post) {
        throw new UnsupportedOperationException(LIVE_VIEW);
    }

    @Override
    public CameraResult stopRecord(boolean post) {
        throw new UnsupportedOperationException(LIVE_VIEW);
    }

    @Override
    public CameraResult startLive(boolean post) {
        throw new UnsupportedOperationException(LIVE_VIEW);
    }

    @Override
    public CameraResult stopLive(boolean post) {
        throw new UnsupportedOperationException(LIVE_VIEW);
    }

    @Override
    public CameraResult startPlayback(boolean post) {
        throw new UnsupportedOperationException(LIVE_VIEW);
    }

    @Override
    public CameraResult switchMode(CameraMode cameraMode, String setting, boolean post) {
        throw new UnsupportedOperationException(LIVE_VIEW);
    }

    @Override
    public CameraResult refresh() {
        throw new UnsupportedOperationException(LIVE_VIEW);
    }

    /** Reads one of its own settings into the command; a setting it does not have fails. */
    @Override
    public CameraResult applyCommand(CameraCommand command) {
        String value = settingValue(command.key);
        if (value == null) {
            return new CameraResult(false);
        }
        command.setValue(value);
        return new CameraResult(true).withParam(value);
    }

    /**
     * Changes one of its own settings to one of its options (any value when it has none); a
     * setting it does not have, or another value, fails (error -100 when asked).
     */
    @Override
    public CameraResult sendCommand(CameraCommand command, String value, boolean post, boolean error) {
        CameraCommand own = info.settings.get(command.key);
        if (own == null || value == null || !own.options.isEmpty() && !own.options.contains(value)) {
            if (error) {
                CameraEvent.post(-100, 0);
            }
            return new CameraResult(false);
        }
        own.setValue(value);
        command.setValue(value);
        if (post) {
            CameraEvent.post(1, 0);
        }
        return new CameraResult(true);
    }

    /** The value of one of its own settings. */
    @Override
    public CameraResult requestWithValue(String name, String value) {
        String current = settingValue(name);
        return current != null ? new CameraResult(true).withValue(current) : new CameraResult(false);
    }

    /** The phone camera has no device folder to list (only a USB camera has). */
    @Override
    public CameraResult requestWithTarget(String name, com.github.a.a.b.e target, boolean post) {
        return new CameraResult(false);
    }

    @Override
    public CameraResult requestByName(String folder, boolean post) {
        throw new UnsupportedOperationException(FILES);
    }

    @Override
    public CameraResult applySetting(CameraSettings file) {
        throw new UnsupportedOperationException(FILES);
    }

    @Override
    public void setSetting(CameraSettings file, boolean flag) {
        throw new UnsupportedOperationException(FILES);
    }

    @Override
    public void removeSetting(CameraSettings file) {
        throw new UnsupportedOperationException(FILES);
    }

    @Override
    public void setSettingWithValue(CameraSettings file, boolean imageOnly, int offset) {
        throw new UnsupportedOperationException(FILES);
    }

    @Override
    public void setSettingWithOptions(CameraSettings file, boolean imageOnly, int offset, boolean useEventPath) {
        throw new UnsupportedOperationException(FILES);
    }

    @Override
    public String toString() {
        return "type: " + type + ", name: " + message + ", open: " + opened + ", muted: " + muted;
    }
}
