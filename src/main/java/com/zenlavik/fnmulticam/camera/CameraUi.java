/*
 * Base frame for a camera's on-screen view; subclasses supply the content, and only the plain
 * context constructor is offered.
 */
package com.zenlavik.fnmulticam.camera;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The view a camera shows its live picture and status in (see CameraBase.createUi).
 */
public abstract class CameraUi extends FrameLayout {

    public CameraUi(Context context) {
        super(context);
    }
}
