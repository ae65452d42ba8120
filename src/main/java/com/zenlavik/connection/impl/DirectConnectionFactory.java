package com.zenlavik.connection.impl;

import android.content.Context;

import com.zenlavik.connection.ConnectionBase;
import com.zenlavik.connection.ConnectionFactory;
import com.zenlavik.connection.ConnectionManager;

import java.util.HashMap;

/**
 * Creates a standard {@link com.zenlavik.connection.impl.LegacyConnection}.
 * Maintains a static flag so other code can detect in-progress connections.
 */
public class DirectConnectionFactory extends ConnectionFactory {
    /**
     * Static, so it is shared by every factory instance. It is cleared after each attempt whatever
     * the outcome.
     */
    private static boolean connecting = false;
    private volatile ConnectionBase pendingConnection;

    private HashMap<String, Object> tryConnect(ConnectionState state, ConnectionBase base,
                                               String dvrName, boolean onlineMode, int responseId) {
        // Only valid inside ConnectionManager.connect, which sets the busy flag first.
        if (!ConnectionManager.isBusy())
            return errorResult(-7);
        connecting = true;
         // Published before the blocking connect so that disconnect can take over the attempt
         // in the meantime.
         pendingConnection = base;
        HashMap<String, Object>  result = base.connectDevice(dvrName, onlineMode, responseId);
        if (pendingConnection == null)
            result = errorResult(-26); // Cancelled through disconnect while connecting
        else if (!state.cancelled) {
            Object errorCode = result.get("errorCode");
            if (errorCode.equals(0)) {
                // Only a successful, uncancelled attempt is kept as the factory's connection.
                connection = base;
            }
        } else {
            result = null; // Attempt was cancelled through its state
        }
        connecting = false;
        pendingConnection = null;
        return result;
    }

    protected static boolean isConnecting() {
        return connecting;
    }

    // Hands the call on to the connection still being set up, if any
    @Override
    protected HashMap<String, Object> disconnect(int responseId) {
        if (pendingConnection != null) {
            ConnectionBase base = pendingConnection;
            pendingConnection = null;
            return base.disconnect(responseId);
        }
        return errorResult(-3);
    }

    @Override
    public HashMap<String, Object> createConnection(Context context, String dvrName,
                                                    boolean onlineMode, int responseId) {
        ConnectionState state = new ConnectionState();
        ConnectionBase base = new LegacyConnection(context, state);
        HashMap<String, Object>  result = tryConnect(state, base, dvrName, onlineMode, responseId);
        // A cancelled attempt releases its connection through disconnect and reports -2, which
        // ConnectionManager.connect turns into null.
        if (result == null) {
            if (base != null )
                base.disconnect(responseId);
            result = errorResult(-2);
        }
        return result;
    }
}
