/*
 * Controls one camera reached over the network. It connects, turns the camera's reported settings
 * into CameraCommand objects, sends mode, capture, record and setting commands, lists and
 * transfers files, and reacts to pushed notifications. Every call goes through one
 * DiscoveryFacade. Blocking commands set commandBusy around the call, and several of them hand a
 * -3 error from a connected camera to onConnectionLost on a new thread. connect() must succeed
 * before reloadSettings(), which reads the list connect() stored. Finished transfers return
 * through onFileProgress and onFileComplete, which fill in CameraSettings and move files into
 * place. onStatus re-reads affected settings, mostly on worker threads, and refreshes the UI
 * through FragmentSwitcher.
 */
package com.zenlavik.fnmulticam.remote.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.zenlavik.discovery.DeviceKey;
import com.zenlavik.discovery.DiscoveryFacade;
import com.zenlavik.discovery.MediaFile;
import com.zenlavik.discovery.RemoteDiscovery;
import com.zenlavik.discovery.TransferCallback;
import com.zenlavik.download.Logger;
import com.zenlavik.media.decode.util.DecodeCheck;
import com.alrivel.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.event.CameraEvent;
import com.zenlavik.fnmulticam.camera.CameraBase;
import com.zenlavik.fnmulticam.camera.CameraInfo;
import com.zenlavik.fnmulticam.camera.CameraResult;
import com.zenlavik.fnmulticam.camera.CameraUi;
import com.zenlavik.fnmulticam.media.CameraSettings;
import com.zenlavik.fnmulticam.media.FileManager;
import com.zenlavik.fnmulticam.dialog.ConnectionDialog;
import com.zenlavik.fnmulticam.dialog.TransferDialog;
import com.zenlavik.fnmulticam.setting.CameraCommand;
import com.zenlavik.fnmulticam.setting.ExtraConfig;
import com.zenlavik.fnmulticam.fragment.FragmentSwitcher;
import com.zenlavik.fnmulticam.fragment.live.LiveController;
import com.zenlavik.fnmulticam.fragment.live.RecordingStatusView;
import com.zenlavik.fnmulticam.fragment.livestream.LiveStreamNavigator;
import com.zenlavik.fnmulticam.fragment.livestream.view.LiveStreamStatusView;
import com.zenlavik.fnmulticam.player.FNPlayerView;
import com.zenlavik.fnmulticam.widget.DialogBuilder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A camera reached over the network through DiscoveryFacade. It caches the setting commands
 * reported by the camera, and most boolean queries are derived from those cached values. Until
 * reloadSettings() has built them, or after disconnect() clears them, those queries fall back to
 * their null-setting answers.
 */
public class RemoteCameraHandler extends CameraBase implements TransferCallback {

    /**
     * Setting descriptions captured by the last connect() whose reply held an ArrayList under
     * settinginfos. reloadSettings() builds commands from this list only while info.settings is
     * empty.
     */
    private ArrayList<HashMap<String, Object>> settingInfos;
    /**
     * Shared FileManager. It indexes finished downloads, queues auto-downloads, registers stream
     * recordings and cleans up temporary transfer directories.
     */
    private FileManager fileManager;
    /**
     * Makes thumbnails on the phone when the camera answers DOWNLOAD_NOT_SUPPORT. It shares
     * cameraConnection and reports back through onFileComplete.
     */
    private ThumbnailLoader thumbnailLoader;
    /**
     * The single connection for this camera. Every command, query and transfer goes through it,
     * and connect() registers this handler for its callbacks.
     */
    private DiscoveryFacade cameraConnection;
    /**
     * Dialog updated by onFileProgress. onFileComplete sets it just before an event download
     * starts, and onFileProgress drops it after the first status other than DOWNLOADING, so it
     * follows one transfer.
     */
    private TransferDialog transferListener;
    /**
     * Identity used by equals(), saveCameraToCache() and the p2p_uid mapping. Either may be null,
     * but the constructor needs ssid or ip.
     */
    public String mac, ssid;
    /**
     * Set only by createUi() and null until then. Most callers check for null, but setMuted() does
     * not, so createUi() must run first.
     */
    private StatusOverlay statusOverlay;

    /**
     * Holds the last snapshot or event capture finished in onFileComplete, or the stream recording
     * registered by stopLive(). clearCurrentFile() resets it.
     */
    private CameraSettings currentFile;

    /**
     * Direct references into info.settings, filled by reloadSettings() for the matching type
     * names. The boolean queries read them and treat null as not reported. disconnect() sets every
     * field on this line back to null.
     */
    private CameraCommand modeSetting, statusSetting, videoTimelapseSetting, photoTimelapseSetting, captureModeSetting, photoSelftimerSetting, cameraClockSetting, photoBurstSetting;
    /**
     * Filled the same way as the line above, but disconnect() leaves these unchanged. A later
     * build in reloadSettings() overwrites each one whose type is reported again.
     */
    private CameraCommand videoFisheyeSetting, photoFisheyeSetting, fisheyeSetting, timeSyncSetting, pipStyleSetting, batteryLevelSetting, rtmpStatusSetting;

    /**
     * Prompt shown for notification 61. Notifications 19 and 46 close it if it is showing, and
     * either of its buttons clears it.
     */
    private DialogBuilder autoRecordDialog;

    /**
     * commandBusy is true while a blocking command waits on the camera, and isBusy() reads it.
     * clockSyncPending marks a failed automatic clock sync that stopRecord() retries.
     * commandsBlocked comes from rtmp_status in reloadSettings(); while it is true, most commands
     * post event -104 and fail, and setSetting() lets only rtmp_enable through.
     */
    private boolean commandBusy = false, clockSyncPending = false, commandsBlocked = false;

    /**
     * Secondary files from the last listFiles() that found no primary to pair with. Each listing
     * that returns a param clears it first.
     */
    private ArrayList<CameraSettings> pendingFiles = new ArrayList<CameraSettings>();

    /**
     * Current battery polling thread. A thread clears this field itself on exit, but only while it
     * is still the current one.
     */
    private Thread pollingThread = null;
    /**
     * Loop flag for pollingThread. It is set before the thread starts and cleared by
     * stopPolling().
     */
    private boolean pollingActive = false;

