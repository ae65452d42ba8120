/*
 * Fills a two-line list with settings and keeps it in step with the camera. load rebuilds the rows
 * from the camera's reported settings or from fixed app entries, and the adapter shows each title
 * with a readable value. Command and camera-list events reload, redraw or close the screen. A row
 * click runs the setting's own listener, or opens SettingDialog unless the setting is read-only.
 */
package com.zenlavik.fnmulticam.fragment.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.camera.CameraBase;
import com.zenlavik.fnmulticam.dialog.SettingDialog;
import com.zenlavik.fnmulticam.fragment.BaseFragment;
import com.zenlavik.fnmulticam.fragment.FragmentSwitcher;
import com.zenlavik.fnmulticam.map.ConfigManager;
import com.zenlavik.fnmulticam.media.FileManager;
import com.zenlavik.fnmulticam.setting.CameraCommand;
import com.zenlavik.fnmulticam.setting.ExtraConfig;

import java.io.File;
import java.util.ArrayList;

/**
 * The settings list of a camera, or of the app for a null camera; a row opens SettingDialog.
 * A camera's rows are the settings it reported (showable ones); the app's rows are kept on the
 * phone (ExtraConfig, ConfigManager, the cache folder) or open a screen of their own.
 */
public class SettingFragment extends BaseFragment {

    private CameraBase camera;
    /**
     * The rows in display order; load clears and refills it and the adapter reads it directly, so
     * notifyDataSetChanged must follow every change.
     */
    private final ArrayList<CameraCommand> settings = new ArrayList<>();

    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return settings.size();
        }

        @Override
        public Object getItem(int position) {
            return settings.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            // A recycled row view is reused when the list passes one in; a new one is inflated
            // only when it is null.
            if (v == null) {
                v = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
            }
            CameraCommand setting = settings.get(position);
            ((TextView) v.findViewById(android.R.id.text1)).setText(setting.getTitle(parent.getContext()));
            ((TextView) v.findViewById(android.R.id.text2)).setText(valueLabel(setting));
            return v;
        }
    };

    public static void launch(CameraBase camera, boolean addToBackStack) {
        SettingFragment fragment = new SettingFragment();
        fragment.camera = camera;
        FragmentSwitcher.show(fragment, addToBackStack);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActionBar().showBackButton();
        getActionBar().setTitle(camera != null ? camera.name : getString(R.string.settings_title_app), null);
        getActionBar().show();

        ListView listView = new ListView(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CameraCommand setting = settings.get(position);
                // A setting with a listener brings itself up to date (camera_free re-reads the
                // free space); the camera's other read-only settings are only shown.
                if (setting.listener != null) {
                    setting.listener.onCommand(setting);
                } else if (setting.permission != CameraCommand.SettingPermission.PERMISSION_READONLY) {
                    new SettingDialog(getActivity(), setting, camera).show();
                }
            }
        });
        load();
        return listView;
    }

    /** A change of one setting redraws the rows; none (the settings were reloaded) lists them again. */
    @Override
    public void onCommandReceived(CameraCommand... commands) {
        // An empty call rebuilds the list from scratch, while named commands only need their rows
        // redrawn from the setting objects already held.
        if (commands.length == 0) {
            load();
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /** A camera that is no longer connected has no settings to show. */
    @Override
    public void onCameraListChanged(ArrayList<CameraBase> cameras) {
        // With a null camera (the app's own settings) this never closes the screen.
        if (camera != null && !cameras.contains(camera)) {
            finish();
        }
    }

    private void load() {
        settings.clear();
        if (camera != null) {
            // Rows follow the settings map's iteration order, keeping only the showable ones.
            for (CameraCommand setting : camera.info.settings.values()) {
                if (setting.showable) {
                    settings.add(setting);
                }
            }
        } else {
            // App rows carry current values read from the phone; the cache row's value is the
            // cache folder's size as a string.
            File cache = new File(MyApplication.cachePath);
            ConfigManager config = ConfigManager.getInstance(getActivity());
            settings.add(appSetting("file_cache_clear", String.valueOf(FileManager.getInstance().getSize(cache)), null));
            // Each stored number is turned into a string so it can be matched against the row's
            // option list.
            settings.add(appSetting("file_sort", String.valueOf(ExtraConfig.getInt("file_sort", 0)), "0;1"));
            settings.add(appSetting("map_setting", String.valueOf(config.get(ConfigManager.ConfigKey.MAP_TYPE, 0)), "0;1"));
            settings.add(appSetting("speed_unit", String.valueOf(config.get(ConfigManager.ConfigKey.SPEED_UNIT, 0)), "0;1"));
            // Rows with a null value show no value text and serve only as entries that open their
            // own screen.
            settings.add(appSetting("offlinemap", null, null));
            // When unset, vr_fisheyes falls back to the ordinal of MODE_360_VR.
            settings.add(appSetting("vr_fisheyes", String.valueOf(ExtraConfig.getInt("vr_fisheyes_mode",
                    ExtraConfig.VrMode.MODE_360_VR.ordinal())), "0;1;2;3;4"));
            settings.add(appSetting("vr_direction", String.valueOf(ExtraConfig.getInt("vr_direction", 0)), "0;1;2"));
            settings.add(appSetting("vr_glass", String.valueOf(ExtraConfig.getInt("vr_settings", 0)), "0;1"));
            settings.add(appSetting("vr_control", String.valueOf(ExtraConfig.getInt("vr_control", 0)), "0;1"));
            settings.add(appSetting("fw_ota", null, null));
            settings.add(appSetting("app_ota", null, null));
            settings.add(appSetting("app_disclaimer", null, null));
            settings.add(appSetting("app_about", null, null));
        }
        adapter.notifyDataSetChanged();
    }

    private static CameraCommand appSetting(String key, String value, String options) {
        // Every app row is built the same way from just key, value and options, as a settable
        // setting, with the remaining fields fixed.
        return new CameraCommand(CameraCommand.SettingType.TYPE_CAMERA, key, value, options,
                CameraCommand.SettingPermission.PERMISSION_SETTABLE, null, null, true, true, null);
    }

    /** An option's label for the value; disabled settings (secrets, actions) show none. */
    private String valueLabel(CameraCommand setting) {
        if (!setting.enabled || setting.value == null) {
            return "";
        }
        // A value found among the options shows the label at the same position; any other value,
        // such as the cache size, is shown raw.
        int index = setting.options.indexOf(setting.value);
        return index >= 0 ? setting.getOptionLabels(getActivity())[index] : setting.value;
    }
}
