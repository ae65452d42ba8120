/*
 * Holds one camera's reported identity, its folder and its settings. The fields are public and
 * filled by the code that opens the camera. reset clears the connection-specific part and keeps
 * the folder.
 */
package com.zenlavik.fnmulticam.camera;

import com.zenlavik.fnmulticam.setting.CameraCommand;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a camera reported about itself when it was opened, and its settings by name.
 */
public class CameraInfo {

    public String chip;
    public String appType;
    public String apiVersion;
    public String firmwareVersion;
    public String sdkVersion;
    public String model;
    public String brand;
    /** The camera's root folder: the folder browsed for its files (an OTG camera's mount path). */
    public String path;
    /**
     * The mark of a secondary file's name, e.g. "_s" for "clip001_s.mp4"; null when the camera
     * has none (no name then contains "null.").
     */
    public String secPostfix;
    public String serialNumber;
    /** An OTG camera's root folder handle. */
    public com.github.a.a.b.e usbRoot;
    /** The camera's settings, by name, in the order the camera reported them. */
    public final Map<String, CameraCommand> settings = new LinkedHashMap<>();

    /**
     * Forgets the opened camera: its identity (chip, which also stops the auto-reconnect) and its
     * settings. The folder (path, usbRoot) stays, it belongs to the device, not the connection.
     */
    public void reset() {
        chip = null;
        appType = null;
        apiVersion = null;
        firmwareVersion = null;
        sdkVersion = null;
        model = null;
        brand = null;
        serialNumber = null;
        secPostfix = null;
        // The map is final and cleared in place, so any reference to it held elsewhere sees it
        // empty.
        settings.clear();
    }
}
