package com.zenlavik.connection;

import android.content.Context;

import com.zenlavik.transfer.ResultFactory;

import java.util.HashMap;

/**
 * Factory for building a {@link ConnectionBase} to a device.
 *
 * Used by {@code ConnectionManager}: {@code createConnection()} connects and, on success,
 * leaves the built connection in {@link #connection}; {@code disconnect()} hands the
 * call on to a connection that is still being set up.
 */
public abstract class ConnectionFactory {
	/**
	 * Set by the subclass on success. ConnectionManager reads it right after createConnection
	 * reports errorCode 0.
	 */
	public ConnectionBase connection;
	protected abstract HashMap<String, Object> disconnect(int responseId);

	protected HashMap<String, Object> errorResult(int code, Object... extra) {
		return ResultFactory.createResult(code, extra);
	}

	/**
	 * The caller sets the busy flag before calling this.
	 */
	protected abstract HashMap<String, Object> createConnection(Context context, String dvrName, boolean onlineMode, int responseId);

}
