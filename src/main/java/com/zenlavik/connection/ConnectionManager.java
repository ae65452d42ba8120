/*
 * Fronts one device connection at a time for its callers. The static initialize method stores the
 * application context, the main thread and a main-looper Handler, and starts the SdkInitializer
 * checks; it must run before any connect, because appContext and mainHandler are set only there.
 * connectDevice drops any earlier connection, checks that SdkInitializer allows the app, binds the
 * process to Wi-Fi and builds a connection with a DirectConnectionFactory through connect. Request
 * methods hand each call to the current ConnectionBase, or return error -3 (void ones do nothing)
 * when none is held. The manager registers itself as the connection's TransferCallback and reposts
 * each event to the main thread for the listener.
 */
package com.zenlavik.connection;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.zenlavik.connection.impl.DirectConnectionFactory;
import com.zenlavik.discovery.MediaFile;
import com.zenlavik.discovery.TransferCallback;
import com.zenlavik.download.BaseResult;
import com.zenlavik.download.SdkInitializer;
import com.zenlavik.transfer.ResultFactory;

import java.io.File;
import java.util.HashMap;

/**
 * Manages connection lifecycle, network binding (Android 5.0+), and listener dispatching.
 * Routes all connection requests through the {@link ConnectionBase} class.
 */
public class ConnectionManager implements TransferCallback {

	/**
	 * Passed to the factory in connect and to bindWifiNetwork; it stays null until initialize
	 * runs.
	 */
	private static Context appContext;
    /**
     * This is whichever thread called initialize, so runOnMain and runInBackground treat that
     * thread as the main one.
     */
    private static Thread mainThread;
    private static Handler mainHandler;
    
    /**
     * Set by connect on success; disconnect and a failed connectDevice set it back to null.
     */
    private ConnectionBase connection;
    private TransferCallback listener;
	/**
	 * Stays false while connectDevice is running, so a second call made meanwhile gets -13 instead
	 * of starting a new attempt.
	 */
	private boolean ready = true;

    /**
     * Static and true only for the span of connect; DirectConnectionFactory.tryConnect returns -7
     * when it finds this false.
     */
    private static boolean busy = false;

	private ConnectionFactory pendingFactory;// Track the factory that started the current connection attempt

	// Helper to build error response
	private HashMap<String, Object> errorResult(int code, Object... extra) {
		return ResultFactory.createResult(code, extra);
	}

	/**
	 * The handler and thread must be stored before the SdkInitializer calls, since anything
	 * posting through postToMain or runOnMain needs mainHandler.
	 */
	public static void initialize(Application application) {
		appContext = application;
        mainThread = Thread.currentThread();
        mainHandler = new Handler(Looper.getMainLooper());
		SdkInitializer.initialize(application);
		SdkInitializer.verifyWithServer();
		SdkInitializer.startAutoCheck();
	}

