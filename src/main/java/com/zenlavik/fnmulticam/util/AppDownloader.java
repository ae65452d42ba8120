package com.zenlavik.fnmulticam.util;

import android.app.Activity;

/**
 * Downloads an app release and hands it to the system installer.
 */
public class AppDownloader {

    public static void download(Activity activity, String url) {
        throw new UnsupportedOperationException("pending: Firmware list and app update");
    }
}
