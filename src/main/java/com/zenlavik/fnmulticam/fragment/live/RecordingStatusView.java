package com.zenlavik.fnmulticam.fragment.live;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The live view's recording indicator, handed to a camera's overlay (CameraBase.createUi).
 */
public class RecordingStatusView extends TextView {

    public RecordingStatusView(Context context) {
        super(context);
    }

    public RecordingStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