	// When Wi-Fi is connected, binds the process to an unrestricted Wi-Fi network
	// as soon as one becomes available, waiting up to one second for it; the callback is
	// unregistered after that wait.
	private void bindWifiNetwork(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			boolean connected = wifiInfo.isConnected();

			if (connected) {
				// Serves as a one-shot wait: waitFor blocks the calling thread until onAvailable
				// calls release or the timeout passes.
				final BaseResult result = new BaseResult();
				NetworkRequest.Builder builder = new NetworkRequest.Builder();
				builder.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);
				builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
				ConnectivityManager.NetworkCallback callback =
						new ConnectivityManager.NetworkCallback() {
							@Override
							public void onAvailable(Network network) {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
									// Routes the sockets the process opens afterwards over this
									// Wi-Fi network, so the device connection does not go out over
									// mobile data.
									ConnectivityManager.setProcessDefaultNetwork(network);
									result.release();
								}
							}
						};
				NetworkRequest request = builder.build();
				connectivityManager.registerNetworkCallback(request, callback);
				result.waitFor(1000L);
				connectivityManager.unregisterNetworkCallback(callback);
			}
		}
	}

    /**
     * Unlike runOnMain, this always queues the runnable, even when called on the main thread.
     */
    public static void postToMain(Runnable runnable) {
        mainHandler.post(runnable);
    }

	public static boolean isBusy() {
		return busy;
	}

    /**
     * On the main thread the runnable runs at once and in order; from any other thread it runs
     * later on the main looper.
     */
    public static void runOnMain(Runnable runnable) {
        if (Thread.currentThread() != mainThread) {
			mainHandler.post(runnable);
        } else {
            runnable.run();
        }
    }

	/**
	 * The inverse of runOnMain: work already off the main thread runs inline, and only main-thread
	 * callers get a new thread.
	 */
	public static void runInBackground(Runnable runnable) {
		if (Thread.currentThread() != mainThread)
			runnable.run();
		else
			new Thread(runnable).start();
	}

	/**
	 * An attempt still in progress takes priority over an established connection. Each reference
	 * is cleared before the call, so a repeated disconnect does not reach the same object twice;
	 * with neither present the result is -3.
	 */
	public HashMap<String, Object> disconnect(int responseId) {
		if (pendingFactory != null) {
			ConnectionFactory factory = pendingFactory;
			pendingFactory = null;
			return factory.disconnect(responseId);
		}
		if (connection != null) {
			ConnectionBase conn = connection;
			connection = null;
			return conn.disconnect(responseId);
		}
		return errorResult(-3);
	}

    /**
		Creates a connection using the specified factory. On success the factory's
		connection becomes the current one and reports to this manager; when the
		factory reports error -2, null is returned.*/
    public HashMap<String, Object> connect(ConnectionFactory factory, String dvrName, boolean onlineMode, int responseId) {
		busy = true;
		// Lets disconnect reach this attempt from another thread while createConnection blocks.
		pendingFactory = factory;
		// Blocks until the factory finishes; during that time pendingFactory lets disconnect reach
		// the attempt.
		HashMap<String, Object>  result = factory.createConnection(appContext, dvrName, onlineMode, responseId);
		Object errorCode = result.get("errorCode");
		// The code is compared with equals against a boxed 0, so a result whose errorCode is 0 (an
		// Integer) counts as success.
		if (errorCode.equals(0)) {
			connection = factory.connection;
			// Registering this manager means device events arrive in onStatus, onFileProgress,
			// onFileComplete and onDisconnected, which move them to the main thread.
			connection.setListener(this);
            SdkInitializer.cacheDeviceInfo(result);
			SdkInitializer.verifyWithServer();
		} else if (errorCode.equals(-2)) {
			// A null here makes connectDevice clear the connection, re-verify and report its own
			// -2.
			result = null;
		}
		// Both flags are reset on each path that returns normally, whatever the outcome.
		busy = false;
		pendingFactory = null;
		return result;
	}

    public HashMap<String, Object> connectDevice(String dvrName, boolean onlineMode, int responseId) {
    	if (!ready)
			return errorResult(-13);

		// Its result is ignored; the call only ends any earlier connection or pending attempt.
		disconnect(responseId);
    	ready = false;
    	
    	// When the app is not allowed, the state is reset and the server check runs again without
    	// any network binding or connect attempt.
    	if (!SdkInitializer.isAppAllowed()) {
    		connection = null;
    		SdkInitializer.verifyWithServer();
    		ready = true;
			return errorResult(-2);
    	}
    	
    	// Done before connect so the socket the factory opens uses the bound Wi-Fi network.
    	bindWifiNetwork(appContext);

    	ConnectionFactory factory = new DirectConnectionFactory();
    	HashMap<String,Object> result = connect(factory, dvrName, onlineMode, responseId);
        // Any non-null result is returned as it is, including failure codes other than -2.
        if (result != null) {
        	ready = true;
			return result;
        }
        connection = null;
        SdkInitializer.verifyWithServer();
        ready = true;
		return errorResult(-2);
    }

    @Override
    public void onStatus(int notifyId, HashMap<String, Object> notification) {
		// The listener is read when the runnable runs, so an event queued before setListener
		// replaces the listener goes to the new one.
		runOnMain(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onStatus(notifyId, notification);
			}
		});
    }

    /**
     * Like the other request methods that return a result, this one hands the call straight to the
     * connection and returns its map unchanged.
     */
    public HashMap<String, Object> listFiles(String folder, int responseId) {
		if (connection == null)
			return errorResult(-3);
		return connection.listFiles(folder, responseId);
    }

    public HashMap<String, Object> setSetting(String jsonName, String value, int responseId) {
		if (connection == null)
			return errorResult(-3);
		return connection.setSetting(jsonName, value, responseId);
    }

    public void setListener(TransferCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onFileProgress(Object tag, File file, String fileName, long transferred, long total, HashMap<String, String> additionalInfo, MediaFile status) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onFileProgress(tag, file, fileName, transferred, total, additionalInfo, status);
            }
        });
    }

    @Override
    public void onFileComplete(Object tag, File file, String fileName, long transferred, long total, HashMap<String, String> additionalInfo, boolean completed, MediaFile status) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onFileComplete(tag, file, fileName, transferred, total, additionalInfo, completed, status);
            }
        });
    }

    public void fetchThumbnail(Object tag, File file, String fileName, boolean imageOnly, int offset, int responseId) {
		// Without a connection the fetch is silently skipped and no error result is returned.
		if (connection != null)
			connection.fetchThumbnail(tag, file, fileName, imageOnly, offset, responseId);
    }

    public void downloadFile(Object tag, File file, String fileName, boolean imageOnly, int offset, boolean keepOptions, int responseId) {
		if (connection != null)
			connection.downloadFile(tag, file, fileName, imageOnly, offset, keepOptions, responseId);
    }

    public HashMap<String, Object> queryStatus(int responseId) {
		if (connection == null)
			return errorResult(-3);
		return connection.queryStatus(responseId);
    }

    public HashMap<String, Object> getSetting(String jsonName, int responseId) {
		if (connection == null)
			return errorResult(-3);
		return connection.getSetting(jsonName, responseId);
    }

    public HashMap<String, Object> queryByNameAndValue(String jsonName, String value, int responseId) {
		if (connection == null)
			return errorResult(-3);
		return connection.queryByNameAndValue(jsonName, value, responseId);
    }

    /**
     * As with the other void forwarders, the call is dropped without notice when no connection is
     * held.
     */
    public void lockFile(String path, boolean locked, int responseId) {
		if (connection != null)
			connection.lockFile(path, locked, responseId);
    }

    @Override
    public void onDisconnected() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                	listener.onDisconnected();
            }
        });
    }

    public HashMap<String, Object> startRecord(int responseId) {
		if (connection == null)
			return errorResult(-3);
		return connection.startRecord(responseId);
    }

    public HashMap<String, Object> getOptions(String jsonName, int responseId) {
		if (connection == null)
			return errorResult(-3);
		return connection.getOptions(jsonName, responseId);
    }
    
    public HashMap<String, Object> stopRecord(int responseId) {
		if (connection == null)
			return errorResult(-3);
		return connection.stopRecord(responseId);
    }

    public HashMap<String, Object> deleteFile(String path, int responseId) {
		if (connection == null)
			return errorResult(-3);
		return connection.deleteFile(path, responseId);
    }

    public HashMap<String, Object> readCounter(int responseId) {
		if (connection == null)
			return errorResult(-3);
		return connection.readCounter(responseId);
    }

    public void stopTransfer(String path, int responseId) {
		if (connection != null)
			connection.stopTransfer(path, responseId);
    }

    public HashMap<String, Object> takeSnapshot(int responseId) {
		if (connection == null)
			return errorResult(-3);
		return connection.takeSnapshot(responseId);
    }

    public HashMap<String, Object> takePhoto(int responseId) {
		if (connection == null)
			return errorResult(-3);
		return connection.takePhoto(responseId);
    }

    public HashMap<String, Object> readErrors(int responseId) {
		if (connection == null)
			return errorResult(-3);
		return connection.readErrors(responseId);
    }

    public void acknowledge(int notifyId) {
		if (connection != null)
			connection.acknowledge(notifyId);
    }
}
