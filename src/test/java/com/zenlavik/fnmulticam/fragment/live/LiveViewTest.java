package com.zenlavik.fnmulticam.fragment.live;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.camera.CameraBase;
import com.zenlavik.fnmulticam.player.FNPlayerView;
import com.zenlavik.fnmulticam.remote.camera.BehindTheCheck;
import com.zenlavik.fnmulticam.remote.camera.RemoteCameraHandler;
import com.zenlavik.fnmulticam.remote.camera.StatusOverlay;
import com.zenlavik.fnmulticam.setting.CameraCommand;
import com.zenlavik.standin.CameraStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The live view, behind the access check: a camera (the stand-in) is opened and registered, the
 * user puts it in the connection screen's group and taps the group.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LiveViewTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private CameraStandIn camera;
    private ActivityController<MainActivity> app;
    private MainActivity activity;
    private RemoteCameraHandler handler;
    private StatusOverlay overlay;

    /**
     * Polls up to 100 times, each round running 100 ms of main-looper time and then sleeping 50 ms
     * of real time, so worker and socket threads can progress. That is roughly 5 s of wall time at
     * most.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            idle(100);
            Thread.sleep(50);
        }
        // The condition is checked once more after the loop, so one that turned true in the last
        // round still passes. On failure the message carries the latest toast, which is often the
        // app's stated reason for refusing.
        assertTrue("toast: " + ShadowToast.getTextOfLatestToast(), condition.getAsBoolean());
    }

    /**
     * In PAUSED looper mode nothing posted to the main thread runs until the test advances it.
     * idleFor runs the tasks due within millis of fake time, and idle(0) runs only what is due
     * now.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The first view under root that is a cls with the given text (null: any). */
    public static <T extends View> T find(View root, Class<T> cls, String text) {
        // Pre-order, depth first: root is tested before its children, so the first match in layout
        // order wins. When text is given, root is cast to TextView, so cls must be a TextView
        // type; a null text matches any instance of cls.
        if (cls.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString())))
            return cls.cast(root);
        // Views that are not groups skip the loop; with no match anywhere the result is null.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), cls, text);
            if (found != null)
                return found;
        }
        return null;
    }

    /** The named camera row's group switch on the connection screen, then the group. */
    public static void openLiveView(MainActivity activity, String name) {
        // Starts at the TextView showing the name and climbs parents until one contains R.id.sw;
        // that ancestor is taken as the camera's row.
        View row = find(activity.getWindow().getDecorView(), TextView.class, name);
        while (row.findViewById(R.id.sw) == null)
            row = (View) row.getParent();
        // Switching the row on puts the camera in the group; tapping screens_group then opens the
        // live view for it.
        row.findViewById(R.id.sw).performClick();
        activity.findViewById(R.id.screens_group).performClick();
        // Runs every due main-thread task, so the fragment transaction has committed before
        // callers check the container.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * text is a string resource id. The first TextView showing that string (buttons included) is
     * clicked, then work that is due now runs.
     */
    private void tap(int text) throws InterruptedException {
        find(activity.getWindow().getDecorView(), TextView.class, activity.getString(text)).performClick();
        idle(0);
    }

    @Before
    public void openLiveView() throws Exception {
        camera = new CameraStandIn(temp.newFolder("camera"), 0);
        int port = Integer.parseInt(camera.getAddress().split(":")[1]);
        // The host's part: its media player plays the camera's RTSP address (port P - 1).
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("rtsp://127.0.0.1:" + (port - 1) + "/live"),
                new ShadowMediaPlayer.MediaInfo(600000, 0));
        // An empty scan result means the scanner finds nothing, so only the camera added below
        // appears on the connection screen.
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setScanResults(new ArrayList<>());
        app = Robolectric.buildActivity(MainActivity.class).setup();
        activity = app.get();
        // The name "standin-cam" is the text openLiveView later looks for on the connection
        // screen.
        handler = new RemoteCameraHandler("standin-cam", null, camera.getAddress());
        BehindTheCheck.open(handler, camera);
        // Settings must load from the camera before it is registered; a failed load stops the
        // setup here.
        assertTrue(handler.reloadSettings().success);
        CameraBase.addCamera(handler, true);
        // Lets the connection screen show the new row before openLiveView searches for it.
        shadowOf(Looper.getMainLooper()).idle();

        openLiveView(activity, "standin-cam");
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof LiveController);
        overlay = (StatusOverlay) handler.getOverlay();
        assertTrue(overlay.isAttachedToWindow());
        assertTrue(LiveController.liveRunning);
        // The player inside the overlay plays the media registered above; the overlay is expected
        // to have stopped running by then.
        waitFor(() -> find(overlay, FNPlayerView.class, null).isPlaying() && !overlay.isRunning());
        // On screen, the overlay asks the camera for its broadcast status: that call ends first.
        Thread.sleep(200);
        // Tests start only once no command is in flight, so a later isBusy reflects their own
        // taps.
        waitFor(() -> !handler.isBusy());
    }

    @After
    public void stop() {
        handler.disconnect(false);
        app.destroy();
        camera.stop();
    }

    @Test
    public void recordThenPhotoModeAndAPhotoThatIsFetched() throws Exception {
        // The status view is found once, and later visibility checks reuse the same instance.
        RecordingStatusView recording = find(activity.getWindow().getDecorView(), RecordingStatusView.class, null);
        // The first tap starts recording. The wait needs the handler recording and idle and the
        // status view shown.
        tap(R.string.live_btn_record);
        waitFor(() -> handler.isRecording() && !handler.isBusy() && recording.getVisibility() == View.VISIBLE);
        // The elapsed-time prefix "00:0" holds only while under ten seconds have passed; a reading
        // of 00:03, for example, passes.
        assertTrue(recording.getText().toString().startsWith("● REC 00:0"));
        tap(R.string.live_btn_record);
        waitFor(() -> !handler.isRecording() && !handler.isBusy() && recording.getVisibility() != View.VISIBLE);
        assertTrue(camera.fileOf("/DCIM/VIDEO/VID_0001.MP4").isFile());

        // Switching to photo mode comes first; the photo tap then waits until the handler's
        // current file has a thumbnail on disk.
        tap(R.string.live_btn_mode);
        waitFor(() -> handler.isPhotoMode() && !handler.isBusy());
        tap(R.string.live_btn_photo);
        waitFor(() -> handler.getCurrentFile() != null && handler.getCurrentFile().getThumbFile().isFile());
        assertEquals("IMG_0001.JPG", handler.getCurrentFile().name);
        // The shot counter is formatted with "1" after the single photo.
        waitFor(() -> find(activity.getWindow().getDecorView(), TextView.class, activity.getString(R.string.live_count, "1")) != null);
        // The live view leaves: the picture stops.
        LiveController.setActive(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(overlay.isAttachedToWindow());
        assertFalse(LiveController.liveRunning);
    }

    /** Another app (or the camera's own button) starts and stops recording: notices 19/20; then 34/33 hide and show the status. */
    @Test
    public void theCamerasNoticesChangeTheView() throws Exception {
        RecordingStatusView recording = find(activity.getWindow().getDecorView(), RecordingStatusView.class, null);
        // A second client on the camera's port sends commands the handler never issued, so it can
        // learn of them only from the camera's notices.
        try (Socket other = new Socket("127.0.0.1", Integer.parseInt(camera.getAddress().split(":")[1]))) {
            OutputStream out = other.getOutputStream();
            // Commands are newline-terminated JSON lines, each with its own id.
            out.write("{\"id\":1,\"cmd\":\"record_start\"}\n".getBytes(StandardCharsets.UTF_8));
            waitFor(() -> handler.isRecording() && recording.getVisibility() == View.VISIBLE);
            out.write("{\"id\":2,\"cmd\":\"record_stop\"}\n".getBytes(StandardCharsets.UTF_8));
            waitFor(() -> !handler.isRecording() && recording.getVisibility() != View.VISIBLE);
        }
        // The overlay's status line is formatted with the camera name and "video".
        TextView status = find(overlay, TextView.class, activity.getString(R.string.live_status, "standin-cam", "video"));
        assertNotNull(status);
        // Status 34 hides the status line (INVISIBLE, not GONE), and status 33 shows it again;
        // both use an empty map.
        handler.onStatus(34, new HashMap());
        waitFor(() -> status.getVisibility() == View.INVISIBLE);
        handler.onStatus(33, new HashMap());
        waitFor(() -> status.getVisibility() == View.VISIBLE);
    }

    /** The VR view and camera position chosen in the app's settings show when the live view opens again. */
    @Test
    public void vrDisplayChosenInTheSettingsShowsInTheLiveViewOpenedAgain() throws Exception {
        // Back on the connection screen, the row titled fn_title_camera_local holds the app's own
        // settings button.
        activity.onBackPressed();
        idle(0);
        View row = find(activity.getWindow().getDecorView(), TextView.class, activity.getString(R.string.fn_title_camera_local));
        while (row.findViewById(R.id.img_setting) == null)
            row = (View) row.getParent();
        row.findViewById(R.id.img_setting).performClick();
        idle(0);
        // vr_fisheyes takes option 3 and vr_direction option 2, each confirmed with OK.
        choose("vr_fisheyes", 3);
        choose("vr_direction", 2);
        activity.onBackPressed();
        idle(0);
        // Tapping the group again reopens the live view; the player view's first TextView shows
        // the settings it runs with.
        activity.findViewById(R.id.screens_group).performClick();
        idle(0);
        TextView shown = find(find(handler.getOverlay(), FNPlayerView.class, null), TextView.class, null);
        // The shown text doubles as the assertion message, so a mismatch prints what was
        // displayed.
        assertTrue(shown.getText().toString(), shown.getText().toString().endsWith("\nMODE_BALL SETTINGS_FRONT MODE_SINGLE_FISHEYES glass 0 control 0"));
    }

    /** The settings list's row of key: the option at index, OK. */
    private void choose(String key, int index) throws InterruptedException {
        // Every row whose CameraCommand key matches is clicked, which opens that setting's choice
        // dialog.
        ListView list = find(activity.getWindow().getDecorView(), ListView.class, null);
        for (int i = 0; i < list.getCount(); i++)
            if (((CameraCommand) list.getItemAtPosition(i)).key.equals(key))
                list.performItemClick(null, i, i);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, index, index);
        // In this app the negative button is OK.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Taken right after OK, the latest dialog is the progress one, and the wait lasts until
        // its work ends.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
    }

    /** Busy with a command (-13) or recording (-30): the live view's controls are refused. */
    @Test
    public void refusedWhileBusyOrRecording() throws Exception {
        synchronized (camera) {
            // The camera holds its answer: the record command stays in flight.
            tap(R.string.live_btn_record);
            waitFor(() -> handler.isBusy());
            tap(R.string.live_btn_record);
            waitFor(() -> activity.getString(R.string.camera_event_camera_busy).equals(ShadowToast.getTextOfLatestToast()));
        }
        // Once the block releases the monitor, the held answer arrives and recording begins.
        waitFor(() -> handler.isRecording() && !handler.isBusy());
        tap(R.string.live_btn_photo);
        waitFor(() -> activity.getString(R.string.camera_event_recording).equals(ShadowToast.getTextOfLatestToast()));
        // Clearing toasts keeps the earlier "recording" toast from satisfying the next wait.
        ShadowToast.reset();
        tap(R.string.live_btn_mode);
        waitFor(() -> activity.getString(R.string.camera_event_recording).equals(ShadowToast.getTextOfLatestToast()));
        // The refused controls changed nothing: the mode is unchanged and no photo was written.
        assertFalse(handler.isPhotoMode());
        assertFalse(camera.fileOf("/DCIM/PHOTO/IMG_0001.JPG").exists());
    }
}
