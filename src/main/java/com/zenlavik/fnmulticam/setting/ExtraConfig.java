/*
 * Reads and writes the app's own values in one private SharedPreferences file, opened afresh on
 * each call. Every write uses commit(), which saves at once and returns whether the value was
 * stored. Camera P2P ids are kept as a single ";"-joined text: putUidForMac rewrites it in full
 * and getEntries splits it back, and both lock on the class.
 */
package com.zenlavik.fnmulticam.setting;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenlavik.fnmulticam.MyApplication;

import java.util.ArrayList;

/**
 * The app's own stored values (not the camera's settings), kept in the app's SharedPreferences:
 * remembered cameras, the view modes and the live-view choices.
 */
public class ExtraConfig {

    private static final String PREFS = "extra_config";
    /** The remembered cameras ("ssid,mac;..."), as RemoteCameraHandler writes them. */
    private static final String KEY_CAMERA_CACHE = "cameraInfoCache";
    /** The cameras' P2P ids, "MAC|UID" entries joined by ";". */
    private static final String KEY_UIDS = "p2p_uid_entries";

    /** How a fisheye picture is shown (stored as "vr_display_mode"). */
    public enum DewarpMode {
        MODE_SINGLE_FISHEYES,
        MODE_FULL_DEWARP,
        MODE_BALL
    }

    /** The live view's VR modes (stored as "vr_fisheyes_mode"); the ordinals are the option values. */
    public enum VrMode {
        /**
         * The stored ints are these ordinals, so reordering the constants changes what an already
         * stored value means.
         */
        MODE_NORMAL,
        MODE_360_VR,
        MODE_SEGMENTATION_4IN1,
        MODE_BALL,
        MODE_ASTEROID
    }

    /** Where the camera is mounted (stored as "vr_direction"); the ordinals are the option values. */
    public enum SettingsPosition {
        SETTINGS_BOTTOM,
        SETTINGS_UPPER,
        SETTINGS_FRONT
    }

    private static SharedPreferences prefs() {
        return MyApplication.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public static boolean putString(String key, String value) {
        // commit() writes synchronously on the calling thread, unlike apply().
        return prefs().edit().putString(key, value).commit();
    }

    public static int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public static boolean putInt(String key, int value) {
        return prefs().edit().putInt(key, value).commit();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public static boolean putBoolean(String key, boolean value) {
        return prefs().edit().putBoolean(key, value).commit();
    }

    /** Remembers a camera's P2P id, replacing the one stored for the same MAC (any case). */
    public static synchronized boolean putUidForMac(String mac, String uid) {
        // For example, with "AA|u1;CC|u2;" stored, putUidForMac("aa", "u3") keeps CC's entry and
        // stores "CC|u2;AA|u3;", so the new entry always goes last.
        if (mac == null || uid == null) {
            return false;
        }
        StringBuilder entries = new StringBuilder();
        for (String entry : getEntries()) {
            // This is the part before the first "|"; an entry with no "|" is compared as a whole.
            if (!entry.split("\\|")[0].equalsIgnoreCase(mac)) {
                entries.append(entry).append(';');
            }
        }
        entries.append(mac).append('|').append(uid).append(';');
        return putString(KEY_UIDS, entries.toString());
    }

    /** The stored "MAC|UID" entries. */
    public static synchronized ArrayList<String> getEntries() {
        ArrayList<String> entries = new ArrayList<String>();
        // Nothing stored gives "" and so an empty list; split and the check below drop empty
        // entries.
        for (String entry : getString(KEY_UIDS, "").split(";")) {
            if (!entry.isEmpty()) {
                entries.add(entry);
            }
        }
        return entries;
    }

    /** Forgets what the app cached about cameras: the remembered cameras and their P2P ids. */
    public static boolean clearCache() {
        // Both keys are removed in one commit; the view-mode and live-view values stay.
        return prefs().edit().remove(KEY_CAMERA_CACHE).remove(KEY_UIDS).commit();
    }
}
