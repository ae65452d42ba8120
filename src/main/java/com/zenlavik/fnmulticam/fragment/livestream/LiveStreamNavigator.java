package com.zenlavik.fnmulticam.fragment.livestream;

import com.zenlavik.fnmulticam.camera.CameraBase;

/**
 * Leads through the live-broadcast screens; opened while one of them is shown.
 */
public class LiveStreamNavigator {

    public enum LiveStreamScreen {
        SETTING_LIVE
    }

    public static boolean opened;

    public static void navigate(LiveStreamScreen screen, CameraBase camera, boolean isPush) {
        throw new UnsupportedOperationException("pending: Live broadcast to YouTube/Facebook: stream setup and LiveStreamPreviewFragment");
    }
}
