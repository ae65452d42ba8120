/*
 * Builds the home screen's rows from two sources: CameraBase's registry of connected cameras and
 * the list the CameraScanner listener last delivered. rebuild is the one place the two are merged
 * into items, which the adapter shares. It runs on view creation, on resume, on each scan result
 * and on each camera-list change. The scan listener is added in onResume and removed in onPause,
 * so only a resumed screen receives results.
 */
package com.zenlavik.fnmulticam.fragment.connection;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.camera.CameraBase;
import com.zenlavik.fnmulticam.camera.CameraScanner;
import com.zenlavik.fnmulticam.camera.ScanListener;
import com.zenlavik.fnmulticam.dialog.ConnectionDialog;
import com.zenlavik.fnmulticam.fragment.BaseFragment;
import com.zenlavik.fnmulticam.fragment.folder.FolderListFragment;
import com.zenlavik.fnmulticam.fragment.live.LiveController;
import com.zenlavik.fnmulticam.widget.FNListView;

import java.util.ArrayList;

/**
 * The home screen: the group of cameras shown together above the list of cameras, connected
 * ones first, then the ones the scanner finds (the phone's own camera and what discovery sees).
 * The action bar offers the file browser.
 */
public class ConnectionFragment extends BaseFragment {

    /**
     * The same list object the adapter was given; rebuild clears and refills it, then notifies the
     * adapter.
     */
    private final ArrayList<ConnectionItem> items = new ArrayList<>();
    /**
     * Replaced whole by each scan result and never edited in place.
     */
    private ArrayList<CameraBase> found = new ArrayList<>();
    /** The connected cameras the list showed last, to see which ones left. */
    private ArrayList<CameraBase> shownConnected = new ArrayList<>();
    private ConnectionAdapter adapter;
    private ConnectionGroupLayout groupLayout;

    private final ScanListener scanListener = new ScanListener() {
        @Override
        public void onCamerasChanged(ArrayList<CameraBase> cameras) {
            found = cameras;
            rebuild();
        }
    };

    /**
     * After the phone changed networks: the scan starts over, and the app connects again to a
     * camera in reach if none is connected.
     */
    public static void reconnect(final boolean rescan) {
        final MainActivity activity = MainActivity.instance;
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only a resumed connection screen has its listener registered, so only then is it
                // removed and added again. On any other screen, or without rescan, only
                // autoConnect runs.
                if (rescan) {
                    Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                    if (shown instanceof ConnectionFragment && shown.isResumed()) {
                        ScanListener listener = ((ConnectionFragment) shown).scanListener;
                        CameraScanner.getInstance().removeListener(listener);
                        CameraScanner.getInstance().addListener(listener);
                    }
                }
                ConnectionDialog.autoConnect(activity);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActionBar().setTitle(getString(R.string.screens_title_connection), null);
        getActionBar().setRightButton(0, getString(R.string.screens_btn_files), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FolderListFragment.launch(getActivity(), false, true);
            }
        });
        getActionBar().show();

        View view = inflater.inflate(R.layout.screens_fragment_connection, container, false);
        groupLayout = (ConnectionGroupLayout) view.findViewById(R.id.screens_group);
        // The group opens the live view of its cameras.
        groupLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LiveController.setActive(true);
            }
        });
        FNListView listView = (FNListView) view.findViewById(R.id.screens_list);
        adapter = new ConnectionAdapter(getActivity(), items);
        adapter.setListView(listView);
        adapter.setConnectionLayout(groupLayout);
        listView.setAdapter(adapter);
        // The adapter now exists, so this first rebuild fills the list; onResume rebuilds again
        // right after.
        rebuild();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Added on each resume and removed on each pause, so there is one registration at a time.
        CameraScanner.getInstance().addListener(scanListener);
        rebuild();
    }

    @Override
    public void onPause() {
        CameraScanner.getInstance().removeListener(scanListener);
        super.onPause();
    }

    @Override
    public void onCameraListChanged(ArrayList<CameraBase> cameras) {
        // Rebuilds from the registry and the last scan, the same path a scan result takes.
        rebuild();
    }

    /**
     * Rows from the registry of connected cameras and the last scan; a camera that is no longer
     * connected leaves the group.
     */
    private void rebuild() {
        // Before onCreateView there is no adapter or group to fill, so a scan result arriving then
        // only updates found.
        if (adapter == null) {
            return;
        }
        ArrayList<CameraBase> connected = CameraBase.getConnectedCameras();
        items.clear();
        if (!connected.isEmpty()) {
            items.add(new ConnectionItem(getString(R.string.screens_header_connected)));
            for (CameraBase camera : connected) {
                items.add(new ConnectionItem(camera, ConnectionItem.ConnectionType.TYPE_CONNECTED));
                // Cameras marked for the group (inGroup, as ConnectionDialog marks the one it
                // connects) take their places.
                if (camera.inGroup) {
                    // addCamera ignores a camera already placed and a full group, so repeated
                    // rebuilds do not duplicate it, and a fifth marked camera gets no place. The
                    // phone's own camera is drawn in the local color and any other camera in the
                    // remote one.
                    groupLayout.addCamera(camera, camera.type == CameraBase.CameraType.CAMERA_PHONE
                            ? R.color.connection_local_connected_bg : R.color.connection_remote_connected_bg);
                }
            }
        }
        ArrayList<ConnectionItem> others = new ArrayList<>();
        for (CameraBase camera : found) {
            // Example: connected [P, X] and found [P, X, Y] give the rows connected header, P, X,
            // found header, Y. contains uses equals, so a found camera matching a connected one is
            // listed only once.
            if (!connected.contains(camera)) {
                others.add(new ConnectionItem(camera, ConnectionItem.ConnectionType.TYPE_FOUND));
            }
        }
        // The found header appears only when at least one such camera exists. With nothing
        // connected, the connected header is left out too.
        if (!others.isEmpty()) {
            items.add(new ConnectionItem(getString(R.string.screens_header_found)));
            items.addAll(others);
        }
        // Compared with the connected list of the previous rebuild: a camera in the old list but
        // not the new one is unchecked in the rows and taken out of the group.
        for (CameraBase camera : shownConnected) {
            if (!connected.contains(camera)) {
                adapter.uncheckCamera(camera);
                groupLayout.uncheckCamera(camera);
            }
        }
        // Kept as given by the registry for the next comparison.
        shownConnected = connected;
        adapter.notifyDataSetChanged();
    }
}
