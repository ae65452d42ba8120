package com.zenlavik.connection.impl;

import android.os.Handler;
import android.os.Looper;

import com.zenlavik.connection.Job;
import com.zenlavik.connection.ResultCallback;
import com.zenlavik.download.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import telvelia.mvaas.app.P2PProxyAPIs;

/**
 * Serves both as the Job the app drives and as the callback object handed to the proxy library, so
 * library events arrive through onProxySessionInfoChanged and onProxyStatusChanged.
 */
public class P2PProxyManager extends Job implements P2PProxyAPIs.IP2PProxyCallback {
    private static final String TAG = P2PProxyManager.class.getSimpleName();
    private static P2PProxyManager sInstance;

    /**
     * Creates the instance lazily under the class lock, so concurrent first calls share one
     * manager and therefore one library handle.
     */
    public static P2PProxyManager getInstance() {
        synchronized (P2PProxyManager.class) {
            if (sInstance == null) {
                sInstance = new P2PProxyManager();
            }
        }

        return sInstance;
    }

    private static final String NBSP_HOST = "p2p-server.example";
    private static final int NBSP_PORT = 8443;
    private static final int MAX_RETRY_COUNT = 10;
    private static final int HTTP_PORT = 80;
    private static final int RTSP_PORT = 554;
    private static final int SOCKET_PORT = 9002;
    /**
     * 2 * 60 = 120, passed to P2PProxy_SetRelayPortMappingExpire for the HTTP mapping only.
     */
    private static final long RELAY_EXPIRE_TIME = 2 * 60;
    private static final int DEFAULT_MAX_SESSION = 50;

    /**
     * Shared by all mappings. Each attempt adds 3 and derives three adjacent local ports from it,
     * so the first attempt uses 40002, 40003 and 40004, and the next uses 40005 to 40007.
     */
    private static int portCounter = 1;

    /**
     * Per-uid state. A -1 in any id, index or port field means not yet assigned, and closeSession
     * resets indexes to -1 after stopping them.
     */
    private class ProxyInfo {
        String uid;
        boolean active;
        int sessionId = -1;
        int mode = -1;
        int state = -1;
        int httpIndex = -1;
        int rtspIndex = -1;
        int socketIndex = -1;
        int socketPort = -1;

        ProxyInfo(String uid) {
            this.uid = uid;
        }

        /**
         * Two entries are equal when they share a uid, whatever their indexes or state.
         */
        @Override
        public boolean equals(Object target) {
            return target instanceof ProxyInfo
                    && ((ProxyInfo) target).uid.equals(this.uid);
        }

        @Override
        public String toString() {
            return "ProxyInfo: uid: " + uid + ", mode: " + mode
                    + ", httpIndex: " + httpIndex + ", rtspIndex: " + rtspIndex
                    + ", socketIndex: " + socketIndex
                    + ", socketPort: " + socketPort;
        }
    }

    /**
     * Passes this manager as the callback receiver. The object's monitor also serializes worker
     * threads in addListener.
     */
    private final P2PProxyAPIs proxyApi = new P2PProxyAPIs(this);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by uid and guarded by its own monitor in connect, closeSession, notifyActiveSessions
     * and deinitProxy. closeSession re-enters that monitor when called from the others.
     */
    private final HashMap<String, ProxyInfo> sessions =
            new HashMap<String, ProxyInfo>();
    /**
     * Identifies the current worker. The worker loops only while this still points at it, so
     * nulling or replacing it ends the loop.
     */
    private Thread workerThread;
    /**
     * Set only after initialization succeeds. connect, startConnections and startPortMappings do
     * nothing while it is false.
     */
    private boolean ready;
    /**
     * Countdown between initialization attempts: 0 means try on this pass, a positive value counts
     * passes left to the next try, and a negative value after a pass means initialization
     * succeeded.
     */
    private int retryCount;
    private ResultCallback callback;

    private P2PProxyManager() {
    }

