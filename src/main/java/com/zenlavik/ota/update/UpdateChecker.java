package com.zenlavik.ota.update;

import android.app.Activity;

import com.zenlavik.ota.update.listener.OnUpdateCheckListener;

/**
 * Asks the update server for the newest app release (and firmware) and reports them to the
 * listener. The server's address comes from a setting; there is no fixed host.
 */
public class UpdateChecker {
    private final Activity activity;
    private final OnUpdateCheckListener listener;

    public UpdateChecker(Activity activity, OnUpdateCheckListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Starts one check on a worker thread.
     */
    public void check() {
        throw new UnsupportedOperationException("pending: Firmware list and app update");
    }
}