    /**
     * Runs on the main looper. Message 0 is armed for 14 s in debug mode by connect() and by
     * every notification 50. disconnect() makes network calls, so it runs on a new thread, and the
     * dialog is then posted back to the main thread.
     */
    private Handler timeoutHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // disconnect if no response over 14 seconds
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            disconnect(true);
                            MyApplication.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The reconnect dialog receives this same handler after
                                    // disconnect(true) has cleared its settings and removed it.
                                    ConnectionDialog.connect(MainActivity.instance, RemoteCameraHandler.this);
                                }
                            });
                        }
                    }).start();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Requires ssid or ip; with neither, it throws IllegalArgumentException. The name is ssid when
     * present, otherwise ip. Each handler owns a new DiscoveryFacade, which its ThumbnailLoader
     * shares. Example: (null, null, ip) gives a handler named after its ip with mac and ssid null,
     * and equals() then compares it by ip alone.
     */
    public RemoteCameraHandler(String ssid, String mac, String ip) {
        if (ssid != null || ip != null) {
            this.type = CameraType.CAMERA_REMOTE;
            this.info = new CameraInfo();
            this.name = ssid != null ? ssid : ip;
            this.ssid = ssid;
            this.mac = mac;
            this.ip = ip;
            this.fileManager = FileManager.getInstance();
            this.cameraConnection = new DiscoveryFacade();
            this.thumbnailLoader = new ThumbnailLoader(cameraConnection);
            // Loader results go back into onFileComplete with decodeIdr false. Success arrives as
            // DOWNLOADED, which moves the image to the thumbnail file; failure arrives as
            // DOWNLOAD_SOURCE_NOT_FOUND, which only updates metadata. Neither status is
            // DOWNLOAD_NOT_SUPPORT, so a loader result cannot start another load.
            this.thumbnailLoader.setCallback(new ThumbnailLoader.Callback() {
                @Override
                public void onLoaded(boolean status, Object source, File file, String srcPath, long sizeNow, long sizeAll, HashMap fileInfo) {
                    onFileComplete(source, file, srcPath, sizeNow, sizeAll, fileInfo, false, status ? MediaFile.DOWNLOADED : MediaFile.DOWNLOAD_SOURCE_NOT_FOUND);
                }
            });
        } else {
            throw new IllegalArgumentException("ssid == null && ip == null");
        }
    }

    /**
     * Reads the list that saveCameraToCache() writes: entries split on ';', each in the form
     * 'ssid,mac'. An entry that does not split into exactly two parts is skipped, which drops
     * empty pieces and any ssid containing a comma. Example: 'A,M;B,N;' yields two handlers, each
     * with ip null.
     */
    public static ArrayList<RemoteCameraHandler> getSavedCameras() {
        ArrayList<RemoteCameraHandler> cameras = new ArrayList<RemoteCameraHandler>();
        String[] payloads = ExtraConfig.getString("cameraInfoCache", "").split(";");
        for (String payload : payloads) {
            String[] properties = payload.split(",");
            if (properties.length == 2) {
                cameras.add(new RemoteCameraHandler(properties[0], properties[1], null));
            }
        }
        return cameras;
    }

    @Override
    public void leavePlayback() {
        // Only in debug mode is startRecord sent; the result is discarded.
        if (AppConfig.debugMode) {
            cameraConnection.startRecord();
        }
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean hasVideoMode() {
        return true;
    }

    @Override
    public boolean hasVideoTimelapse() {
        return videoTimelapseSetting != null;
    }

    /**
     * Photo support is decided by the mode's option list. A camera whose mode options lack 'photo'
     * has no photo mode, while a null modeSetting counts as supported.
     */
    @Override
    public boolean hasPhotoMode() {
        return modeSetting == null || modeSetting.options.contains("photo");
    }

    @Override
    public boolean hasPhotoTimelapse() {
        return photoTimelapseSetting != null;
    }

    @Override
    public boolean hasCaptureMode() {
        return captureModeSetting != null;
    }

    @Override
    public boolean hasSelfTimer() {
        return photoSelftimerSetting != null;
    }

    /**
     * Three cases return true: no mode setting, mode options without 'video', or a current value
     * of 'video'. Example: options holding both 'video' and 'photo' with value 'photo' give false;
     * options without 'video' give true whatever the value.
     */
    @Override
    public boolean isVideoMode() {
        return modeSetting == null || !modeSetting.options.contains("video") || modeSetting.value.equals("video");
    }

    /**
     * Any value other than 'off' counts as on.
     */
    @Override
    public boolean isVideoTimelapseOn() {
        return videoTimelapseSetting != null && !videoTimelapseSetting.value.equals("off");
    }

    @Override
    public String toString() {
        return "type: " + type + ", name: " + name + ", ssid: " + ssid + ", mac: " + mac + ", ip: " + ip;
    }

    /**
     * Same three-way rule as isVideoMode(), using 'photo'. Both checks can be true at once, for
     * example when the mode options contain neither word.
     */
    @Override
    public boolean isPhotoMode() {
        return modeSetting == null || !modeSetting.options.contains("photo") || modeSetting.value.equals("photo");
    }

    @Override
    public boolean isPhotoTimelapseOn() {
        return photoTimelapseSetting != null && !photoTimelapseSetting.value.equals("off");
    }

    /**
     * Photo timelapse overrides capture mode: while the timelapse is on, this returns false
     * whatever captureModeSetting holds. Otherwise any value except 'normal' counts as on.
     */
    @Override
    public boolean isCaptureModeOn() {
        return captureModeSetting != null && !isPhotoTimelapseOn() && !captureModeSetting.value.equals("normal");
    }

    /**
     * Same rule as isCaptureModeOn(), with 'off' as the self-timer's idle value.
     */
    @Override
    public boolean isSelfTimerOn() {
        return photoSelftimerSetting != null && !isPhotoTimelapseOn() && !photoSelftimerSetting.value.equals("off");
    }

    /**
     * Same three-way rule, using 'playback'. listFiles() uses it to decide whether a mode switch
     * must come first.
     */
    @Override
    public boolean isPlaybackMode() {
        return modeSetting == null || !modeSetting.options.contains("playback") || modeSetting.value.equals("playback");
    }

    /**
     * Only the exact status value 'record' counts. isCapturing() uses 'capture' the same way.
     */
    @Override
    public boolean isRecording() {
        return statusSetting != null && statusSetting.value.equals("record");
    }

    /**
     * && binds tighter than ||, so this is commandBusy or, when an overlay exists, the overlay's
     * running state.
     */
    @Override
    public boolean isBusy() {
        return commandBusy || statusOverlay != null && statusOverlay.isRunning();
    }

    @Override
    public String getVideoDewarpMode() {
        return videoFisheyeSetting != null ? videoFisheyeSetting.value : null;
    }

    @Override
    public String getPhotoDewarpMode() {
        return photoFisheyeSetting != null ? photoFisheyeSetting.value : null;
    }

    @Override
    public String getFisheyeMode() {
        return fisheyeSetting != null ? fisheyeSetting.value : null;
    }

    /**
     * A null file is passed on as a null path, and the call's result is not returned.
     */
    @Override
    public synchronized void lockFile(final CameraSettings file, final boolean lock) {
        cameraConnection.lockFile(file == null ? null : file.path, lock);
    }

    /**
     * Returns the raw status map from queryStatus(). In debug mode a startRecord is sent first and
     * its answer is dropped. getRtspTransport() goes through this method.
     */
    public HashMap getCameraInfo() {
        if (AppConfig.debugMode) {
            cameraConnection.startRecord();
        }
        return cameraConnection.queryStatus();
    }

    /**
     * Rewrites the whole cache. Empty entries are dropped, the rest keep their order, and
     * 'ssid,mac;' is appended only when no identical entry exists. Both ssid and mac are needed;
     * otherwise nothing is written and it returns false. Example: cache 'A,M;;B,N;' saved for ssid
     * B and mac N becomes 'A,M;B,N;'.
     */
    public boolean saveCameraToCache() {
        if (ssid != null && mac != null) {
            boolean exists = false;
            String cameraInfoCache = "";
            String[] caches = ExtraConfig.getString("cameraInfoCache", "").split(";");
            String toCache = ssid + "," + mac;
            for (String macSsid : caches) {
                if (!macSsid.equals("")) {
                    cameraInfoCache += macSsid + ";";
                    if (macSsid.equals(toCache)) {
                        exists = true;
                    }
                }
            }
            if (!exists) {
                cameraInfoCache += toCache + ";";
            }
            ExtraConfig.putString("cameraInfoCache", cameraInfoCache);
            return true;
        }
        return false;
    }

    /**
     * Unlike download(), which writes to getTempFile(), this writes straight to getTargetFile()
     * and passes no event-path flag. The outcome arrives through the TransferCallback methods.
     */
    @Override
    public synchronized void fetchThumbnail(final CameraSettings file, final boolean imageOnly, final int offset) {
        cameraConnection.startTransfer(file, file.getTargetFile(), file.path, imageOnly, offset);
    }

    /**
     * useEventPath is forwarded as given; onFileComplete passes true when it starts an event
     * capture's full download.
     */
    @Override
    public synchronized void download(final CameraSettings file, final boolean imageOnly, final int offset, final boolean useEventPath) {
        cameraConnection.startTransfer(file, file.getTempFile(), file.path, imageOnly, offset, useEventPath);
    }

    /**
     * Cancels both the camera transfer and any local thumbnail job for the same path, so a file
     * that fell back to the loader is stopped as well. A null file sends a null path to both.
     */
    @Override
    public synchronized void cancelTransfer(final CameraSettings file) {
        cameraConnection.stopTransfer(file == null ? null : file.path);
        thumbnailLoader.cancel(file == null ? null : file.path);
    }

    @Override
    public CameraSettings getCurrentFile() {
        return currentFile;
    }

    @Override
    public CameraUi getOverlay() {
        return statusOverlay;
    }

    /**
     * Only transfers whose source is a CameraSettings are handled; string sources such as
     * 'snapshot' are ignored here. It copies media info into the file, moves a finished file to
     * its final place, and reports every status to the UI and to transferListener.
     */
    @Override
    public void onFileProgress(Object source, File file, String srcPath, final long sizeNow, final long sizeAll, final HashMap fileInfo, final MediaFile status) {
        Logger.log("RemoteCameraHandler", "onFileTransfer: status: " + status + ", srcPath: " + srcPath + ", sizeNow: " + sizeNow + ", sizeAll: " + sizeAll + ", fileInfo: " + fileInfo);
        if (source != null && source instanceof CameraSettings) {
            final CameraSettings camFile = (CameraSettings) source;
            // Read-only files keep their metadata and are not queued for auto-download.
            if (!camFile.readonly) {
                if (fileInfo != null && fileInfo.size() > 0) {
                    Object resolution = fileInfo.get("resolution");
                    camFile.resolution = resolution != null ? resolution.toString() : null;
                    // A missing duration or fps becomes -1. An unparsable one leaves the previous
                    // value, because the assignment is skipped when parsing throws.
                    Object duration = fileInfo.get("duration");
                    try {
                        camFile.duration = duration != null ? Integer.parseInt(duration.toString()) : -1;
                    } catch (NumberFormatException e) {
                    }
                    Object fps = fileInfo.get("fps");
                    try {
                        camFile.fps = fps != null ? Integer.parseInt(fps.toString()) : -1;
                    } catch (NumberFormatException e) {
                    }
                    Object downloadPlay = fileInfo.get("download_play");
                    camFile.downloadPlay = downloadPlay != null ? downloadPlay.toString() : null;
                    camFile.refresh();
                    // queue for automatic download
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (AppConfig.autoDownload && camFile.isPlayable() && fileManager.queue(camFile)) {
                                FragmentSwitcher.showFile(camFile);
                            }
                        }
                    }).start();
                } else {
                    // A null or empty fileInfo sets missingInfo and leaves the existing fields as
                    // they are.
                    camFile.missingInfo = true;
                }
            }
            if (status == MediaFile.DOWNLOADED) {
                // Sizes are reset to -1 once the transfer is done; while it is in progress they
                // mirror the callback's values.
                camFile.sizeNow = -1;
                camFile.sizeAll = -1;
                File dir = camFile.getFile().getParentFile();
                // The final file's parent directory is created if needed. If that fails, the
                // received file is deleted and the CameraSettings keeps sizes of -1.
                if (dir.exists() || dir.mkdirs()) {
                    file.renameTo(camFile.getFile());
                    // The final file is indexed after the rename, and then its modified time is
                    // set to the camera's time.
                    fileManager.index(camFile.getFile());
                    // If setting the time fails or reads back different, a CameraSettings is built
                    // for the local file and copyFrom() copies this file's fields into it.
                    if (!camFile.getFile().setLastModified(camFile.modifiedTime) || camFile.getFile().lastModified() != camFile.modifiedTime) {
                        CameraSettings localFile = new CameraSettings(camFile.getFile());
                        localFile.copyFrom(camFile);
                    }
                } else {
                    file.delete();
                }
            } else {
                camFile.sizeNow = sizeNow;
                camFile.sizeAll = sizeAll;
            }
            // Every status, including DOWNLOADING, goes to the UI with the raw sizes, even though
            // camFile holds -1 after completion.
            FragmentSwitcher.updateFileProgress(camFile, sizeNow, sizeAll, status);
            if (transferListener != null) {
                transferListener.update(this, camFile, status, sizeNow, sizeAll);
                // The dialog is dropped after its first final status, so later transfers do not
                // update it.
                if (status != MediaFile.DOWNLOADING) {
                    transferListener = null;
                }
            }
        }
    }

    /**
     * Callback for thumbnails, snapshots and event captures. Intermediate progress is ignored. A
     * "snapshot" source needs a date in fileInfo. An "event_download" source falls back to the
     * local time, and its full download is started here with a new transfer dialog once the
     * camera has served the file or has no thumbnail of it.
     */
    @Override
    public void onFileComplete(final Object source, final File file, String srcPath, final long sizeNow, final long sizeAll, final HashMap fileInfo, final boolean decodeIdr, final MediaFile status) {
        // Thumbnail, snapshot and event transfers all report here. The file's final place is its
        // thumbnail file, not the getFile() that onFileProgress uses.
        Logger.log("RemoteCameraHandler", "onThumbTransfer: status: " + status + ", srcPath: " + srcPath + ", sizeNow: " + sizeNow + ", sizeAll: " + sizeAll + ", fileInfo: " + fileInfo);
        if (status == MediaFile.DOWNLOADING) {
            return;
        }
        CameraSettings tempFile = null;
        if (source != null && source instanceof CameraSettings) {
            tempFile = (CameraSettings) source;
        } else if (source != null && source instanceof String && source.equals("snapshot") && fileInfo.get("date") != null) {
            // fileInfo must be non-null for a string source, because get() is called on it. A
            // snapshot without a date leaves camFile null, so nothing below runs and the received
            // file is not moved.
            tempFile = new CameraSettings(srcPath, fileInfo.get("date").toString(), sizeAll, false);
        } else if (source != null && source instanceof String && source.equals("event_download")) {
            Object date = fileInfo.get("date");
            if (date != null) {
                tempFile = new CameraSettings(srcPath, date.toString(), sizeAll, false);
            } else {
                // Without a date from the camera, the phone's current time is used in the same
                // 'yyyy-MM-dd HH:mm:ss' form as elsewhere in this class.
                tempFile = new CameraSettings(srcPath, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), sizeAll, false);
            }
            if (status == MediaFile.DOWNLOADED || status == MediaFile.DOWNLOAD_NOT_SUPPORT) {
                // The dialog is assigned before download() starts, so onFileProgress finds it for
                // this event download.
                transferListener = new TransferDialog(MainActivity.instance);
                download(tempFile, true, 0, true);
            }
        }
        final CameraSettings camFile = tempFile;
        if (camFile != null) {
            if (!camFile.readonly) {
                // Same metadata copy and auto-download check as in onFileProgress().
                if (fileInfo != null && fileInfo.size() > 0) {
                    Object resolution = fileInfo.get("resolution");
                    camFile.resolution = resolution != null ? resolution.toString() : null;
                    Object duration = fileInfo.get("duration");
                    try {
                        camFile.duration = duration != null ? Integer.parseInt(duration.toString()) : -1;
                    } catch (NumberFormatException e) {
                    }
                    Object fps = fileInfo.get("fps");
                    try {
                        camFile.fps = fps != null ? Integer.parseInt(fps.toString()) : -1;
                    } catch (NumberFormatException e) {
                    }
                    Object downloadPlay = fileInfo.get("download_play");
                    camFile.downloadPlay = downloadPlay != null ? downloadPlay.toString() : null;
                    camFile.refresh();
                    // queue for automatic download
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (AppConfig.autoDownload && camFile.isPlayable() && fileManager.queue(camFile)) {
                                FragmentSwitcher.showFile(camFile);
                            }
                        }
                    }).start();
                } else {
                    camFile.missingInfo = true;
                }
            }
            // Finishing work runs on a new thread. decoding stays true for its duration, and each
            // of the three branches below resets it.
            if (status == MediaFile.DOWNLOADED) {
                final CameraSettings doneFile = camFile;
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        doneFile.decoding = true;
                        // With decodeIdr set, a file that DecodeCheck rejects is deleted and no
                        // refresh is sent. Loader results pass decodeIdr false and skip this
                        // check.
                        if (decodeIdr && !DecodeCheck.isDecodable(file)) {
                            doneFile.decoding = false;
                            file.delete();
                            Logger.log("RemoteCameraHandler", file.getAbsolutePath() + ", decodeIdr error");
                        } else {
                            File dir = doneFile.getThumbFile().getParentFile();
                            if (dir.exists() || dir.mkdirs()) {
                                // source is non-null here, because camFile is only set from a
                                // non-null source. For snapshots and event captures the result
                                // also becomes currentFile, and after the rename the directory
                                // that held the received file is passed to cleanup().
                                if (source.equals("snapshot") || source.equals("event_download")) {
                                    currentFile = doneFile;
                                    File tempDir = file.getParentFile();
                                    file.renameTo(doneFile.getThumbFile());
                                    fileManager.cleanup(tempDir);
                                } else {
                                    file.renameTo(doneFile.getThumbFile());
                                }
                                doneFile.decoding = false;
                                FragmentSwitcher.refresh(doneFile);
                            } else {
                                // If the thumbnail directory cannot be created, the received file
                                // is deleted.
                                doneFile.decoding = false;
                                file.delete();
                            }
                        }
                    }
                }).start();
            } else if (status == MediaFile.DOWNLOAD_NOT_SUPPORT) {
                // When the camera cannot serve the thumbnail, the same source, file and path go to
                // the local loader with the given size and format, and its callback returns here.
                thumbnailLoader.load(source, file, srcPath, camFile.type, 440, 440, Bitmap.CompressFormat.JPEG, 50);
            }
        }
    }

    /**
     * Needs createUi() first, because statusOverlay is used without a null check.
     */
    @Override
    public void setMuted(boolean mute) {
        statusOverlay.setMuted(mute);
    }

    /**
     * Tears down in this order: the debug timeout, the callback registration, the typed settings
     * and the clock retry flag, info, this camera's entry via removeCamera(), the network link,
     * then polling. Success means only that the facade's errorCode is 0, so that key must be
     * present in its map.
     */
    @Override
    public CameraResult disconnect(boolean notify) {
        if (AppConfig.debugMode) {
            timeoutHandler.removeMessages(0);
        }
        cameraConnection.registerCallback(null);
        modeSetting = null;
        statusSetting = null;
        videoTimelapseSetting = null;
        photoTimelapseSetting = null;
        captureModeSetting = null;
        photoBurstSetting = null;
        photoSelftimerSetting = null;
        cameraClockSetting = null;
        // Clearing the flag stops stopRecord() on a later connection from sending a stale clock
        // retry.
        clockSyncPending = false;
        info.reset();
        removeCamera(this, notify);
        HashMap result = cameraConnection.disconnect();
        stopPolling();
        return new CameraResult(result.get("errorCode").equals(0));
    }

    /**
     * Accepts a missing systemID or exactly 'OTUS' and refuses any other system. An endID, if
     * present, must parse to a value from 0 through 9999. Examples: endID '42' passes; '-1',
     * '10000' or 'x' fail; no endID passes.
     */
    private boolean isSupportedSystem(HashMap response) {
        Object systemId = response.get("systemID");
        if (systemId == null || systemId.toString().equals("OTUS")) {
            Object endId = response.get("endID");
            if (endId != null) {
                try {
                    int endIdInt = Integer.parseInt(endId.toString());
                    if (endIdInt < 0 || endIdInt > 9999) {
                        return false;
                    }
                } catch (NumberFormatException e) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Fires only when connect() has recorded a chip and errorCode is -3. The reconnect runs on a
     * new thread, so the caller gets true at once and returns the raw error result instead of
     * handling it.
     */
    private boolean reconnectIfLost(HashMap response) {
        // auto reconnect if camera disconnected
        if (info.chip != null && response.get("errorCode").equals(-3)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    onConnectionLost(true, true);
                }
            }).start();
            return true;
        }
        return false;
    }

    /**
     * Succeeds only with errorCode 0 and a param. errorCode 0 without a param falls through to a
     * result built from the map.
     */
    @Override
    public CameraResult query(String key, String value) {
        HashMap result = cameraConnection.queryByNameAndValue(key, value);
        if (result.get("errorCode").equals(0)) {
            Object param = result.get("param");
            if (param != null) {
                return new CameraResult(true).withValue(param.toString());
            }
        }
        return new CameraResult(result);
    }

    /**
     * Returns an unsuccessful result for every input.
     */
    @Override
    public CameraResult listDeviceFiles(String path, com.github.a.a.b.e folder, boolean post) {
        return new CameraResult(false);
    }

    /**
     * Queries the camera at ip. commandBusy is set during the call, so isBusy() reports
     * true meanwhile. On model-restricted builds an unsupported system is rejected before any
     * field is stored. Only non-null fields overwrite info.
     */
    @Override
    public CameraResult connect() {
        // isBusy() reports true during the connect call because commandBusy is set around it.
        commandBusy = true;
        // liveRunning is cleared before the blocking call, whatever its outcome.
        LiveController.liveRunning = false;
        HashMap result = cameraConnection.connectDevice(ip, true);
        commandBusy = false;
        CameraResult cameraResult;
        // On failure only the result map is wrapped; info, callbacks and the timeout stay as they
        // were.
        if (result.get("errorCode").equals(0)) {
            // On these model builds a refused system returns failure before info is filled or
            // callbacks are registered.
            if ((AppConfig.isBallModel || AppConfig.isSingleModel || AppConfig.isDualModel) && !isSupportedSystem(result)) {
                return new CameraResult(false);
            }
            // A key missing from this reply keeps whatever value info already held, for example
            // from an earlier connection.
            Object chip = result.get("chip");
            if (chip != null) {
                info.chip = chip.toString();
            }
            Object appType = result.get("app_type");
            if (appType != null) {
                info.appType = appType.toString();
            }
            Object apiVersion = result.get("api_ver");
            if (apiVersion != null) {
                info.apiVersion = apiVersion.toString();
            }
            Object fw = result.get("fw_ver");
            if (fw != null) {
                info.firmwareVersion = fw.toString();
            }
            Object sdk = result.get("sdk_ver");
            if (sdk != null) {
                info.sdkVersion = sdk.toString();
            }
            Object model = result.get("model");
            if (model != null) {
                info.model = model.toString();
            }
            Object brand = result.get("brand");
            if (brand != null) {
                info.brand = brand.toString();
            }
            Object rootPath = result.get("root_path");
            if (rootPath != null) {
                info.path = rootPath.toString();
            }
            Object secPostfix = result.get("sec_postfix");
            if (secPostfix != null) {
                info.secPostfix = secPostfix.toString();
            }
            Object serialNumber = result.get("sn");
            if (serialNumber != null) {
                info.serialNumber = serialNumber.toString();
            }
            // Settings are cleared only when a fresh list arrives, so that reloadSettings()
            // rebuilds them from it.
            Object settings = result.get("settinginfos");
            if (settings != null && settings instanceof ArrayList) {
                settingInfos = (ArrayList) settings;
                info.settings.clear();
            }
            // onStatus and the transfer callbacks are wired to this handler only after connect
            // succeeds.
            cameraConnection.registerCallback(this);
            if (AppConfig.debugMode) {
                // Removing the message first keeps a single pending timeout. Notification 50
                // re-arms it the same way, so in debug mode the link drops 14 s after the last
                // such notification.
                timeoutHandler.removeMessages(0);
                timeoutHandler.sendEmptyMessageDelayed(0, 14000);
            }
            cameraResult = new CameraResult(true);
        } else {
            cameraResult = new CameraResult(result);
        }
        return cameraResult;
    }

    @Override
    public CameraResult deleteFile(CameraSettings file) {
        // The same guard opens takePhoto, takeSnapshot, startRecord, stopRecord, stopLive and
        // switchMode: while commandsBlocked is set they post event -104 and fail without a camera
        // call.
        if (commandsBlocked) {
            CameraEvent.post(-104, Toast.LENGTH_SHORT);
            return new CameraResult(false);
        }
        // commandBusy covers only the network call, so isBusy() is true while the camera is
        // answering.
        commandBusy = true;
        HashMap result = cameraConnection.deleteFile(file.path);
        commandBusy = false;
        if (reconnectIfLost(result)) {
            // disconnected, auto reconnect if needed
            return new CameraResult(result);
        }
        return new CameraResult(result.get("errorCode").equals(0));
    }

    /**
     * Reads the camera's current value for command.key. On success the value goes into the command
     * and into the result's param, so callers can use either. errorCode 0 without a param fails
     * with the map's result. It is called from setSetting(), reloadSettings(), polling and
     * notification handlers, often on worker threads.
     */
    @Override
    public CameraResult updateSetting(CameraCommand command) {
        commandBusy = true;
        HashMap result = cameraConnection.getSetting(command.key);
        commandBusy = false;
        if (reconnectIfLost(result)) {
            // disconnected, auto reconnect if needed
            return new CameraResult(result);
        }
        if (result.get("errorCode").equals(0)) {
            String value = (String) result.get("param");
            if (value != null) {
                command.setValue(value);
                return new CameraResult(true).withParam(value);
            }
        }
        return new CameraResult(result);
    }

    /**
     * Reads the allowed values for command.key and passes the string to setSupportedValues().
     * reloadSettings() and the fisheye branches of setSetting() pair it with updateSetting().
     */
    public CameraResult updateOptions(CameraCommand command) {
        commandBusy = true;
        HashMap result = cameraConnection.getOptions(command.key);
        commandBusy = false;
        if (reconnectIfLost(result)) {
            // disconnected, auto reconnect if needed
            return new CameraResult(result);
        }
        if (result.get("errorCode").equals(0)) {
            String options = (String) result.get("param");
            if (options != null) {
                command.setSupportedValues(options);
                return new CameraResult(true).withParam(options);
            }
        }
        return new CameraResult(result);
    }

    /**
     * Sends one setting, then re-reads settings that depend on it. post controls the success event
     * and error controls the failure event; switchMode() passes false for post and its own post as
     * error. The returned param is whatever the camera sent back and can be null.
     */
    @Override
    public CameraResult setSetting(CameraCommand command, String value, boolean post, boolean error) {
        // Only the rtmp_enable key passes while commands are blocked.
        if (commandsBlocked && !command.key.equals("rtmp_enable")) {
            CameraEvent.post(-104, Toast.LENGTH_SHORT);
            return new CameraResult(false);
        }
        // On model-restricted builds both 'fisheye_ball' and 'single_fisheye' are sent as
        // 'single_fisheye', and the choice is kept locally as vr_display_mode. Example: value
        // 'fisheye_ball' while command.value is 'single_fisheye' stores MODE_BALL, leaves the
        // command at 'single_fisheye', posts event 1 and sends nothing.
        if ((AppConfig.isBallModel || AppConfig.isSingleModel || AppConfig.isDualModel) && value != null) {
            if (value.equals("fisheye_ball")) {
                ExtraConfig.putInt("vr_display_mode", ExtraConfig.DewarpMode.MODE_BALL.ordinal());
                value = "single_fisheye";
            } else if (value.equals("single_fisheye")) {
                ExtraConfig.putInt("vr_display_mode", ExtraConfig.DewarpMode.MODE_SINGLE_FISHEYES.ordinal());
                value = "single_fisheye";
            }
            // command.value must be non-null here. The short return applies only when the camera
            // already holds one of the two fisheye values.
            if (value.equals("single_fisheye") && (command.value.equals("fisheye_ball") || command.value.equals("single_fisheye"))) {
                command.setValue(value);
                CameraEvent.post(1, Toast.LENGTH_SHORT);
                return new CameraResult(true);
            }
        }
        commandBusy = true;
        HashMap result = cameraConnection.setSetting(command.key, value);
        commandBusy = false;
        if (reconnectIfLost(result)) {
            // disconnected, auto reconnect if needed
            return new CameraResult(result);
        }
        // A visible overlay that is not busy is shown again after each sent command.
        if (statusOverlay != null && statusOverlay.isShown() && !statusOverlay.isBusy()) {
            statusOverlay.show();
        }
        if (result.get("errorCode").equals(0)) {
            String param = (String) result.get("param");
            // With post set, a reset hint in param selects the event posted; any other param posts
            // event 1.
            if (post) {
                if (param != null && param.equals("reset_after_camera_restart")) {
                    CameraEvent.post(2, Toast.LENGTH_SHORT);
                } else if (param != null && param.equals("reset_after_camera_wifi_restart")) {
                    CameraEvent.post(3, Toast.LENGTH_SHORT);
                } else if (param != null && param.equals("reset_after_disconnect")) {
                    CameraEvent.post(4, Toast.LENGTH_SHORT);
                } else {
                    if (param != null && param.equals("reset_after_camera_restart")) {
                        CameraEvent.post(2, Toast.LENGTH_SHORT);
                    } else {
                        CameraEvent.post(1, Toast.LENGTH_SHORT);
                    }
                }
            }
            if (param == null || !param.equals("reset_after_camera_restart") || !param.equals("reset_after_camera_wifi_restart") || !param.equals("reset_after_disconnect")) {
                command.setValue(value);
            }
            // After a successful set, settings tied to the changed key are re-read. A mode change
            // reads status and the free space for the new mode; a fisheye mode reads the matching
            // resolution's value and options; a resolution reads its free space; burst and
            // self-timer read each other. Each read is another blocking call on this thread.
            if (command.key.equals("mode")) {
                // A switch to playback skips these reads.
                if (value != null && !value.equals("playback")) {
                    // update setting status if camera is active
                    if (statusSetting != null) {
                        updateSetting(statusSetting);
                        if (statusOverlay != null && statusOverlay.isShown()) {
                            statusOverlay.refresh();
                        }
                    }
                    // Both free-space reads can run when the mode options contain neither 'video'
                    // nor 'photo', because both checks are then true.
                    if (isVideoMode()) {
                        CameraCommand video_free = info.settings.get("video_free");
                        if (video_free != null) {
                            updateSetting(video_free);
                        }
                    }
                    if (isPhotoMode()) {
                        CameraCommand photo_free = info.settings.get("photo_free");
                        if (photo_free != null) {
                            updateSetting(photo_free);
                        }
                    }
                }
            } else if (command.key.equals("video_fisheye_mode")) {
                CameraCommand resolution = info.settings.get("video_resolution");
                if (resolution != null) {
                    updateSetting(resolution);
                    updateOptions(resolution);
                }
            } else if (command.key.equals("photo_fisheye_mode")) {
                CameraCommand resolution = info.settings.get("photo_resolution");
                if (resolution != null) {
                    updateSetting(resolution);
                    updateOptions(resolution);
                }
            } else if (command.key.equals("photo_resolution")) {
                CameraCommand free = info.settings.get("photo_free");
                if (free != null) {
                    updateSetting(free);
                }
            } else if (command.key.equals("video_resolution")) {
                CameraCommand free = info.settings.get("video_free");
                if (free != null) {
                    updateSetting(free);
                }
            } else if (command.key.equals("photo_burst")) {
                CameraCommand selftimer = info.settings.get("photo_selftimer");
                if (selftimer != null) {
                    updateSetting(selftimer);
                }
            } else if (command.key.equals("photo_selftimer")) {
                CameraCommand burst = info.settings.get("photo_burst");
                if (burst != null) {
                    updateSetting(burst);
                }
            }
            return new CameraResult(true).withParam(param);
        }
        // A failure's result map is posted only when error is set; post has no effect on failures.
        if (error) {
            CameraEvent.post(result, Toast.LENGTH_SHORT);
        }
        return new CameraResult(result);
    }

    @Override
    public boolean isCapturing() {
        return statusSetting != null && statusSetting.value.equals("capture");
    }

    @Override
    public boolean isRecordingTimelapse() {
        return isVideoTimelapseOn() && isRecording();
    }

    @Override
    public boolean isCapturingTimelapse() {
        return isPhotoTimelapseOn() && isCapturing();
    }

    @Override
    public CameraResult listFiles(String folder, boolean post) {
        CameraResult playbackResult;
        // A null modeSetting counts as playback, so setSetting() never receives a null command
        // here. post doubles as the error flag, and a failed switch is returned as it is.
        if (!isPlaybackMode()) {
            playbackResult = setSetting(modeSetting, "playback", false, post);
            if (!playbackResult.success) {
                return playbackResult;
            }
        }
        commandBusy = true;
        HashMap result = cameraConnection.listFiles(folder);
        commandBusy = false;
        if (reconnectIfLost(result)) {
            // disconnected, auto reconnect if needed
            return new CameraResult(result);
        }
        // With post set, the result map is posted whether the listing succeeded or failed.
        if (post) {
            CameraEvent.post(result, Toast.LENGTH_SHORT);
        }
        if (result.get("errorCode").equals(0)) {
            Object param = result.get("param");
            if (param != null) {
                // pendingFiles is cleared only when a param arrives, so a failed listing keeps the
                // previous leftovers.
                pendingFiles.clear();
                ArrayList files = new ArrayList();
                // param is cast to an ArrayList and each entry to a HashMap.
                for (Object object : (ArrayList) param) {
                    HashMap camObj = (HashMap) object;
                    Object permission = camObj.get("permission");
                    Object downloadPath = camObj.get("path");
                    Object date = camObj.get("date");
                    Object sizeAll = camObj.get("size");
                    long fileSize = -1;
                    if (sizeAll != null) {
                        try {
                            fileSize = Long.parseLong(sizeAll.toString());
                        } catch (NumberFormatException e) {
                        }
                    }
                    // Entries without a path or date, or with a missing, non-numeric or negative
                    // size, are logged and skipped. A size of 0 is kept.
                    if (downloadPath == null || date == null || fileSize <= -1) {
                        Logger.log("RemoteCameraHandler", "fileObject error: " + object);
                        continue;
                    }
                    // A file is read-only only when permission is exactly 'readonly'.
                    CameraSettings camFile = new CameraSettings(downloadPath.toString(), date.toString(), fileSize, (permission != null && permission.equals("readonly")));
                    boolean process = false;
                    // resolution, fps and duration are cast to String when present.
                    String resolution = (String) camObj.get("resolution");
                    if (resolution != null) {
                        camFile.resolution = resolution;
                        process = true;
                    }
                    String fps = (String) camObj.get("fps");
                    if (fps != null) {
                        // A fractional fps is truncated, so "29.97" becomes 29. A value that is no
                        // number is skipped, as is a duration that is no whole number.
                        try {
                            camFile.fps = (int) Float.parseFloat(fps);
                            process = true;
                        } catch (NumberFormatException e) {
                        }
                    }
                    String duration = (String) camObj.get("duration");
                    if (duration != null) {
                        try {
                            camFile.duration = Integer.parseInt(duration);
                            process = true;
                        } catch (NumberFormatException e) {
                        }
                    }
                    // refresh() runs only when at least one of resolution, fps or duration was
                    // read, and never for read-only files.
                    if (process && !camFile.readonly) {
                        camFile.refresh();
                    }
                    // A name containing secPostfix followed by '.' marks a secondary file, held
                    // back for pairing; the check lower-cases only the name. Example: with
                    // secPostfix '_s', 'clip_s.mp4' is secondary and 'clip.mp4' is returned.
                    if (camFile.name.toLowerCase().contains(info.secPostfix + ".")) {
                        pendingFiles.add(camFile);
                    } else {
                        files.add(camFile);
                    }
                }
                // Each returned file takes the first pending file whose name equals its own with
                // secPostfix inserted before every '.', ignoring case. A matched file is removed,
                // so it pairs only once. Example: 'clip.mp4' with '_s' looks for 'clip_s.mp4'.
                for (Object object : files) {
                    CameraSettings file = (CameraSettings) object;
                    for (int i = 0; i < pendingFiles.size(); i++) {
                        CameraSettings fileSec = pendingFiles.get(i);
                        if (file.name.replace(".", info.secPostfix + ".").equalsIgnoreCase(fileSec.name)) {
                            file.pair = fileSec;
                            pendingFiles.remove(i);
                            break;
                        }
                    }
                }
                // Secondary files left unpaired stay in pendingFiles after this returns.
                return new CameraResult(true).withValue(files);
            }
        }
        return new CameraResult(result);
    }

    /**
     * Sets the base mode first when needed, then the sub-setting, then turns off the sub-settings
     * that conflict. Only the result stored in result decides success. A null modeSetting, or a
     * video timelapse with null value, sends nothing and reports success.
     */
    @Override
    public CameraResult switchMode(CameraMode mode, String value, boolean post) {
        if (commandsBlocked) {
            CameraEvent.post(-104, Toast.LENGTH_SHORT);
            return new CameraResult(false);
        }
        CameraResult result = null;
        if (modeSetting != null) {
            if (mode == CameraMode.MODE_VIDEO) {
                if (!modeSetting.value.equals("video")) {
                    result = setSetting(modeSetting, "video", false, post);
                }
                // Plain video mode also turns video timelapse off; that call's outcome does not
                // affect the result.
                stopVideoTimelapse(post);
            } else if (mode == CameraMode.MODE_VIDEO_TIMELAPSE && value != null) {
                CameraCommand timelapseVideo = info.settings.get("video_timelapse");
                if (!modeSetting.value.equals("video")) {
                    setSetting(modeSetting, "video", false, post);
                }
                result = setSetting(timelapseVideo, value, false, post);
            } else if (mode == CameraMode.MODE_PHOTO) {
                if (!modeSetting.value.equals("photo")) {
                    result = setSetting(modeSetting, "photo", false, post);
                }
                // Plain photo mode clears both the self-timer and photo timelapse.
                stopSelftimer(post);
                stopPhotoTimelapse(post);
            } else if (mode == CameraMode.MODE_PHOTO_SELFTIMER) {
                CameraCommand selftimer = info.settings.get("photo_selftimer");
                if (!modeSetting.value.equals("photo")) {
                    setSetting(modeSetting, "photo", false, post);
                }
                result = setSetting(selftimer, value, false, post);
                // Self-timer and photo timelapse exclude each other: choosing one turns the other
                // off after it is set.
                stopPhotoTimelapse(post);
            } else if (mode == CameraMode.MODE_PHOTO_TIMELAPSE) {
                CameraCommand photo_timelapse = info.settings.get("photo_timelapse");
                if (!modeSetting.value.equals("photo")) {
                    setSetting(modeSetting, "photo", false, post);
                }
                result = setSetting(photo_timelapse, value, false, post);
                // The reverse of the self-timer branch: setting photo timelapse turns the
                // self-timer off.
                stopSelftimer(post);
            }
        }
        // Example: MODE_VIDEO when the camera is already in video assigns no result, so the answer
        // is success even if stopping the timelapse failed.
        if (result != null && !result.success) {
            if (post) {
                CameraEvent.post(result, Toast.LENGTH_SHORT);
            }
            // The failing step's error code is carried into the returned result.
            return new CameraResult(false, result.errorCode);
        }
        return new CameraResult(true);
    }

    /**
     * Sends 'off' only when the timelapse exists and is not already off. post is passed as both
     * the post and error flags, so a caller that posts also hears the outcome.
     */
    private void stopVideoTimelapse(boolean post) {
        if (videoTimelapseSetting != null) {
            if (!videoTimelapseSetting.value.equals("off")) {
                setSetting(videoTimelapseSetting, "off", post, post);
            }
        }
    }

    /**
     * Same pattern as stopVideoTimelapse(), for photo timelapse.
     */
    private void stopPhotoTimelapse(boolean post) {
        if (photoTimelapseSetting != null) {
            if (!photoTimelapseSetting.value.equals("off")) {
                setSetting(photoTimelapseSetting, "off", post, post);
            }
        }
    }

    /**
     * Same pattern as stopVideoTimelapse(), for the self-timer.
     */
    private void stopSelftimer(boolean post) {
        if (photoSelftimerSetting != null) {
            if (!photoSelftimerSetting.value.equals("off")) {
                setSetting(photoSelftimerSetting, "off", post, post);
            }
        }
    }

    @Override
    public CameraResult takePhoto(boolean post) {
        if (commandsBlocked) {
            CameraEvent.post(-104, Toast.LENGTH_SHORT);
            return new CameraResult(false);
        }
        commandBusy = true;
        HashMap response = cameraConnection.takePhoto();
        commandBusy = false;
        if (reconnectIfLost(response)) {
            // disconnected, auto reconnect if needed
            return new CameraResult(response);
        }
        if (post) {
            CameraEvent.post(response, Toast.LENGTH_SHORT);
        }
        if (statusOverlay != null && statusOverlay.isShown() && !statusOverlay.isBusy()) {
            statusOverlay.show();
        }
        // With photo timelapse on, status is re-read and redrawn even when the photo command
        // failed.
        if (isPhotoTimelapseOn() && statusSetting != null) {
            updateSetting(statusSetting);
            FragmentSwitcher.refresh(statusSetting);
            if (statusOverlay != null && statusOverlay.isShown()) {
                statusOverlay.refresh();
            }
        }
        if (response.get("errorCode").equals(0)) {
            CameraResult result = new CameraResult(true);
            String fullPath = (String) response.get("param");
            // The returned camera path is fetched as a 'snapshot' transfer. onFileComplete
            // finishes it only if the camera's fileInfo carries a date, and then makes it
            // currentFile.
            if (fullPath != null) {
                CameraSettings snapshot = new CameraSettings(fullPath, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), 0, false);
                cameraConnection.startTransfer("snapshot", snapshot.getTargetFile(), snapshot.path, false, 0);
                result.withParam(fullPath);
            }
            // Photo free space is re-read after each successful photo.
            CameraCommand photo_free = info.settings.get("photo_free");
            if (photo_free != null) {
                updateSetting(photo_free);
                FragmentSwitcher.refresh(photo_free);
            }
            return result;
        }
        return new CameraResult(response);
    }

    /**
     * Same flow as takePhoto(), but using takeSnapshot().
     */
    @Override
    public CameraResult takeSnapshot(boolean post) {
        if (commandsBlocked) {
            CameraEvent.post(-104, Toast.LENGTH_SHORT);
            return new CameraResult(false);
        }
        commandBusy = true;
        HashMap response = cameraConnection.takeSnapshot();
        commandBusy = false;
        if (reconnectIfLost(response)) {
            // disconnected, auto reconnect if needed
            return new CameraResult(response);
        }
        if (post) {
            CameraEvent.post(response, Toast.LENGTH_SHORT);
        }
        if (statusOverlay != null && statusOverlay.isShown() && !statusOverlay.isBusy()) {
            statusOverlay.show();
        }
        if (isPhotoTimelapseOn() && statusSetting != null) {
            updateSetting(statusSetting);
            FragmentSwitcher.refresh(statusSetting);
            if (statusOverlay != null && statusOverlay.isShown()) {
                statusOverlay.refresh();
            }
        }
        if (response.get("errorCode").equals(0)) {
            CameraResult result = new CameraResult(true);
            String fullPath = (String) response.get("param");
            if (fullPath != null) {
                CameraSettings snapshot = new CameraSettings(fullPath, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), 0, false);
                cameraConnection.startTransfer("snapshot", snapshot.getTargetFile(), snapshot.path, false, 0);
                result.withParam(fullPath);
            }
            CameraCommand photo_free = info.settings.get("photo_free");
            if (photo_free != null) {
                updateSetting(photo_free);
                FragmentSwitcher.refresh(photo_free);
            }
            return result;
        }
        return new CameraResult(response);
    }

    @Override
    public CameraResult startRecord(boolean post) {
        if (commandsBlocked) {
            CameraEvent.post(-104, Toast.LENGTH_SHORT);
            return new CameraResult(false);
        }
        commandBusy = true;
        HashMap<String, Object> result = cameraConnection.startRecord();
        commandBusy = false;
        if (reconnectIfLost(result)) {
            // disconnected, auto reconnect if needed
            return new CameraResult(result);
        }
        if (post) {
            CameraEvent.post(result, Toast.LENGTH_SHORT);
        }
        if (statusOverlay != null && statusOverlay.isShown() && !statusOverlay.isBusy()) {
            statusOverlay.show();
        }
        // Status is re-read whatever the command returned, so isRecording() follows the camera
        // rather than the request.
        if (statusSetting != null) {
            updateSetting(statusSetting);
            FragmentSwitcher.refresh(statusSetting);
            if (statusOverlay != null && statusOverlay.isShown()) {
                statusOverlay.refresh();
            }
        }
        // The result comes from the raw map in every case; unlike takePhoto(), no path is attached
        // on success.
        return new CameraResult(result);
    }

    @Override
    public CameraResult stopLive(boolean post) {
        if (commandsBlocked) {
            CameraEvent.post(-104, Toast.LENGTH_SHORT);
            return new CameraResult(false);
        } else if (statusOverlay == null) {
            if (post) {
                CameraEvent.post(-101, Toast.LENGTH_SHORT);
            }
            return new CameraResult(false);
        }
        commandBusy = true;
        CameraResult result = statusOverlay.stopLiveStream();
        commandBusy = false;
        if (post) {
            // Posts event 6 on success and -101 otherwise.
            CameraEvent.post(result.success ? 6 : -101, Toast.LENGTH_SHORT);
        }
        // A path from the stream becomes a local CameraSettings. It becomes currentFile only when
        // register() accepts it, and it is shown again when auto-download queues it.
        if (result.filePath != null) {
            CameraSettings file = new CameraSettings(new File(result.filePath));
            if (fileManager.register(file)) {
                currentFile = file;
                FragmentSwitcher.refresh(file);
            }
            if (AppConfig.autoDownload && fileManager.queue(file)) {
                FragmentSwitcher.showFile(file);
            }
        }
        return result;
    }

    /**
     * A clock sync that failed in reloadSettings() is retried once here. Video and camera free
     * space are re-read because a recording has just been written.
     */
    @Override
    public CameraResult stopRecord(boolean post) {
        // Video and camera free space are read only after a successful stop, while status is
        // re-read on every answer.
        if (commandsBlocked) {
            CameraEvent.post(-104, Toast.LENGTH_SHORT);
            return new CameraResult(false);
        }
        commandBusy = true;
        HashMap response = cameraConnection.stopRecord();
        commandBusy = false;
        if (reconnectIfLost(response)) {
            // disconnected, auto reconnect if needed
            return new CameraResult(response);
        }
        if (post) {
            CameraEvent.post(response, Toast.LENGTH_SHORT);
        }
        if (statusOverlay != null && statusOverlay.isShown() && !statusOverlay.isBusy()) {
            statusOverlay.show();
        }
        if (statusSetting != null) {
            updateSetting(statusSetting);
            FragmentSwitcher.refresh(statusSetting);
            if (statusOverlay != null && statusOverlay.isShown()) {
                statusOverlay.refresh();
            }
        }
        if (response.get("errorCode").equals(0)) {
            if (clockSyncPending && cameraClockSetting != null) {
                clockSyncPending = false;
                // The camera clock receives the phone's time in 'yyyy-MM-dd HH:mm:ss' form.
                setSetting(cameraClockSetting, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), false, false);
            }
            CameraResult result = new CameraResult(true);
            String fullPath = (String) response.get("param");
            // As in takePhoto(), a returned path is fetched as a 'snapshot' transfer.
            if (fullPath != null) {
                CameraSettings snapshot = new CameraSettings(fullPath, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), 0, false);
                cameraConnection.startTransfer("snapshot", snapshot.getTargetFile(), snapshot.path, false, 0);
                result.withParam(fullPath);
            }
            CameraCommand video_free = info.settings.get("video_free");
            if (video_free != null) {
                updateSetting(video_free);
                FragmentSwitcher.refresh(video_free);
            }
            CameraCommand camera_free = info.settings.get("camera_free");
            if (camera_free != null) {
                updateSetting(camera_free);
                FragmentSwitcher.refresh(camera_free);
            }
            return result;
        }
        return new CameraResult(response);
    }

    /**
     * Rules are checked in order. When neither side has a mac or ssid, both ips must be non-null
     * and equal. When both have a mac, macs match ignoring case, and ssids must also match if both
     * are set. Otherwise both ssids must be non-null and equal. Example: (ssid 'A', mac 'M')
     * equals (ssid null, mac 'm').
     */
    @Override
    public boolean equals(Object object) {
        if (object != null && object instanceof RemoteCameraHandler) {
            RemoteCameraHandler remote = (RemoteCameraHandler) object;
            if ((remote.mac == null && mac == null && remote.ssid == null && ssid == null)) {
                if (remote.ip == null || ip == null) {
                    return false;
                }
                return remote.ip.equals(ip);
            } else if (remote.mac != null && mac != null) {
                return remote.mac.equalsIgnoreCase(mac) && (remote.ssid == null || ssid == null || remote.ssid.equals(ssid));
            } else if (remote.ssid == null || ssid == null) {
                return false;
            } else {
                return remote.ssid.equals(ssid);
            }
        } else {
            return false;
        }
    }

    @Override
    public void clearCurrentFile() {
        this.currentFile = null;
    }

    /**
     * The overlay made here replaces any earlier one and is returned. Later show, refresh and stop
     * calls go to the newest overlay.
     */
    @Override
    public CameraUi createUi(Context context, RecordingStatusView recordingView, LiveStreamStatusView liveView) {
        // A tap on the broadcast indicator opens the broadcast's preview.
        liveView.setOnClickListener(v -> LiveStreamNavigator.navigate(LiveStreamNavigator.LiveStreamScreen.PREVIEW, this, true));
        return statusOverlay = new StatusOverlay(context, this, recordingView, liveView);
    }

    /**
     * Returns 'udp' when the status map's param list is missing or empty. Otherwise it returns the
     * first entry's rtsp_transport, which is null if that key is absent. It calls getCameraInfo(),
     * so in debug mode it also sends startRecord.
     */
    public String getRtspTransport() {
        String transport = "udp";
        ArrayList list = (ArrayList) getCameraInfo().get("param");
        if (list != null && list.size() > 0) {
            HashMap res = (HashMap) list.get(0);
            transport = (String) res.get("param");
            transport = (String) res.get("rtsp_transport");
        }
        return transport;
    }

    /**
     * The counter arrives as a decimal string. A non-numeric value prints a stack trace and falls
     * through to the map's result.
     */
    @Override
    public CameraResult readCounter() {
        HashMap result = cameraConnection.readCounter();
        if (reconnectIfLost(result)) {
            // disconnected, auto reconnect if needed
            return new CameraResult(result);
        }
        if (result.get("errorCode").equals(0)) {
            String param = (String) result.get("param");
            if (param != null) {
                try {
                    return new CameraResult(true).withValue(Integer.parseInt(param));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        return new CameraResult(result);
    }

    /**
     * Builds or refreshes the setting commands. If settings already exist, each one with a
     * non-empty value has its value and options re-read, and the first failure is returned.
     * Otherwise they are built from the settingInfos list captured by connect(), which must
     * have succeeded first, or settingInfos is still null.
     */
    @Override
    public CameraResult reloadSettings() {
        CameraResult cameraResult;
        if (info.settings.size() != 0) {
            for (CameraCommand setting : info.settings.values()) {
                // Settings with a null or empty value are not re-read. Each kept setting costs two
                // blocking calls, value then options. The loop stops at the first failure, leaving
                // later settings unread and skipping the clock and polling steps below.
                if (setting.value != null && !setting.value.equals("")) {
                    cameraResult = updateSetting(setting);
                    if (cameraResult.success) {
                        cameraResult = updateOptions(setting);
                        if (!cameraResult.success) {
                            return cameraResult;
                        }
                    } else {
                        return cameraResult;
                    }
                }
            }
        } else {
            for (HashMap<String, Object> settingInfo : settingInfos) {
                CameraCommand setting = null;
                String type = (String) settingInfo.get("type");
                String param = (String) settingInfo.get("param");
                String permission = (String) settingInfo.get("permission");
                String limited_length = (String) settingInfo.get("limit_length");
                String limited_character = (String) settingInfo.get("limit_character");
                String options = (String) settingInfo.get("options");
                CameraCommand.Listener listener = null;
                boolean enabled = true;
                // These four types are built disabled.
                if (type.equals("camera_reset")) {
                    enabled = false;
                } else if (type.equals("format")) {
                    enabled = false;
                } else if (type.equals("wifi")) {
                    enabled = false;
                } else if (type.equals("rtmp_stream_id")) {
                    enabled = false;
                } else if (type.equals("camera_free")) {
                    // camera_free gets a listener that re-reads it on a new thread, refreshes the
                    // UI on success, and posts event 5 or the read's error code.
                    listener = new CameraCommand.Listener() {
                        @Override
                        public void onCommand(final CameraCommand command) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    CameraResult commandResult = updateSetting(command);
                                    if (commandResult.success) {
                                        FragmentSwitcher.refresh(command);
                                    }
                                    CameraEvent.post(commandResult.success ? 5 : commandResult.errorCode.intValue(), Toast.LENGTH_SHORT);
                                }
                            }).start();
                        }
                    };
                } else if (type.equals("stamp")) {
                    // stamp is disabled when its permission is multiple_settable and enabled
                    // otherwise.
                    if (permission != null) {
                        enabled = !permission.equals("multiple_settable");
                    }
                }
                // The permission string picks the enum; any other string builds nothing, so that
                // type stays out of info.settings and its typed field keeps its old value. The
                // eighth argument is true for every permission except readonly, where it is true
                // only when options are non-empty.
                if (permission == null) {
                    setting = new CameraCommand(CameraCommand.SettingType.TYPE_CAMERA, type, param, options, CameraCommand.SettingPermission.PERMISSION_UNKNOWN, limited_length, limited_character, true, enabled, listener);
                } else if (permission.equals("settable")) {
                    setting = new CameraCommand(CameraCommand.SettingType.TYPE_CAMERA, type, param, options, CameraCommand.SettingPermission.PERMISSION_SETTABLE, limited_length, limited_character, true, enabled, listener);
                } else if (permission.equals("multiple_settable")) {
                    setting = new CameraCommand(CameraCommand.SettingType.TYPE_CAMERA, type, param, options, CameraCommand.SettingPermission.PERMISSION_MULTIPLE_SETTABLE, limited_length, limited_character, true, enabled, listener);
                } else if (permission.equals("setonly")) {
                    setting = new CameraCommand(CameraCommand.SettingType.TYPE_CAMERA, type, param, options, CameraCommand.SettingPermission.PERMISSION_WRITEONLY, limited_length, limited_character, true, enabled, listener);
                } else if (permission.equals("readonly")) {
                    setting = new CameraCommand(CameraCommand.SettingType.TYPE_CAMERA, type, param, options, CameraCommand.SettingPermission.PERMISSION_READONLY, limited_length, limited_character, options != null && !options.equals(""), enabled, listener);
                }
                if (setting != null) {
                    // A later entry with the same type replaces the earlier one, both in
                    // info.settings and in its typed field.
                    info.settings.put(type, setting);
                    if (type.equals("mode")) {
                        modeSetting = setting;
                    } else if (type.equals("status")) {
                        statusSetting = setting;
                    } else if (type.equals("video_timelapse")) {
                        videoTimelapseSetting = setting;
                    } else if (type.equals("photo_timelapse")) {
                        photoTimelapseSetting = setting;
                    } else if (type.equals("capture_mode")) {
                        captureModeSetting = setting;
                    } else if (type.equals("photo_selftimer")) {
                        photoSelftimerSetting = setting;
                    } else if (type.equals("camera_clock")) {
                        cameraClockSetting = setting;
                    } else if (type.equals("video_fisheye_mode")) {
                        videoFisheyeSetting = setting;
                    } else if (type.equals("photo_fisheye_mode")) {
                        photoFisheyeSetting = setting;
                    } else if (type.equals("fisheye_mode")) {
                        fisheyeSetting = setting;
                    } else if (type.equals("time_sync_way")) {
                        timeSyncSetting = setting;
                    } else if (type.equals("pip_style")) {
                        pipStyleSetting = setting;
                    } else if (type.equals("photo_burst")) {
                        photoBurstSetting = setting;
                    } else if (type.equals("battery_level")) {
                        batteryLevelSetting = setting;
                    } else if (type.equals("rtmp_status")) {
                        rtmpStatusSetting = setting;
                        // The value must contain '|', in the form 'status|connection'. Commands
                        // are blocked unless status is 'off' or connection is 'disconnect'.
                        // Examples: 'on|connected' blocks; 'off|connected' and 'on|disconnect' do
                        // not.
                        String[] rtmpValues = rtmpStatusSetting.value.split("\\|");
                        String rtmpStatus = rtmpValues[0];
                        String rtmpConnection = rtmpValues[1];
                        commandsBlocked = !rtmpStatus.equals("off") && !rtmpConnection.equals("disconnect");
                    } else if (type.equals("p2p_uid")) {
                        // A reported uid is stored for this mac. Then every stored entry that
                        // splits on '|' into two parts becomes a DeviceKey, and the whole set goes
                        // to RemoteDiscovery as its targets.
                        if (setting.value != null) {
                            ExtraConfig.putUidForMac(mac, setting.value);
                            ArrayList<DeviceKey> targets = new ArrayList<DeviceKey>();
                            for (String mapping : ExtraConfig.getEntries()) {
                                String[] params = mapping.split("\\|");
                                if (params.length == 2) {
                                    targets.add(new DeviceKey(params[0], params[1]));
                                }
                            }
                            if (targets.size() > 0) {
                                RemoteDiscovery.getInstance(MainActivity.instance).setTargets(targets.toArray(new DeviceKey[targets.size()]));
                            }
                        }
                    }
                }
            }
        }
        // Runs after both the refresh and the build. 'auto' maps to AUTOMATIC_SYNC and any other
        // value to MANUAL_SYNC; the result is saved and copied into the camera_clock command.
        if (timeSyncSetting != null) {
            String timeSync = timeSyncSetting.value.equals("auto") ? "AUTOMATIC_SYNC" : "MANUAL_SYNC";
            ExtraConfig.putString("camera_clock", timeSync);
            if (cameraClockSetting != null) {
                cameraClockSetting.setValue(timeSync);
            }
        }
        // With automatic sync, the phone's time is sent. A failure sets clockSyncPending, which
        // the next successful stopRecord() retries.
        if (cameraClockSetting != null && cameraClockSetting.value.equals("AUTOMATIC_SYNC")) {
            cameraResult = setSetting(cameraClockSetting, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), false, false);
            clockSyncPending = !cameraResult.success;
        }
        // Polling starts only when the camera reports battery_level. startStatusPolling() does
        // nothing if a thread is already active.
        if (batteryLevelSetting != null) {
            startStatusPolling();
        }
        // Returns success even when the clock sync failed.
        return new CameraResult(true);
    }

    /**
     * At most one poll thread reads. It waits 30 s before the first read and then 30 s between
     * reads. pollingActive is set before start so the loop is entered. A thread that was told to
     * stop gives way to a new one, and clears pollingThread on exit while it is still its own.
     */
    private void startStatusPolling() {
        if (pollingThread == null || !pollingActive) {
            pollingThread = new Thread() {
                @Override
                public void run() {
                    try {
                        // An interrupt only ends the wait early; the loop condition then decides
                        // whether to read.
                        Thread.sleep(30000);
                    } catch (InterruptedException e) {
                    }
                    // The identity check lets a replaced thread quit, even if pollingActive was
                    // set true again for its successor.
                    while (pollingActive && pollingThread == this) {
                        // Reading through updateSetting() means a lost connection during polling
                        // triggers the same reconnect as any other command.
                        updateSetting(batteryLevelSetting);
                        FragmentSwitcher.refresh(batteryLevelSetting);
                        try {
                            Thread.sleep(30000);
                        } catch (InterruptedException e) {
                        }
                    }
                    if (pollingThread == this) {
                        pollingThread = null;
                    }
                }
            };
            pollingActive = true;
            pollingThread.start();
        }
    }

    /**
     * The interrupt wakes a sleeping thread so it leaves at once rather than after up to 30 s.
     * pollingThread stays set until that thread clears it, and startStatusPolling() can already
     * start a new one because pollingActive is false.
     */
    public void stopPolling() {
        if (pollingThread != null) {
            pollingActive = false;
            pollingThread.interrupt();
        }
    }

    /**
     * Handles numbered camera notifications. Changes that need a camera read run on new threads.
     * Local-only changes to audio, file protection and mode are applied on the calling thread and
     * drawn through FragmentSwitcher. Cases 60 and 50 fall through into 20 and 37.
     */
    @Override
    public void onStatus(int type, HashMap otherInfo) {
        String eventPath = null;
        Logger.log("RemoteCameraHandler", "onNotification: id: " + type + ", otherInfo: " + otherInfo);
        switch (type) {
            case 0: {
                Object param = otherInfo.get("param");
                // The path comes from a JSON param when the param mentions asd_event_capture, or
                // else from a 'shortFn=' line.
                if (param != null && param.toString().contains("asd_event_capture")) {
                    try {
                        eventPath = new JSONObject(param.toString()).optString("param");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (param != null && param.toString().contains("shortFn=")) {
                    // The line form becomes a '/' path: the prefix goes, 'SD:' becomes '/SD',
                    // backslashes become '/' and carriage returns are dropped. Example:
                    // 'shortFn=SD:\DCIM\A.JPG' gives '/SD/DCIM/A.JPG'.
                    for (String line : param.toString().split("\n")) {
                        if (line.startsWith("shortFn=")) {
                            eventPath = line.replace("shortFn=", "").replace("SD:", "/SD").replace("\\", "/").replace("\r", "");
                            break;
                        }
                    }
                }
                // The capture is fetched as an 'event_download'; onFileComplete then starts its
                // full download.
                if (eventPath != null) {
                    CameraSettings event = new CameraSettings(eventPath, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), 0, false);
                    cameraConnection.startTransfer("event_download", event.getTargetFile(), event.path, false, 0);
                }
                break;
            }
            // After the toast, status and free-space values are re-read on a new thread. One
            // refreshAll covers only the commands that exist.
            case 4:
                showErrorMessage(type, Toast.LENGTH_SHORT);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<CameraCommand> changed = new ArrayList<CameraCommand>();
                        if (statusSetting != null) {
                            updateSetting(statusSetting);
                            changed.add(statusSetting);
                        }
                        CameraCommand camera_free = info.settings.get("camera_free");
                        if (camera_free != null) {
                            updateSetting(camera_free);
                            changed.add(camera_free);
                        }
                        if (isVideoMode()) {
                            CameraCommand video_free = info.settings.get("video_free");
                            if (video_free != null) {
                                updateSetting(video_free);
                                changed.add(video_free);
                            }
                        }
                        if (isPhotoMode()) {
                            CameraCommand photo_free = info.settings.get("photo_free");
                            if (photo_free != null) {
                                updateSetting(photo_free);
                                changed.add(photo_free);
                            }
                        }
                        if (statusOverlay != null && statusOverlay.isShown()) {
                            statusOverlay.refresh();
                        }
                        if (changed.size() > 0) {
                            FragmentSwitcher.refreshAll(changed.toArray(new CameraCommand[changed.size()]));
                        }
                    }
                }).start();
                break;
            // These three notifications all re-read card_status on a new thread.
            case 9:
            case 53:
            case 54: {
                final CameraCommand memoryStatusSetting = info.settings.get("card_status");
                if (memoryStatusSetting != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            updateSetting(memoryStatusSetting);
                            FragmentSwitcher.refresh(memoryStatusSetting);
                        }
                    }).start();
                }
                break;
            }
            // Closes the auto-record prompt. Then, based on the cached status, it either starts
            // recording, which posts its result and re-reads status, or redraws the current state.
            case 19:
                if (autoRecordDialog != null && autoRecordDialog.isShowing()) {
                    autoRecordDialog.close();
                    autoRecordDialog = null;
                }
                if (statusSetting != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (!statusSetting.value.equals("record")) {
                                startRecord(true);
                            } else {
                                if (statusOverlay != null && statusOverlay.isShown()) {
                                    statusOverlay.refresh();
                                }
                                FragmentSwitcher.refresh(statusSetting);
                            }
                        }
                    }).start();
                }
                break;
            // Shows the toast and then continues into case 20.
            case 60:
                showErrorMessage(type, Toast.LENGTH_SHORT);
            // Stops recording unless the cached status is 'idle', in which case it only redraws.
            case 20:
                if (statusSetting != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (!statusSetting.value.equals("idle")) {
                                stopRecord(true);
                            } else {
                                FragmentSwitcher.refresh(statusSetting);
                            }
                        }
                    }).start();
                }
                break;
            // The returned path is fetched as a 'snapshot'. Free space is re-read only in photo
            // mode while burst is off or absent. These reads run on the calling thread.
            case 21: {
                String param = (String) otherInfo.get("param");
                Object count = otherInfo.get("count");
                if (param != null) {
                    CameraSettings snapshot = new CameraSettings(param, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), 0, false);
                    cameraConnection.startTransfer("snapshot", snapshot.getTargetFile(), snapshot.path, false, 0);
                }
                if (photoBurstSetting == null || photoBurstSetting.value.equals("off")) {
                    if (isPhotoMode()) {
                        CameraCommand photo_free = info.settings.get("photo_free");
                        if (photo_free != null) {
                            updateSetting(photo_free);
                        }
                    }
                    if (isPhotoMode()) {
                        CameraCommand camera_free = info.settings.get("camera_free");
                        if (camera_free != null) {
                            updateSetting(camera_free);
                        }
                    }
                }
                // The count is forwarded even when no path came with the notification.
                FragmentSwitcher.notifyCount(type, count);
                break;
            }
            case 26:
                if (batteryLevelSetting != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            updateSetting(batteryLevelSetting);
                            FragmentSwitcher.refresh(batteryLevelSetting);
                        }
                    }).start();
                }
                break;
            // The overlay is shown only when it is visible, not busy and not running.
            case 33:
                if (statusOverlay != null && statusOverlay.isShown() && !statusOverlay.isBusy() && !statusOverlay.isRunning()) {
                    statusOverlay.show();
                }
                break;
            case 34:
                if (statusOverlay != null && statusOverlay.isShown()) {
                    statusOverlay.hide();
                }
                break;
            case 35: {
                final CameraCommand video_free = info.settings.get("video_free");
                if (video_free != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            updateSetting(video_free);
                            FragmentSwitcher.refresh(video_free);
                        }
                    }).start();
                }
                break;
            }
            // In debug mode the 14 s timeout is re-armed, and the code then continues into case
            // 37.
            case 50:
                if (AppConfig.debugMode) {
                    timeoutHandler.removeMessages(0);
                    timeoutHandler.sendEmptyMessageDelayed(0, 14000);
                }
            // The camera's error list is read on a new thread.
            case 37:
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        cameraConnection.readErrors();
                    }
                }).start();
                break;
            // Cases 38 and 39 set video_audio locally to 'on' or 'off' without querying the
            // camera.
            case 38: {
                CameraCommand audio = info.settings.get("video_audio");
                if (audio != null) {
                    audio.setValue("on");
                    FragmentSwitcher.refresh(audio);
                }
                break;
            }
            case 39: {
                CameraCommand audio = info.settings.get("video_audio");
                if (audio != null) {
                    audio.setValue("off");
                    FragmentSwitcher.refresh(audio);
                }
                break;
            }
            // Both notifications start the reconnect path on a new thread, as onDisconnected()
            // does.
            case 40:
            case 51:
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        onConnectionLost(true, true);
                    }
                }).start();
                break;
            // Cases 42 and 43 set file_protect locally; 43 also shows its toast first.
            case 42: {
                CameraCommand protect = info.settings.get("file_protect");
                if (protect != null) {
                    protect.setValue("off");
                    FragmentSwitcher.refresh(protect);
                }
                break;
            }
            case 43: {
                showErrorMessage(type, Toast.LENGTH_SHORT);
                CameraCommand protect = info.settings.get("file_protect");
                if (protect != null) {
                    protect.setValue("on");
                    FragmentSwitcher.refresh(protect);
                }
                break;
            }
            // A visible overlay is cancelled.
            case 44:
                if (statusOverlay != null && statusOverlay.isShown()) {
                    statusOverlay.cancel();
                }
                break;
            // Cases 45 and 47 change the cached mode locally. Case 46 also closes the auto-record
            // prompt and re-reads status on a new thread before redrawing both.
            case 45:
                if (modeSetting != null && !modeSetting.value.equals("photo")) {
                    modeSetting.setValue("photo");
                    FragmentSwitcher.refresh(modeSetting);
                }
                break;
            case 46:
                if (autoRecordDialog != null && autoRecordDialog.isShowing()) {
                    autoRecordDialog.close();
                    autoRecordDialog = null;
                }
                if (modeSetting != null && !modeSetting.value.equals("video")) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            modeSetting.setValue("video");
                            if (statusSetting != null) {
                                updateSetting(statusSetting);
                            }
                            FragmentSwitcher.refreshAll(new CameraCommand[]{modeSetting, statusSetting});
                        }
                    }).start();
                }
                break;
            case 47:
                if (modeSetting != null && !modeSetting.value.equals("playback")) {
                    modeSetting.setValue("playback");
                    FragmentSwitcher.refresh(modeSetting);
                }
                break;
            case 52:
                if (statusOverlay != null && statusOverlay.isShown()) {
                    statusOverlay.show();
                }
                break;
            // Stops battery polling and reads the battery level once on a new thread.
            case 55:
                stopPolling();
                if (batteryLevelSetting != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            updateSetting(batteryLevelSetting);
                            FragmentSwitcher.refresh(batteryLevelSetting);
                        }
                    }).start();
                }
                break;
            case 56:
                FragmentSwitcher.notifyCount(type, otherInfo.get("count"));
                break;
            // Cases 57 and 58 send fixed pip_style values as given, without success or failure
            // events.
            case 57:
                if (pipStyleSetting != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            setSetting(pipStyleSetting, "1T1F", false, false);
                            FragmentSwitcher.refresh(pipStyleSetting);
                        }
                    }).start();
                }
                break;
            case 58:
                if (pipStyleSetting != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            setSetting(pipStyleSetting, "2T2F", false, false);
                            FragmentSwitcher.refresh(pipStyleSetting);
                        }
                    }).start();
                }
                break;
            // When the overlay is visible, the acknowledgement waits for the player's onFinished;
            // the break inside the if skips the immediate acknowledgement below.
            case 59:
                if (statusOverlay != null && statusOverlay.isShown()) {
                    statusOverlay.setPlayerCallback(new FNPlayerView.PlayerCallback() {
                        @Override
                        public void onFinished() {
                            if (cameraConnection != null) {
                                cameraConnection.acknowledge(type);
                            }
                        }
                    });
                    break;
                }
                if (cameraConnection != null) {
                    cameraConnection.acknowledge(type);
                }
                break;
            // Shows the prompt only when check_auto_record is among the settings.
            case 61:
                showAutoRecordDialog();
                break;
            default:
                break;
        }
    }

    /**
     * The prompt cannot be dismissed. Either button clears autoRecordDialog and sends 'on' or
     * 'off' to check_auto_record on a new thread, with no success or failure events.
     */
    private void showAutoRecordDialog() {
        final CameraCommand setting = info.settings.get("check_auto_record");
        if (setting != null) {
            autoRecordDialog = new DialogBuilder(MainActivity.instance)
                    .setTitle(MainActivity.instance.getString(R.string.fn_title_check_auto_record))
                    .setMessage(MainActivity.instance.getString(R.string.fn_msg_check_auto_record))
                    .setDismissible(false)
                    .setPositiveButton(MainActivity.instance.getString(R.string.fn_btn_check_auto_record_start_now), new DialogBuilder.ButtonClickListener() {
                        @Override
                        public void onClick(DialogBuilder dialog, int which) {
                            autoRecordDialog = null;
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    setSetting(setting, "on", false, false);
                                }
                            }).start();
                        }
                    }, true)
                    .setNegativeButton(MainActivity.instance.getString(R.string.fn_btn_check_auto_record_cancel), new DialogBuilder.ButtonClickListener() {
                        @Override
                        public void onClick(DialogBuilder dialog, int which) {
                            autoRecordDialog = null;
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    setSetting(setting, "off", false, false);
                                }
                            }).start();
                        }
                    }, true);
            autoRecordDialog.show();
        }
    }

    /**
     * Only notifications 4, 43 and 60 have a toast; any other number shows nothing.
     */
    private void showErrorMessage(int type, int duration) {
        switch (type) {
            case 4:
                MyApplication.showToast(R.string.fn_msg_no_more_space_stop, duration);
                break;
            case 43:
                MyApplication.showToast(R.string.fn_msg_file_locked, duration);
                break;
            case 60:
                MyApplication.showToast(R.string.fn_msg_unknown_error, duration);
                break;
            default:
                break;
        }
    }

    /**
     * Starts the same reconnect path as notifications 40 and 51, on a new thread.
     */
    @Override
    public void onDisconnected() {
        Logger.log("RemoteCameraHandler", "onDisconnected");
        new Thread(new Runnable() {
            @Override
            public void run() {
                onConnectionLost(true, true);
            }
        }).start();
    }

}
