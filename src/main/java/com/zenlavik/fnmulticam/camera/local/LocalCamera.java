/*
 * Runs the phone's own camera through the CameraBase contract: connect and disconnect only toggle
 * flags and registry membership, while the hardware is held only while the view from createUi is
 * attached to a window. openDevice and closeDevice tie the hardware Camera to that view's surface.
 * startRecord, stopRecord and takePhoto need that device and write new files into the app's media
 * folder, which keep then registers as the current file. Setting answers come from info.settings,
 * so keys absent there read as not present. Downloads and thumbnails copy files on background
 * threads through copy, which cancelTransfer can stop by path.
 */
package com.zenlavik.fnmulticam.camera.local;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.zenlavik.discovery.MediaFile;
import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.camera.CameraBase;
import com.zenlavik.fnmulticam.camera.CameraInfo;
import com.zenlavik.fnmulticam.camera.CameraResult;
import com.zenlavik.fnmulticam.camera.CameraUi;
import com.zenlavik.fnmulticam.event.CameraEvent;
import com.zenlavik.fnmulticam.fragment.FragmentSwitcher;
import com.zenlavik.fnmulticam.fragment.live.RecordingStatusView;
import com.zenlavik.fnmulticam.fragment.livestream.view.LiveStreamStatusView;
import com.zenlavik.fnmulticam.media.CameraSettings;
import com.zenlavik.fnmulticam.media.FileManager;
import com.zenlavik.fnmulticam.remote.camera.ThumbnailLoader;
import com.zenlavik.fnmulticam.setting.CameraCommand;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The phone's own camera. It is always there; opening it only marks it open (its picture is
 * shown by the live view), and its files are the app's media folder. It has no camera settings of
 * its own, so the setting-based answers of CameraBase (see RemoteCameraHandler) come out as for a
 * camera without those settings; the mode is kept here.
 */
public class LocalCamera extends CameraBase {


    /**
     * Starts in video; switchMode sets any mode while not recording, and leavePlayback and
     * disconnect put it back to video.
     */
    private CameraMode mode = CameraMode.MODE_VIDEO;
    /**
     * Set by connect and cleared by disconnect; reloadSettings reports on it, and subclasses check
     * it so they register only on the first open.
     */
    protected boolean opened = false;
    /**
     * True from a successful startRecord until stopRecord; while set it blocks photos and mode
     * changes, and stopLive looks at it.
     */
    private boolean recording = false;
    private boolean muted = false;
    private CameraUi ui;
    private RecordingStatusView recordingView;
    /**
     * Held only between openDevice and closeDevice; it is null when the view is not attached or
     * opening failed, which makes record and photo calls fail with -3.
     */
    private Camera device;
    /**
     * The preview surface from openDevice, reused as the recorder's preview display.
     */
    private SurfaceHolder holder;
    private MediaRecorder recorder;
    /**
     * The file the running recording goes to, kept so stopRecord can register it and return its
     * path.
     */
    private File recordingFile;
    /**
     * The last photo or recording accepted by keep; clearCurrentFile sets it back to null.
     */
    private CameraSettings currentFile;
    /** Paths whose copy is to stop. */
    private final HashSet<String> cancelled = new HashSet<String>();

    /**
     * Each camera gets its own fresh CameraInfo, and every setting lookup below reads its settings
     * map.
     */
    public LocalCamera(String name) {
        this.type = CameraType.CAMERA_PHONE;
        this.name = name;
        this.info = new CameraInfo();
    }

    /**
     * Returns null both for a key missing from info.settings and for a setting whose value is
     * null, so callers treat the two alike.
     */
    private String settingValue(String key) {
        CameraCommand setting = info.settings.get(key);
        return setting != null ? setting.value : null;
    }

    private boolean hasSetting(String key) {
        return info.settings.get(key) != null;
    }

    /**
     * Any value other than "off" counts as on; an absent setting counts as off.
     */
    private boolean isOn(String key) {
        String value = settingValue(key);
        return value != null && !value.equals("off");
    }

    /** Opening the phone camera: it is there, so it opens at once. */
    @Override
    public synchronized CameraResult connect() {
        opened = true;
        return new CameraResult(true);
    }

