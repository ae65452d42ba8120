/*
 * Wraps WifiManager and ConnectivityManager in one process-wide instance built from the
 * application context. The getters read the joined access point: its BSSID, its gateway address
 * and its SSID. scan reads the kernel's ARP table to list neighbours. The remaining methods pass
 * straight through to WifiManager, apart from connect, which builds a configuration, adds it and
 * joins it.
 */
package com.zenlavik.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;

/**
 * The phone's Wi-Fi, as the SDK sees it: the access point it is joined to is the camera.
 */
public class WifiHelper {

    /**
     * Created by the first getInstance call; contexts passed to later calls are ignored.
     */
    private static WifiHelper instance;

    private final WifiManager wifiManager;
    private final ConnectivityManager connectivityManager;

    private WifiHelper(Context context) {
        // The application context is used so the shared instance does not keep an activity alive.
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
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
        // Null and these two fixed values are treated as no MAC. Upper-casing makes the result
        // comparable with the MACs scan returns, which are upper-cased too.
        if (bssid == null || bssid.equals("02:00:00:00:00:00") || bssid.equals("00:00:00:00:00:00"))
            return null;
        return bssid.toUpperCase();
    }

    /** Whether the phone is joined to a Wi-Fi network (the camera's access point). */
    public boolean isConnected() {
        NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // This is true on any joined Wi-Fi network, not only a camera's.
        return info != null && info.isConnected();
    }

    /** The joined access point's address (the gateway of the DHCP lease), or null when none is known. */
    public String getIp() {
        DhcpInfo dhcp = wifiManager.getDhcpInfo();
        // A gateway of 0 means there is no lease to read.
        if (dhcp == null || dhcp.gateway == 0)
            return null;
        // The address is held in network byte order, so its lowest byte is the first part.
        int gateway = dhcp.gateway;
        return (gateway & 0xff) + "." + ((gateway >> 8) & 0xff) + "." + ((gateway >> 16) & 0xff) + "." + ((gateway >>> 24) & 0xff);
    }

    /** The joined network's SSID without the quotes Android puts around it, or null. */
    public String getSsid() {
        WifiInfo info = wifiManager.getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        // The length check keeps a lone quote from being cut. "\"Cam\"" becomes "Cam", and an
        // unquoted SSID is returned unchanged.
        if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\""))
            return ssid.substring(1, ssid.length() - 1);
        return ssid;
    }

    /** Whether the phone's own hotspot is on, so the cameras are its clients. */
    public boolean isHotspotActive() {
        return wifiManager.isWifiApEnabled();
    }

    /**
     * The neighbours (on a hotspot: its clients) from the kernel's ARP table, IP to upper-case MAC.
     * With probe, only those that answer within timeoutMs are kept.
     */
    public HashMap<String, String> scan(boolean probe, int timeoutMs) {
        HashMap<String, String> macByIp = new HashMap<String, String>();
        try (BufferedReader in = new BufferedReader(new FileReader("/proc/net/arp"))) {
            // Skips the table's header row.
            in.readLine();
            String line;
            while ((line = in.readLine()) != null) {
                // IP address, HW type, Flags, HW address, Mask, Device; flag 0x2 is a complete entry
                String[] cols = line.trim().split("\\s+");
                if (cols.length < 4 || !cols[2].equals("0x2") || cols[3].equals("00:00:00:00:00:00"))
                    continue;
                // isReachable blocks, so with probe the scan can take up to timeoutMs per entry
                // (five entries at 1000 ms, up to 5 s). It should not run on the main thread.
                if (!probe || InetAddress.getByName(cols[0]).isReachable(timeoutMs))
                    macByIp.put(cols[0], cols[3].toUpperCase());
            }
        } catch (IOException e) {
            // On a read failure, the entries collected so far are still returned.
            Logger.debug("WifiHelper", "scan: " + e);
        }
        return macByIp;
    }

    public boolean isEnabled() {
        return wifiManager.isWifiEnabled();
    }

    public boolean startScan() {
        return wifiManager.startScan();
    }

    public List<ScanResult> getScanResults() {
        return wifiManager.getScanResults();
    }

    public List<WifiConfiguration> getConfiguredNetworks() {
        return wifiManager.getConfiguredNetworks();
    }

    public WifiManager getWifiManager() {
        return wifiManager;
    }

    public boolean setWifiEnabled(boolean enabled) {
        return wifiManager.setWifiEnabled(enabled);
    }

    /** The phone's hotspot settings, null when the phone keeps none. */
    public WifiConfiguration getWifiApConfiguration() {
        return wifiManager.getWifiApConfiguration();
    }

    /** Starts the phone's hotspot with the given settings, or stops it. */
    public boolean setWifiApEnabled(WifiConfiguration configuration, boolean enabled) {
        // configuration is used only when enabling.
        return enabled ? wifiManager.startSoftAp(configuration) : wifiManager.stopSoftAp();
    }

    /**
     * Joins a network: security 0 is an open network, any other a WPA network with the password.
     * Returns the network id, or -1 when the network could not be added.
     */
    public int connect(String ssid, String password, int security) {
        WifiConfiguration configuration = new WifiConfiguration();
        // The SSID and key are wrapped in quotes to mark them as plain text. For a non-zero
        // security only the pre-shared key is set, and key management is left at its default.
        configuration.SSID = "\"" + ssid + "\"";
        if (security == 0)
            configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        else
            configuration.preSharedKey = "\"" + password + "\"";
        int netId = wifiManager.addNetwork(configuration);
        // Only a network that was added is joined, and the caller gets the id, not the result of
        // the join.
        if (netId != -1)
            connectToNetwork(netId);
        return netId;
    }

    /** Joins a network the phone already knows. */
    public boolean connectToNetwork(int netId) {
        // Passing true to enableNetwork disables the other networks; reconnect runs only if
        // enabling succeeded.
        return wifiManager.enableNetwork(netId, true) && wifiManager.reconnect();
    }
}
