/*
 * Builds a merged list of cameras from the local camera, saved remote cameras whose Wi-Fi networks
 * are in range, devices reported by network discovery, and USB cameras, and pushes that list to
 * registered ScanListeners. One lazily created instance holds all state. The first addListener
 * starts a Wi-Fi scan loop that runs every 3 seconds and subscribes to discovery, and removing the
 * last listener stops both. Each source passes new objects through unify so that one known
 * instance stands for each camera. updateCameras merges the sources on a background thread and
 * posts a copy to the UI thread only when the list changed. A broadcast receiver set up by
 * register connects or disconnects cameras in the CameraBase registry on Wi-Fi, connectivity and
 * USB events.
 */
package com.zenlavik.fnmulticam.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.zenlavik.discovery.DeviceListener;
import com.zenlavik.discovery.RemoteDiscovery;
import com.zenlavik.download.WifiHelper;
import com.alrivel.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.camera.local.LocalCamera;
import com.zenlavik.fnmulticam.remote.camera.RemoteCameraHandler;
import com.zenlavik.fnmulticam.camera.usb.UsbCamera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class CameraScanner {
    private static CameraScanner instance = null;
    /**
     * Holds the merged scan result and also serves as the lock that startScan, stopScan and
     * updateCameras take while touching scan state.
     */
    private final ArrayList<CameraBase> cameras;
    private List<ScanListener> listeners;
    /**
     * Set only by startScan, to a listener that fans out to every entry in listeners; it is null
     * while no scan runs, which makes updateCameras skip delivery.
     */
    private ScanListener listener = null;
    /**
     * The previous Wi-Fi scan result, and below it the previous discovery result. updateCameras
     * compares against them to remove cameras that left one source and are not held by the other.
     */
    private ArrayList<RemoteCameraHandler> lastWifiCameras = null;
    private ArrayList<RemoteCameraHandler> lastFoundCameras = null;
    /**
     * Every camera ever passed to unify. Nothing here prunes it, and stopScan keeps it, so each
     * camera keeps one instance across scan restarts.
     */
    private ArrayList<CameraBase> knownCameras = null;
    /**
     * Identifies the live scan loop. The loop runs only while this field still holds its own
     * thread, so stopScan ends it by setting the field to null.
     */
    private Thread scanThread = null;
    /**
     * Created once, with its title from string resources, and added to the merged list at each
     * scan start.
     */
    private final CameraBase localCamera = new LocalCamera(MyApplication.getAppContext().getString(R.string.fn_title_camera_local));
    private WifiHelper wifiHelper = null;
    private RemoteDiscovery discovery = null;
    /**
     * Discovery items without an "IP" entry are skipped. Results go in as the third (found) list of
     * updateCameras and replace the previous discovery result wholesale.
     */
    private DeviceListener discoveryListener = new DeviceListener() {
        @Override
        public void onDevicesChanged(ArrayList<HashMap<String, String>> itemList) {
            RemoteCameraHandler camera;
            // Saved cameras are loaded once per callback and searched only by MAC.
            ArrayList<RemoteCameraHandler> savedCameras = RemoteCameraHandler.getSavedCameras();
            ArrayList<RemoteCameraHandler> results = new ArrayList<>();
            Iterator<HashMap<String, String>> it = itemList.iterator();
            while (it.hasNext()) {
                HashMap<String, String> item = it.next();
                String ip = item.get("IP");
                if (ip != null) {
                    String ssid = item.get("SSID");
                    String mac = item.get("MAC");
                    String message = item.get("MSG");
                    RemoteCameraHandler known = null;
                    // Without an SSID, match the device to a saved camera by its MAC address
                    if (ssid == null && mac != null) {
                        Iterator<RemoteCameraHandler> ir = savedCameras.iterator();
                        while (true) {
                            if (ir.hasNext()) {
                                RemoteCameraHandler temp = ir.next();
                                if (temp.mac.equals(mac)) {
                                    // unify returns the shared instance, whose ip is then
                                    // overwritten with the discovered address.
                                    known = (RemoteCameraHandler) CameraScanner.this.unify(temp);
                                    known.ip = ip;
                                    break;
                                }
                            } else {
                                break;
                            }
                        }
                    }
                    if (known != null) {
                        camera = known;
                    } else {
                        // Used for devices that have an SSID or have no saved MAC match; unify
                        // returns a stored equal instance if one exists, otherwise this new one.
                        camera = (RemoteCameraHandler) CameraScanner.this.unify(new RemoteCameraHandler(ssid, mac, ip));
                        // Only devices without an SSID take the MSG value as their name, and only
                        // when it is present.
                        if (ssid == null && message != null) {
                            camera.name = message;
                        }
                    }
                    results.add(camera);
                }
            }
            // Passing null for the first two arguments leaves the local camera and the Wi-Fi side
            // untouched, so only the discovery side is merged.
            CameraScanner.this.updateCameras(null, null, results);
        }
    };
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The Wi-Fi, hotspot and connectivity actions only decide whether the link counts as
            // lost. The USB actions start their own threads and leave lost false.
            String action = intent.getAction();
            boolean lost = false;
            if (action.equals("android.net.wifi.WIFI_STATE_CHANGED")) {
                // Any state other than enabled, including enabling, counts as lost; a missing
                // extra reads as disabled.
                lost = intent.getIntExtra("wifi_state", WifiManager.WIFI_STATE_DISABLED) != WifiManager.WIFI_STATE_ENABLED;
            } else if (action.equals("android.net.wifi.WIFI_AP_STATE_CHANGED")) {
                // The same test for the hotspot: any value other than 13 counts as lost, and a
                // missing extra reads as 14.
                lost = intent.getIntExtra("wifi_state", 14) != 13;
            } else if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                // Any network state other than CONNECTED counts as lost, including CONNECTING.
                lost = ((NetworkInfo) intent.getParcelableExtra("networkInfo")).getState() != NetworkInfo.State.CONNECTED;
            } else {
                // Opens USB cameras that are attached but not in the registry.
                if (action.equals("com.alrivel.otg")) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ArrayList<CameraBase> list = CameraScanner.getInstance().getUsbCameras();
                            Iterator<CameraBase> it = list.iterator();
                            while (it.hasNext()) {
                                CameraBase camera = it.next();
                                // The registry copy is checked with equals against the unified
                                // instances from getUsbCameras.
                                if (camera.isAvailable() && !CameraBase.getConnectedCameras().contains(camera)) {
                                    camera.connect();
                                }
                            }
                        }
                    }).start();
                } else if (action.equals("android.hardware.usb.action.USB_DEVICE_ATTACHED")) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ArrayList<CameraBase> list = CameraScanner.getInstance().getUsbCameras();
                            Iterator<CameraBase> it = list.iterator();
                            while (it.hasNext()) {
                                CameraBase camera = it.next();
                                // A camera is skipped only when it is both available and already
                                // registered; every other listed camera gets connect, whatever its
                                // availability.
                                if (camera.isAvailable() && CameraBase.getConnectedCameras().contains(camera)) {
                                    continue;
                                }
                                camera.connect();
                            }
                        }
                    }).start();
                } else if (action.equals("android.hardware.usb.action.USB_DEVICE_DETACHED")) {
                    // Calls disconnect(true) on registered OTG cameras no longer enumerated.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // getUsbCameras runs on this thread, and the registry copy is compared
                            // against its result with equals.
                            ArrayList<CameraBase> list = CameraScanner.this.getUsbCameras();
                            Iterator<CameraBase> it = CameraBase.getConnectedCameras().iterator();
                            while (it.hasNext()) {
                                CameraBase camera = it.next();
                                // Only OTG cameras are considered, so remote and phone cameras
                                // stay connected.
                                if (camera.type == CameraBase.CameraType.CAMERA_OTG && !list.contains(camera)) {
                                    camera.disconnect(true);
                                }
                            }
                        }
                    }).start();
                }
            }
            // Each remote camera gets its own thread, so one blocking disconnect neither stalls the
            // broadcast thread nor delays the others.
            if (lost) {
                Iterator<CameraBase> it = CameraBase.getConnectedCameras().iterator();
                while (it.hasNext()) {
                    final CameraBase camera = it.next();
                    // Only remote cameras are handled; local and OTG cameras stay registered.
                    if (camera.type == CameraBase.CameraType.CAMERA_REMOTE) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // With warn true, the toast and auto-connect path runs unless
                                // SettingDialog.liveStreamReady is set.
                                camera.onConnectionLost(true, true);
                            }
                        }).start();
                    }
                }
            }
        }
    };

    /**
     * Private, so getInstance is the only way to create it, always with the application context.
     */
    private CameraScanner(Context context) {
        this.cameras = new ArrayList<>();
        this.wifiHelper = WifiHelper.getInstance(context);
        this.discovery = RemoteDiscovery.getInstance(context);
        // Wrapped as a synchronized list because the fan-out listener reads it on the UI thread
        // while addListener and removeListener change it on the caller's thread.
        this.listeners = Collections.synchronizedList(new ArrayList());
        this.lastWifiCameras = new ArrayList<>();
        this.lastFoundCameras = new ArrayList<>();
        this.knownCameras = new ArrayList<>();
    }

    // Returns the already known instance equal to the given camera, refreshing its connection data
    private synchronized CameraBase unify(CameraBase camera) {
        CameraBase result;
        // indexOf uses equals, so a fresh object that describes a known camera finds the stored
        // instance. An unknown camera is stored and returned as it is.
        int pos = this.knownCameras.indexOf(camera);
        if (pos == -1) {
            this.knownCameras.add(camera);
            result = camera;
        } else {
            result = this.knownCameras.get(pos);
            // A camera in the registry keeps its address when a Wi-Fi scan brings none.
            if (result instanceof RemoteCameraHandler) {
                // Example: when a Wi-Fi scan brings a null ip for a connected camera, its stored
                // ip stays. The same null for a camera that is not connected clears its stored ip.
                // Discovery, which always brings an ip, overwrites it.
                if (((RemoteCameraHandler) camera).ip != null || !CameraBase.getConnectedCameras().contains(result)) {
                    ((RemoteCameraHandler) result).ip = ((RemoteCameraHandler) camera).ip;
                }
            } else if (result instanceof UsbCamera) {
                ((UsbCamera) result).updateDevice(((UsbCamera) camera).getDevice());
            }
        }
        return result;
    }

    public static CameraScanner getInstance() {
        CameraScanner cameraScanner;
        // Each call takes the class lock, so two first calls on different threads still create
        // only one instance.
        synchronized (CameraScanner.class) {
            if (instance == null) {
                instance = new CameraScanner(MyApplication.getAppContext());
            }
            cameraScanner = instance;
        }
        return cameraScanner;
    }

    /**
     * Each call runs on a new thread and holds the cameras lock for the whole merge, so merges
     * apply one at a time, though their order is not guaranteed. New cameras are appended only if
     * absent.
     */
    private void updateCameras(final CameraBase camera, final ArrayList<RemoteCameraHandler> wifiCameras, final ArrayList<RemoteCameraHandler> foundCameras) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (CameraScanner.this.cameras) {
                    boolean changed = false;
                    // Added only if absent, so it is not duplicated while scanning continues;
                    // stopScan clears it along with everything else.
                    if (camera != null && !CameraScanner.this.cameras.contains(camera)) {
                        CameraScanner.this.cameras.add(camera);
                        changed = true;
                    }
                    if (wifiCameras != null) {
                        // A working copy: each previous Wi-Fi camera still present is removed from
                        // it, leaving only the newly seen ones.
                        ArrayList<RemoteCameraHandler> list = new ArrayList<>(wifiCameras);
                        Iterator it = CameraScanner.this.lastWifiCameras.iterator();
                        while (it.hasNext()) {
                            RemoteCameraHandler lastWifi = (RemoteCameraHandler) it.next();
                            // Example: the previous scan was [A, B], this scan is [B, C], and
                            // discovery holds B. A is not in the copy and not in discovery, so it
                            // leaves cameras. B is consumed from the copy. C remains to be added
                            // below.
                            if (!list.remove(lastWifi) && !CameraScanner.this.lastFoundCameras.contains(lastWifi) && CameraScanner.this.cameras.remove(lastWifi)) {
                                changed = true;
                            }
                        }
                        if (list.size() > 0) {
                            Iterator<RemoteCameraHandler> addedIt = list.iterator();
                            while (addedIt.hasNext()) {
                                RemoteCameraHandler added = addedIt.next();
                                if (!CameraScanner.this.cameras.contains(added)) {
                                    CameraScanner.this.cameras.add(added);
                                    changed = true;
                                }
                            }
                        }
                        // Stores the caller's full list, not the working copy, so the next call
                        // compares against the whole scan.
                        CameraScanner.this.lastWifiCameras = wifiCameras;
                    }
                    if (foundCameras != null) {
                        Iterator lastIt = CameraScanner.this.lastFoundCameras.iterator();
                        while (lastIt.hasNext()) {
                            RemoteCameraHandler last = (RemoteCameraHandler) lastIt.next();
                            // A camera that discovery no longer reports stays if the latest Wi-Fi
                            // scan still holds it.
                            if (!CameraScanner.this.lastWifiCameras.contains(last) && CameraScanner.this.cameras.remove(last)) {
                                changed = true;
                            }
                        }
                        Iterator foundIt = foundCameras.iterator();
                        while (foundIt.hasNext()) {
                            RemoteCameraHandler found = (RemoteCameraHandler) foundIt.next();
                            if (!CameraScanner.this.cameras.contains(found)) {
                                CameraScanner.this.cameras.add(found);
                                changed = true;
                            }
                        }
                        // Stored by reference, the same as the Wi-Fi list.
                        CameraScanner.this.lastFoundCameras = foundCameras;
                    }
                    if (changed) {
                        // Copied under the lock, so the UI thread receives a snapshot that later
                        // merges cannot change.
                        final ArrayList<CameraBase> cameraList = new ArrayList<>(CameraScanner.this.cameras);
                        MyApplication.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // listener is read when the UI task runs, so if stopScan runs in
                                // between, the update is dropped.
                                if (CameraScanner.this.listener != null) {
                                    CameraScanner.this.listener.onCamerasChanged(cameraList);
                                }
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Called from addListener when the first listener arrives. It sets the fan-out listener,
     * queues the local camera and subscribes to discovery before any Wi-Fi scanning starts.
     */
    private void startScan(ScanListener listener) {
        synchronized (this.cameras) {
            this.listener = listener;
            updateCameras(this.localCamera, null, null);
            this.discovery.addListener(this.discoveryListener);
            // If Wi-Fi is off at this moment, no scan thread is created, and nothing here starts
            // one later.
            if (this.wifiHelper.isEnabled()) {
                // Every 3 seconds, collect saved cameras whose configured networks are in range
                this.scanThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Thread current = Thread.currentThread();
                        // The loop ends when stopScan clears scanThread or a newer thread replaces
                        // it; interrupt only cuts the sleep short.
                        while (CameraScanner.this.scanThread != null && CameraScanner.this.scanThread.equals(current)) {
                            ArrayList<RemoteCameraHandler> results = new ArrayList<>();
                            // If Wi-Fi turns off during the loop, an empty result is still sent,
                            // so updateCameras removes the Wi-Fi cameras that discovery does not
                            // hold.
                            if (CameraScanner.this.wifiHelper.isEnabled()) {
                                CameraScanner.this.wifiHelper.startScan();
                                List<ScanResult> scanResults = CameraScanner.this.wifiHelper.getScanResults();
                                List<WifiConfiguration> configuredNetworks = CameraScanner.this.wifiHelper.getConfiguredNetworks();
                                ArrayList<RemoteCameraHandler> savedCameras = RemoteCameraHandler.getSavedCameras();
                                for (ScanResult scanResult : scanResults) {
                                    // Configured network SSIDs are stored in quotes, so the scan
                                    // SSID is wrapped in quotes before comparing; for example,
                                    // Cam1 becomes "Cam1".
                                    String ssid = "\"" + scanResult.SSID + "\"";
                                    Iterator<WifiConfiguration> it = configuredNetworks.iterator();
                                    while (true) {
                                        if (it.hasNext()) {
                                            WifiConfiguration wc = it.next();
                                            if (ssid.equals(wc.SSID)) {
                                                // The BSSID serves as the MAC. The ip is null, so
                                                // unify keeps the address of a connected camera.
                                                RemoteCameraHandler camera = (RemoteCameraHandler) CameraScanner.this.unify(new RemoteCameraHandler(scanResult.SSID, scanResult.BSSID, null));
                                                // Only saved cameras are reported, and the network
                                                // id is written onto the shared instance.
                                                if (savedCameras.contains(camera)) {
                                                    camera.networkId = wc.networkId;
                                                    results.add(camera);
                                                }
                                                // The first matching configured network ends the
                                                // search for this scan result, whether or not the
                                                // camera is saved.
                                                break;
                                            }
                                        } else {
                                            break;
                                        }
                                    }
                                }
                            }
                            // A null third argument leaves the discovery side untouched.
                            CameraScanner.this.updateCameras(null, results, null);
                            try {
                                // An interrupted sleep is swallowed, and the loop condition then
                                // decides whether to go on.
                                Thread.sleep(3000L);
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                });
                this.scanThread.start();
            }
        }
    }

    /**
     * Clears the merged and previous lists but keeps knownCameras, so a later scan reuses the same
     * instances. The interrupted thread exits at its next loop check.
     */
    private void stopScan() {
        synchronized (this.cameras) {
            this.listener = null;
            this.cameras.clear();
            this.lastWifiCameras.clear();
            this.lastFoundCameras.clear();
            this.discovery.removeListener(this.discoveryListener);
            if (this.scanThread != null) {
                this.scanThread.interrupt();
                this.scanThread = null;
            }
        }
    }

    public synchronized void addListener(final ScanListener listener) {
        if (listener != null && this.listeners.contains(listener)) {
            Log.e("FNCameraScanner", "This listener is registered");
        } else {
            int listenerCount = this.listeners.size();
            this.listeners.add(listener);
            // The scan starts only when the count goes from zero to one. Later listeners get the
            // current list at once instead of waiting for the next change.
            if (listenerCount == 0 && this.listeners.size() != 0) {
                startScan(new ScanListener() {
                    @Override
                    public void onCamerasChanged(ArrayList<CameraBase> cameras) {
                        // size is read again on each pass through the loop.
                        for (int i = 0; i < CameraScanner.this.listeners.size(); i++) {
                            CameraScanner.this.listeners.get(i).onCamerasChanged(cameras);
                        }
                    }
                });
            } else if (listener != null) {
                synchronized (this.cameras) {
                    // When the list is empty nothing is sent, so the new listener hears only of
                    // the next change.
                    if (this.cameras.size() != 0) {
                        final ArrayList<CameraBase> cameraList = new ArrayList<>(this.cameras);
                        MyApplication.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onCamerasChanged(cameraList);
                            }
                        });
                    }
                }
            }
        }
    }

    public void register() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        intentFilter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        // The USB actions are added only when AppConfig.isOtg is set.
        if (AppConfig.isOtg) {
            intentFilter.addAction("com.alrivel.otg");
            intentFilter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
            intentFilter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
        }
        try {
            // An IllegalArgumentException from registration is printed and otherwise ignored.
            MyApplication.getAppContext().registerReceiver(this.receiver, intentFilter);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public synchronized void removeListener(ScanListener listener) {
        int listenerCount = this.listeners.size();
        if (!this.listeners.remove(listener)) {
            Log.e("FNCameraScanner", "This listener is not registered");
        } else if (listenerCount != 0 && this.listeners.size() == 0) {
            stopScan();
        }
    }

    public void unregister() {
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered; that case is printed and ignored.
            MyApplication.getAppContext().unregisterReceiver(this.receiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public CameraBase getLocalCamera() {
        return this.localCamera;
    }

    public CameraBase getCurrentWifiCamera() {
        String ssid = this.wifiHelper.getSsid();
        String mac = this.wifiHelper.getMac();
        String ip = this.wifiHelper.getIp();
        // Returns null when any of the three values is missing or the SSID equals either rejected
        // string.
        if (mac != null && ssid != null && ip != null && !ssid.equals("<unknown ssid>") && !ssid.equals("0x")) {
            RemoteCameraHandler camera = new RemoteCameraHandler(ssid, mac, ip);
            // The ip here is not null, so unify copies it onto the stored instance.
            return unify(camera);
        }
        return null;
    }

    public ArrayList<CameraBase> getUsbCameras() {
        ArrayList<CameraBase> cameras = new ArrayList<>();
        for (com.github.a.a.a_2 device : com.github.a.a.a_2.a(MyApplication.getAppContext())) {
            // Each returned item is wrapped in a UsbCamera and unified, so a known camera keeps
            // its instance and has its device refreshed.
            cameras.add(unify(new UsbCamera(device)));
        }
        return cameras;
    }
}
