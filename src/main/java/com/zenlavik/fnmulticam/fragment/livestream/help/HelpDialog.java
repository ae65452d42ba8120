/*
 * Shows a one-button information dialog whose title and help text are chosen by the service type:
 * the YouTube strings for YOUTUBE_LIVE and the Facebook strings for every other type.
 */
package com.zenlavik.fnmulticam.fragment.livestream.help;

import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.livestream.LiveStream;
import com.zenlavik.fnmulticam.widget.DialogBuilder;

/**
 * How to set up a live broadcast for one service.
 */
public class HelpDialog {

    /** isPush: shown over a screen that was pushed onto the back stack (a dialog either way). */
    public static void show(LiveStream.LiveStreamType type, boolean isPush) {
        MainActivity activity = MainActivity.instance;
        boolean youtube = type == LiveStream.LiveStreamType.YOUTUBE_LIVE;
        // The OK button is given no listener, so it triggers no action of its own.
        new DialogBuilder(activity)
                .setTitle(youtube ? R.string.live_stream_youtube : R.string.live_stream_facebook)
                .setMessage(youtube ? R.string.live_stream_help_youtube : R.string.live_stream_help_facebook)
                .setNeutralButton(activity.getString(R.string.fn_live_stream_dialog_ok), null, true)
                .show();
    }
}
