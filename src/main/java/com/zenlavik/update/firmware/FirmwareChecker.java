/*
 * Bridges UpdateServer's callback to a FirmwareListener for one check. check passes UpdateServer a
 * Check whose read parses the server answer into a FirmwareInfo list and returns a Runnable. That
 * Runnable later replays the list to the listener and then ends with onComplete. Start and failure
 * are passed straight through, and a failure always arrives as a FirmwareError with doRetry false.
 */
package com.zenlavik.update.firmware;

import android.content.Context;

import com.zenlavik.update.UpdateServer;
import com.zenlavik.update.firmware.listener.FirmwareListener;
import com.zenlavik.update.firmware.model.FirmwareError;
import com.zenlavik.update.firmware.model.FirmwareInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Asks the update server which firmware it offers and reports each one to the listener, on the
 * main thread. The server's address is the manifest meta-data "com.zenlavik.update.SERVER"
 * (UpdateServer).
 */
public class FirmwareChecker {
    private final Context context;
    private final FirmwareListener listener;

    public FirmwareChecker(Context context, FirmwareListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Starts one check on a worker thread.
     *
     * @param type which firmware list to ask for (FirmwareFragment asks for "1")
     */
    public void check(String type) {
        UpdateServer.check(context, type, new UpdateServer.Check() {
            @Override
            public void onStart() {
                listener.onStart();
            }

            @Override
            public Runnable read(JSONObject answer) throws JSONException {
                // Parsing happens before any listener call, so if UpdateServer.firmware throws a
                // JSONException no Runnable is built and the listener gets neither onFirmwareInfo
                // nor onComplete from read.
                final ArrayList<FirmwareInfo> list = UpdateServer.firmware(answer);
                return new Runnable() {
                    @Override
                    public void run() {
                        // The server lists the newest first.
                        for (int i = 0; i < list.size(); i++) {
                            listener.onFirmwareInfo(i == 0, list.get(i));
                        }
                        listener.onComplete();
                    }
                };
            }

            @Override
            public void onError(String message) {
                listener.onError(false, new FirmwareError(message));
            }
        });
    }
}
