package com.zenlavik.discovery;

/**
 * A device identified by its MAC address and UID.
 */
public class DeviceKey {
    public final String mac;
    public final String uid;

    public DeviceKey(String mac, String uid) {
        if (mac == null) {
            throw new IllegalArgumentException("mac == null");
        }
        if (uid == null) {
            throw new IllegalArgumentException("uid == null");
        }
        // Upper-cased here so callers may pass either case; the UID is kept as given.
        this.mac = mac.toUpperCase();
        this.uid = uid;
    }
}
