/*
 * Connects the app to a camera behind a progress dialog, either for a known CameraBase or for a
 * WiFi name that is matched against scan results. connectCamera or connectSsid queues the first
 * step on a main-looper handler and then waits on the object's monitor. Each handler step updates
 * the dialog, re-arms a five-second timeout, and starts a worker thread that posts the next step
 * or calls setResult to wake the waiter. The fields currentCamera, targetSsid and running are
 * shared between the caller, the main thread and those workers. autoConnect decides on a
 * background thread whether to offer or start a connection at all.
 */
package com.zenlavik.fnmulticam.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenlavik.download.Logger;
import com.zenlavik.download.WifiHelper;
import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.event.CameraEvent;
import com.zenlavik.fnmulticam.camera.CameraBase;
import com.zenlavik.fnmulticam.camera.CameraBase.CameraType;
import com.zenlavik.fnmulticam.camera.CameraResult;
import com.zenlavik.fnmulticam.camera.CameraScanner;
import com.zenlavik.fnmulticam.camera.ScanListener;
import com.zenlavik.fnmulticam.setting.ExtraConfig;
import com.zenlavik.fnmulticam.widget.DialogBuilder;

import java.util.ArrayList;

/**
 * Modal progress dialog that drives a camera connection as steps on a main-looper handler. The
 * steps are: 0 wait for the camera in scan results, 1 switch WiFi, 2 call connect(), 3 call
 * reloadSettings() and register, 4 show error, 5 step timeout, 6 close. The calling thread
 * blocks until a step calls setResult.
 */
public class ConnectionDialog {
    /**
     * Context for strings and views; it is also the dialog's host.
     */
    private Activity activity;

    /**
     * Built and shown in the constructor; the worker loops poll isShowing() together with running
     * as their stop condition.
     */
    private DialogBuilder progressDialog;
    private TextView titleView;
    private TextView detailView;
    private ProgressBar progressBar;

    /**
     * Used only in step 1, to test the current connection and switch to the camera's saved
     * network.
     */
    private WifiHelper networkHelper;
    /**
     * Set by connectCamera or connectSsid, or by the step 0 listener when matching by name; steps
     * 1 to 3 read it, so it must be non-null before step 1 runs.
     */
    private CameraBase currentCamera;
    /**
     * Non-null only in name mode; the step 0 listener uses it to choose between matching by name
     * and matching the known camera.
     */
    private String targetSsid;
    /**
     * Outcome returned to the waiting caller; it stays false unless a step sets it to true.
     */
    private boolean result;
    /**
     * Condition for the wait loops. It is set once and never cleared, so one instance serves one
     * connection attempt.
     */
    private boolean resultSet;
    /**
     * Set true when a connection starts; only the cancel button shown on timeout clears it, and
     * the worker loops poll it.
     */
    private boolean running;
    
