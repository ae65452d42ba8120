/*
 * Plain holder the connection list is built from; which fields are set depends on the constructor
 * used.
 */
package com.zenlavik.fnmulticam.fragment.connection;

import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.camera.CameraBase;

/**
 * One row of the connection screen: a section header, or a camera that is connected or only
 * found.
 */
public class ConnectionItem {

    public enum ConnectionType {TYPE_CONNECTED, TYPE_FOUND}

    public boolean isHeader;
    public String title;
    public CameraBase camera;
    public ConnectionType type;
    /** Background resource of a camera row. */
    public int background;

    /** A header row. */
    public ConnectionItem(String title) {
        // A header leaves camera and type null and background 0.
        this.isHeader = true;
        this.title = title;
    }

    /** A camera row. */
    public ConnectionItem(CameraBase camera, ConnectionType type) {
        this.camera = camera;
        this.type = type;
        // The row color is chosen here from the type, so the adapter only needs to read
        // background.
        this.background = type == ConnectionType.TYPE_CONNECTED ? R.color.screens_row_connected_bg : R.color.screens_row_found_bg;
    }
}