    // Maps P2PProxy status codes to their names
    private String describeError(int errorCode) {
        // A code without a case prints only as hex, so a value of 26 gives "0x1a".
        switch (errorCode) {
            case P2PProxyAPIs.P2PPROXY_E_NO_ERROR:
                return "P2PPROXY_E_NO_ERROR (0x" + Integer.toHexString(errorCode) + ")";
            case P2PProxyAPIs.P2PPROXY_E_NOT_INITIALIZED:
                return "P2PPROXY_E_NOT_INITIALIZED (0x" + Integer.toHexString(errorCode) + ")";
            case P2PProxyAPIs.P2PPROXY_E_EXCEED_MAX_SERVICE:
                return "P2PPROXY_E_EXCEED_MAX_SERVICE (0x" + Integer.toHexString(errorCode) + ")";
            case P2PProxyAPIs.P2PPROXY_E_BIND_LOCAL_SERVICE:
                return "P2PPROXY_E_BIND_LOCAL_SERVICE (0x" + Integer.toHexString(errorCode) + ")";
            case P2PProxyAPIs.P2PPROXY_E_LISTEN_LOCAL_SERVICE:
                return "P2PPROXY_E_LISTEN_LOCAL_SERVICE (0x" + Integer.toHexString(errorCode) + ")";
            case P2PProxyAPIs.P2PPROXY_E_FAIL_CREATE_THREAD:
                return "P2PPROXY_E_FAIL_CREATE_THREAD (0x" + Integer.toHexString(errorCode) + ")";
            case P2PProxyAPIs.P2PPROXY_E_ALREADY_CONNECTED:
                return "P2PPROXY_E_ALREADY_CONNECTED (0x" + Integer.toHexString(errorCode) + ")";
            case P2PProxyAPIs.P2PPROXY_E_DISCONNECTED:
                return "P2PPROXY_E_DISCONNECTED (0x" + Integer.toHexString(errorCode) + ")";
            case P2PProxyAPIs.P2PPROXY_E_ALREADY_INITIALIZED:
                return "P2PPROXY_E_ALREADY_INITIALIZED (0x" + Integer.toHexString(errorCode) + ")";
            case P2PProxyAPIs.P2PPROXY_E_INVALID_SID:
                return "P2PPROXY_E_INVALID_SID (0x" + Integer.toHexString(errorCode) + ")";
            case P2PProxyAPIs.P2PPROXY_E_UID_UNLICENSE:
                return "P2PPROXY_E_UID_UNLICENSE (0x" + Integer.toHexString(errorCode) + ")";
            case P2PProxyAPIs.P2PPROXY_E_BIND_UID_NO_PERMISSION:
                return "P2PPROXY_E_BIND_UID_NO_PERMISSION (0x" + Integer.toHexString(errorCode) + ")";
            case P2PProxyAPIs.P2PPROXY_E_UID_NOT_SUPPORT_RELAY:
                return "P2PPROXY_E_UID_NOT_SUPPORT_RELAY (0x" + Integer.toHexString(errorCode) + ")";
            case P2PProxyAPIs.P2PPROXY_E_UID_NOT_SUPPORT_P2P:
                return "P2PPROXY_E_UID_NOT_SUPPORT_P2P (0x" + Integer.toHexString(errorCode) + ")";
            case P2PProxyAPIs.P2PPROXY_E_DEVICE_NOT_ONLINE:
                return "P2PPROXY_E_DEVICE_NOT_ONLINE (0x" + Integer.toHexString(errorCode) + ")";
            case P2PProxyAPIs.P2PPROXY_E_DEVICE_NOT_LISTENING:
                return "P2PPROXY_E_DEVICE_NOT_LISTENING (0x" + Integer.toHexString(errorCode) + ")";
            case P2PProxyAPIs.P2PPROXY_E_NETWORK_UNREACHABLE:
                return "P2PPROXY_E_NETWORK_UNREACHABLE (0x" + Integer.toHexString(errorCode) + ")";
            case P2PProxyAPIs.P2PPROXY_E_FAILED_SETUP_CONNECTION:
                return "P2PPROXY_E_FAILED_SETUP_CONNECTION (0x" + Integer.toHexString(errorCode) + ")";
            case P2PProxyAPIs.P2PPROXY_E_LOGIN_FAILED:
                return "P2PPROXY_E_LOGIN_FAILED (0x" + Integer.toHexString(errorCode) + ")";
            case P2PProxyAPIs.P2PPROXY_E_EXCEED_MAX_SESSION:
                return "P2PPROXY_E_EXCEED_MAX_SESSION (0x" + Integer.toHexString(errorCode) + ")";
            case P2PProxyAPIs.P2PPROXY_E_CLIENT_NOT_SUPPORT:
                return "P2PPROXY_E_CLIENT_NOT_SUPPORT (0x" + Integer.toHexString(errorCode) + ")";
            case P2PProxyAPIs.P2PPROXY_E_INVALID_ARG:
                return "P2PPROXY_E_INVALID_ARG (0x" + Integer.toHexString(errorCode) + ")";
            case P2PProxyAPIs.P2PPROXY_E_SYSTEM_RESOURCE_LACK:
                return "P2PPROXY_E_SYSTEM_RESOURCE_LACK (0x" + Integer.toHexString(errorCode) + ")";
            case P2PProxyAPIs.P2PPROXY_E_FAIL_RESOLVE_HOSTNAME:
                return "P2PPROXY_E_FAIL_RESOLVE_HOSTNAME (0x" + Integer.toHexString(errorCode) + ")";
            case P2PProxyAPIs.P2PPROXY_E_FAIL_CREATE_MUTEX:
                return "P2PPROXY_E_FAIL_CREATE_MUTEX (0x" + Integer.toHexString(errorCode) + ")";
            case P2PProxyAPIs.P2PPROXY_E_SETCALLBACK_NULL:
                return "P2PPROXY_E_SETCALLBACK_NULL (0x" + Integer.toHexString(errorCode) + ")";
            case P2PProxyAPIs.P2PPROXY_E_FAIL_GET_DNSIP:
                return "P2PPROXY_E_FAIL_GET_DNSIP (0x" + Integer.toHexString(errorCode) + ")";
            case P2PProxyAPIs.P2PPROXY_E_FAIL_STOP_THREAD:
                return "P2PPROXY_E_FAIL_STOP_THREAD (0x" + Integer.toHexString(errorCode) + ")";
            case P2PProxyAPIs.P2PPROXY_E_SERVICE_PROTOCOL_NOT_SUPPORT:
                return "P2PPROXY_E_SERVICE_PROTOCOL_NOT_SUPPORT (0x" + Integer.toHexString(errorCode) + ")";
            case P2PProxyAPIs.P2PPROXY_E_INVALID_PORTMAPPING_INDEX:
                return "P2PPROXY_E_INVALID_PORTMAPPING_INDEX (0x" + Integer.toHexString(errorCode) + ")";
            case P2PProxyAPIs.P2PPROXY_E_SDK_INCOMPATIBLE:
                return "P2PPROXY_E_SDK_INCOMPATIBLE (0x" + Integer.toHexString(errorCode) + ")";
            case P2PProxyAPIs.P2PPROXY_E_INVALID_OPTNAME:
                return "P2PPROXY_E_INVALID_OPTNAME (0x" + Integer.toHexString(errorCode) + ")";
            case P2PProxyAPIs.P2PPROXY_E_INVALID_OPT:
                return "P2PPROXY_E_INVALID_OPT (0x" + Integer.toHexString(errorCode) + ")";
            case P2PProxyAPIs.P2PPROXY_E_EXPIRED:
                return "P2PPROXY_E_EXPIRED (0x" + Integer.toHexString(errorCode) + ")";
            case P2PProxyAPIs.P2PPROXY_ST_CONNECTED:
                return "P2PPROXY_ST_CONNECTED (0x" + Integer.toHexString(errorCode) + ")";
            case P2PProxyAPIs.P2PPROXY_ST_CONNECTING:
                return "P2PPROXY_ST_CONNECTING (0x" + Integer.toHexString(errorCode) + ")";
            default:
                return ("0x" + Integer.toHexString(errorCode));
        }
    }

