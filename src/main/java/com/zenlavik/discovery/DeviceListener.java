package com.zenlavik.discovery;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A listener for changes to the list of found devices.
 */
public interface DeviceListener {
    /**
     * Called every time the list of devices has changed.
     *
     * @param devices The current devices.
     */
    void onDevicesChanged(ArrayList<HashMap<String, String>> devices);
}
