/*
 * Keeps one process-wide list of nearby devices, each a string map keyed by IP, merged from three
 * sources: the phone's own Wi-Fi state and neighbour scan, Bonjour announcements, and a UID engine
 * that maps configured UIDs to IPs. Registering the first listener starts the engine and a worker
 * thread that runs rounds. Each round drops entries not seen in the previous round, pushes or
 * refreshes the UIDs, starts the Wi-Fi and Bonjour sources and waits for those still running.
 * Changes are merged under the device list's lock and published as snapshots on the main thread.
 * Removing the last listener clears the list and ends the loop.
 */
package com.zenlavik.discovery;

import android.content.Context;
import android.util.Log;

import com.zenlavik.connection.ConnectionManager;
import com.zenlavik.connection.DiscoveryBase;
import com.zenlavik.connection.Job;
import com.zenlavik.connection.ResultCallback;
import com.zenlavik.connection.impl.BonjourDiscovery;
import com.zenlavik.connection.impl.P2PProxyManager;
import com.zenlavik.download.WifiHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * RemoteDiscovery
 *  Finds devices by combining Wi-Fi neighbour scans, OTUS Bonjour announcements
 *  and UID lookups, and reports the merged device list
 *  (ArrayList of HashMap with keys such as "IP", "MAC", "UID", "SSID", "MSG", "TYPE")
 *  to the registered listeners.
 */
public class RemoteDiscovery {
    /**
     * Created lazily under the class lock in getInstance and never reset, so the application
     * context from the first call is kept for the process.
     */
    private static RemoteDiscovery instance;
    /**
     * Also the monitor for worker, pendingDevices and macByIp in mergeDevices, setMacMap, the scan
     * loop and stopAll, for each round's source tags and latch, and for uidToMac.
     */
    private final ArrayList<HashMap<String, String>> devices = new ArrayList<HashMap<String,String>>();
    /**
     * The fan-out listener given to startScanLoop, read on the main thread by the posted
     * runnables; stopAll does not clear it, so a snapshot posted before a stop can still be
     * delivered.
     */
    private DeviceListener listener;
    private Context appContext;
    /**
     * Identity of the current scan loop; loops and merges compare against it, so setting it to
     * null or to a newer thread leaves older loops and their sources without effect.
     */
    private Thread worker;
    /**
     * Passed as the interval argument to wifiInfo.scan and BonjourDiscovery.start, and used as the
     * sleep when a round has no source left to wait for.
     */
    private int intervalMs = 1000;
    private WifiHelper wifiInfo;
    /** MAC addresses by IP from the last Wi-Fi scan. */
    private HashMap<String, String> macByIp;
    /**
     * A synchronized list, because the fan-out listener iterates it on the main thread while
     * addListener and removeListener change it.
     */
    private List<DeviceListener> listeners;
    /** Entries seen during the current scan round. */
    private ArrayList<HashMap<String, String>> pendingDevices;
    /** Rounds left until the UIDs are pushed again. */
    private int pollCountdown;
    /**
     * Configured targets, UID to upper-case MAC as built by DeviceKey; the keys are what the
     * engine searches for and the values supply the MAC of each UID result.
     */
    private HashMap<String, String> uidToMac;
    /**
     * Own MAC, IP and SSID from the previous Wi-Fi round; a change in any of them clears the whole
     * device list before the new own entry is merged.
     */
    private String lastMac;
    private String lastIp;
    private String lastSsid;
    /**
     * Set once by startEngine and then kept; stop cancels it but does not null it, so later
     * pushUids and rescan calls still reach it.
     */
    private Job discoveryEngine;
    /**
     * The Bonjour scan started in the latest round; each round overwrites it, and stopAll cancels
     * the one held at that moment.
     */
    private DiscoveryBase otusScan;
    private DiscoveryBase primaryScan;
    private DiscoveryBase secondaryScan;