    /**
     * Stops each port mapping the entry holds. With stayInList true, the entry stays in the map
     * and its P2P session stays connected, so startPortMappings can retry on new ports. With
     * false, the entry is removed and, once a session id was assigned, the session is
     * disconnected.
     */
    private void closeSession(ProxyInfo info, boolean stayInList) {
        synchronized (sessions) {
            if (!stayInList) {
                sessions.remove(info.uid);
            }

            if (info.httpIndex >= 0) {
                proxyApi.P2PProxy_StopPortMapping(info.httpIndex);
                log(TAG, String.format(Locale.getDefault(),
                        "P2PProxy_StopPortMapping(%d)",
                        info.httpIndex));
                // Reset so that a second closeSession on the same entry does not stop the same
                // index again.
                info.httpIndex = -1;
            }

            if (info.rtspIndex >= 0) {
                proxyApi.P2PProxy_StopPortMapping(info.rtspIndex);
                log(TAG, String.format(Locale.getDefault(),
                        "P2PProxy_StopPortMapping(%d)",
                        info.rtspIndex));
                info.rtspIndex = -1;
            }

            if (info.socketIndex >= 0) {
                proxyApi.P2PProxy_StopPortMapping(info.socketIndex);
                log(TAG, String.format(Locale.getDefault(),
                        "P2PProxy_StopPortMapping(%d)",
                        info.socketIndex));
                info.socketIndex = -1;
            }

            // An entry still at -1 was never confirmed by onProxySessionInfoChanged, so it has no
            // session id to disconnect.
            if (!stayInList && info.sessionId >= 0) {
                int result = proxyApi.P2PProxy_Disconnect(info.sessionId);
                log(TAG, String.format(Locale.getDefault(),
                        "P2PProxy_Disconnect(%d): %s",
                        info.sessionId,
                        describeError(result)));
            }
        }
    }

