package com.zenlavik.fnmulticam.remote.camera;

import android.graphics.Bitmap;

import com.zenlavik.discovery.DiscoveryFacade;
import com.zenlavik.fnmulticam.media.CameraSettings;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Makes a thumbnail on the phone from a camera file when the camera can not serve one, and tells
 * its callback when it is done.
 */
public class ThumbnailLoader {

    public interface Callback {
        void onLoaded(boolean ok, Object source, File file, String srcPath, long sizeNow, long sizeAll, HashMap fileInfo);
    }

    private final DiscoveryFacade connection;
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

    /** Makes a w x h thumbnail of the camera file srcPath into out, in format at quality. */
    public void load(Object source, File out, String srcPath, CameraSettings.MediaType type, int w, int h,
                     Bitmap.CompressFormat format, int quality) {
        throw new UnsupportedOperationException("pending: Files: browse, preview, download, share and delete");
    }
}
