/*
 * Coordinates the app's media files. loadFiles and delete each run on a new thread and report back
 * through FragmentSwitcher, while list reads a phone folder. download splits a selection into
 * files already on the phone, which are shared, and camera files, which queue hands to the camera
 * they were listed from. The sources map, filled by loadFiles and read by queue, ties a camera
 * file to its camera, so listing a folder before downloading from it picks the right camera. The
 * sort order and the set of app-made local files are also kept here.
 */
package com.zenlavik.fnmulticam.media;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.camera.CameraBase;
import com.zenlavik.fnmulticam.camera.CameraResult;
import com.zenlavik.fnmulticam.fragment.FragmentSwitcher;
import com.zenlavik.fnmulticam.setting.ExtraConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The app's media files: listing a folder (local, camera or USB), downloading, sharing and
 * deleting them, the local files the app made, and the order files are listed in.
 */
public class FileManager {

    /** The orders files can be listed in (the file_sort option value is the ordinal). */
    public enum FileSortMode {
        SORT_NEWEST_FIRST,
        SORT_OLDEST_FIRST
    }

    private static FileManager instance;

    /** Local files the app has made or received (by path). */
    private final HashSet<String> localFiles = new HashSet<String>();
    /** The camera each listed camera file came from (by camera path), for queued downloads. */
    private final HashMap<String, CameraBase> sources = new HashMap<String, CameraBase>();

    public static synchronized FileManager getInstance() {
        if (instance == null) {
            instance = new FileManager();
        }
        return instance;
    }