    /**
     * The entry is stored before P2PProxy_Connect so onProxySessionInfoChanged can find it by uid.
     * A uid already in the map gets a fresh entry that replaces the old one.
     */
    private void connect(String uid) {
        if (ready) {
            synchronized (sessions) {
                sessions.put(uid, new ProxyInfo(uid));
                int result = proxyApi.P2PProxy_Connect(uid);
                log(TAG, String.format(Locale.getDefault(),
                        "P2PProxy_Connect(%s): %s", uid,
                        describeError(result)));
            }
        }
    }

    private void log(String tag, String message) {
        Logger.debug(tag, message);
    }

    /**
     * Runs on a new thread so that connecting and closing sessions never block the caller. Does
     * nothing before initialization succeeds.
     */
    private void startConnections(final boolean removeOthers, final String... uids) {
        if (ready) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Returns the requested uids that have no entry yet, and only those are
                    // connected.
                    ArrayList<String> unprocessed =
                            notifyActiveSessions(removeOthers, uids);

                    for (String uid : unprocessed) {
                        connect(uid);
                    }
                }
            }).start();
        }
    }

    /**
     * Maps local ports to the device's HTTP (80), RTSP (554) and socket (9002) services for one
     * session, in that order. Synchronized on the manager so that sessions mapping at the same
     * time never share portCounter values. Returns true only when all three mappings succeed; any
     * other failure except a bind failure closes and removes the session.
     */
    private synchronized boolean startPortMappings(final ProxyInfo info) {
        if (ready) {
            while (true) {
                // Each round takes fresh ports, so a round after a bind failure never reuses the
                // port that failed.
                portCounter += 3;
                int socketPort = (40000 + portCounter);
                int rtspPort = socketPort - 1;
                int httpPort = rtspPort - 1;

                int result = proxyApi.P2PProxy_StartPortMapping(info.sessionId,
                        httpPort,
                        HTTP_PORT,
                        true);
                log(TAG, String.format(Locale.getDefault(),
                        "P2PProxy_StartPortMapping(%d, %d, %d): %s",
                        info.sessionId,
                        httpPort,
                        HTTP_PORT,
                        describeError(result)));

                // P2PPROXY_E_BIND_LOCAL_SERVICE: local port in use, retry with the next ports
                if (result == P2PProxyAPIs.P2PPROXY_E_BIND_LOCAL_SERVICE) {
                    // Stops the mappings already made in this round while keeping the session,
                    // then the loop moves on to the next three ports.
                    closeSession(info, true);
                    continue;
                }

                // A valid result is a mapping index from 0 to
                // P2PPROXY_MAX_PORT_MAPPING_SERVICE_NUMBER - 1. Anything else ends the loop and
                // closes the session.
                if (result < 0 || result >= P2PProxyAPIs.P2PPROXY_MAX_PORT_MAPPING_SERVICE_NUMBER) {
                    break;
                }

                // Stored at once so that a failure later in this round lets closeSession stop this
                // mapping too.
                info.httpIndex = result;
                // Applies the 120 expiry to the HTTP mapping. Its result goes through the same
                // bind and range checks as a mapping call.
                result = proxyApi.P2PProxy_SetRelayPortMappingExpire(info.httpIndex, RELAY_EXPIRE_TIME);
                log(TAG, String.format(Locale.getDefault(),
                        "P2PProxy_SetRelayPortMappingExpire(%d, %d): %s",
                        info.httpIndex,
                        RELAY_EXPIRE_TIME,
                        describeError(result)));

                if (result == P2PProxyAPIs.P2PPROXY_E_BIND_LOCAL_SERVICE) {
                    closeSession(info, true);
                    continue;
                }

                if (result < 0 || result >= P2PProxyAPIs.P2PPROXY_MAX_PORT_MAPPING_SERVICE_NUMBER) {
                    break;
                }

                result = proxyApi.P2PProxy_StartPortMapping(info.sessionId,
                        rtspPort,
                        RTSP_PORT,
                        true);
                log(TAG, String.format(Locale.getDefault(),
                        "P2PProxy_StartPortMapping(%d, %d, %d): %s",
                        info.sessionId,
                        rtspPort,
                        RTSP_PORT,
                        describeError(result)));

                if (result == P2PProxyAPIs.P2PPROXY_E_BIND_LOCAL_SERVICE) {
                    closeSession(info, true);
                    continue;
                }

                if (result < 0 || result >= P2PProxyAPIs.P2PPROXY_MAX_PORT_MAPPING_SERVICE_NUMBER) {
                    break;
                }

                // Stored before the socket mapping so that a later failure's closeSession stops
                // this mapping as well.
                info.rtspIndex = result;

                result = proxyApi.P2PProxy_StartPortMapping(info.sessionId,
                        socketPort,
                        SOCKET_PORT,
                        true);
                log(TAG, String.format(Locale.getDefault(),
                        "P2PProxy_StartPortMapping(%d, %d, %d): %s",
                        info.sessionId,
                        socketPort,
                        SOCKET_PORT,
                        describeError(result)));

                if (result == P2PProxyAPIs.P2PPROXY_E_BIND_LOCAL_SERVICE) {
                    closeSession(info, true);
                    continue;
                }

                if (result < 0 || result >= P2PProxyAPIs.P2PPROXY_MAX_PORT_MAPPING_SERVICE_NUMBER) {
                    break;
                }

                info.socketIndex = result;
                // socketPort, not the HTTP or RTSP port, becomes the address reported to the
                // callback.
                info.socketPort = socketPort;
                info.active = true;
                log(TAG, String.format(Locale.getDefault(),
                        "port mapping success: %d -> %d, %d -> %d, %d -> %d",
                        SOCKET_PORT,
                        socketPort,
                        RTSP_PORT,
                        rtspPort,
                        HTTP_PORT,
                        httpPort));
                // Reports all active sessions, this new one included, without closing any.
                notifyActiveSessions(false);
                return true;
            }

            log(TAG, "port mapping fail");
            // Removes the entry and disconnects the session, so a later execute with the same uid
            // connects from scratch.
            closeSession(info, false);
        }

        return false;
    }

    private ArrayList<String> notifyActiveSessions(boolean removeOthers, String... uids) {
        final HashMap<String, String> active = new HashMap<String, String>();
        ArrayList<String> unprocessed = new ArrayList<String>(Arrays.asList(uids));

        synchronized (sessions) {
            // Iterates a copy of the keys because closeSession removes entries from the map inside
            // this loop.
            for (String uid : sessions.keySet().toArray(new String[sessions.size()])) {
                ProxyInfo info = sessions.get(uid);
                if (removeOthers && !unprocessed.remove(info.uid)) {
                    closeSession(info, false);
                } else {
                    if (info.active) {
                        active.put(String.format(Locale.getDefault(),
                                "%s:%d", "127.0.0.1", info.socketPort), info.uid);
                    }
                }
            }
        }

        // Delivered on the main thread. The callback is read there, so a cancel before it runs
        // drops the report, and an empty map is never sent.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null && active.size() > 0) {
                    callback.onResult(active);
                }
            }
        });

        return unprocessed;
    }

    /**
     * Sets up at most 50 sessions against the fixed server. Returns true only for
     * P2PPROXY_E_NO_ERROR.
     */
    private boolean initProxy() {
        int result = proxyApi.P2PProxy_Initialize(DEFAULT_MAX_SESSION, NBSP_HOST, NBSP_PORT);
        log(TAG, String.format(Locale.getDefault(),
                "P2PProxy_Initialize(%d, %s, %d): %s",
                DEFAULT_MAX_SESSION, NBSP_HOST, NBSP_PORT, describeError(result)));

        return result == P2PProxyAPIs.P2PPROXY_E_NO_ERROR;
    }

    private boolean deinitProxy() {
        synchronized (sessions) {
            // Takes a snapshot because closeSession(info, false) removes each entry from the map.
            ProxyInfo[] list = sessions.values().toArray(new ProxyInfo[sessions.size()]);
            for (ProxyInfo info : list) {
                closeSession(info, false);
            }
        }

        int result = proxyApi.P2PProxy_DeInitialize();
        log(TAG, String.format(Locale.getDefault(),
                "P2PProxy_DeInitialize: %s", describeError(result)));
        return result == P2PProxyAPIs.P2PPROXY_E_NO_ERROR;
    }

    /**
     * Stores the callback and starts a new worker. A positive countdown left by an earlier worker
     * is cleared, so the new worker tries to initialize on its first pass.
     */
    @Override
    public void addListener(ResultCallback callback) {
        this.callback = callback;

        if (retryCount > 0) {
            retryCount = 0;
        }

        workerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Cleared before taking the lock, so execute and refresh stay idle while an
                // earlier worker is still shutting down.
                ready = false;
                // A previous worker holds this lock until its deinitProxy finishes, so a new
                // worker cannot initialize before that.
                synchronized (proxyApi) {
                    // Ends once cancel sets workerThread to null or a later addListener replaces
                    // it.
                    while (workerThread != null && workerThread.equals(Thread.currentThread())) {
                        // On failure, 0 triggers an attempt and drops to -1, which is then reset
                        // to 10. Ten more one-second passes count it back to 0, so attempts come
                        // about 11 seconds apart. After a success the count stays negative and no
                        // further attempt is made.
                        boolean initializeProxy = (retryCount == 0);
                        retryCount--;

                        if (initializeProxy) {
                            if (initProxy()) {
                                ready = true;
                                if (P2PProxyManager.this.callback != null) {
                                    // Tells the listener that the job can now take execute calls.
                                    P2PProxyManager.this.callback.onJobReady(P2PProxyManager.this);
                                }
                            } else {
                                if (retryCount == -1) {
                                    retryCount = MAX_RETRY_COUNT;
                                }
                            }
                        }

                        try {
                            // The interrupt from cancel cuts this sleep short, so the loop
                            // re-checks workerThread at once.
                            Thread.sleep(1000L);
                        } catch (InterruptedException ex) {
                            // ignore
                        }
                    }

                    // Runs on this thread after the loop, closing every session before the library
                    // is deinitialized.
                    deinitProxy();
                    retryCount = 0;
                }
            }
        });
        workerThread.start();
    }

    @Override
    public void execute(String... uids) {
        startConnections(true, uids);
    }

    @Override
    public void cancel() {
        // Clearing ready stops new connections and mappings while the worker shuts down.
        callback = null;
        ready = false;

        if (workerThread != null) {
            workerThread.interrupt();
            workerThread = null;
        }
    }

    @Override
    public void refresh() {
        // With no uids and removeOthers false, this closes nothing and only re-sends the active
        // sessions.
        startConnections(false);
    }

    /**
     * Library callback. Only the first report for a known uid, while its session id is still -1,
     * stores the id and starts port mapping on a new thread. Later reports just update mode and
     * state, and unknown uids are ignored.
     */
    @Override
    public void onProxySessionInfoChanged(String uid, int sid, int mode, int state,
                                          String remoteIP, int remotePort, long elapseTimeSec) {
        log(TAG, "onProxySessionInfoChanged: " + uid + ", sid: " + sid + ", mode: " + mode
                + ", remoteIP: " + remoteIP + ", remotePort: " + remotePort);
        final ProxyInfo info = sessions.get(uid);
        if (info != null) {
            info.mode = mode;
            info.state = state;
            if (info.sessionId == -1) {
                info.sessionId = sid;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        startPortMappings(info);
                    }
                }).start();
            }
        }
    }

    @Override
    public void onProxyStatusChanged(String uid, int errorCode) {
        log(TAG, "onProxyStatusChanged: errorCode: " + describeError(errorCode));
        if (errorCode != 0) {
            final ProxyInfo info = sessions.get(uid);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (info != null) {
                        closeSession(info, false);
                    }
                }
            }).start();
        }
    }
}