    /** Closing: forgets the mode state and leaves the registry. */
    @Override
    public synchronized CameraResult disconnect(boolean notify) {
        opened = false;
        recording = false;
        // Mode goes back to the starting video mode, so a later connect begins from the same state
        // as a new camera.
        mode = CameraMode.MODE_VIDEO;
        removeCamera(this, notify);
        return new CameraResult(true);
    }

    /** Loading the settings: the phone camera has none to read, so this succeeds once it is open. */
    @Override
    public CameraResult reloadSettings() {
        // A closed camera fails with -3, the code this class also gives for record or photo calls
        // without an open device.
        return new CameraResult(opened, opened ? 0 : -3);
    }

    /** The phone camera is always available. */
    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean isBusy() {
        return false;
    }

    @Override
    public boolean isVideoMode() {
        // Timelapse video still counts as video mode.
        return mode == CameraMode.MODE_VIDEO || mode == CameraMode.MODE_VIDEO_TIMELAPSE;
    }

    @Override
    public boolean isPhotoMode() {
        // Every photo variant, including capture and self-timer, counts as photo mode.
        return mode == CameraMode.MODE_PHOTO || mode == CameraMode.MODE_PHOTO_CAPTURE
                || mode == CameraMode.MODE_PHOTO_SELFTIMER || mode == CameraMode.MODE_PHOTO_TIMELAPSE;
    }

    @Override
    public boolean isPlaybackMode() {
        return mode == CameraMode.MODE_PLAYBACK;
    }

    @Override
    public boolean isRecording() {
        return recording;
    }

    @Override
    public boolean hasPhotoMode() {
        return true;
    }

    @Override
    public boolean hasVideoMode() {
        return true;
    }

    @Override
    public boolean isCapturing() {
        return mode == CameraMode.MODE_PHOTO_CAPTURE;
    }

    @Override
    public boolean isVideoTimelapseOn() {
        // The has and is queries below all read info.settings, so a key missing there reports
        // false.
        return isOn("video_timelapse");
    }

    @Override
    public boolean isPhotoTimelapseOn() {
        return isOn("photo_timelapse");
    }

    @Override
    public boolean hasPhotoTimelapse() {
        return hasSetting("photo_timelapse");
    }

    @Override
    public boolean hasCaptureMode() {
        return hasSetting("capture_mode");
    }

    @Override
    public boolean hasVideoTimelapse() {
        return hasSetting("video_timelapse");
    }

    @Override
    public boolean hasSelfTimer() {
        return hasSetting("photo_selftimer");
    }

    @Override
    public boolean isCaptureModeOn() {
        String value = settingValue("capture_mode");
        // Capture mode is on for any value except "normal", but an active photo timelapse takes
        // precedence and turns it off.
        return value != null && !isPhotoTimelapseOn() && !value.equals("normal");
    }

    @Override
    public boolean isSelfTimerOn() {
        // The self-timer likewise yields to photo timelapse, even when its own setting is on.
        return isOn("photo_selftimer") && !isPhotoTimelapseOn();
    }

    @Override
    public boolean isCapturingTimelapse() {
        // Needs both the photo timelapse setting on and the mode set to capture.
        return isPhotoTimelapseOn() && isCapturing();
    }

    @Override
    public boolean isRecordingTimelapse() {
        return isVideoTimelapseOn() && isRecording();
    }

    @Override
    public String getVideoDewarpMode() {
        return settingValue("video_fisheye_mode");
    }

    @Override
    public String getPhotoDewarpMode() {
        return settingValue("photo_fisheye_mode");
    }

    @Override
    public String getFisheyeMode() {
        return settingValue("fisheye_mode");
    }

    @Override
    public CameraSettings getCurrentFile() {
        return currentFile;
    }

    @Override
    public void clearCurrentFile() {
        currentFile = null;
    }

    /** Leaving the files: the camera goes back from playback to video. */
    @Override
    public synchronized void leavePlayback() {
        if (mode == CameraMode.MODE_PLAYBACK) {
            mode = CameraMode.MODE_VIDEO;
        }
    }

    @Override
    public void setMuted(boolean mute) {
        muted = mute;
    }

    @Override
    public CameraUi getOverlay() {
        return ui;
    }

