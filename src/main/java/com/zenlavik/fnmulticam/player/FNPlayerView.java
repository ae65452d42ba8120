package com.zenlavik.fnmulticam.player;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The view that plays a camera's live (RTSP) picture inside its overlay.
 */
public class FNPlayerView extends FrameLayout {

    /** Told when the player has finished what it was playing. */
    public interface PlayerCallback {
        void onFinished();
    }

    public FNPlayerView(Context context) {
        super(context);
    }
}
