/*
 * Turns one update-server answer into listener calls. read parses it on UpdateServer's worker
 * thread; a missing "app" field or a missing name, version, date or url throws JSONException,
 * which UpdateServer reports through onError. On success, the returned Runnable runs on the main
 * thread and reports each firmware with success true, then the app release, then onCheckFinish.
 */
package com.zenlavik.ota.update;

import android.app.Activity;

import com.zenlavik.fnmulticam.util.VersionUtil;
import com.zenlavik.ota.update.info.SoftwareInfo;
import com.zenlavik.ota.update.listener.OnUpdateCheckListener;
import com.zenlavik.update.UpdateServer;
import com.zenlavik.update.firmware.model.FirmwareInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Asks the update server for the newest app release (and firmware) and reports them to the
 * listener, on the main thread. The server's address is the manifest meta-data
 * "com.zenlavik.update.SERVER" (UpdateServer).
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
        // A null type sends the request without a type parameter.
        UpdateServer.check(activity, null, new UpdateServer.Check() {
            @Override
            public void onStart() {
                listener.onCheckStart();
            }

            @Override
            public Runnable read(JSONObject answer) throws JSONException {
                final ArrayList<FirmwareInfo> firmware = UpdateServer.firmware(answer);
                JSONObject app = answer.getJSONObject("app");
                final SoftwareInfo info = new SoftwareInfo();
                info.name = app.getString("name");
                info.version = app.getString("version");
                info.date = app.getString("date");
                info.url = app.getString("url");
                // Computed on the worker thread, so the main thread only delivers results.
                final boolean isNew = VersionUtil.isNewVersion(activity, info.version);
                return new Runnable() {
                    @Override
                    public void run() {
                        for (FirmwareInfo fw : firmware) {
                            listener.onNewFwInfo(true, fw);
                        }
                        listener.onNewSwInfo(isNew, info);
                        listener.onCheckFinish();
                    }
                };
            }

            @Override
            public void onError(String message) {
                // The server's message is dropped; the listener gets only the bare onError.
                listener.onError();
            }
        });
    }
}
