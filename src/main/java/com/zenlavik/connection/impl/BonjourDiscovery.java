/*
 * Finds DNS-SD services of type "_afpovertcp._tcp" through NsdManager for a fixed time, resolves
 * the matching ones one at a time and reports each host that answers a reachability check. start
 * builds the finder and calls discover, whose thread begins discovery, sleeps for the timeout,
 * stops discovery and calls onStopped. Found services are queued in discoveredServices;
 * resolveNext resolves the head of the queue while currentService marks the one in flight. Each
 * resolved host is checked on its own thread, using the same timeout, and reported as a one-entry
 * map. cancel sets stopped and interrupts the thread, which ends the sleep early.
 */
package com.zenlavik.connection.impl;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;

import com.zenlavik.connection.DiscoveryBase;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;

// Finds matching services through network service discovery and reports the reachable hosts
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class BonjourDiscovery extends DiscoveryBase {
	private DiscoveryCallback callback;
	private Thread discoveryThread;
	/**
	 * Used both as the discovery window and as the isReachable timeout, both in milliseconds.
	 */
	private int resolveTimeout;
	/**
	 * Once set, resolveNext empties the queue instead of starting further resolves.
	 */
	private boolean stopped;
	private NsdManager nsdManager;
    private ServiceDiscoveryListener discoveryListener;
    private ArrayList<NsdServiceInfo> discoveredServices = new ArrayList<NsdServiceInfo>();
    /**
     * Non-null exactly while a resolve is pending, which keeps resolveService to one request at a
     * time.
     */
    private NsdServiceInfo currentService;

	private NsdManager.RegistrationListener registrationListener = new NsdManager.RegistrationListener() {
        @Override
        public void onServiceRegistered(NsdServiceInfo serviceInfo) {}
        @Override
        public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {}
        @Override
        public void onServiceUnregistered(NsdServiceInfo serviceInfo) {}
        @Override
        public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {}
    };

	private BonjourDiscovery(Context context) {
		nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
	}

	public static BonjourDiscovery start(Context context, final int timeout, DiscoveryCallback cb) {
		BonjourDiscovery finder = new BonjourDiscovery(context);
		finder.discover(timeout, cb);
		return finder;
	}
	
	private void discover(final int timeout, DiscoveryCallback cb) {
		// Below the required API level no thread starts, and onStopped is called at once.
		if (!isSupported()) {
			if (cb!=null)
				cb.onStopped();
			return;
		}
		stopped = false;
		resolveTimeout = timeout;
		callback = cb;
		// Discover for the given time, then stop and report
		discoveryThread = new Thread(new Runnable() {
	    	public void run() {
				beginDiscovery();
				// An interrupt from cancel ends the sleep early; the exception is swallowed so
				// that stopDiscovery and onStopped still run.
				try {Thread.sleep(timeout);} catch (InterruptedException e) {} 
				stopDiscovery();
				if (callback!=null)
					callback.onStopped();
	    	}
	    });
	    discoveryThread.start();
	}

    // Network Service Discovery
    private void beginDiscovery() {
    	discoveryListener = new ServiceDiscoveryListener();
        nsdManager.discoverServices("_afpovertcp._tcp", NsdManager.PROTOCOL_DNS_SD, discoveryListener);
    }

    // Network Service Discovery
    private void stopDiscovery() {
   		if (discoveryListener != null) {
   			// The field is cleared before stopping, so a later call finds null and does not stop
   			// the same listener again.
   			ServiceDiscoveryListener previousListener = discoveryListener;
   			discoveryListener = null;
        	nsdManager.stopServiceDiscovery(previousListener);
    	}
    }
    
    private synchronized void resolveNext() {
    	if (stopped) {
    		discoveredServices.clear();
    		currentService = null;
    	} else {
			if (currentService == null && discoveredServices.size() > 0) {
				// With queue [A, B] and nothing in flight, A is removed and resolved; B waits
				// until A's callback clears currentService and calls this again.
				currentService = discoveredServices.remove(0);
				nsdManager.resolveService(currentService, new ServiceResolver());
			}
    	}
    }

	@Override
	public void cancel() {
		stopped = true;
		if (discoveryThread != null) {
			discoveryThread.interrupt();
			discoveryThread = null;
		}
	}

	public boolean isSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

    // Resolves the discovered services one at a time
    private class ServiceResolver implements NsdManager.ResolveListener {
        @Override
        public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
            // Only the callback for the service in flight moves the queue on; a result for any
            // other name is ignored.
            if (currentService != null && currentService.getServiceName().equals(serviceInfo.getServiceName())) {
                discoveredServices.remove(currentService);
                currentService = null;
                resolveNext();
            }
        }
        @Override
        public void onServiceResolved(NsdServiceInfo serviceInfo) {
            if (currentService != null && currentService.getServiceName().equals(serviceInfo.getServiceName())) {
                discoveredServices.remove(currentService);
                currentService = null;
                resolveNext();
            }
 	        final String host = serviceInfo.getHost().toString().replace("/", "");
	        final String name = serviceInfo.getServiceName();
	        
	        // isReachable can block for up to resolveTimeout, so the check runs off the resolver
	        // callback thread.
	        new Thread(new Runnable() {
	        	public void run() {
	        		try {
						if (InetAddress.getByName(host).isReachable(resolveTimeout)) {
							HashMap<String, String> dvrs = new HashMap<String, String>();
							dvrs.put(host, name);
							if (callback != null)
								callback.onServicesFound(dvrs);
						}
					} catch (IOException e) {
						e.printStackTrace();
					} 
	        	}
	        }).start();
        }
    }

    private class ServiceDiscoveryListener implements NsdManager.DiscoveryListener {
        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            // The platform has already dropped a listener that failed to start, so it is only
            // forgotten here; stopping it would throw.
            new Thread(new Runnable() { 
            	public void run() { 
            		discoveryListener = null; 
            	} 
            }).start();
        }
        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
        	new Thread(new Runnable() { 
            	public void run() { 
            		stopDiscovery(); 
            	}
            }).start();
        }
        @Override
        public void onDiscoveryStarted(String serviceType) { }
        @Override
        public void onDiscoveryStopped(String serviceType) { }
        @Override
        public void onServiceFound(NsdServiceInfo serviceInfo) {
        	// The name test is case-insensitive because the name is lower-cased before it is
        	// checked for "otus".
        	if (serviceInfo.getServiceType().contains("_afpovertcp._tcp") && serviceInfo.getServiceName().toLowerCase().contains("otus")) {
        		discoveredServices.add(serviceInfo);
        		resolveNext();
        	}
        }
        @Override
        public void onServiceLost(NsdServiceInfo serviceInfo) {
            // If the lost service was the one being resolved, the queue moves on without waiting
            // for its resolve callback.
            discoveredServices.remove(serviceInfo);
            if (currentService != null && currentService.getServiceName().equals(serviceInfo.getServiceName())) {
                currentService = null;
                resolveNext();
            }
        }
    }

    /**
     * onServicesFound runs on worker threads, once for each reachable host, and can arrive after
     * onStopped when a reachability check is still running as the window closes.
     */
    public interface DiscoveryCallback {
        void onStopped();

        void onServicesFound(HashMap<String, String> services);
    }
}
