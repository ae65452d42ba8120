package com.zenlavik.download;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * The phone's Wi-Fi, as the SDK sees it: the access point it is joined to is the camera.
 */
public class WifiHelper {

    private static WifiHelper instance;

    private final WifiManager wifiManager;

    private WifiHelper(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public static synchronized WifiHelper getInstance(Context context) {
        if (instance == null)
            instance = new WifiHelper(context);
        return instance;
    }

    /** The joined access point's MAC (BSSID) in upper case, or null when none is known. */
    public String getMac() {
        WifiInfo info = wifiManager.getConnectionInfo();
        String bssid = info == null ? null : info.getBSSID();
        if (bssid == null || bssid.equals("02:00:00:00:00:00") || bssid.equals("00:00:00:00:00:00"))
            return null;
        return bssid.toUpperCase();
    }
}
