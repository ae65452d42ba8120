/*
 * Fetches the update answer and runs the thread hand-off both checkers share. check starts a new
 * thread, posts onStart to the main thread, and calls ask, which blocks on the HTTP request. The
 * caller's read then parses the JSON on that thread, and whatever Runnable read returns is posted
 * to the main thread. Every failure of the request ends as a JSONException, so one catch turns
 * network and parse problems alike into a single onError on the main thread.
 */
package com.zenlavik.update;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.zenlavik.download.HttpHelper;
import com.zenlavik.update.firmware.model.FirmwareInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The update server both checkers ask: one GET of {server}/update (optionally ?type=T), answered
 * with plain JSON {"app": {name, version, date, url}, "firmware": [{name, url}, ...]}. The server's
 * address is the manifest meta-data "com.zenlavik.update.SERVER".
 */
public class UpdateServer {

    /** The server's answer; an unreachable server or a malformed answer throws. */
    public static JSONObject ask(Context context, String type) throws JSONException {
        String body = null;
        try {
            // A missing meta-data entry or an unreadable package is caught below like a failed
            // request.
            String server = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("com.zenlavik.update.SERVER");
            HashMap<String, Object> params = new HashMap<>();
            if (type != null) {
                params.put("type", type);
            }
            // The timeout argument and the optional type parameter go to HttpHelper.request.
            body = HttpHelper.request(new URL(server + "/update"), "GET", null, params, 10000);
        } catch (Exception ex) {
            // Any failure, from a bad address to a failed connection, is folded into the null body
            // checked next.
            body = null;
        }
        if (body == null) {
            throw new JSONException("no answer from the update server");
        }
        // A body that is not a JSON object throws here, on the caller's thread.
        return new JSONObject(body);
    }

    /** The firmware the answer lists, in its order. */
    public static ArrayList<FirmwareInfo> firmware(JSONObject answer) throws JSONException {
        ArrayList<FirmwareInfo> list = new ArrayList<>();
        // A missing "firmware" array, or an entry without name or url, throws and fails the whole
        // check.
        JSONArray items = answer.getJSONArray("firmware");
        for (int i = 0; i < items.length(); i++) {
            FirmwareInfo info = new FirmwareInfo();
            info.name = items.getJSONObject(i).getString("name");
            info.url = items.getJSONObject(i).getString("url");
            list.add(info);
        }
        return list;
    }

    /** One check's steps; onStart, the call read returns and onError run on the main thread. */
    public interface Check {
        void onStart();

        /** Reads the answer on the worker thread and returns the call that reports it. */
        Runnable read(JSONObject answer) throws JSONException;

        void onError(String message);
    }

    /** Runs one check on a worker thread: start, ask, then report the answer or the error. */
    public static void check(final Context context, final String type, final Check check) {
        // Posting through the main looper makes every callback run on the UI thread.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Posted before the request starts, so on the main queue onStart always runs
                // before the report posted afterwards.
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        check.onStart();
                    }
                });
                Runnable report;
                try {
                    report = check.read(ask(context, type));
                } catch (final JSONException ex) {
                    report = new Runnable() {
                        @Override
                        public void run() {
                            check.onError(ex.getMessage());
                        }
                    };
                }
                main.post(report);
            }
        }).start();
    }
}