    /**
     * On a new thread it returns early if a remote camera is already connected. Otherwise it takes
     * the camera on the current WiFi, or failing that the first remote camera the scanner reports
     * within one second, and then prompts or connects on the UI thread.
     */
    public static void autoConnect(final Activity activity) {
        // check if it should connect automatically
        new Thread(new Runnable() {
            @Override
            public void run() {
                CameraBase currentCamera = null;
                for (CameraBase camera : CameraBase.getConnectedCameras()) {
                   if (camera.type == CameraType.CAMERA_REMOTE) {
                       // remote camera is already connected
                       return;
                   }
                }
                // check if any remote camera nearby
                currentCamera = CameraScanner.getInstance().getCurrentWifiCamera();
                // Nothing is on the current WiFi, so it listens briefly for remote cameras in
                // range.
                if (currentCamera == null) {  // no current connected device
                    final ArrayList<CameraBase> foundCameras = new ArrayList<CameraBase>();
                    ScanListener scanListener = new ScanListener() {
                        @Override
                        public void onCamerasChanged(ArrayList<CameraBase> deviceList) {
                            // Each callback replaces the list, so after the sleep it holds only
                            // the latest scan's remote cameras.
                            foundCameras.clear();
                            for (CameraBase camera : deviceList) {
                                if (camera.type == CameraType.CAMERA_REMOTE) {
                                    foundCameras.add(camera);
                                }
                            }
                        }
                    };
                    // The listener is live only for the one-second window and is removed before
                    // the list is read.
                    CameraScanner.getInstance().addListener(scanListener);
                    try {
                        // wait AP device scan
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    CameraScanner.getInstance().removeListener(scanListener);
                    
                    if (foundCameras.size() > 0) {
                        // With several candidates, the first one in the latest scan is used.
                        currentCamera = foundCameras.get(0);
                    } else {
                        currentCamera = null;
                    }
                }
                if (currentCamera != null) {
                    final CameraBase targetCamera = currentCamera;
                    MyApplication.runOnUiThread(new Runnable() {   // run in UI thread
                        @Override
                        public void run() {
                            // With the default "off" the user is asked first; once the box has
                            // been ticked, "on" is stored and the next run connects without
                            // asking.
                            String check = ExtraConfig.getString("auto_connect_setting", "off");
                            if (check.equals("off")) {
                                //ask user if connect to the device
                                String message = activity.getString(R.string.fn_msg_connect_to_device);
                                // The camera's name replaces the ${DEVICE_NAME}
                                // placeholder.
                                message = message.replace("${DEVICE_NAME}", targetCamera.name);
                                CheckboxDialog.create(activity, activity.getString(R.string.fn_title_connect_to_device),
                                        message, activity.getString(R.string.fn_msg_do_not_show_dialog), 
                                        activity.getString(R.string.fn_btn_ok),
                                        activity.getString(R.string.fn_btn_cancel),
                                        new DialogBuilder.ButtonClickListener() {
                                            @Override
                                            public void onClick(DialogBuilder dialog, int whichButton) {
                                                // Runs on the UI thread, where connect can create
                                                // and show the progress dialog before starting its
                                                // blocking work on a new thread.
                                                connect(activity, targetCamera);
                                            }
                                }, new DialogBuilder.ButtonClickListener() {
                                    // Cancel does nothing here; any change to the box was already
                                    // saved by the listener below.
                                    @Override
                                    public void onClick(DialogBuilder dialog, int whichButton) {
                                    }
                                }, new CompoundButton.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                        // Stores "on" or "off" under "auto_connect_setting", the
                                        // entry read above, each time the box changes.
                                        ExtraConfig.putString("auto_connect_setting", ((isChecked) ? "on" : "off"));
                                    }
                                });
                            } else {
                                //auto connect to camera
                                connect(activity, targetCamera);
                            }
                        }
                    });
                }
            }
        }).start();
    }
    
    /**
     * The constructor shows the dialog, so this is called on the UI thread, as autoConnect does.
     * connectCamera blocks until a result is set, so it runs on a new thread, and its boolean is
     * discarded.
     */
    public static void connect(Activity activity, final CameraBase camera) {
        final ConnectionDialog connectionDialog = new ConnectionDialog(activity, camera.name);
        new Thread(new Runnable() {
            @Override
            public void run() {
                connectionDialog.connectCamera(camera);
            }
        }).start();
    }

    /**
     * Same as the camera overload, but the dialog title shows the WiFi name and the camera is
     * found by name.
     */
    public static void connect(Activity activity, final String ssid) {
        final ConnectionDialog connectionDialog = new ConnectionDialog(activity, ssid);
        new Thread(new Runnable() {
            @Override
            public void run() {
                connectionDialog.connectSsid(ssid);
            }
        }).start();
    }

    /**
     * Only shows the dialog. The caller must then call connectCamera or connectSsid off the main
     * thread, because both wait for results that the main-looper steps deliver, and a main-thread
     * call would keep those steps from running.
     */
    public static ConnectionDialog create(Activity activity, String ssid) {
        return new ConnectionDialog(activity, ssid);
    }

    /**
     * The first text line shows the name passed in and the detail line starts empty. The dialog is
     * made non-dismissible, and step 6 closes it with close().
     */
    private ConnectionDialog(Activity activity, String ssid) {
        networkHelper = WifiHelper.getInstance(activity);
        
        this.activity = activity;
        final View connView = LayoutInflater.from(activity).inflate(R.layout.dialog_progress, null);
        titleView = (TextView) connView.findViewById(R.id.txt_first);
        detailView = (TextView) connView.findViewById(R.id.txt_second);
        progressBar = (ProgressBar) connView.findViewById(R.id.pb);
        titleView.setText(ssid);
        detailView.setText("");
        
        progressDialog = new DialogBuilder(activity)
                .setTitle(activity.getString(R.string.fn_msg_camera_connecting_hint))
                .setView(connView)
                .setDismissible(false);
        progressDialog.show();
    }

    /**
     * A phone camera goes straight to step 2, with no WiFi change. A remote camera goes to step 2
     * only if the scanner's current-WiFi camera equals it; otherwise step 0 waits for it in scans.
     * Any other type queues no step.
     */
    public boolean connectCamera(CameraBase camera) {
        currentCamera = camera;
        targetSsid = null;
        running = true;
        if (camera.type == CameraType.CAMERA_PHONE) {
            handler.sendEmptyMessage(2);
        } else if (camera.type == CameraType.CAMERA_REMOTE) {
            CameraBase scannedCamera = CameraScanner.getInstance().getCurrentWifiCamera();
            if (scannedCamera != null && scannedCamera.equals(camera)) {
                // wifi connected, send connection command
                handler.sendEmptyMessage(2);
            } else {
                // wifi not connected, scan after switch
                handler.sendEmptyMessage(0);
            }
        }
        // The loop guards against spurious wake-ups. An interrupt ends the wait and returns
        // whatever result holds, which is false if no step has set it.
        synchronized (this) {
            try {
                while (!resultSet) {
                    this.wait();
                }
            } catch (InterruptedException e) {
            }
        }
        return result;
    }
    
    /**
     * If the camera on the current WiFi already answers to this name, it is adopted and connected
     * directly. Otherwise step 0 looks for a remote camera with that name in scan results.
     */
    public boolean connectSsid(String ssid) {
        currentCamera = null;
        targetSsid = ssid;
        running = true;
        CameraBase scannedCamera = CameraScanner.getInstance().getCurrentWifiCamera();
        if (scannedCamera != null && scannedCamera.isNamed(ssid)) {
            // already on the camera's WiFi
            currentCamera = scannedCamera;
            handler.sendEmptyMessage(2);
        } else {
            // wifi not connected, scan after switch
            handler.sendEmptyMessage(0);
        }
        synchronized (this) {
            try {
                while (!resultSet) {
                    this.wait();
                }
            } catch (InterruptedException e) {
            }
        }
        return result;
    }
    
    /**
     * result is written before the monitor is taken, so the lock hand-off makes it visible to the
     * waiter, which reads it after leaving its synchronized block. notify wakes the single waiting
     * caller.
     */
    private void setResult(boolean result) {
        this.result = result;
        synchronized (this) {
            resultSet = true;
            this.notify();
        }
    }

    /**
     * Runs every step on the main thread. Steps 0 to 3 cancel any pending timeout, set the detail
     * text and the bar to 0, 25, 50 or 75, and hand slow work to a new thread. If no next step
     * arrives within 5 s, message 5 offers cancel.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(android.os.Message msg) {
            // hide the cancel button; a step timeout shows it again
            progressDialog.setNegativeButton(null, null, true);
            
            switch (msg.what) {
            // A worker registers a scan listener and polls once a second until the listener flags
            // a match, running is cleared, or the dialog stops showing.
            case 0:{
                // switch WiFi
                removeMessages(5);
                detailView.setText(
                        activity.getString(R.string.fn_msg_wifi_switching));
                progressBar.setProgress(0);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // A one-element array lets the anonymous listener set a flag that the
                        // enclosing loop can read.
                        final boolean[] result = new boolean[1];

                        ScanListener scanListener = new ScanListener() {
                            @Override
                            public void onCamerasChanged(ArrayList<CameraBase> deviceList) {
                                // In name mode the first remote camera with that name becomes
                                // currentCamera. In camera mode the step proceeds once the known
                                // camera appears in the list. Either way the flag stops the
                                // poller, step 1 is posted, and the listener removes itself.
                                if (targetSsid != null) {
                                    for (CameraBase camera : deviceList) {
                                        if (camera.type == CameraType.CAMERA_REMOTE && 
                                                camera.isNamed(targetSsid)) {
                                            result[0] = true;
                                            currentCamera = camera;
                                            handler.sendEmptyMessage(1);
                                            CameraScanner.getInstance().removeListener(this);
                                            break;
                                        }
                                    }
                            } else {
                                    if (currentCamera != null && deviceList.contains(currentCamera)) {
                                        result[0] = true;
                                        handler.sendEmptyMessage(1);
                                        CameraScanner.getInstance().removeListener(this);
                                    }
                                }
                            }
                        };
                        CameraScanner.getInstance().addListener(scanListener);
                        // If the loop ends without a match, the listener is removed here and the
                        // caller is woken with false.
                        while (running && progressDialog.isShowing()) {
                            if (result[0]) {
                                // The listener has already removed itself, so returning here skips
                                // only the failure path.
                                return;
                            }
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                            }
                        }
                        CameraScanner.getInstance().removeListener(scanListener);
                        setResult(false);
                    }
                }).start();

                // send timeout message
                sendEmptyMessageDelayed(5, 5000);
                break;}
            // A worker moves the phone onto the camera's network and then polls once a second
            // until the scanner reports that camera on the current WiFi.
            case 1:
                // switch to the camera's WiFi network
                removeMessages(5);
                detailView.setText(activity.getString(R.string.fn_msg_wifi_switching));
                progressBar.setProgress(25);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        int state = 0;  // 0: init, 1: network changing
                        
                        while (running && progressDialog.isShowing()) {
                            if (state == 0) {
                                // A camera whose ip is already known needs no network
                                // switch.
                                if (currentCamera.ip != null) {
                                    handler.sendEmptyMessage(2);
                                    return;
                                } else if (currentCamera.networkId != -1) {
                                    if (networkHelper.isConnected()) {
                                        // Before leaving the current network, disconnect(true) is
                                        // called on the first connected remote camera.
                                        for (CameraBase camera : CameraBase.getConnectedCameras()) {
                                            if (camera.type == CameraType.CAMERA_REMOTE) {
                                                camera.disconnect(true);
                                                break;
                                            }
                                        }
                                    }
                                    // switch new wifi network
                                    networkHelper.connectToNetwork(currentCamera.networkId);
                                    // From now on each pass checks which camera the current WiFi
                                    // belongs to.
                                    state = 1;
                                } else {
                                    Logger.log("ConnectionDialog",
                                            "can't found WiFi: " + currentCamera);
                                    handler.sendEmptyMessage(4);
                                    return;
                                }
                            } else {
                                CameraBase camera =
                                        CameraScanner.getInstance().getCurrentWifiCamera();
                                // A null camera means the phone is not yet on a camera network, so
                                // the worker sleeps and checks again.
                                if (camera != null) {
                                    // check connected camera
                                    if (camera.equals(currentCamera)) {
                                        handler.sendEmptyMessage(2);
                                        return;
                                    } else {
                                        // wrong camera, switch again
                                        Logger.log("ConnectionDialog", "connected wrong WiFi: " + camera);
                                        // Returning to state 0 re-issues the switch on the next
                                        // pass without sleeping, because continue skips the sleep.
                                        state = 0;
                                        continue;
                                    }
                                }
                            }
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                            }
                        }
                        // Reached only when running is cleared or the dialog stops showing before
                        // the camera is reached.
                        setResult(false);
                    }
                }).start();

                // send timeout message
                sendEmptyMessageDelayed(5, 5000);
                break;
            // connect() runs on a worker because it may block. A success goes on to step 3 and a
            // failure goes to step 4, carrying any error code.
            case 2:
                // will connect camera
                removeMessages(5);
                detailView.setText(activity.getString(R.string.fn_msg_camera_connecting));
                progressBar.setProgress(50);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        CameraResult result = currentCamera.connect();
                        if (result.success) {
                            // A cancel that arrives during the call undoes it with
                            // disconnect(false) and reports failure.
                            if (running && progressDialog.isShowing()) {
                                handler.sendEmptyMessage(3);
                            } else {
                                // stop connect
                                currentCamera.disconnect(false);
                                setResult(false);
                            }
                        } else {
                            // display error
                            Message msg = new Message();
                            msg.what = 4;
                            if (result.errorCode != null) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("errorCode", result.errorCode);
                                msg.setData(bundle);
                            }
                            
                            handler.sendMessage(msg);
                        }
                    }
                }).start();

                // send timeout message
                sendEmptyMessageDelayed(5, 5000);
                break;
            // Reloads the camera's settings after connect. On success it marks the camera inGroup,
            // registers it with addCamera, wakes the caller with true and posts step 6. On failure
            // it disconnects first, since connect() already succeeded, and then reports the error.
            case 3:
                // will connect camera
                removeMessages(5);
                detailView.setText(activity.getString(R.string.fn_msg_camera_connecting));
                progressBar.setProgress(75);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        CameraResult result = currentCamera.reloadSettings();
                        if (result.success) {
                            if (running && progressDialog.isShowing()) {
                                currentCamera.inGroup = true;
                                CameraBase.addCamera(currentCamera, true);
                                setResult(true);
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        
                                    }
                                });
                                // A success closes the dialog at once, while the error path in
                                // step 4 waits 2 s.
                                handler.sendEmptyMessage(6);
                            } else {
                                // stop connect
                                currentCamera.disconnect(false);
                                setResult(false);
                            }
                        } else {
                            // display error
                            currentCamera.disconnect(false);
                            Message msg = new Message();
                            msg.what = 4;
                            if (result.errorCode != null) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("errorCode", result.errorCode);
                                msg.setData(bundle);
                            }
                            handler.sendMessage(msg);
                        }
                    }
                }).start();

                // send timeout message
                sendEmptyMessageDelayed(5, 5000);
                break;
            // Shows the camera error message with its code in parentheses, or the generic
            // disconnect text, fills the bar to 100, wakes the caller with false, and closes the
            // dialog after 2 s so the text can be read.
            case 4:
                // error message
                removeMessages(5);
                Bundle data = msg.getData();
                if(data != null && data.containsKey("errorCode")){
                    detailView.setText(
                            CameraEvent.getErrorMessage(activity, data.getInt("errorCode"))
                            + " (" + data.getInt("errorCode") + ")");
                }else{
                    detailView.setText(
                            activity.getString(R.string.fn_msg_camera_disconnect));
                }
                progressBar.setProgress(100);
                setResult(false);
                
                // send close message
                sendEmptyMessageDelayed(6, 2000);
                break;
            // The first line of handleMessage hides the button for every message, so this cancel
            // stays visible until the next step arrives. Tapping it clears running, which ends the
            // polling loops and makes steps 2 and 3 undo a late success, and it wakes the caller
            // with false.
            case 5:
                progressDialog.setNegativeButton(activity.getString(R.string.fn_btn_cancel),
                        new DialogBuilder.ButtonClickListener() {
                            @Override
                            public void onClick(DialogBuilder dialog, int whichButton) {
                                running = false;
                                setResult(false);
                            }
                        },true);
                break;

            // The isShowing check lets a repeated close message pass without calling close()
            // again.
            case 6:
                // close progress dialog
                if (progressDialog.isShowing()) {
                    progressDialog.close();
                }
                break;
            }
        }
    };
}
