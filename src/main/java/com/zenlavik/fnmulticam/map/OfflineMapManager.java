/*
 * A screen that FragmentSwitcher shows, with the offline-map title in the action bar and a single
 * padded text saying there are no map areas to download.
 */
package com.zenlavik.fnmulticam.map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.fragment.BaseFragment;
import com.zenlavik.fnmulticam.fragment.FragmentSwitcher;

/**
 * The screen that downloads map areas for use without a connection ("offlinemap" setting).
 * STAND-IN: no map tile server can be had here (the map draws tracks on a plain background),
 * so the screen only says that there are no map areas to download.
 */
public class OfflineMapManager extends BaseFragment {

    /**
     * @param addToBackStack whether Back returns to the screen that opened it
     */
    public static void open(boolean addToBackStack) {
        FragmentSwitcher.show(new OfflineMapManager(), addToBackStack);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built in code with no layout file, and the text view itself is the
        // fragment's whole view.
        getActionBar().setTitle(getString(R.string.setting_offlinemap), null);
        getActionBar().show();
        TextView text = new TextView(getContext());
        // The padding is in raw pixels, so its visible size varies with screen density.
        text.setPadding(48, 48, 48, 48);
        text.setText(R.string.fn_msg_offline_map_none);
        return text;
    }
}
