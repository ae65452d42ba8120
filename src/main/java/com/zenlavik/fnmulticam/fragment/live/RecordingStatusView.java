/*
 * Shows an elapsed-time label while recording. setRecording(true) stamps the start with the
 * elapsed-realtime clock and starts a tick that reposts itself once a second. setRecording(false)
 * clears the stamp and cancels the pending tick. The since field is the only state, and a negative
 * value means not recording.
 */
package com.zenlavik.fnmulticam.fragment.live;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.zenlavik.fnmulticam.R;

/**
 * The live view's recording indicator, handed to a camera's overlay (CameraBase.createUi): shown
 * while the camera records, with the time since the recording was seen to start.
 */
public class RecordingStatusView extends TextView implements Runnable {

    /**
     * Start time in SystemClock.elapsedRealtime milliseconds, or -1 when not recording;
     * setRecording, isRecording and run all read it.
     */
    private long since = -1;

    public RecordingStatusView(Context context) {
        super(context);
        setVisibility(View.INVISIBLE);
    }

    public RecordingStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(View.INVISIBLE);
    }

    /** Shows (and times) or hides the recording state; call on the UI thread. */
    public void setRecording(boolean recording) {
        // A repeated true keeps the first start time, so the clock is not reset and no second tick
        // loop is posted.
        if (recording && since < 0) {
            since = SystemClock.elapsedRealtime();
            setVisibility(View.VISIBLE);
            run();
        } else if (!recording) {
            since = -1;
            removeCallbacks(this);
            setVisibility(View.INVISIBLE);
        }
    }

    public boolean isRecording() {
        return since >= 0;
    }

    /** One tick of the recording time. */
    @Override
    public void run() {
        // Integer division gives whole seconds, e.g. 125300 ms elapsed gives 125, shown as 2
        // minutes and 5 seconds.
        long seconds = (SystemClock.elapsedRealtime() - since) / 1000;
        setText(getContext().getString(R.string.live_recording, seconds / 60, seconds % 60));
        // Reposting itself keeps the label ticking until setRecording(false) removes the callback.
        postDelayed(this, 1000);
    }
}
