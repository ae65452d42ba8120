/*
 * Drives one AudioRecorder at a time from a single button: a press with no recorder starts one,
 * and a press with one stops it and keeps the recording. While recording, tick repeats every
 * TICK_MS on the main thread to draw elapsed time and level, and stops itself once recorder is
 * null. A kept recording is loaded as a MediaClip and added to EditingFragment's static lists.
 * Back and pause end a recording without keeping it.
 */
package com.zenlavik.fnmulticam.fragment.editing;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.fragment.BaseFragment;
import com.zenlavik.fnmulticam.fragment.FragmentSwitcher;
import com.zenlavik.fnmulticam.fragment.editing.player.AudioRecorder;

import editor.library_fneditor.MediaClip;

/**
 * Records a music track from the microphone for the editor (the "record" row of the folder's music
 * page). Record starts an AudioRecorder in the editing folder, shows elapsed time and level; Stop
 * adds the recording to the project's music, selects it and returns to the editor.
 */
public class RecordFragment extends BaseFragment {

    /**
     * 100 ms gives ten redraws a second, matching the tenths digit of the time.
     */
    private static final int TICK_MS = 100;

    private AudioRecorder recorder;
    private long startedAt;
    private TextView timeText;
    private ProgressBar levelBar;
    private Button recordButton;
    private final Handler tickHandler = new Handler(Looper.getMainLooper());

    public static void launch(boolean addToBackStack) {
        FragmentSwitcher.show(new RecordFragment(), addToBackStack);
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (recorder != null) {
                // Example: 83,450 ms shows 1:23.4 (83450 / 60000 = 1, 83 % 60 = 23, 834 % 10 = 4),
                // and a peak of 16384 draws 16384 * 100 / 32767 = 50. elapsedRealtime is not moved
                // by changes to the wall clock.
                long elapsed = SystemClock.elapsedRealtime() - startedAt;
                timeText.setText(String.format(java.util.Locale.US, "%d:%02d.%d",
                        elapsed / 60000, (elapsed / 1000) % 60, (elapsed / 100) % 10));
                // getAmplitude gives the peak (0..32767) since the previous call.
                levelBar.setProgress(recorder.getAmplitude() * 100 / Short.MAX_VALUE);
                tickHandler.postDelayed(this, TICK_MS);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActionBar().setTitle(getString(R.string.editing_record_title), null);
        getActionBar().showBackButton();
        getActionBar().show();
        View v = inflater.inflate(R.layout.editing_record, container, false);
        timeText = (TextView) v.findViewById(R.id.editing_record_time);
        levelBar = (ProgressBar) v.findViewById(R.id.editing_record_level);
        recordButton = (Button) v.findViewById(R.id.editing_record_button);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (recorder == null) {
                    startRecording();
                } else {
                    stopRecording(true);
                }
            }
        });
        return v;
    }

    private void startRecording() {
        // Without the permission, the system dialog is requested and nothing starts.
        // startRecording is only called from the button, so after a grant Record has to be pressed
        // again.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, 0);
            Toast.makeText(getActivity(), R.string.editing_record_no_permission, Toast.LENGTH_SHORT).show();
            return;
        }
        recorder = new AudioRecorder(MyApplication.editingFolderPath);
        if (!recorder.start()) {
            // Cleared so the next press tries to start again instead of stopping.
            recorder = null;
            Toast.makeText(getActivity(), R.string.editing_record_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        startedAt = SystemClock.elapsedRealtime();
        recordButton.setText(R.string.editing_record_stop);
        tickHandler.post(tick);
    }

    /**
     * With keep true the recording joins the project's music (as addMediaItems does in music mode)
     * and the editor opens on it.
     */
    private void stopRecording(boolean keep) {
        AudioRecorder finished = recorder;
        // Cleared first, so a tick already queued draws nothing and stops, and the next press
        // starts a new recording.
        recorder = null;
        tickHandler.removeCallbacks(tick);
        try {
            finished.stop();
        } catch (RuntimeException e) {
            // MediaRecorder.stop throws when nothing was recorded.
            keep = false;
        }
        recordButton.setText(R.string.editing_record_start);
        levelBar.setProgress(0);
        // A dropped or empty recording ends here with the button reset, and no clip is made.
        if (!keep) {
            return;
        }
        MediaClip clip = null;
        try {
            clip = new MediaClip().load(finished.getFilePath());
        } catch (RuntimeException e) {
            clip = null;
        }
        // A load that throws and a load that returns null both count as failure and show the same
        // toast.
        if (clip == null) {
            Toast.makeText(getActivity(), R.string.editing_record_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        EditingFragment.musicItems.add(clip);
        EditingFragment.allItems.add(clip);
        // selectedIndex counts within musicItems; for example, a third track is index 2.
        EditingFragment.selectedIndex = EditingFragment.musicItems.size() - 1;
        EditingFragment.launch(false);
    }

    /**
     * Back drops a running recording and returns to the editor.
     */
    @Override
    public void onBackPressed() {
        // The recording is stopped first, so onPause then finds recorder null and does not stop it
        // a second time.
        if (recorder != null) {
            stopRecording(false);
        }
        EditingFragment.launch(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen or the app mid-recording drops the recording, so no recorder keeps
        // running after the screen is paused.
        if (recorder != null) {
            stopRecording(false);
        }
    }
}
