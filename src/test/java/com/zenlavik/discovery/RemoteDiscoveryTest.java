/*
 * Runs RemoteDiscovery with its Wi-Fi, mDNS and p2p sources against a CameraStandIn and checks the
 * device lists it reports to a DeviceListener. Robolectric shadows play the platform: joinWifi
 * fakes the joined network, and announce and resolve act for the host's mDNS by calling the
 * NsdManager listeners the code registered. Every report is copied into lists, and the tests wait
 * on the latest list for an entry with a given key and value. The singletons are reset before each
 * test and a fresh instance is built; afterwards the listener is removed and discovery and the
 * camera are stopped.
 */
package com.zenlavik.discovery;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.zenlavik.connection.ConnectionManager;
import com.zenlavik.connection.impl.DirectConnectionFactory;
import com.zenlavik.download.WifiHelper;
import com.zenlavik.standin.CameraStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.zenlavik.connection.CameraConnectionTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** RemoteDiscovery as CameraScanner uses it, with the camera stand-in behind each source. */
@RunWith(RobolectricTestRunner.class)
public class RemoteDiscoveryTest {

    /**
     * The mDNS service type the code browses; browsers() and announce look up listeners under this
     * type.
     */
    private static final String TYPE = "_afpovertcp._tcp";
    private static final String UID = "STANDIN-000001";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Application app;
    private CameraStandIn camera;
    private RemoteDiscovery discovery;
    private final List<ArrayList<HashMap<String, String>>> lists = new ArrayList<>();
    /**
     * Each report is copied one level deep, so a recorded snapshot stays as it was even if the
     * reported maps change afterwards.
     */
    private final DeviceListener listener = devices -> {
        ArrayList<HashMap<String, String>> copy = new ArrayList<>();
        for (HashMap<String, String> device : devices)
            copy.add(new HashMap<>(device));
        lists.add(copy);
    };

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        DiscoveryFacade.initialize(app);
        // the singletons outlive a test's application
        ReflectionHelpers.setStaticField(WifiHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(RemoteDiscovery.class, "instance", null);
        camera = new CameraStandIn(temp.newFolder("camera"), 0);
        // Set before getInstance, so the property is already in place when the discovery instance
        // is created.
        System.setProperty("p2p.camera", camera.getAddress());
        discovery = RemoteDiscovery.getInstance(app);
    }

    @After
    public void stop() {
        discovery.removeListener(listener);
        discovery.stop();
        camera.stop();
    }

    private void joinWifi(String gateway, String bssid, String ssid) throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        byte[] ip = InetAddress.getByName(gateway).getAddress();
        dhcp.gateway = (ip[0] & 0xff) | (ip[1] & 0xff) << 8 | (ip[2] & 0xff) << 16 | (ip[3] & 0xff) << 24;
        shadowOf(wifi).setDhcpInfo(dhcp);
        // Marks Wi-Fi as connected. The tests then expect the gateway above as the entry's IP and
        // the BSSID as its MAC.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The app's Bonjour browsers (NsdManager discovery listeners) running now. */
    private List<NsdManager.DiscoveryListener> browsers() {
        List<NsdManager.DiscoveryListener> found = shadowOf((NsdManager) app.getSystemService(Context.NSD_SERVICE)).getDiscoveryListeners(TYPE);
        // The shadow returns null when no listener is registered for the type, so an empty list is
        // returned instead and callers' isEmpty and get checks stay simple.
        return found == null ? List.of() : found;
    }

    private List<NsdManager.ResolveListener> resolvers(NsdServiceInfo info) {
        List<NsdManager.ResolveListener> found = shadowOf((NsdManager) app.getSystemService(Context.NSD_SERVICE)).getResolveListeners(info);
        return found == null ? List.of() : found;
    }

    /** The host's part of mDNS: a service is found under name (then resolved to 127.0.0.1). */
    private NsdServiceInfo announce(String name) throws Exception {
        // Waits until the code has a browser running, then reports the service to the first one.
        // The service is only found here, not resolved.
        waitFor(() -> !browsers().isEmpty());
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(TYPE);
        browsers().get(0).onServiceFound(info);
        return info;
    }

    private void resolve(NsdServiceInfo info) throws Exception {
        // Waits until the code asks for this service to be resolved, then answers with the
        // loopback host.
        waitFor(() -> !resolvers(info).isEmpty());
        info.setHost(InetAddress.getByName("127.0.0.1"));
        resolvers(info).get(0).onServiceResolved(info);
    }

    private ArrayList<HashMap<String, String>> latest() {
        // An empty list is returned while nothing has been reported yet.
        return lists.isEmpty() ? new ArrayList<>() : lists.get(lists.size() - 1);
    }

    /** Waits for the latest list to hold an entry with key = value, and returns that entry. */
    private HashMap<String, String> waitForEntry(String key, String value) throws Exception {
        // Only the most recent report counts, so an entry that was seen earlier and dropped later
        // does not satisfy the wait.
        waitFor(() -> latest().stream().anyMatch(d -> value.equals(d.get(key))));
        return latest().stream().filter(d -> value.equals(d.get(key))).findFirst().get();
    }

