package com.zenlavik.connection.impl;

import com.zenlavik.download.SocketClient;

/**
 * Shared state for a single {@link DirectConnectionFactory} connection attempt.
 */
public class ConnectionState {
    public SocketClient socket = new SocketClient();
    /**
     * When true, DirectConnectionFactory discards the connect result and reports -2.
     */
    public boolean cancelled = false;
}
