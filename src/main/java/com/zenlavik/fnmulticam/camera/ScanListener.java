/*
 * Callback through which CameraScanner delivers each changed camera list.
 */
package com.zenlavik.fnmulticam.camera;

import java.util.ArrayList;

public interface ScanListener {
    void onCamerasChanged(ArrayList<CameraBase> cameras);
}
