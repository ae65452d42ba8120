/*
 * Holds one camera setting as the camera reports it and turns its key and options into names for
 * the user. A string resource named after the key or option is used when it exists; otherwise the
 * raw name is put into words. value and options change in place through their synchronized
 * setters, and the constructor fills options through the same parser.
 */
package com.zenlavik.fnmulticam.setting;

import android.content.Context;

import java.util.ArrayList;

/**
 * One setting of a camera as the camera reports it: its name (key), current value, the values it
 * accepts (options, given by the camera as one ";"-separated text, e.g. "video;photo;playback"),
 * what may be done with it, and the rules for typed values.
 */
public class CameraCommand {

    public enum SettingType {
        TYPE_CAMERA
    }

    public enum SettingPermission {
        PERMISSION_UNKNOWN,
        PERMISSION_SETTABLE,
        PERMISSION_MULTIPLE_SETTABLE,
        PERMISSION_WRITEONLY,
        PERMISSION_READONLY
    }

    /**
     * Told when the setting is asked to bring itself up to date (e.g. camera_free re-reads the
     * free space).
     */
    public interface Listener {
        void onCommand(CameraCommand command);
    }

    public final SettingType type;
    public final String key;
    public String value;
    /** The accepted values, in the camera's order; empty when the camera gave none. */
    public ArrayList<String> options = new ArrayList<String>();
    public final SettingPermission permission;
    /** Length rule of a typed value: "min-max", or "ssidRule|passwordRule" for two fields. */
    public final String lengthRule;
    /** The characters a typed value may hold, "|"-separated like lengthRule. */
    public final String charRule;
    /** Whether the setting is listed for the user. */
    public final boolean showable;
    /** Whether the list shows its value (off for actions and secrets: format, reset, wifi, stream id). */
    public final boolean enabled;
    public final Listener listener;

    public CameraCommand(SettingType type, String key, String value, String options, SettingPermission permission,
                         String lengthRule, String charRule, boolean showable, boolean enabled, Listener listener) {
        this.type = type;
        this.key = key;
        this.value = value;
        this.permission = permission;
        this.lengthRule = lengthRule;
        this.charRule = charRule;
        this.showable = showable;
        this.enabled = enabled;
        this.listener = listener;
        // Called last, so options is parsed exactly as a later setSupportedValues call would parse
        // it.
        setSupportedValues(options);
    }

    public synchronized void setValue(String value) {
        this.value = value;
    }

    /** Replaces the accepted values with those of a ";"-separated text; null or "" leaves none. */
    public synchronized void setSupportedValues(String options) {
        ArrayList<String> list = new ArrayList<String>();
        if (options != null) {
            // split drops trailing empty parts and the check below drops inner ones, so
            // "video;;photo;" gives [video, photo].
            for (String option : options.split(";")) {
                if (!option.isEmpty()) {
                    list.add(option);
                }
            }
        }
        // Assigns a new list instead of clearing the old one, so a list already read from options
        // is never emptied under its reader.
        this.options = list;
    }

    /**
     * The setting's name for the user: the string resource "setting_&lt;key&gt;", else its key in
     * words, e.g. "video_resolution" gives "Video resolution".
     */
    public CharSequence getTitle(Context context) {
        return label(context, "setting_" + key, key);
    }

    /** The options' names for the user, in the order of options ("setting_&lt;key&gt;_&lt;option&gt;"). */
    public String[] getOptionLabels(Context context) {
        // Read once, so the array size and each get below use the same list even if options is
        // replaced meanwhile.
        ArrayList<String> list = options;
        String[] labels = new String[list.size()];
        for (int i = 0; i < labels.length; i++) {
            // For example, key "mode" with option "video" looks up setting_mode_video and falls
            // back to "Video".
            labels[i] = label(context, "setting_" + key + "_" + list.get(i), list.get(i));
        }
        return labels;
    }

    private static String label(Context context, String resource, String name) {
        // getIdentifier returns 0 when the app has no string resource of that name, which selects
        // the fallback.
        int id = context.getResources().getIdentifier(resource, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : words(name);
    }

    private static String words(String name) {
        if (name == null || name.isEmpty()) {
            return "";
        }
        String text = name.replace('_', ' ');
        // Only the first character is upper-cased and the rest keeps its case, so "iso_AUTO" gives
        // "Iso AUTO".
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    @Override
    public String toString() {
        // For example "mode=video [video, photo]", using the list's own toString.
        return key + "=" + value + " " + options;
    }
}