    @Override
    public CameraUi createUi(Context context, RecordingStatusView recordingStatusView, LiveStreamStatusView liveStreamStatusView) {
        // The status view is stored so showRecording can update it; each call replaces the overlay
        // returned by getOverlay.
        recordingView = recordingStatusView;
        final SurfaceView preview = new SurfaceView(context);
        // The phone's picture shows while the view is on screen.
        ui = new CameraUi(context) {
            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                // The hardware is opened on attach and released on detach, so recording and photos
                // only work while this view is on screen.
                openDevice(preview.getHolder());
            }

            @Override
            protected void onDetachedFromWindow() {
                closeDevice();
                super.onDetachedFromWindow();
            }
        };
        ui.addView(preview);
        return ui;
    }

    /**
     * Any failure leaves device null, so later calls report -3; holder is stored only once the
     * preview runs.
     */
    private synchronized void openDevice(SurfaceHolder holder) {
        try {
            device = Camera.open();
            device.setPreviewDisplay(holder);
            device.startPreview();
            this.holder = holder;
        } catch (Exception ex) {
            device = null;
        }
    }

    private synchronized void closeDevice() {
        // A recording in progress is stopped and registered before the hardware goes away, since
        // the recorder uses that device.
        if (recording) {
            stopRecord(false);
        }
        if (device != null) {
            device.release();
            device = null;
        }
    }

    /** A new file in the app's media folder. */
    private static File newFile(String prefix, String suffix) {
        // mkdirs has no effect when the folder already exists.
        File dir = new File(MyApplication.localFolderPath);
        dir.mkdirs();
        // The name is the prefix, then a year-month-day, hours-minutes-seconds and milliseconds
        // stamp, then the suffix; the milliseconds keep two quick shots apart.
        return new File(dir, prefix + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date()) + suffix);
    }

    /** A file the phone camera made: it becomes the current file and is told to the screens. */
    private void keep(File file) {
        CameraSettings made = new CameraSettings(file);
        // Only a file FileManager accepts becomes current and triggers a screen refresh; a
        // rejected file is left as it is.
        if (FileManager.getInstance().register(made)) {
            currentFile = made;
            FragmentSwitcher.refresh(made);
        }
    }

    /**
     * Optionally posts the code as a short user message, then returns a failed result carrying the
     * same code.
     */
    private CameraResult fail(int code, boolean post) {
        if (post) {
            CameraEvent.post(code, Toast.LENGTH_SHORT);
        }
        return new CameraResult(false, code);
    }

    private void showRecording() {
        // Posted to the UI thread because record calls may come from any thread and views must be
        // touched on the main thread; it reads recording when it runs, not when it was posted.
        MyApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (recordingView != null) {
                    recordingView.setRecording(recording);
                }
            }
        });
    }

    /** Records the phone's picture into the media folder (without sound). */
    @Override
    public synchronized CameraResult startRecord(boolean post) {
        if (device == null || recording) {
            // Without a device (view not attached) the code is -3; an ongoing recording gives -30.
            return fail(device == null ? -3 : -30, post);
        }
        File file = newFile("VID_", ".mp4");
        try {
            // The camera must be unlocked before MediaRecorder can use it; the source, format,
            // encoder, output and preview calls follow the order MediaRecorder requires before
            // prepare and start.
            device.unlock();
            recorder = new MediaRecorder();
            recorder.setCamera(device);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.setPreviewDisplay(holder.getSurface());
            recorder.prepare();
            recorder.start();
        } catch (Exception ex) {
            // On failure the recorder is released and the camera locked again so preview and
            // photos keep working.
            recorder.release();
            device.lock();
            return fail(-1, post);
        }
        // State changes only after start succeeded, so a failed start leaves the camera idle.
        recordingFile = file;
        recording = true;
        showRecording();
        return new CameraResult(true);
    }

    @Override
    public synchronized CameraResult stopRecord(boolean post) {
        if (!recording) {
            return fail(-1, post);
        }
        // The flag drops first, so the status view updates even if stopping the recorder throws
        // below.
        recording = false;
        showRecording();
        try {
            recorder.stop();
        } catch (RuntimeException ex) {
            // Stopped too soon after the start: the recorder wrote nothing.
        }
        // Releasing the recorder and locking again hands the camera back to this class for preview
        // and photos.
        recorder.release();
        device.lock();
        // The file is registered and its path returned as the param even when stop threw above.
        keep(recordingFile);
        return new CameraResult(true).withParam(recordingFile.getAbsolutePath());
    }

    /** A snapshot of the picture, as a photo. */
    @Override
    public CameraResult takeSnapshot(boolean post) {
        return takePhoto(post);
    }

    /** The local recording of the picture is the phone's recording. */
    @Override
    public CameraResult stopLive(boolean post) {
        // Only a running recording can be stopped this way; otherwise the call fails with -101.
        return recording ? stopRecord(post) : fail(-101, post);
    }

    /** Takes a photo into the media folder; waits (up to 10 s) until it is written. */
    @Override
    public CameraResult takePhoto(boolean post) {
        // The latch lets this thread wait for the picture callback, which runs later, after
        // takePicture has returned.
        final CountDownLatch taken = new CountDownLatch(1);
        final File file = newFile("IMG_", ".jpg");
        // Only the checks and the takePicture request hold the lock; the wait below runs outside
        // it, so other synchronized calls are not blocked for up to 10 s.
        synchronized (this) {
            if (device == null || recording) {
                return fail(device == null ? -3 : -30, post);
            }
            device.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    // A failed write deletes the partial file, which the isFile check below then
                    // reports as failure.
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        out.write(data);
                    } catch (IOException ex) {
                        file.delete();
                    }
                    // The preview stops after a picture is taken, so it is restarted before the
                    // waiting caller is released.
                    camera.startPreview();
                    taken.countDown();
                }
            });
        }
        try {
            // The result of await is ignored: after the timeout or an interrupt, success is judged
            // only by whether the file exists.
            taken.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
        if (!file.isFile()) {
            return fail(-1, post);
        }
        keep(file);
        return new CameraResult(true).withParam(file.getAbsolutePath());
    }

    @Override
    public synchronized CameraResult switchMode(CameraMode cameraMode, String value, boolean post) {
        // Any mode, including playback, may be set while not recording; value is not used here.
        if (recording) {
            return fail(-30, post);
        }
        mode = cameraMode;
        return new CameraResult(true);
    }

    /** The number of files in the media folder. */
    @Override
    public CameraResult readCounter() {
        // list() gives null for a missing or unreadable folder, which is reported as failure with
        // count 0; otherwise every entry, folders included, is counted.
        String[] files = new File(MyApplication.localFolderPath).list();
        return new CameraResult(files != null).withValue(files == null ? 0 : files.length);
    }

    /** Reads one of its own settings into the command; a setting it does not have fails. */
    @Override
    public CameraResult updateSetting(CameraCommand command) {
        // The stored value is copied into the command and echoed as the param; an absent key fails
        // without a code.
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
    public CameraResult setSetting(CameraCommand command, String value, boolean post, boolean error) {
        CameraCommand own = info.settings.get(command.key);
        // && binds tighter than ||, so this fails for an unknown key, a null value, or a value
        // outside a non-empty options list; for example options [on, off] reject "auto", while
        // empty options accept any value.
        if (own == null || value == null || !own.options.isEmpty() && !own.options.contains(value)) {
            if (error) {
                CameraEvent.post(-100, Toast.LENGTH_SHORT);
            }
            return new CameraResult(false);
        }
        // Both the stored setting and the caller's command get the new value; with post set, event
        // code 1 is posted.
        own.setValue(value);
        command.setValue(value);
        if (post) {
            CameraEvent.post(1, Toast.LENGTH_SHORT);
        }
        return new CameraResult(true);
    }

    /** The value of one of its own settings. */
    @Override
    public CameraResult query(String key, String value) {
        String current = settingValue(key);
        // Returns the stored string as the value; the second argument is not used.
        return current != null ? new CameraResult(true).withValue(current) : new CameraResult(false);
    }

    /** The phone camera has no device folder to list (only a USB camera has). */
    @Override
    public CameraResult listDeviceFiles(String path, com.github.a.a.b.e folder, boolean post) {
        return new CameraResult(false);
    }

    /** Lists a folder of the phone. */
    @Override
    public CameraResult listFiles(String folder, boolean post) {
        return FileManager.getInstance().list(folder, false);
    }

    /** Deletes a file (of a USB device through its handle, else of the phone). */
    @Override
    public CameraResult deleteFile(CameraSettings file) {
        // Success is exactly the boolean the chosen delete returns; the code stays null.
        return new CameraResult(file.usbFile != null ? file.usbFile.delete() : FileManager.getInstance().delete(new File(file.path)));
    }

    /** Locks (true) or unlocks a file against changes. */
    @Override
    public void lockFile(CameraSettings file, boolean lock) {
        // readonly is set for both kinds of file, but only a phone file also has its write
        // permission changed on disk.
        file.readonly = lock;
        if (file.usbFile == null) {
            new File(file.path).setWritable(!lock);
        }
    }

    /** Stops the copy of a file. */
    @Override
    public void cancelTransfer(CameraSettings file) {
        synchronized (cancelled) {
            // This only marks the path; copy checks the set between chunks, and the first check
            // that finds the path removes the mark and stops that copy.
            cancelled.add(file.path);
        }
    }

    /** Makes the file's thumbnail from its content; the screens hear of it when it is there. */
    @Override
    public void fetchThumbnail(final CameraSettings file, boolean imageOnly, int offset) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File media = file.getTargetFile();
                // A USB file is first copied to its target file so the thumbnail maker can read it
                // from disk, and that copy is deleted afterwards; a phone file is read where it
                // is.
                boolean copied = file.usbFile != null && copy(file, media, null);
                if (ThumbnailLoader.make(copied ? media : new File(file.path), file.type, file.getThumbFile(), 440, 440, Bitmap.CompressFormat.JPEG, 50)) {
                    // Screens refresh only when a thumbnail was actually made.
                    FragmentSwitcher.refresh(file);
                }
                if (copied) {
                    media.delete();
                }
            }
        }).start();
    }

    /**
     * Copies the file into the app's media folder through its partial copy, resuming from what
     * that holds, with progress to the screens.
     */
    @Override
    public void download(final CameraSettings file, boolean imageOnly, int offset, boolean useEventPath) {
        synchronized (cancelled) {
            // A leftover cancel mark for this path is cleared first, so it cannot stop the new
            // download at once.
            cancelled.remove(file.path);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                File temp = file.getTempFile();
                // Data goes into the temp file, which is renamed to the final file only when the
                // whole copy finished; a stopped copy leaves the temp file for the next call to
                // resume from.
                boolean done = copy(file, temp, file);
                if (done && (temp.renameTo(file.getFile()))) {
                    FileManager.getInstance().index(file.getFile());
                }
                // Progress sizes are reset to -1; the final status follows only whether the copy
                // completed.
                file.sizeNow = -1;
                file.sizeAll = -1;
                FragmentSwitcher.updateFileProgress(file, temp.length(), file.size, done ? MediaFile.DOWNLOADED : MediaFile.DOWNLOAD_STOP);
            }
        }).start();
    }

    /** Copies file's content to target (appending to what it holds); progress goes out for progressOf. */
    private boolean copy(CameraSettings file, File target, CameraSettings progressOf) {
        // The copy resumes by skipping as many source bytes as the target already holds and
        // appending after them; for example, a 1,000,000-byte target makes reading start at byte
        // 1,000,000.
        long have = target.length();
        target.getParentFile().mkdirs();
        try (InputStream in = file.usbFile != null ? file.usbFile.open() : new FileInputStream(file.path);
             OutputStream out = new FileOutputStream(target, true)) {
            in.skip(have);
            byte[] buffer = new byte[64 * 1024];
            int n;
            // Reads 64 KiB at a time; before each write a cancel for this path returns false and
            // keeps what was already written.
            while ((n = in.read(buffer)) > 0) {
                synchronized (cancelled) {
                    if (cancelled.remove(file.path)) {
                        return false;
                    }
                }
                out.write(buffer, 0, n);
                have += n;
                // Progress is sent after every chunk as bytes held so far against file.size, and
                // only when progressOf is given; thumbnail copies pass null.
                if (progressOf != null) {
                    progressOf.sizeNow = have;
                    FragmentSwitcher.updateFileProgress(progressOf, have, file.size, MediaFile.DOWNLOADING);
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public String toString() {
        return "type: " + type + ", name: " + name + ", open: " + opened + ", muted: " + muted;
    }
}
