/*
 * Two paths, both moved onto the UI thread by runOnUi. The show overloads go through place, which
 * swaps the screen in MainActivity's container and manages the back stack. The refresh, file and
 * count methods each wrap one BaseFragment hook in a Call and hand it to dispatch, which runs it
 * on every added BaseFragment. Callers already on the UI thread get the work done before the call
 * returns, while other threads get it posted in call order. MainActivity.instance is read when the
 * work runs, not when it is asked for.
 */
package com.zenlavik.fnmulticam.fragment;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.zenlavik.discovery.MediaFile;
import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.camera.CameraBase;
import com.zenlavik.fnmulticam.fragment.live.LiveController;
import com.zenlavik.fnmulticam.media.CameraSettings;
import com.zenlavik.fnmulticam.setting.CameraCommand;

import java.util.ArrayList;

/**
 * Puts screens into MainActivity's container and passes news from the cameras to the screens on
 * show. Every call may come from any thread; the work runs on the UI thread. Without a
 * MainActivity there is no screen to tell, so the news goes nowhere.
 */
public class FragmentSwitcher {

    /**
     * Shared queue for work from other threads. Handler runs posts first in, first out, so two
     * calls from one thread keep their order.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());

    /**
     * One hook call on one screen; dispatch applies it to each added screen in turn.
     */
    private interface Call {
        void on(BaseFragment fragment);
    }

    /**
     * With addToBackStack the screen is shown over the current one, and Back returns to that.
     * Without, it takes the current one's place: Back then returns to the screen under both.
     */
    public static void show(BaseFragment fragment, boolean addToBackStack) {
        place(fragment, addToBackStack, null);
    }

    /** As show(fragment, true) under the given back-stack name, or without back stack for null. */
    public static void show(BaseFragment fragment, Class<?> backStackName) {
        // The class name is only a label for the back-stack entry. With null this is
        // show(fragment, false), so the take-place rule of place still holds.
        place(fragment, backStackName != null, backStackName != null ? backStackName.getName() : null);
    }

    private static void place(final BaseFragment fragment, final boolean addToBackStack, final String name) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                MainActivity activity = MainActivity.instance;
                if (activity == null) {
                    // Thrown on the UI thread. When the caller is on another thread it is thrown
                    // inside the posted task, so that caller never sees it.
                    throw new IllegalStateException("no MainActivity to show " + fragment.getClass().getSimpleName() + " in");
                }
                FragmentManager manager = activity.getSupportFragmentManager();
                // Example: the connection screen is at the bottom and a folder list is shown over
                // it with back stack (one entry). Showing the editor without back stack pops the
                // folder list, then replaces it with the editor as a fresh entry, so Back from the
                // editor returns to the connection screen. With no entry at all, the replace adds
                // none and Back goes through BaseFragment.finish.
                boolean takesPlace = !addToBackStack && manager.getBackStackEntryCount() > 0;
                if (takesPlace) {
                    // The pop is queued before the transaction below is committed, and the manager
                    // runs both in that order.
                    manager.popBackStack();
                }
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.replace(R.id.fragment_container, fragment);
                if (addToBackStack || takesPlace) {
                    transaction.addToBackStack(name);
                }
                // Lets the commit go ahead after the activity has saved its state, as when a
                // camera callback arrives while the app is in the background. The change is then
                // not part of the saved state.
                transaction.commitAllowingStateLoss();
            }
        });
    }

    /** The connected cameras changed. */
    public static void refresh(final ArrayList<CameraBase> cameras) {
        dispatch(new Call() {
            @Override
            public void on(BaseFragment fragment) {
                fragment.onCameraListChanged(cameras);
            }
        });
    }

    /** A camera setting changed. */
    public static void refresh(final CameraCommand command) {
        // A single command is sent as a one-element array, so screens always receive an array in
        // onCommandReceived.
        refreshAll(new CameraCommand[]{command});
    }

    /** Several camera settings changed together (none: the settings were reloaded). */
    public static void refreshAll(final CameraCommand[] commands) {
        dispatch(new Call() {
            @Override
            public void on(BaseFragment fragment) {
                fragment.onCommandReceived(commands);
            }
        });
    }

    /** A file or its thumbnail changed. */
    public static void refresh(final CameraSettings file) {
        dispatch(new Call() {
            @Override
            public void on(BaseFragment fragment) {
                fragment.onMapFileChanged(file);
            }
        });
    }

    /** A file was queued for download. */
    public static void showFile(final CameraSettings file) {
        dispatch(new Call() {
            @Override
            public void on(BaseFragment fragment) {
                fragment.onFileAdded(file);
            }
        });
    }

    /**
     * Passes a transfer's bytes so far and its total, with the status object, to every added
     * screen; nothing is computed here.
     */
    public static void updateFileProgress(final CameraSettings file, final long current, final long total, final MediaFile status) {
        dispatch(new Call() {
            @Override
            public void on(BaseFragment fragment) {
                fragment.onFileProgress(file, current, total, status);
            }
        });
    }

    /** A folder listing arrived (FileManager.loadFiles). */
    public static void filesLoaded(final boolean success, final ArrayList<CameraSettings> files) {
        dispatch(new Call() {
            @Override
            public void on(BaseFragment fragment) {
                fragment.onFilesLoaded(success, files);
            }
        });
    }

    /** The answer to a delete (FileManager.delete). */
    public static void filesDeleted(final ArrayList<CameraSettings> deleted, final ArrayList<CameraSettings> failed) {
        dispatch(new Call() {
            @Override
            public void on(BaseFragment fragment) {
                fragment.onFilesDeleted(deleted, failed);
            }
        });
    }

    /** A count the camera reports (e.g. photos taken), for the live view. */
    public static void notifyCount(int type, final Object count) {
        // Only a LiveController among the added screens gets the count; the other screens are
        // skipped.
        dispatch(new Call() {
            @Override
            public void on(BaseFragment fragment) {
                if (fragment instanceof LiveController) {
                    ((LiveController) fragment).showCount(count);
                }
            }
        });
    }

    /** The value a capture mode (timelapse, self-timer) uses the next time it starts. */
    public static void setModeValue(CameraBase.CameraMode mode, String value) {
        // Not dispatched: it goes straight to LiveController's static setter on the caller's
        // thread, whether or not a live screen is shown.
        LiveController.setModeValue(mode, value);
    }

    private static void dispatch(final Call call) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                MainActivity activity = MainActivity.instance;
                if (activity == null) {
                    // With no activity the news is dropped, not kept, so a screen shown later
                    // never receives it.
                    return;
                }
                FragmentManager manager = activity.getSupportFragmentManager();
                // The loop walks a copy of the list, so a hook that changes the fragments cannot
                // disturb it. isAdded skips screens already removed, and null entries fail
                // instanceof.
                for (Fragment fragment : new ArrayList<>(manager.getFragments())) {
                    if (fragment instanceof BaseFragment && fragment.isAdded()) {
                        call.on((BaseFragment) fragment);
                    }
                }
            }
        });
    }

    private static void runOnUi(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            main.post(task);
        }
    }
}
