package com.zenlavik.connection;

import java.util.HashMap;

/**
 * Callback for {@link Job} completion and individual result delivery.
 */
public interface ResultCallback {
	/**
	 * Results here map strings to strings, unlike the Object-valued maps elsewhere.
	 */
	void onResult(HashMap<String, String> result);
	void onJobFinished(Job job);
}
