/*
 * Defines the abstract camera that every camera kind implements (state queries, settings, file
 * transfer and recording operations) together with one static registry of connected cameras shared
 * by all instances. The concrete methods combine the abstract queries into guards: checkNotBusy
 * and canUseMode post error events when asked, and onConnectionLost sends a lost link through
 * disconnect. addCamera and removeCamera change the shared registry in place and, when notify is
 * set, pass a copy of it to FragmentSwitcher.refresh. openLocalCamera and openUsbCameras take
 * cameras from CameraScanner and call connect on background threads.
 */
package com.zenlavik.fnmulticam.camera;

import android.content.Context;
import android.widget.Toast;

import com.alrivel.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.remote.camera.RemoteCameraHandler;
import com.zenlavik.fnmulticam.setting.CameraCommand;
import com.zenlavik.fnmulticam.dialog.ConnectionDialog;
import com.zenlavik.fnmulticam.dialog.SettingDialog;
import com.zenlavik.fnmulticam.event.CameraEvent;
import com.zenlavik.fnmulticam.fragment.FragmentSwitcher;
import com.zenlavik.fnmulticam.fragment.live.RecordingStatusView;
import com.zenlavik.fnmulticam.fragment.livestream.view.LiveStreamStatusView;
import com.zenlavik.fnmulticam.media.CameraSettings;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class CameraBase {
    public CameraInfo info;
    public String ip;
    /**
     * Shared by all instances and replaced by reference in setConnectedCameras; outside this class
     * it is read only through the copy that getConnectedCameras returns.
     */
    private static ArrayList<CameraBase> connectedCameras = new ArrayList<>();
    public boolean active = false;
    /**
     * Stays -1 until CameraScanner's Wi-Fi scan copies in the id of the matching configured
     * network.
     */
    public int networkId = -1;
    public String name;
    public boolean inGroup = false;
    public CameraType type;

    public abstract CameraResult deleteFile(CameraSettings file);

    public abstract String getPhotoDewarpMode();

    public abstract String getVideoDewarpMode();

    public abstract CameraUi createUi(Context context, RecordingStatusView recordingStatusView, LiveStreamStatusView liveStreamStatusView);

    public abstract CameraUi getOverlay();

    public abstract CameraSettings getCurrentFile();

    public abstract String getFisheyeMode();

    public enum CameraMode {
        MODE_VIDEO,
        MODE_VIDEO_TIMELAPSE,
        MODE_PHOTO,
        MODE_PHOTO_TIMELAPSE,
        MODE_PHOTO_CAPTURE,
        MODE_PHOTO_SELFTIMER,
        MODE_PLAYBACK,
        MODE_UNKNOWN
    }

    public enum CameraType {
        CAMERA_PHONE,
        CAMERA_REMOTE,
        CAMERA_OTG
    }

    public abstract boolean hasPhotoMode();

    public abstract boolean isVideoTimelapseOn();

    public abstract boolean hasVideoMode();

    public abstract boolean isPhotoMode();

    public abstract boolean isAvailable();

    public abstract boolean isBusy();

    public abstract boolean isPhotoTimelapseOn();

    public abstract boolean hasPhotoTimelapse();

    public abstract boolean hasCaptureMode();

    public abstract boolean isPlaybackMode();

    public abstract boolean isRecording();

    public abstract boolean isCapturingTimelapse();

    public abstract boolean isRecordingTimelapse();

    public abstract boolean isVideoMode();

    public abstract boolean isCapturing();

    public abstract boolean hasVideoTimelapse();

    public abstract boolean hasSelfTimer();

    public abstract boolean isCaptureModeOn();

    public abstract boolean isSelfTimerOn();

    public abstract CameraResult updateSetting(CameraCommand setting);

    public abstract CameraResult disconnect(boolean notify);

    public abstract CameraResult connect();

    public abstract CameraResult reloadSettings();

    public abstract CameraResult readCounter();

    public abstract void clearCurrentFile();

    public abstract void leavePlayback();

    public abstract void cancelTransfer(CameraSettings file);

    public abstract CameraResult setSetting(CameraCommand setting, String value, boolean post, boolean error);

    public abstract CameraResult listDeviceFiles(String path, com.github.a.a.b.e folder, boolean post);

    public abstract CameraResult query(String key, String value);

    public abstract CameraResult listFiles(String folder, boolean post);

    public abstract void setMuted(boolean mute);

    public abstract void lockFile(CameraSettings file, boolean lock);

    public abstract void download(CameraSettings file, boolean imageOnly, int offset, boolean useEventPath);

    public abstract void fetchThumbnail(CameraSettings file, boolean imageOnly, int offset);

    public abstract CameraResult takeSnapshot(boolean post);

    public abstract CameraResult takePhoto(boolean post);

    public abstract CameraResult startRecord(boolean post);

    public abstract CameraResult stopLive(boolean post);

    public abstract CameraResult stopRecord(boolean post);

    public abstract CameraResult switchMode(CameraMode cameraMode, String value, boolean post);

    /**
     * Only remote cameras can match. The name is compared with the handler's ssid by
     * case-sensitive equals, so a null name or any other camera type gives false.
     */
    public boolean isNamed(String name) {
        if (name != null && (this instanceof RemoteCameraHandler)) {
            return ((RemoteCameraHandler) this).ssid.equals(name);
        }
        return false;
    }

    /**
     * Returns false only when the camera is busy, showing error -13 if asked. Otherwise it returns
     * true.
     */
    public boolean checkNotBusy(boolean showErrMessage) {
        if (isBusy()) {
            if (showErrMessage) {
                // The error is posted as an event rather than thrown, so callers must act on the
                // false result themselves.
                CameraEvent.post(-13, Toast.LENGTH_SHORT);
            }
            return false;
        }
        return true;
    }

    /**
     * True only when the camera is not busy and either not recording, or a non-phone camera asks
     * for playback while in playback mode. Every other recording case shows error -30 if asked.
     */
    public boolean canUseMode(boolean showErrMessage, CameraMode mode) {
        // checkNotBusy has already posted -13 when needed, so a busy camera never gets a second
        // error from this method.
        if (checkNotBusy(showErrMessage)) {
            // Example: a remote camera that is recording in playback mode and is asked for
            // MODE_PLAYBACK makes all three tests false and passes. The same camera asked for
            // MODE_VIDEO fails on the mode test, and a phone camera fails whatever the mode.
            if (isRecording() && (this.type == CameraType.CAMERA_PHONE || mode != CameraMode.MODE_PLAYBACK || !isPlaybackMode())) {
                if (showErrMessage) {
                    CameraEvent.post(-30, Toast.LENGTH_SHORT);
                }
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * The first path consumes SettingDialog.liveStreamReady by resetting it. The other path leaves
     * the flag set, warns with a toast, and starts auto-connect after disconnect returns.
     */
    public CameraResult onConnectionLost(boolean notify, boolean warn) {
        // With warn false the flag is reset whether or not it was set, and neither the toast nor
        // the auto-connect follows.
        if (SettingDialog.liveStreamReady || !warn) {
            SettingDialog.liveStreamReady = false;
            return disconnect(notify);
        }
        MyApplication.showToast(R.string.fn_msg_error_connection_interrupt, Toast.LENGTH_LONG);
        CameraResult result = disconnect(notify);
        // Runs only after disconnect has returned, with MainActivity.instance as its context.
        ConnectionDialog.autoConnect(MainActivity.instance);
        return result;
    }

    public static void setConnectedCameras(ArrayList<CameraBase> list) {
        // Replaces the registry by reference, so later adds and removes change the caller's own
        // list; no refresh is posted.
        connectedCameras = list;
    }

    public static ArrayList<CameraBase> getConnectedCameras() {
        // Each call builds a new list, so changes to the returned list leave the registry
        // untouched.
        return new ArrayList<>(connectedCameras);
    }

    public static void addCamera(CameraBase camera, boolean notify) {
        // A remote camera is saved to the cache before it joins the list.
        if (camera instanceof RemoteCameraHandler) {
            ((RemoteCameraHandler) camera).saveCameraToCache();
        }
        // There is no duplicate check, so adding a camera that is already present stores it twice.
        connectedCameras.add(camera);
        if (notify) {
            FragmentSwitcher.refresh(getConnectedCameras());
        }
    }

    public static void removeCamera(CameraBase camera, boolean notify) {
        // remove drops only the first equal entry and returns false when none is found, so a
        // refresh is posted only when the list changed and notify is set.
        if (connectedCameras.remove(camera) && notify) {
            FragmentSwitcher.refresh(getConnectedCameras());
        }
    }

    /**
     * Clears inGroup on the local camera. Outside debug builds, an available local camera that
     * is not registered is opened and its settings loaded on a background thread.
     */
    public static void openLocalCamera() {
        final CameraBase camera = CameraScanner.getInstance().getLocalCamera();
        camera.inGroup = false;
        // The debug flag, availability and membership tests all run on the calling thread before
        // any thread starts.
        if (!AppConfig.isDebug && camera.isAvailable() && !connectedCameras.contains(camera)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // reloadSettings runs only after connect succeeds. The camera joins the
                    // registry only when both succeed, and it is added to the list directly, so no
                    // FragmentSwitcher refresh follows.
                    if (camera.connect().success && camera.reloadSettings().success) {
                        CameraBase.connectedCameras.add(camera);
                    }
                }
            }).start();
        }
    }

    /**
     * Opens, on a background thread, the USB cameras that are either not attached or not
     * registered.
     */
    public static void openUsbCameras() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // getUsbCameras returns the scanner's unified instances, so the membership test
                // below compares the same objects the registry holds.
                ArrayList<CameraBase> list = CameraScanner.getInstance().getUsbCameras();
                Iterator<CameraBase> it = list.iterator();
                while (it.hasNext()) {
                    CameraBase camera = it.next();
                    if (!camera.isAvailable() || !CameraBase.connectedCameras.contains(camera)) {
                        // The result of connect is not checked, and the camera is not added to the
                        // registry here.
                        camera.connect();
                    }
                }
            }
        }).start();
    }
}