    @Test
    public void wifiSourceReportsTheCameraApAndANewNetworkEmptiesTheList() throws Exception {
        joinWifi("127.0.0.1", CameraStandIn.MAC, "CAM-1");
        discovery.addListener(listener);
        HashMap<String, String> ap = waitForEntry("SSID", "CAM-1");
        assertEquals("127.0.0.1", ap.get("IP"));
        assertEquals(CameraStandIn.MAC, ap.get("MAC"));

        // Joining another network must replace the old entry, leaving a one-entry list, rather
        // than add to it.
        joinWifi("127.0.0.2", "02:00:5E:10:00:02", "CAM-2");
        waitForEntry("SSID", "CAM-2");
        assertEquals(1, latest().size());
    }

    @Test
    public void bonjourSourceReportsOtusServicesOnly() throws Exception {
        discovery.addListener(listener);
        // A service with a foreign name is announced first; it must never be resolved.
        NsdServiceInfo foreign = announce("Office printer");
        resolve(announce(camera.getServiceName()));
        HashMap<String, String> found = waitForEntry("MAC", CameraStandIn.MAC);
        assertEquals("127.0.0.1", found.get("IP"));
        assertEquals("standin-cam", found.get("MSG"));
        assertEquals("OTUS", found.get("TYPE"));
        // The foreign service got no resolve request at all, so names are filtered before
        // resolving.
        assertTrue(resolvers(foreign).isEmpty());
        assertEquals(1, latest().size());
    }

    @Test
    public void bonjourThatFailsToStartEndsItsRoundWithoutACrash() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Collects uncaught exceptions from any thread instead of letting them end the run. The
        // old handler is restored in finally so later tests keep it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            discovery.addListener(listener);
            waitFor(() -> !browsers().isEmpty());
            // the platform drops a browser that fails to start, then tells it so
            NsdManager.DiscoveryListener failed = browsers().get(0);
            ((NsdManager) app.getSystemService(Context.NSD_SERVICE)).stopServiceDiscovery(failed);
            // The dropped browser is then told of the failure with FAILURE_INTERNAL_ERROR, as the
            // platform would tell it.
            failed.onStartDiscoveryFailed(TYPE, NsdManager.FAILURE_INTERNAL_ERROR);
            // the next round browses again
            resolve(announce(camera.getServiceName()));
            // Reaching the entry shows a new browser was registered after the failure, since
            // announce waits for one.
            waitForEntry("MAC", CameraStandIn.MAC);
            // No thread may have thrown while the failure was handled.
            assertEquals(List.of(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void p2pSourceMapsTheCameraUidToALocalPortTheCameraAnswersOn() throws Exception {
        discovery.setTargets(new DeviceKey(CameraStandIn.MAC, UID), new DeviceKey("02:00:5E:10:00:09", "NOT-ONLINE"));
        discovery.addListener(listener);
        HashMap<String, String> mapped = waitForEntry("UID", UID);
        assertTrue(mapped.get("IP"), mapped.get("IP").matches("127\\.0\\.0\\.1:4\\d{4}"));
        assertEquals(CameraStandIn.MAC, mapped.get("MAC"));
        assertEquals(1, latest().size());

        // A plain ConnectionManager connect through the mapped address must reach the camera and
        // return its root path.
        HashMap<String, Object> reply = new ConnectionManager().connect(new DirectConnectionFactory(), mapped.get("IP"), true, -1);
        assertEquals(0, reply.get("errorCode"));
        assertEquals("/DCIM", reply.get("root_path"));
    }

    @Test
    public void removingTheLastListenerStopsTheLoopAndEmptiesTheList() throws Exception {
        joinWifi("127.0.0.1", CameraStandIn.MAC, "CAM-1");
        discovery.addListener(listener);
        waitForEntry("SSID", "CAM-1");
        discovery.removeListener(listener);
        // Removing the last listener stops browsing, and it must stay stopped through fifteen
        // checks 100 ms apart.
        waitFor(() -> browsers().isEmpty());
        for (int i = 0; i < 15; i++) {
            Thread.sleep(100);
            assertTrue(browsers().isEmpty());
        }

        // Wi-Fi gone: a new first listener hears nothing, not even of the old entry's removal
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // Cleared so that any report after the new addListener would show up.
        lists.clear();
        discovery.addListener(listener);
        // Three seconds of idling the main looper give any posted report time to arrive; none may
        // arrive.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertEquals(0, lists.size());
    }

    @Test
    public void sourcesMergeByIpAndByMac() throws Exception {
        joinWifi("127.0.0.1", CameraStandIn.MAC, "CAM-1");
        // All three sources see the same camera: Wi-Fi through gateway and BSSID, mDNS through the
        // resolved loopback host and MAC, and p2p through the UID.
        discovery.setTargets(new DeviceKey(CameraStandIn.MAC, UID));
        discovery.addListener(listener);
        resolve(announce(camera.getServiceName()));
        // A single merged entry must carry SSID from Wi-Fi, MSG from mDNS and UID from p2p
        // together.
        waitFor(() -> latest().size() == 1 && latest().get(0).containsKey("SSID")
                && latest().get(0).containsKey("MSG") && latest().get(0).containsKey("UID"));
        // The merged entry keeps the plain loopback IP, not a p2p address with a port.
        assertEquals("127.0.0.1", latest().get(0).get("IP"));
    }
}
