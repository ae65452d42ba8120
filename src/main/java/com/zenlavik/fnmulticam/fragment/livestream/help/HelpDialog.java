package com.zenlavik.fnmulticam.fragment.livestream.help;

import com.zenlavik.fnmulticam.livestream.LiveStream;

/**
 * How to set up a live broadcast for one service.
 */
public class HelpDialog {

    public static void show(LiveStream.LiveStreamType type, boolean isPush) {
        throw new UnsupportedOperationException("pending: Live broadcast to YouTube/Facebook: stream setup and LiveStreamPreviewFragment");
    }
}