    /**
     * Instantiates a new remote discovery.
     *
     * @param context The context
     */
    private RemoteDiscovery(Context context) {
        appContext = context;
        listeners = Collections.synchronizedList(new ArrayList<DeviceListener>());
        wifiInfo = WifiHelper.getInstance(context);
        pendingDevices = new ArrayList<HashMap<String, String>>();
        uidToMac = new HashMap<String, String>();
    }

    /**
     * Gets the single instance of RemoteDiscovery.
     *
     * @param context The context
     * @return single instance of RemoteDiscovery
     */
    public static RemoteDiscovery getInstance(Context context) {
        // The class lock makes the null check and the construction one step, so concurrent first
        // calls still build a single instance.
        synchronized (RemoteDiscovery.class) {
            if (instance == null) {
                // The application context is stored rather than the caller's, so the singleton
                // does not keep an activity or other short-lived context alive.
                instance = new RemoteDiscovery(context.getApplicationContext());
            }
            return instance;
        }
    }

    /**
     * Merges the given entries into the device list, matching by IP or MAC,
     * and notifies the listener when something changed.
     *
     * @param expected The worker thread that must still be running, or null for any
     * @param discovered The entries to merge
     * @param seen Whether to also record the entries as seen in this round
     */
    private void mergeDevices(Thread expected, ArrayList<HashMap<String, String>> discovered, boolean seen) {
        // Holds the list lock for the whole merge, so merges from the engine, the Wi-Fi thread and
        // Bonjour callbacks never interleave; the lock is reentrant, so setMacMap and the round
        // setup can call in while holding it.
        synchronized (devices) {
            // Drops results once the loop has stopped (worker null) or when they come from an
            // older loop's sources; a null expected, as the engine passes, accepts whichever loop
            // is running.
            if (worker == null || (expected != null && !worker.equals(expected))) {
                return;
            }
            // Recorded for the next removeStale before matching, so a reported IP counts as seen
            // even when the entry merges into an existing one.
            if (seen)
                pendingDevices.addAll(discovered);
            boolean changed = false;
            for (HashMap<String,String> found : discovered) {
                String foundIp = found.get("IP");
                boolean matched = false;
                Iterator<HashMap<String, String>> knownIt = devices.iterator();
                while(knownIt.hasNext()) {
                    HashMap<String, String> known = knownIt.next();
                    boolean foundHasUid = false;
                    boolean isSameMac = false;
                    // Matching by MAC is tried only when the IPs differ and either side carries a
                    // UID; two plain scan entries with different IPs and equal MACs stay separate.
                    if (known.get("IP").equals(foundIp) == false){
                        if (found.get("UID") != null) {
                            foundHasUid = true;
                        }
                        if (foundHasUid || known.get("UID") != null) {
                            String foundMac = found.get("MAC");
                            if (foundMac != null) {
                                String knownMac = known.get("MAC");
                                if (knownMac != null && foundMac.equals(knownMac)) {
                                    isSameMac = true;
                                }
                            }
                        }
                    }
                    if (known.get("IP").equals(foundIp) || isSameMac) {
                        // Copies found's keys over the known entry; keys the found entry lacks are
                        // left in place, so an entry only gains or updates fields and never loses
                        // one.
                        for (Map.Entry<String, String> foundEntry : found.entrySet()) {
                            String foundKey = foundEntry.getKey();
                            String foundValue = foundEntry.getValue();
                            String knownValue = known.get(foundKey);
                            if (foundHasUid && foundKey.equals("IP")) {
                                continue; // keep previous IP
                            }
                            if (knownValue != null && foundValue.equals(knownValue)) {
                                continue; // same value
                            }
                            known.put(foundKey, foundValue);
                            changed = true;
                        }
                        // An entry still without a MAC takes one from the last neighbour scan,
                        // looked up by its IP.
                        if (known.containsKey("MAC") == false && macByIp != null) {
                            String mac = macByIp.get(known.get("IP"));
                            if (mac != null) {
                                known.put("MAC", mac);
                                changed = true;
                            }
                        }
                        matched = true;
                        // Only the first matching known entry is updated; later entries with the
                        // same IP or MAC are left as they are.
                        break;
                    }
                }
                if (!matched) {
                    if (found.containsKey("MAC") == false && macByIp != null) {
                        String mac = macByIp.get(found.get("IP"));
                        if (mac != null) {
                            found.put("MAC", mac);
                        }
                    }
                    // The found map itself is stored, not a copy, so the caller's map becomes part
                    // of the list.
                    devices.add(found);
                    changed = true;
                }
            }
            if (changed) {
                // A shallow copy: listeners get their own list but share the entry maps, which
                // later merges may still change.
                final ArrayList<HashMap<String, String>> snapshot = new ArrayList<HashMap<String, String>>(devices);
                ConnectionManager.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        // The field is read when the runnable runs on the main thread, not when it
                        // is posted.
                        if (listener != null)
                            listener.onDevicesChanged(snapshot);
                    }
                });
            }
        }
    }

    /**
     * Sets the mac map.
     *
     * @param expectedThread The expected thread
     * @param macByIp The MAC addresses by IP
     */
    private void setMacMap(Thread expectedThread, HashMap<String, String> macByIp) {
        synchronized (this.devices) {
            this.macByIp = macByIp;
            // Merging the list into itself adds nothing, since each entry matches itself or an
            // earlier entry with its IP; it mainly fills missing MACs from the new map, and seen
            // is false so nothing counts as seen this round.
            mergeDevices(expectedThread, this.devices, false);
        }
    }

    /**
     * Removes the devices whose IP does not appear in the given list.
     *
     * @param pending The entries seen in the last round
     */
    private void removeStale(ArrayList<HashMap<String, String>> pending) {
        boolean changed = false;
        for (int i = 0; i < devices.size(); i++) {
            String ip = devices.get(i).get("IP");
            boolean isStale = true;
            for (HashMap<String, String> item : pending) {
                if (ip.equals(item.get("IP"))) {
                    isStale = false;
                    break;
                }
            }
            if (isStale) {
                devices.remove(i);
                // Steps back so the entry that moved into slot i is checked next.
                i--;
                changed = true;
            }
        }
        if (changed) {
            final ArrayList<HashMap<String, String>> snapshot = new ArrayList<HashMap<String, String>>(devices);
            // Notifies with a shallow snapshot like mergeDevices, but through
            // ConnectionManager.runOnMain.
            ConnectionManager.runOnMain(new Runnable() {
                @Override
                public void run() {
                    if (listener != null)
                        listener.onDevicesChanged(snapshot);
                }
            });
        }
    }

    /**
     * Hands the UIDs of all configured targets to the discovery engine.
     */
    private void pushUids() {
        // Sends the full current UID set each time, an empty array once the targets are cleared;
        // both callers hold the list lock, which guards uidToMac.
        if (discoveryEngine != null) {
            String[] uids = uidToMac.keySet().toArray(new String[uidToMac.size()]);
            discoveryEngine.execute(uids);
        }
    }

    /**
     * Starts the background scan loop (UID lookup, Wi-Fi, OTUS Bonjour).
     *
     * @param listener The DeviceListener
     */
    private void startScanLoop(DeviceListener listener) {
        // Called only from addListener when the first listener arrives; it replaces worker, so a
        // loop still running from before sees the change and ends after its current wait.
        synchronized (devices) {
            this.listener = listener;
            worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Captured so merges from this round's sources are ignored once this loop is
                    // no longer the current worker.
                    final Thread expectedThread = Thread.currentThread();
                    // Starting at 0 makes the first round push the UIDs, then every tenth round
                    // pushes: round 1 pushes and leaves 9, rounds 2 to 10 refresh, round 11 pushes
                    // again.
                    pollCountdown = 0;
                    while (worker != null && worker.equals(expectedThread)) {
                        // An array so the source callbacks can see a latch that is created after
                        // they start; they check it for null before counting down.
                        final CountDownLatch[] latch = new CountDownLatch[1];
                        // Tags of sources still running this round; the latch is sized from it, so
                        // only sources not yet finished are waited for.
                        final ArrayList<String> runningSources = new ArrayList<String>();
                        synchronized (devices) {
                            // Drops entries whose IP no source reported during the previous round,
                            // then starts a fresh record for this round.
                            removeStale(pendingDevices);
                            pendingDevices.clear();
                            if (pollCountdown == 0) {
                                pushUids();
                                pollCountdown = 10;
                            } else {
                                rescan();
                            }
                            pollCountdown--;
                            runningSources.add("UNKNOWN");
                            // The Wi-Fi thread's merges and final tag removal need the list lock,
                            // which this setup holds until the latch exists, so its countdown
                            // cannot be missed.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Connected to a network: the phone's own address becomes an
                                    // entry, then the neighbour scan supplies the IP to MAC map.
                                    if (wifiInfo.isConnected() == true) {
                                        String ip = wifiInfo.getIp();
                                        String mac = wifiInfo.getMac();
                                        String ssid = wifiInfo.getSsid();
                                        if (ip != null) {
                                            boolean clean = false;
                                            if (lastIp != null && !lastIp.equals(ip)) {
                                                clean = true;
                                            }
                                            lastIp = ip;

                                            // This local list shadows the field, which is reached
                                            // below as RemoteDiscovery.this.devices.
                                            ArrayList<HashMap<String, String>> devices = new ArrayList<HashMap<String, String>>();
                                            HashMap<String, String> item = new HashMap<String, String>();
                                            item.put("IP", ip);
                                            if (mac != null) {
                                                item.put("MAC", mac);
                                                if (!clean && lastMac != null && !lastMac.equals(mac)) {
                                                    clean = true;
                                                }
                                            }
                                            lastMac = mac;

                                            if (ssid != null) {
                                                item.put("SSID", ssid);
                                                if (!clean && lastSsid != null && !lastSsid.equals(ssid)) {
                                                    clean = true;
                                                }
                                            }
                                            lastSsid = ssid;

                                            devices.add(item);
                                            // Clearing sends no notification by itself; the merge
                                            // that follows adds the own entry to the empty list
                                            // and notifies.
                                            if (clean) {
                                                synchronized (RemoteDiscovery.this.devices) {
                                                    RemoteDiscovery.this.devices.clear();
                                                }
                                            }
                                            mergeDevices(expectedThread, devices, true);
                                        }

                                        // The scan result replaces the whole MAC map and is
                                        // applied to existing entries; in this mode neighbours are
                                        // not added as devices.
                                        setMacMap(expectedThread, wifiInfo.scan(true, intervalMs));
                                    } else if (wifiInfo.isHotspotActive() == true) {
                                        HashMap<String, String> macByIp = wifiInfo.scan(true, intervalMs);

                                        ArrayList<HashMap<String, String>> devices = new ArrayList<HashMap<String, String>>();
                                        Iterator<Map.Entry<String,String>> iter = macByIp.entrySet().iterator();
                                        while (iter.hasNext()) {
                                            Map.Entry<String,String> entry = iter.next();
                                            HashMap<String, String> item = new HashMap<>();
                                            item.put("IP", entry.getKey());
                                            item.put("MAC", entry.getValue());
                                            devices.add(item);
                                        }

                                        mergeDevices(expectedThread, devices, true);
                                    }
                                    // Also runs when Wi-Fi is neither connected nor a hotspot, so
                                    // this source still finishes its part of the round.
                                    synchronized (RemoteDiscovery.this.devices) {
                                        runningSources.remove("UNKNOWN");
                                        if (latch[0] != null)
                                            latch[0].countDown();
                                    }
                                }
                            }).start();

                            // Tag for the Bonjour source, removed again in onStopped.
                            runningSources.add("OTUS");
                            // Each round starts a new Bonjour scan and overwrites otusScan, so
                            // stopAll can cancel only the latest one.
                            otusScan = BonjourDiscovery.start(appContext, intervalMs, new BonjourDiscovery.DiscoveryCallback() {
                                @Override
                                public void onServicesFound(HashMap<String, String> services) {
                                    Iterator<Map.Entry<String,String>> iter = services.entrySet().iterator();
                                    while (iter.hasNext()) {
                                        // A new one-entry list for each service, so each service
                                        // is merged, and may notify, on its own.
                                        ArrayList<HashMap<String, String>> devices = new ArrayList<>();
                                        Map.Entry<String,String> entry = iter.next();
                                        HashMap<String, String> devicelist = new HashMap<>();
                                        devicelist.put("IP", entry.getKey());
                                        String value = entry.getValue();
                                        // Format: OtusBonjour_<17-character MAC>_<message>
                                        if (value.startsWith("OtusBonjour_") && value.length() > 29 && value.substring(29, value.length()).startsWith("_")) {
                                            // Example: "OtusBonjour_AA:BB:CC:DD:EE:FF_ready" gives
                                            // MAC "AA:BB:CC:DD:EE:FF" and MSG "ready"; any other
                                            // value is kept whole as MSG with no MAC.
                                            String mac = value.substring(12, 29);
                                            String msg = value.substring(30, value.length());
                                            devicelist.put("MAC", mac);
                                            devicelist.put("MSG", msg);
                                        } else {
                                            devicelist.put("MSG", value);
                                        }
                                        devicelist.put("TYPE", "OTUS");
                                        devices.add(devicelist);
                                        mergeDevices(expectedThread, devices, true);
                                    }
                                }

                                @Override
                                public void onStopped() {
                                    // If onStopped runs before the latch exists, latch[0] is still
                                    // null, and removing the tag keeps this source out of the
                                    // count.
                                    synchronized (devices) {
                                        runningSources.remove("OTUS");
                                        if (latch[0] != null)
                                            latch[0].countDown();
                                    }
                                }
                            });

                            // Example: with both tags present the latch counts 2 and the loop
                            // waits for Wi-Fi and Bonjour; a source that already removed its tag
                            // is not counted.
                            if (runningSources.size() > 0) {
                                latch[0] = new CountDownLatch(runningSources.size());
                            }
                        }
                        // Waits outside the list lock so the sources can take it to merge and
                        // finish.
                        try {
                            if (latch[0] != null) {
                                latch[0].await();
                            } else {
                                // Used only when no tag remains at the moment the latch would be
                                // built.
                                Thread.sleep(intervalMs);
                            }
                        } catch (InterruptedException e) {
                        }
                    }
                }
            });
            worker.start();
        }
    }

    /**
     * Calls refresh() on the discovery engine in the rounds between UID pushes.
     */
    private void rescan() {
        if (discoveryEngine != null) {
            discoveryEngine.refresh();
        }
    }

    /**
     * Stops every active scan and clears internal state.
     */
    private void stopAll() {
        // Called by removeListener when the last listener goes; nulling worker ends the loop after
        // its current wait and makes later merges from its sources return early, while the
        // listener field, engine and targets are kept.
        synchronized (devices) {
            pendingDevices.clear();
            devices.clear();
            if (worker != null) {
                worker = null;
            }
            if (primaryScan != null) {
                primaryScan.cancel();
                primaryScan = null;
            }
            if (secondaryScan != null) {
                secondaryScan.cancel();
                secondaryScan = null;
            }
            if (otusScan != null) {
                otusScan.cancel();
                otusScan = null;
            }
        }
    }

    /** Initialises the discovery engine and wires its callbacks. */
    public void startEngine() {
        // Reuses an engine once it is set, but each call adds another ResultCallback, and
        // addListener calls this whenever the listener count goes from 0 to 1.
        if (discoveryEngine == null) {
            discoveryEngine = P2PProxyManager.getInstance();
        }
        discoveryEngine.addListener(new ResultCallback() {
            @Override
            public void onJobReady(Job job) {
                synchronized (devices) {
                    // A ready job gets the current target UIDs, read under the list lock that
                    // guards uidToMac.
                    job.execute(uidToMac.keySet().toArray(new String[uidToMac.size()]));
                }
            }

            @Override
            public void onResult(HashMap<String, String> resultMap) {
                // resultMap maps IP to UID; a UID not among the targets has no MAC here and is
                // dropped, so only configured devices are reported.
                ArrayList<HashMap<String, String>> devices = new ArrayList<HashMap<String, String>>();
                for (Map.Entry<String, String> entry : resultMap.entrySet()) {
                    String ip = entry.getKey();
                    String uid = entry.getValue();
                    String mac;
                    synchronized (RemoteDiscovery.this.devices) {
                        mac = uidToMac.get(uid);
                    }

                    if (mac != null) {
                        HashMap<String, String> item = new HashMap<String, String>();
                        item.put("IP", ip);
                        item.put("UID", uid);
                        item.put("MAC", mac);
                        item.put("TYPE", "OTUS");
                        devices.add(item);
                    }
                }
                // A null thread lets engine results merge into whichever loop is current; they
                // still return early while no loop runs.
                mergeDevices(null, devices, true);
            }
        });
    }

    /**
     * Registers a new listener that will be called every time the device list gets updated.
     *
     * @param listener The DeviceListener
     */
    public synchronized void addListener(final DeviceListener listener) {
        // A duplicate non-null listener is rejected; a null one skips the check and is added.
        if (listener != null && listeners.contains(listener)) {
            Log.e("FNRemoteDiscovery", "This listener is registered");
            return;
        }
        int count = listeners.size();
        listeners.add(listener);
        // First listener: start the engine and the loop, whose fan-out listener passes each
        // snapshot to every registered listener in list order.
        if (count == 0 && listeners.size() != 0) {
            // The UID engine starts with the loop, so that the targets of setTargets reach it.
            startEngine();
            startScanLoop(new DeviceListener() {
                @Override
                public void onDevicesChanged(ArrayList<HashMap<String, String>> devices) {
                    // An index loop over the synchronized list, so a listener added or removed
                    // during delivery takes effect as the loop reaches it.
                    for (int i = 0; i < listeners.size(); i++) {
                        listeners.get(i).onDevicesChanged(devices);
                    }
                }
            });
        } else if (listener != null) {
            // Later listeners get the current list at once, as a snapshot on the main thread,
            // instead of waiting for the next change; nothing is sent while the list is empty.
            synchronized (devices) {
                if (devices.size() != 0) {
                    final ArrayList<HashMap<String, String>> snapshot = new ArrayList<HashMap<String, String>>(devices);
                    ConnectionManager.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDevicesChanged(snapshot);
                        }
                    });
                }
            }
        }
    }

    /**
     * Replaces the current tracking list with {@code keys}. Pass an empty/omitted array to clear all targets.
     *
     * @param keys The devices to track
     */
    public void setTargets(DeviceKey... keys) {
        // Runs under the list lock that guards uidToMac, then pushes the new UID set to the engine
        // at once instead of waiting for the next push round.
        synchronized (devices) {
            uidToMac.clear();
            if (keys != null) {
                for (DeviceKey key : keys) {
                    // The UID is the key, so two keys with the same UID keep the later MAC; the
                    // MAC is already upper-case from DeviceKey.
                    uidToMac.put(key.uid, key.mac);
                }
            }
            pushUids();
        }
    }

    /**
     * Stops tracking every device without removing registered listeners.
     */
    public void stop() {
        // The engine is cancelled first, then setTargets() empties the targets and pushes an empty
        // UID array; the scan loop and its Wi-Fi and Bonjour sources keep running.
        if (discoveryEngine != null) {
            discoveryEngine.cancel();
        }
        setTargets();
    }

    /** Removes a listener previously registered with {@link #addListener}. */
    public synchronized void removeListener(DeviceListener listener) {
        // Synchronized on this like addListener, so starting and stopping the loop cannot
        // interleave.
        int count = listeners.size();
        if (!listeners.remove(listener)) {
            Log.e("FNRemoteDiscovery", "This listener is not registered");
            return;
        }
        // Only the change from some listeners to none stops scanning; the engine is not cancelled
        // here.
        if (count != 0 && listeners.size() == 0) {
            stopAll();
        }
    }
}
