/*
 * Makes thumbnails of camera files from the phone's copies. load() records the path in a shared
 * set, runs make() on a new thread, and reports to the callback only if the path is still in the
 * set, so cancel() silences a pending job by removing it. make() decodes a downsampled photo or
 * one video frame, crops and scales it to w x h, and compresses it into the output file. The set
 * is guarded by the loader's monitor, and the callback runs on the worker thread.
 */
package com.zenlavik.fnmulticam.remote.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;

import com.zenlavik.discovery.DiscoveryFacade;
import com.zenlavik.fnmulticam.media.CameraSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Makes a thumbnail on the phone from a camera file when the camera can not serve one, and tells
 * its callback when it is done.
 */
public class ThumbnailLoader {

    public interface Callback {
        /**
         * ok tells whether out was written. On success sizeNow and sizeAll are both out's length;
         * on failure they are 0 and -1.
         */
        void onLoaded(boolean ok, Object source, File file, String srcPath, long sizeNow, long sizeAll, HashMap fileInfo);
    }

    private final DiscoveryFacade connection;
    /**
     * Source paths with a job running, one entry per path. Two loads of the same path share an
     * entry: the first job to finish removes it, and the second then stays silent.
     */
    private final HashSet<String> loading = new HashSet<String>();
    private Callback callback;

    public ThumbnailLoader(DiscoveryFacade connection) {
        this.connection = connection;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /** Drops the thumbnail asked for path, if one is being made; its callback is not told. */
    public synchronized void cancel(String path) {
        loading.remove(path);
    }

    /**
     * Makes a w x h thumbnail of the camera file srcPath into out, in format at quality, on a
     * worker thread, from the phone's copy of the file (source, a CameraSettings); without a copy
     * the callback hears of a failure. The callback gets the file's details back as fileInfo.
     */
    public void load(final Object source, final File out, final String srcPath, final CameraSettings.MediaType type, final int w, final int h,
                     final Bitmap.CompressFormat format, final int quality) {
        synchronized (this) {
            // Added before the thread starts, so a cancel() called right after load() already
            // finds the entry.
            loading.add(srcPath);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                CameraSettings file = source instanceof CameraSettings ? (CameraSettings) source : null;
                boolean ok = file != null && file.getFile().exists() && make(file.getFile(), type, out, w, h, format, quality);
                HashMap<String, String> fileInfo = new HashMap<String, String>();
                if (file != null) {
                    fileInfo.put("resolution", file.resolution);
                    fileInfo.put("duration", String.valueOf(file.duration));
                    fileInfo.put("fps", String.valueOf(file.fps));
                    fileInfo.put("download_play", file.downloadPlay);
                }
                synchronized (ThumbnailLoader.this) {
                    // A false remove means cancel() or an earlier job for the same path took the
                    // entry; the thumbnail file may still have been written by make() above.
                    if (!loading.remove(srcPath) || callback == null) {
                        return;
                    }
                }
                callback.onLoaded(ok, source, out, srcPath, ok ? out.length() : 0, ok ? out.length() : -1, fileInfo);
            }
        }).start();
    }

    /** Writes a w x h thumbnail of the photo or video media into out; false when none can be made. */
    public static boolean make(File media, CameraSettings.MediaType type, File out, int w, int h, Bitmap.CompressFormat format, int quality) {
        Bitmap frame = null;
        if (type == CameraSettings.MediaType.TYPE_PHOTO) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(media.getAbsolutePath(), options);
            // The first pass read only the image size. For example, a 4000x3000 photo wanted at
            // 320x240 gives min(12, 12) = 12, and a photo smaller than the target gives 1, so
            // decoding never upscales.
            options.inSampleSize = Math.max(1, Math.min(options.outWidth / w, options.outHeight / h));
            options.inJustDecodeBounds = false;
            frame = BitmapFactory.decodeFile(media.getAbsolutePath(), options);
        } else if (type == CameraSettings.MediaType.TYPE_VIDEO) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(media.getAbsolutePath());
                frame = retriever.getFrameAtTime();
            } catch (RuntimeException e) {
                // A file the retriever can not open gives no frame, so make() returns false.
                frame = null;
            } finally {
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
        }
        // Also false for a type that is neither photo nor video, or when out's folder is missing
        // and can not be made.
        if (frame == null || !(out.getParentFile().isDirectory() || out.getParentFile().mkdirs())) {
            return false;
        }
        try (OutputStream stream = new FileOutputStream(out)) {
            // extractThumbnail centre-crops and scales the frame to exactly w x h before it is
            // compressed.
            return ThumbnailUtils.extractThumbnail(frame, w, h).compress(format, quality, stream);
        } catch (Exception e) {
            return false;
        }
    }
}
