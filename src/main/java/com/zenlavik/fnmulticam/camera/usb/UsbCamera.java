package com.zenlavik.fnmulticam.camera.usb;

import com.github.a.a.a_2;
import com.zenlavik.fnmulticam.camera.CameraResult;
import com.zenlavik.fnmulticam.camera.local.LocalCamera;

/**
 * A camera attached over USB (OTG) as a mass-storage device: its files are the device's files.
 * It answers as the phone camera does (see LocalCamera) but for opening, closing and its folder;
 * opening it joins the registry, since nothing else registers USB cameras.
 */
public class UsbCamera extends LocalCamera {

    private a_2 device;

    public UsbCamera(a_2 device) {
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
        info.cacheInfo = device.getRoot();
        info.path = info.cacheInfo != null ? info.cacheInfo.getAbsolutePath() : null;
    }

    /** Attached: the device still has its root folder. */
    @Override
    public boolean isConnected() {
        return device != null && device.getRoot() != null;
    }

    /** Opening: the device must be attached; then the camera joins the registry. */
    @Override
    public synchronized CameraResult disconnect() {
        if (!isConnected()) {
            return new CameraResult(false, -3);
        }
        if (!opened) {
            super.disconnect();
            addCamera(this, true);
        }
        return new CameraResult(true);
    }

    /** Lists a folder of the device. */
    @Override
    public CameraResult requestWithTarget(String name, com.github.a.a.b.e target, boolean post) {
        throw new UnsupportedOperationException(FILES);
    }

    /** The same device, whatever it is enumerated as. */
    @Override
    public boolean equals(Object object) {
        return object instanceof UsbCamera && ((UsbCamera) object).device.equals(device);
    }

    @Override
    public int hashCode() {
        return device.hashCode();
    }
}
