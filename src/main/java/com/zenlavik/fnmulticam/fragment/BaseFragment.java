/*
 * Base of every screen placed in MainActivity's container. It resets the shared action bar before
 * each screen builds its view, gives screens a way to run work on the UI thread, and decides where
 * Back and finish lead. FragmentSwitcher calls the on... hooks on the UI thread for every added
 * screen, so an override runs there and may touch views; the defaults do nothing.
 */
package com.zenlavik.fnmulticam.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;

import com.zenlavik.discovery.MediaFile;
import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.camera.CameraBase;
import com.zenlavik.fnmulticam.fragment.connection.ConnectionFragment;
import com.zenlavik.fnmulticam.fragment.live.LiveController;
import com.zenlavik.fnmulticam.media.CameraSettings;
import com.zenlavik.fnmulticam.setting.CameraCommand;
import com.zenlavik.fnmulticam.widget.FNActionBar;

import java.util.ArrayList;

/**
 * A screen shown in MainActivity's container. FragmentSwitcher tells the screens on show about
 * cameras, settings and files through the on... methods; a screen overrides the ones it shows
 * and leaves the others, which ignore the news.
 */
public class BaseFragment extends Fragment {

    /**
     * One handler on the main looper, shared by all screens. Posted work runs in order after the
     * current UI task.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());

    /** MainActivity's action bar, shared by all screens. */
    public FNActionBar getActionBar() {
        // A screen no longer attached has no activity, so it reaches the bar through
        // MainActivity.instance instead, for example in a callback that arrives after the screen
        // left.
        FragmentActivity activity = getActivity() != null ? getActivity() : MainActivity.instance;
        return (FNActionBar) activity.findViewById(R.id.action_bar);
    }

    /** Each time a screen's view is made in the container, it sets up the bar from a plain one. */
    @Override
    public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        // Only a screen placed in the container resets the bar, so a fragment with another id
        // leaves the current screen's setup alone. The framework asks for the inflater before
        // onCreateView, so the title and buttons a screen sets there come after the reset and are
        // kept.
        if (getId() == R.id.fragment_container) {
            getActionBar().reset();
        }
        return super.onGetLayoutInflater(savedInstanceState);
    }

    /**
     * On the UI thread the action runs at once, before this returns. From any other thread it is
     * queued and runs later.
     */
    public void runOnUiThread(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            main.post(action);
        }
    }

    /** Back leaves this screen; screens with steps of their own override it. */
    public void onBackPressed() {
        finish();
    }

    /**
     * Leaves this screen: back to the screen it was opened from, or else to the connection
     * screen; on the connection screen itself the app closes.
     */
    public void finish() {
        // Order of choice: a screen shown with back stack over another pops back to it. A screen
        // shown without back stack goes to a new connection screen. The connection screen, with
        // nothing under it, closes the activity.
        FragmentManager manager = getFragmentManager();
        if (manager != null && manager.getBackStackEntryCount() > 0) {
            manager.popBackStack();
        } else if (!(this instanceof ConnectionFragment)) {
            FragmentSwitcher.show(new ConnectionFragment(), false);
        } else if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /** The list of connected cameras changed. */
    public void onCameraListChanged(ArrayList<CameraBase> cameras) {
        // A screen that shows no camera list has nothing to update.
    }

    /** Camera settings changed (mode, status, free space ...). */
    public void onCommandReceived(CameraCommand... commands) {
        // A screen that shows no camera setting has nothing to update.
    }

    /** A folder listing asked for by this screen has arrived. */
    public void onFilesLoaded(boolean success, ArrayList<CameraSettings> files) {
        // Only a screen that asked for a listing has something to show.
    }

    /** A file was queued for download. */
    public void onFileAdded(CameraSettings file) {
        // A screen that lists no files has nothing to add.
    }

    /** Progress of a file's transfer. */
    public void onFileProgress(CameraSettings file, long current, long total, MediaFile status) {
        // A screen that lists no files shows no progress.
    }

    /** A file or its thumbnail changed. */
    public void onMapFileChanged(CameraSettings file) {
        // A screen that lists no files has nothing to redraw.
    }

    /** Files left the listing. */
    public void onFilesRemoved(CameraSettings... files) {
        // A screen that lists no files has nothing to drop.
    }

    /** The answer to a delete this screen asked for. */
    public void onFilesDeleted(ArrayList<CameraSettings> deleted, ArrayList<CameraSettings> failed) {
        // Only a screen that asked for a delete has something to report.
    }

    /** The live view takes over from this screen. */
    public void startLiveMode() {
        // Goes through LiveController's static flag, the same call the connection screen's group
        // makes.
        LiveController.setActive(true);
    }
}
