package com.zenlavik.connection;

import java.util.HashMap;

/**
 * Callback for a {@link Job} that is ready to run and for its individual results.
 */
public interface ResultCallback {
	/**
	 * Results here map strings to strings, unlike the Object-valued maps elsewhere.
	 */
	void onResult(HashMap<String, String> result);
	void onJobReady(Job job);
}
