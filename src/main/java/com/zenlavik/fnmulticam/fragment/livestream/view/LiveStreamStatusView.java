/*
 * Turns a camera's rtmp_status string into a label that stays hidden while the state is off. Both
 * constructors start hidden, and setStatus alone changes visibility and text.
 */
package com.zenlavik.fnmulticam.fragment.livestream.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.zenlavik.fnmulticam.R;

/**
 * The live view's broadcast indicator, handed to a camera's overlay (CameraBase.createUi): the
 * camera's RTMP broadcast state (its rtmp_status, "on|connect" ...), hidden while it is off.
 */
public class LiveStreamStatusView extends TextView {

    public LiveStreamStatusView(Context context) {
        super(context);
        setVisibility(View.GONE);
    }

    public LiveStreamStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(View.GONE);
    }

    /** Shows the rtmp_status value (null: the camera has none); call on the UI thread. */
    public void setStatus(String rtmpStatus) {
        // A null status counts as off. The value splits at the bar, e.g. "on|connect" gives on and
        // connect, while "on" alone gives just on.
        String[] parts = rtmpStatus == null ? new String[]{"off"} : rtmpStatus.split("\\|");
        // Only the first part decides visibility, so any state word other than off shows the
        // label.
        setVisibility(parts[0].equals("off") ? View.GONE : View.VISIBLE);
        // The second part is the text when present, so "on|connect" shows connect and "on" shows
        // on.
        setText(getContext().getString(R.string.live_broadcast, parts.length > 1 ? parts[1] : parts[0]));
    }
}
