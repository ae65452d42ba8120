package com.zenlavik.fnmulticam.fragment.tracking;

import android.app.Application;
import android.content.Context;

import com.zenlavik.fnmulticam.camera.CameraBase;

/**
 * Opens the analysis (GPS tracking) screen on a folder of recordings.
 */
public class FragmentLauncher {

    public static void launch(Context context, Application application, String folderPath, CameraBase source, boolean isPush) {
        throw new UnsupportedOperationException("pending: GPS tracks: the five MP4 GPS parsers, the map mode and the analysis screen");
    }
}
