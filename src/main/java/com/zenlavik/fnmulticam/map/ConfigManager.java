/*
 * Stores the map's integer settings in a private SharedPreferences file of its own, one entry per
 * ConfigKey, named by the enum constant. The single instance is created on first use from the
 * application context.
 */
package com.zenlavik.fnmulticam.map;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The map's own settings (map type, speed unit), kept in the app's preferences as integers
 * under each key's name.
 */
public class ConfigManager {

    public enum ConfigKey {MAP_TYPE, SPEED_UNIT}

    private static final String PREFS = "map_config";

    private static ConfigManager instance;

    private final SharedPreferences prefs;

    private ConfigManager(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized ConfigManager getInstance(Context context) {
        if (instance == null) {
            instance = new ConfigManager(context);
        }
        return instance;
    }

    public int get(ConfigKey key, int defaultValue) {
        // Renaming an enum constant changes its key, so values stored under the old name are no
        // longer found and defaultValue is returned.
        return prefs.getInt(key.name(), defaultValue);
    }

    public void set(ConfigKey key, int value) {
        // apply writes to disk asynchronously, but get already returns the new value from the
        // in-memory preferences.
        prefs.edit().putInt(key.name(), value).apply();
    }
}
