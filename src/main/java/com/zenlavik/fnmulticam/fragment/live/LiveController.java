/*
 * Builds, in code, a screen with one equal-height tile per connected camera marked inGroup, a
 * count line, and three buttons. Each button runs its command on every listed camera, each on a
 * new thread. The camera list is filled in onCreateView and emptied in onDestroyView, and
 * liveRunning follows it. Static entry points let other code open or close the screen and set the
 * values the mode button uses when it picks a timelapse or self-timer mode.
 */
package com.zenlavik.fnmulticam.fragment.live;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.camera.CameraBase;
import com.zenlavik.fnmulticam.camera.CameraBase.CameraMode;
import com.zenlavik.fnmulticam.fragment.BaseFragment;
import com.zenlavik.fnmulticam.fragment.FragmentSwitcher;
import com.zenlavik.fnmulticam.fragment.livestream.view.LiveStreamStatusView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * The live view of the connected cameras in the connection screen's group (those switched on
 * there): each camera's live view (CameraBase.createUi) with its recording and broadcast
 * indicators, and the controls for the whole group: video/photo mode, record start/stop, photo.
 */
public class LiveController extends BaseFragment {

    /** Whether a camera's live picture is playing; opening a camera stops it. */
    public static volatile boolean liveRunning = false;
    /** The values the timelapse and self-timer modes start with (set in the settings; "off" or none: not used). */
    static final Map<CameraMode, String> modeValues = Collections.synchronizedMap(new EnumMap<CameraMode, String>(CameraMode.class));

    /**
     * The cameras given tiles in onCreateView; the buttons act on exactly these. The list is
     * emptied when the view goes.
     */
    private final ArrayList<CameraBase> cameras = new ArrayList<>();
    private LinearLayout tiles;
    private TextView countView;

    /** Shows (true) or leaves (false) the live view; leaving releases the cameras' views. */
    public static void setActive(final boolean active) {
        if (active) {
            FragmentSwitcher.show(new LiveController(), true);
            return;
        }
        // Closing looks up the shown fragment on the UI thread and finishes it only if it is a
        // live view. With no activity, or another screen shown, nothing happens.
        MyApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Fragment shown = MainActivity.instance == null ? null
                        : MainActivity.instance.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                if (shown instanceof LiveController) {
                    ((LiveController) shown).finish();
                }
            }
        });
    }

    /** The value a capture mode uses the next time it starts. */
    public static void setModeValue(CameraMode mode, String value) {
        // Read again each time the mode button runs, so a new value applies on the next press.
        modeValues.put(mode, value);
    }

    private static boolean isSet(CameraMode mode) {
        String value = modeValues.get(mode);
        // An unset value (null) and the literal "off" both count as not set; any other string
        // counts as set.
        return value != null && !value.equals("off");
    }

    /** Photo from video and video from photo, in the timelapse or self-timer mode when a value is set for it. */
    static CameraMode nextMode(CameraBase camera) {
        // Example: a camera in photo mode goes to timelapse video if a timelapse value is set,
        // otherwise to plain video. From video, self-timer wins over photo timelapse when both are
        // set.
        if (camera.isPhotoMode()) {
            return isSet(CameraMode.MODE_VIDEO_TIMELAPSE) ? CameraMode.MODE_VIDEO_TIMELAPSE : CameraMode.MODE_VIDEO;
        }
        return isSet(CameraMode.MODE_PHOTO_SELFTIMER) ? CameraMode.MODE_PHOTO_SELFTIMER
                : isSet(CameraMode.MODE_PHOTO_TIMELAPSE) ? CameraMode.MODE_PHOTO_TIMELAPSE : CameraMode.MODE_PHOTO;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActionBar().setTitle(getString(R.string.live_title), null);
        getActionBar().showBackButton();
        getActionBar().show();

        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        tiles = new LinearLayout(getActivity());
        tiles.setOrientation(LinearLayout.VERTICAL);
        root.addView(tiles, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        // Cleared first, so a view built again holds each camera only once.
        cameras.clear();
        for (CameraBase camera : CameraBase.getConnectedCameras()) {
            if (camera.inGroup) {
                cameras.add(camera);
                FrameLayout tile = new FrameLayout(getActivity());
                RecordingStatusView recordingView = new RecordingStatusView(getActivity());
                LiveStreamStatusView liveView = new LiveStreamStatusView(getActivity());
                // The camera builds its own live view and is handed the two indicator views, which
                // sit on top of it in the tile's corners.
                tile.addView(camera.createUi(getActivity(), recordingView, liveView));
                tile.addView(recordingView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
                tile.addView(liveView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START));
                // A height of 0 with weight 1 splits the space equally between the tiles.
                tiles.addView(tile, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            }
        }
        if (cameras.isEmpty()) {
            TextView empty = new TextView(getActivity());
            empty.setText(R.string.live_empty);
            tiles.addView(empty);
        }
        // The live picture counts as running only when at least one tile was made.
        liveRunning = !cameras.isEmpty();
        countView = new TextView(getActivity());
        root.addView(countView);
        LinearLayout controls = new LinearLayout(getActivity());
        root.addView(controls);
        control(controls, R.string.live_btn_mode, new Command() {
            @Override
            public void run(CameraBase camera) {
                CameraMode mode = nextMode(camera);
                // A camera that cannot use the chosen mode is skipped without any message.
                if (camera.canUseMode(true, mode)) {
                    camera.switchMode(mode, modeValues.get(mode), true);
                }
            }
        });
        control(controls, R.string.live_btn_record, new Command() {
            @Override
            public void run(CameraBase camera) {
                // Each camera toggles on its own state, so in a mixed group the recording cameras
                // stop and the idle ones start.
                if (camera.isRecording()) {
                    camera.stopRecord(true);
                } else if (camera.canUseMode(true, CameraMode.MODE_VIDEO)) {
                    camera.startRecord(true);
                }
            }
        });
        control(controls, R.string.live_btn_photo, new Command() {
            @Override
            public void run(CameraBase camera) {
                if (camera.canUseMode(true, CameraMode.MODE_PHOTO)) {
                    camera.takePhoto(true);
                }
            }
        });
        return root;
    }

    private interface Command {
        /** Runs on a thread of its own: the camera calls block. */
        void run(CameraBase camera);
    }

    /** A button that runs command for each camera of the group. */
    private void control(LinearLayout controls, int text, final Command command) {
        Button button = new Button(getActivity());
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One thread per camera keeps a slow camera from holding up the others or the UI
                // thread; the threads are not joined and run in no set order.
                for (final CameraBase camera : cameras) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            command.run(camera);
                        }
                    }).start();
                }
            }
        });
        controls.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    }

    /** A count a camera reports (e.g. 21: photos taken). */
    public void showCount(Object count) {
        // Null until onCreateView has run, so a count that arrives earlier is dropped.
        if (countView != null) {
            countView.setText(getString(R.string.live_count, count));
        }
    }

    /** The views go: each camera's live view stops as it leaves the screen. */
    @Override
    public void onDestroyView() {
        // Emptying cameras leaves the buttons with nothing to act on, and liveRunning goes back to
        // false since no picture plays.
        tiles.removeAllViews();
        cameras.clear();
        liveRunning = false;
        super.onDestroyView();
    }
}
