/*
 * Thin static wrappers over android.util.Log: log writes at verbose level, debug, info and error
 * at their own, with tag and message passed unchanged.
 */
package com.zenlavik.download;

import android.util.Log;

/**
 * The SDK's log: one call per level, each with a tag and a message.
 */
public class Logger {

    public static void log(String tag, String message) {
        Log.v(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
