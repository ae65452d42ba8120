package com.zenlavik.fnmulticam.media;

import android.app.Activity;
import android.media.MediaScannerConnection;

import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.camera.CameraBase;
import com.zenlavik.fnmulticam.setting.ExtraConfig;

import java.io.File;
import java.util.HashSet;

/**
 * The app's media files: listing a folder (local, camera or USB), downloading, sharing and
 * deleting them, the local files the app made, and the order files are listed in.
 */
public class FileManager {

    private static final String PENDING = "pending: Files: browse, preview, download, share and delete";

    /** The orders files can be listed in (the file_sort option value is the ordinal). */
    public enum FileSortMode {
        SORT_NEWEST_FIRST,
        SORT_OLDEST_FIRST
    }

    private static FileManager instance;

    /** Local files the app has made or received (by path). */
    private final HashSet<String> localFiles = new HashSet<String>();

    public static synchronized FileManager getInstance() {
        if (instance == null) {
            instance = new FileManager();
        }
        return instance;
    }

    /** Lists a folder of source (null: the phone) or of a USB device; the answer goes to the screens. */
    public void loadFiles(CameraBase source, String folder, com.github.a.a.b.e device, boolean otg, boolean all, boolean notify) {
        throw new UnsupportedOperationException(PENDING);
    }

    /** Downloads camera files (or shares local ones). */
    public void download(Activity activity, CameraSettings[] files) {
        throw new UnsupportedOperationException(PENDING);
    }

    /** Deletes files of source (null: the phone); the answer goes to the screens. */
    public void delete(CameraBase source, Activity activity, CameraSettings[] files) {
        throw new UnsupportedOperationException(PENDING);
    }

    /** Offers a local file to other apps. */
    public void share(Activity activity, CameraSettings file) {
        throw new UnsupportedOperationException(PENDING);
    }

    /** Queues a camera file for download; true if it was queued now. */
    public boolean queue(CameraSettings file) {
        throw new UnsupportedOperationException(PENDING);
    }

    /** Takes a file the app made (e.g. a recorded live stream) in; true if it is new. */
    public synchronized boolean register(CameraSettings file) {
        return localFiles.add(file.getFile().getAbsolutePath());
    }

    /** Makes a downloaded file known to the phone's media store. */
    public void index(File file) {
        synchronized (this) {
            localFiles.add(file.getAbsolutePath());
        }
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
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete() || !file.exists();
    }

    /** The bytes a file or a folder with all it holds takes; 0 when it does not exist. */
    public long getSize(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.isFile() ? file.length() : 0;
        }
        long size = 0;
        for (File child : children) {
            size += getSize(child);
        }
        return size;
    }
}