    /**
     * Lists a folder of source (null: the phone; all also lists hidden files such as partial
     * downloads) or, with otg, the USB device folder device; notify shows the camera's errors.
     * The answer goes to the screens (onFilesLoaded), newest first unless file_sort says otherwise.
     */
    public void loadFiles(final CameraBase source, final String folder, final com.github.a.a.b.e device, final boolean otg, final boolean all, final boolean notify) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                CameraResult result = source == null ? list(folder, all)
                        : otg ? source.listDeviceFiles(folder, device, notify) : source.listFiles(folder, notify);
                // Any failure, or a value that is not an ArrayList, becomes null, which is
                // reported as an unsuccessful load with no files.
                ArrayList<CameraSettings> files = result.success && result.value instanceof ArrayList ? (ArrayList<CameraSettings>) result.value : null;
                if (files != null) {
                    // order is 1 for oldest first and -1 otherwise, and multiplying by it flips
                    // the comparison: times 100 and 200 compare as -1, times -1 gives 1, so the
                    // newer file comes first.
                    final int order = ExtraConfig.getInt("file_sort", FileSortMode.SORT_NEWEST_FIRST.ordinal()) == FileSortMode.SORT_OLDEST_FIRST.ordinal() ? 1 : -1;
                    Collections.sort(files, new Comparator<CameraSettings>() {
                        @Override
                        public int compare(CameraSettings a, CameraSettings b) {
                            return order * Long.compare(a.modifiedTime, b.modifiedTime);
                        }
                    });
                    synchronized (sources) {
                        for (CameraSettings file : files) {
                            // Phone files are not recorded; listing the same camera path from
                            // another camera replaces the earlier source.
                            if (source != null) {
                                sources.put(file.path, source);
                            }
                        }
                    }
                }
                // Called on the worker thread, not the UI thread.
                FragmentSwitcher.filesLoaded(files != null, files);
            }
        }).start();
    }

    /** The files of a folder on the phone; hidden ones (partial downloads) only with all. */
    public CameraResult list(String folder, boolean all) {
        // A null, missing or unreadable folder gives an unsuccessful result, since listFiles
        // returns null for all of these.
        File[] entries = folder == null ? null : new File(folder).listFiles();
        if (entries == null) {
            return new CameraResult(false);
        }
        ArrayList<CameraSettings> files = new ArrayList<CameraSettings>();
        for (File entry : entries) {
            // Skipping dot-files hides the .part files of downloads in progress.
            if (all || !entry.getName().startsWith(".")) {
                files.add(new CameraSettings(entry));
            }
        }
        return new CameraResult(true).withValue(files);
    }

    /** Downloads camera files; files the phone already holds are shared instead. */
    public void download(Activity activity, CameraSettings[] files) {
        ArrayList<File> local = new ArrayList<File>();
        for (CameraSettings file : files) {
            // A file whose local copy exists is not downloaded again; all such files go to other
            // apps in one share.
            if (file.getFile().exists()) {
                local.add(file.getFile());
            } else {
                // The result of queue is ignored, so a file already queued or held by no camera is
                // skipped without notice.
                queue(file);
            }
        }
        if (!local.isEmpty()) {
            share(activity, local);
        }
    }

    /** Deletes files of source (null: the phone); the answer goes to the screens (onFilesDeleted). */
    public void delete(final CameraBase source, Activity activity, final CameraSettings[] files) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<CameraSettings> deleted = new ArrayList<CameraSettings>();
                ArrayList<CameraSettings> failed = new ArrayList<CameraSettings>();
                for (CameraSettings file : files) {
                    // Each file is tried on its own, so one failure does not stop the rest; a
                    // phone file is deleted by path, together with anything it holds.
                    boolean ok = source == null ? delete(new File(file.path)) : source.deleteFile(file).success;
                    (ok ? deleted : failed).add(file);
                    if (ok) {
                        // The cached thumbnail is removed only for a file that was deleted.
                        file.getThumbFile().delete();
                    }
                }
                FragmentSwitcher.filesDeleted(deleted, failed);
            }
        }).start();
    }

    /** Offers a local file to other apps. */
    public void share(Activity activity, CameraSettings file) {
        ArrayList<File> one = new ArrayList<File>();
        one.add(file.getFile());
        share(activity, one);
    }

    private void share(Activity activity, ArrayList<File> files) {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        String type = null;
        for (File file : files) {
            // The authority is the package name plus ".files", which must match the FileProvider
            // declared for the app.
            uris.add(FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", file));
            // A CameraSettings is built only to reuse its extension rules for the MIME type.
            CameraSettings.MediaType kind = new CameraSettings(file).type;
            String fileType = kind == CameraSettings.MediaType.TYPE_PHOTO ? "image/*" : kind == CameraSettings.MediaType.TYPE_MUSIC ? "audio/*" : "video/*";
            type = type == null || type.equals(fileType) ? fileType : "*/*";
        }
        // One file goes out with ACTION_SEND and a single stream extra, several with
        // ACTION_SEND_MULTIPLE and a list.
        Intent intent = new Intent(uris.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
        intent.setType(type);
        if (uris.size() == 1) {
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        // Without the read grant, the receiving app could not open the content URIs.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, null));
    }

    /**
     * Queues a camera file for download from the camera it was listed on (or the only remote
     * camera, for a file not listed yet); true if it was queued now, false when it is already
     * downloaded or queued or no camera holds it.
     */
    public boolean queue(CameraSettings file) {
        CameraBase source;
        synchronized (sources) {
            source = sources.get(file.path);
        }
        if (source == null) {
            // With no recorded source, exactly one connected remote camera is required; a second
            // one leaves the choice open and the file is not queued.
            for (CameraBase camera : CameraBase.getConnectedCameras()) {
                if (camera.type == CameraBase.CameraType.CAMERA_REMOTE) {
                    if (source != null) {
                        return false;
                    }
                    source = camera;
                }
            }
        }
        // Locking the file makes the check and the setting of sizeNow one step, so two callers
        // cannot both queue it.
        synchronized (file) {
            if (source == null || file.getFile().exists() || file.sizeNow != -1) {
                return false;
            }
            // sizeNow starts at what an earlier partial download left, such as 4096 bytes of a
            // 10000-byte file, or 0 when there is no .part file.
            file.sizeNow = file.getTempFile().length();
            file.sizeAll = file.size;
        }
        source.download(file, false, 1, true);
        return true;
    }

    /** Takes a file the app made (e.g. a recorded live stream) in; true if it is new. */
    public synchronized boolean register(CameraSettings file) {
        // Set.add returns false for a path already present, which is what makes the result mean
        // new.
        return localFiles.add(file.getFile().getAbsolutePath());
    }

    /** Makes a downloaded file known to the phone's media store. */
    public void index(File file) {
        synchronized (this) {
            localFiles.add(file.getAbsolutePath());
        }
        // The scan runs asynchronously and no completion callback is given.
        MediaScannerConnection.scanFile(MyApplication.getAppContext(), new String[]{file.getAbsolutePath()}, null, null);
    }

    /** Removes a temporary folder left by a fetch. */
    public void cleanup(File dir) {
        delete(dir);
    }

    /** Sets the order files are listed in; true when it is stored. */
    public boolean setSortMode(FileSortMode mode) {
        return ExtraConfig.putInt("file_sort", mode.ordinal());
    }

    /** Deletes a file or a folder with all it holds; true when nothing of it is left. */
    public boolean delete(File file) {
        // Children are deleted first because File.delete fails on a non-empty folder; listFiles is
        // null for a plain file, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // A file that was already gone counts as deleted.
        return file.delete() || !file.exists();
    }

    /** The bytes a file or a folder with all it holds takes; 0 when it does not exist. */
    public long getSize(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            // listFiles is null both for a plain file and for a missing path, and only a plain
            // file has a size.
            return file.isFile() ? file.length() : 0;
        }
        long size = 0;
        for (File child : children) {
            size += getSize(child);
        }
        return size;
    }
}
