/*
 * Exposes a native proxy library to Java through JNI. A static initializer loads the library, the
 * instance methods declared native forward to it, and the integer constants name its session
 * states and return codes. The constructor stores the given callback in a static field that every
 * instance shares. The two static callback methods, which native code calls, pass their arguments
 * on to that callback when one is set. Events that arrive while the field is still null are
 * dropped, so construct an instance before expecting notifications.
 */
package telvelia.mvaas.app;

import android.util.Log;

public class P2PProxyAPIs {
	
    /**
     * Shared by all instances and read by both static callbacks. It holds the callback passed to
     * the most recent constructor, or null before any instance exists.
     */
    public static IP2PProxyCallback mSelf = null;
	
	/// session status definition    
    public static final int P2PPROXY_ST_CONNECTED     = 0x90000000;
    public static final int P2PPROXY_ST_CONNECTING    = 0x90000001;

    public static final int P2PPROXY_MAX_PORT_MAPPING_SERVICE_NUMBER = 256;

    /// return code definition
    public static final int P2PPROXY_E_NO_ERROR                     = 0;
    public static final int P2PPROXY_E_NOT_INITIALIZED              = 0x80000000;
    public static final int P2PPROXY_E_EXCEED_MAX_SERVICE           = 0x80000001;
    public static final int P2PPROXY_E_BIND_LOCAL_SERVICE           = 0x80000002;
    public static final int P2PPROXY_E_LISTEN_LOCAL_SERVICE         = 0x80000003;
    public static final int P2PPROXY_E_FAIL_CREATE_THREAD           = 0x80000004;
    public static final int P2PPROXY_E_DISCONNECTED                 = 0x80000006;
    public static final int P2PPROXY_E_INVALID_SID                  = 0x80000008; 
    public static final int P2PPROXY_E_UID_UNLICENSE                = 0x80000009;
    public static final int P2PPROXY_E_ALREADY_INITIALIZED          = 0x80000007;
    public static final int P2PPROXY_E_INVALID_OPT                  = 0x8000002B;
    public static final int P2PPROXY_E_INVALID_OPTNAME              = 0x8000002A;
    public static final int P2PPROXY_E_EXPIRED                      = 0x8000002C;

    public static final int P2PPROXY_E_CLIENT_NOT_SUPPORT           = 0x80000019;
    public static final int P2PPROXY_E_LOGIN_FAILED                 = 0x80000017;
    public static final int P2PPROXY_E_EXCEED_MAX_SESSION           = 0x80000018;
    public static final int P2PPROXY_E_FAILED_SETUP_CONNECTION      = 0x80000016;
    public static final int P2PPROXY_E_NETWORK_UNREACHABLE          = 0x80000015;

    public static final int P2PPROXY_E_ALREADY_CONNECTED            = 0x80000005;
    public static final int P2PPROXY_E_SYSTEM_RESOURCE_LACK         = 0x80000021;
    public static final int P2PPROXY_E_INVALID_ARG                  = 0x80000020;
    public static final int P2PPROXY_E_FAIL_RESOLVE_HOSTNAME        = 0x80000022;
    public static final int P2PPROXY_E_UID_NOT_SUPPORT_P2P          = 0x80000012;
    public static final int P2PPROXY_E_UID_NOT_SUPPORT_RELAY        = 0x80000011;
    public static final int P2PPROXY_E_BIND_UID_NO_PERMISSION       = 0x80000010;
    public static final int P2PPROXY_E_DEVICE_NOT_LISTENING         = 0x80000014;
    public static final int P2PPROXY_E_DEVICE_NOT_ONLINE            = 0x80000013;

    public static final int P2PPROXY_E_SETCALLBACK_NULL             = 0x80000024;
    public static final int P2PPROXY_E_FAIL_CREATE_MUTEX            = 0x80000023;
    public static final int P2PPROXY_E_FAIL_GET_DNSIP               = 0x80000025;
    public static final int P2PPROXY_E_FAIL_STOP_THREAD             = 0x80000026;
    public static final int P2PPROXY_E_SERVICE_PROTOCOL_NOT_SUPPORT = 0x80000027;
    public static final int P2PPROXY_E_INVALID_PORTMAPPING_INDEX    = 0x80000028;
    
    public static final int P2PPROXY_E_SDK_INCOMPATIBLE = 0x80000029;

    static {
        try {

            // System.loadLibrary takes the base name and maps it to the platform file name, such
            // as libP2PProxyAPIs-JNI.so.
            System.loadLibrary("P2PProxyAPIs-JNI");
        }
        catch (UnsatisfiedLinkError e)    {
        	// A load failure is only logged, so the class still initializes, but any later call to
        	// a native method throws UnsatisfiedLinkError.
        	Log.e("P2PProxyAPIs", "loadLibrary(P2PProxyAPIs-JNI):"+e);
        }
    }
    
    // P2P Proxy functions
    public native          void P2PProxy_SetDebugMsg(boolean enable);

    public native         int P2PProxy_Initialize(int logLevel, String ip, int port);
    public native         int P2PProxy_DeInitialize();
    public native         int P2PProxy_StartPortMapping(int sid, int localPort, int remotePort, boolean isHttpsPort);
    public native        void P2PProxy_StopPortMapping(int index);
    public native         int P2PProxy_Connect(String uid, String licenseID, int timeoutSec);
    public native         int P2PProxy_Connect(String uid);
   
    public native         int P2PProxy_LastIOTime(int sid);
    public native         int P2PProxy_SetRelayPortMappingExpire(int index, long seconds);
    public native         int P2PProxy_Disconnect(int sid);
    public native      String P2PProxy_Version();

    public P2PProxyAPIs(IP2PProxyCallback callback) {
        // Overwrites the shared static callback, so creating a second instance redirects every
        // later notification away from the first instance's callback.
        mSelf = callback; 
    }
    
    // Invoked from native code
    public static void proxySessionInfoCB(String uid, int sid, int status, int err_code, String ip, int port, long last_io_time)
    {
    	// Logs every invocation, even when no callback is registered.
    	Log.d("p2pdebug", "java callback :proxySessionInfoCB");
        // With no registered callback, the session event is silently discarded.
        if(mSelf != null)
            mSelf.onProxySessionInfoChanged(uid, sid, status, err_code, ip, port, last_io_time);
    }

    // Invoked from native code
    public static void proxyStatusCB(String p2pAdminEmail, int err_code)
    {
        // Same guard as the session callback: status events are dropped until a constructor has
        // set a callback.
        if(null != mSelf) {
            mSelf.onProxyStatusChanged(p2pAdminEmail, err_code);
        }
    }


    /**
     * Implemented by the caller to receive the events forwarded above. Both methods run on
     * whichever thread the native code uses to make the callback.
     */
    public interface IP2PProxyCallback
    {
        void onProxyStatusChanged(final String p2pAdminEmail, int err_code);
        void onProxySessionInfoChanged(final String uid, int sid, int status, 
                int err_code, final String ip, int port, long last_io_time);
    }

}
