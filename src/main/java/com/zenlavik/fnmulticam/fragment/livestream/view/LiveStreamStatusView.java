package com.zenlavik.fnmulticam.fragment.livestream.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The live view's broadcast indicator, handed to a camera's overlay (CameraBase.createUi).
 */
public class LiveStreamStatusView extends TextView {

    public LiveStreamStatusView(Context context) {
        super(context);
    }

    public LiveStreamStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
