/*
 * Adapts a USB storage device, held as an a_2, to the camera interface by reusing LocalCamera and
 * overriding availability, opening, folder listing and identity. updateDevice points info.usbRoot
 * and info.path at the device root, which listDeviceFiles falls back to when no folder is given.
 * Equality and hash follow the held a_2, so two instances for the same device count as one camera.
 */
package com.zenlavik.fnmulticam.camera.usb;

import com.github.a.a.a_2;
import com.zenlavik.fnmulticam.camera.CameraResult;
import com.zenlavik.fnmulticam.camera.local.LocalCamera;
import com.zenlavik.fnmulticam.media.CameraSettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * A camera attached over USB (OTG) as a mass-storage device: its files are the device's files.
 * It answers as the phone camera does (see LocalCamera) but for opening, closing and its folder;
 * opening it joins the registry, since nothing else registers USB cameras.
 */
public class UsbCamera extends LocalCamera {

    private a_2 device;

    public UsbCamera(a_2 device) {
        // The name is read from the given a_2; the type is set after super, so CAMERA_OTG replaces
        // the type that constructor sets.
        super(device.getName());
        this.type = CameraType.CAMERA_OTG;
        updateDevice(device);
    }

    public a_2 getDevice() {
        return device;
    }

    /** Takes the device as it is enumerated now (the same device, maybe re-attached). */
    public synchronized void updateDevice(a_2 device) {
        this.device = device;
        info.usbRoot = device.getRoot();
        // A device without a root leaves path null.
        info.path = info.usbRoot != null ? info.usbRoot.getAbsolutePath() : null;
    }

    /** Attached: the device still has its root folder. */
    @Override
    public boolean isAvailable() {
        return device != null && device.getRoot() != null;
    }

    /** Opening: the device must be attached; then the camera joins the registry. */
    @Override
    public synchronized CameraResult connect() {
        if (!isAvailable()) {
            return new CameraResult(false, -3);
        }
        // Registration happens only on the first open, since opened stays true until disconnect; a
        // repeated connect just succeeds.
        if (!opened) {
            super.connect();
            addCamera(this, true);
        }
        return new CameraResult(true);
    }

    /** Lists a folder of the device (folder; null: the device's root). */
    @Override
    public CameraResult listDeviceFiles(String path, com.github.a.a.b.e folder, boolean post) {
        // With no folder given the root is listed; a missing root or a non-folder fails with -3.
        com.github.a.a.b.e dir = folder != null ? folder : device.getRoot();
        if (dir == null || !dir.isDirectory()) {
            return new CameraResult(false, -3);
        }
        ArrayList<CameraSettings> files = new ArrayList<CameraSettings>();
        for (com.github.a.a.b.e entry : dir.listFiles()) {
            // Each entry becomes a file record with its full path, its modification time formatted
            // in US locale, and its length; folders are marked as such, and usbFile keeps the
            // entry so delete, copy and thumbnails go through it.
            CameraSettings file = new CameraSettings(entry.getAbsolutePath(),
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(entry.lastModified())), entry.getLength(), false);
            if (entry.isDirectory()) {
                file.type = CameraSettings.MediaType.TYPE_FOLDER;
            }
            file.usbFile = entry;
            files.add(file);
        }
        return new CameraResult(true).withValue(files);
    }

    /** The same device, whatever it is enumerated as. */
    @Override
    public boolean equals(Object object) {
        // Compares the held a_2 objects; hashCode uses the same object, so the two agree in sets
        // and maps.
        return object instanceof UsbCamera && ((UsbCamera) object).device.equals(device);
    }

    @Override
    public int hashCode() {
        return device.hashCode();
    }
}
