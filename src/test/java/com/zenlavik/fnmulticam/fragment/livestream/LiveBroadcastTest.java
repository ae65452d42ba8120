/*
 * Runs the live broadcast flow end to end in Robolectric. Each test has MainActivity, a
 * LiveServiceStandIn, a CameraStandIn, and a RemoteCameraHandler wired to a LiveStreamStatusView.
 * setUp walks the settings dialog of rtmp_stream_id: pick a service by button, enter router
 * credentials, press OK, then return the LiveStream stored under "liveStreamTag". Tests check the
 * service's status for the stream and read camera settings back with read. They drive the preview
 * fragment through the indicator and its control button. Static state is reset in start, setUp and
 * stop: the repository singleton, the connected-camera registry, the p2p.camera property and
 * LiveStreamPreviewFragment.finished.
 */
package com.zenlavik.fnmulticam.fragment.livestream;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.Start;
import com.zenlavik.fnmulticam.camera.CameraBase;
import com.zenlavik.fnmulticam.dialog.SettingDialog;
import com.zenlavik.fnmulticam.fragment.live.LiveViewTest;
import com.zenlavik.fnmulticam.fragment.live.RecordingStatusView;
import com.zenlavik.fnmulticam.fragment.livestream.view.LiveStreamStatusView;
import com.zenlavik.fnmulticam.livestream.LiveStream;
import com.zenlavik.fnmulticam.livestream.LiveStreamRepository;
import com.zenlavik.fnmulticam.remote.camera.BehindTheCheck;
import com.zenlavik.fnmulticam.remote.camera.RemoteCameraHandler;
import com.zenlavik.standin.CameraStandIn;
import com.zenlavik.standin.LiveServiceStandIn;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

import static com.zenlavik.connection.CameraConnectionTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A live broadcast as a user sets it up, watches and stops it (camera and live service stand-ins). */
@RunWith(RobolectricTestRunner.class)
public class LiveBroadcastTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private CameraStandIn camera;
    private LiveServiceStandIn service;
    private RemoteCameraHandler handler;
    private LiveStreamStatusView indicator;

    @Before
    public void start() throws Exception {
        // Clearing the singleton makes getInstance build a new repository, so a stream stored by
        // an earlier test is not found.
        ReflectionHelpers.setStaticField(LiveStreamRepository.class, "instance", null);
        // No P2P relay to a camera (RemoteDiscoveryTest leaves one): the scanner would keep its
        // P2P copy of the camera stand-in for the next tests.
        System.clearProperty("p2p.camera");
        // The static registry starts empty, so only this test's camera is listed.
        CameraBase.setConnectedCameras(new ArrayList<CameraBase>());
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(new ArrayList<>());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        service = new LiveServiceStandIn(9011);
        camera = new CameraStandIn(temp.newFolder("camera"), 0);
        handler = new RemoteCameraHandler(null, CameraStandIn.MAC, camera.getAddress());
        BehindTheCheck.open(handler, camera);
        assertTrue(handler.reloadSettings().success);
        CameraBase.addCamera(handler, true);
        // The indicator is built here rather than taken from a layout; createUi hands it and a
        // RecordingStatusView to the handler, which updates it, and tests click it.
        indicator = new LiveStreamStatusView(activity);
        handler.createUi(activity, new RecordingStatusView(activity), indicator);
    }

    @After
    public void stop() {
        // The app closes (its camera scan stops) and lets go of the camera, for the next tests.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            dialog.dismiss();
        // The full pause, stop, destroy sequence is what stops the app's camera scan.
        controller.pause().stop().destroy();
        CameraBase.setConnectedCameras(new ArrayList<CameraBase>());
        camera.stop();
        service.stop();
    }

    @Test
    public void youtube_setUpSendToCameraWatchAndStop() throws Exception {
        // The positive button picks YouTube; the Facebook test uses the negative one.
        LiveStream stream = setUp(R.id.screens_dlg_positive);
        assertEquals(LiveStream.LiveStreamType.YOUTUBE_LIVE, stream.getType());
        waitFor(() -> service.statusOf(stream.getId()).equals("live"));
        // read asks the camera again, so these are the camera's values. The stream id holds the
        // RTMP URL, wifi_station joins SSID and password with "|", and rtmp_status reads
        // "on|connect".
        assertEquals(stream.getStreamInfo().getRtmpUrl(), read("rtmp_stream_id"));
        assertEquals("HomeRouter|secret123", read("wifi_station"));
        assertEquals("on|connect", read("rtmp_status"));

        // With a stored stream, the indicator opens the preview, which shows the on-air status and
        // a YouTube video line, and keeps the Facebook link hidden.
        indicator.performClick();
        waitFor(() -> text(R.id.txt_status).equals(activity.getString(R.string.fn_live_stream_preview_on_air)));
        waitFor(() -> Start.texts(activity.getWindow().getDecorView()).contains("YouTube video " + stream.getBroadcast().getVideoId()));
        assertEquals(View.GONE, activity.findViewById(R.id.txt_facebook_link).getVisibility());

        // The first press on the control stops the broadcast, and the service marks it "complete".
        // The neutral button closes the dialog, and the control then offers to create a broadcast.
        activity.findViewById(R.id.btn_stream_control).performClick();
        waitFor(() -> message().equals(activity.getString(R.string.fn_live_stream_dialog_message_stop_broadcast_success)));
        assertEquals("complete", service.statusOf(stream.getId()));
        ShadowDialog.getLatestDialog().findViewById(R.id.screens_dlg_neutral).performClick();
        assertEquals(activity.getString(R.string.fn_live_stream_preview_create_broadcast), text(R.id.btn_stream_control));

        // A second press ends the preview: the camera's RTMP turns off and the stored stream is
        // removed.
        activity.findViewById(R.id.btn_stream_control).performClick();
        waitFor(() -> LiveStreamPreviewFragment.finished);
        assertEquals("off|disconnect", read("rtmp_status"));
        assertNull(LiveStreamRepository.getInstance(activity).get("liveStreamTag"));
    }

    /** The on-air mark blinks while the preview is on screen; away from it, it rests. */
    @Test
    public void onAirMarkBlinksOnlyWhileThePreviewIsShown() throws Exception {
        // Each test calls setUp first, which clears finished and leaves a stored stream.
        LiveStream stream = setUp(R.id.screens_dlg_positive);
        waitFor(() -> service.statusOf(stream.getId()).equals("live"));
        indicator.performClick();
        waitFor(() -> text(R.id.txt_status).equals(activity.getString(R.string.fn_live_stream_preview_on_air)));
        View mark = activity.findViewById(R.id.txt_status);
        // Seeing the mark INVISIBLE at least once proves the blinking started.
        waitFor(() -> mark.getVisibility() == View.INVISIBLE);

        // After pausing, 1.2 s of real time plus an idle lets any pending blink settle. The loop
        // then checks 25 times, 100 ms apart (about 2.5 s), that visibility stays at the resting
        // value.
        controller.pause();
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idle();
        int resting = mark.getVisibility();
        for (int i = 0; i < 25; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(resting, mark.getVisibility());
        }
        controller.resume();
        // Resuming must restart the blinking, seen as a change from the resting value.
        waitFor(() -> mark.getVisibility() != resting);
    }

    @Test
    public void facebook_linkAndHelp() throws Exception {
        // The negative button picks Facebook.
        LiveStream stream = setUp(R.id.screens_dlg_negative);
        indicator.performClick();
        waitFor(() -> activity.findViewById(R.id.txt_facebook_link) != null);
        activity.findViewById(R.id.txt_facebook_link).performClick();
        // The shadow records the started intent instead of launching it, so its action and URL can
        // be checked.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(stream.getBroadcast().getLink(), view.getDataString());

        activity.findViewById(R.id.txt_help).performClick();
        waitFor(() -> message().equals(activity.getString(R.string.live_stream_help_facebook)));
    }

    @Test
    public void deletedOnTheService_cleansUp_thenNoStoredStreamLeadsToSetUp() throws Exception {
        LiveStream stream = setUp(R.id.screens_dlg_positive);
        waitFor(() -> service.statusOf(stream.getId()).equals("live"));
        indicator.performClick();
        waitFor(() -> activity.findViewById(R.id.btn_stream_control) != null && activity.findViewById(R.id.btn_stream_control).isEnabled());

        // The broadcast is deleted on the service before the press, so the control finds it gone.
        // The result is the deleted message, the camera's RTMP off, and the stored stream cleared.
        service.delete(stream.getId());
        activity.findViewById(R.id.btn_stream_control).performClick();
        waitFor(() -> message().equals(activity.getString(R.string.fn_live_stream_dialog_message_deleted_live_broadcast)));
        assertEquals("off|disconnect", read("rtmp_status"));
        assertNull(LiveStreamRepository.getInstance(activity).get("liveStreamTag"));
        ShadowDialog.getLatestDialog().findViewById(R.id.screens_dlg_neutral).performClick();
        waitFor(() -> LiveStreamPreviewFragment.finished);

        // No stored broadcast: the indicator leads to setting one up, not to the preview.
        indicator.performClick();
        // With no stored stream, the same indicator opens the service choice instead.
        waitFor(() -> message().equals(activity.getString(R.string.live_stream_pick_service)));
    }

    /** Set up in the camera's settings, then the group opens the live view: its indicator shows the camera's broadcast. */
    @Test
    public void liveViewOpenedAfterTheSetUp_showsTheBroadcast() throws Exception {
        LiveStream stream = setUp(R.id.screens_dlg_positive);
        waitFor(() -> service.statusOf(stream.getId()).equals("live"));
        // The handler has no name, so its row is looked up by the address text.
        LiveViewTest.openLiveView(activity, camera.getAddress());
        LiveStreamStatusView shown = LiveViewTest.find(activity.getWindow().getDecorView(), LiveStreamStatusView.class, null);
        waitFor(() -> shown.getVisibility() == View.VISIBLE);
        // The live view's indicator shows the connection part of rtmp_status, "connect".
        assertEquals(activity.getString(R.string.live_broadcast, "connect"), shown.getText().toString());
    }

    /**
     * The camera's YouTube RTMP row as the settings list opens it: with no broadcast stored the
     * user picks the service (button), then enters the router and presses OK.
     */
    private LiveStream setUp(int service) throws Exception {
        // finished is static; it is cleared so a value left by an earlier test cannot end a wait
        // early.
        LiveStreamPreviewFragment.finished = false;
        // The dialog is opened directly on the rtmp_stream_id setting, as the settings list would
        // open it; with no stored broadcast it first asks for a service.
        new SettingDialog(activity, handler.info.settings.get("rtmp_stream_id"), handler).show();
        waitFor(() -> message().equals(activity.getString(R.string.live_stream_pick_service)));
        ShadowDialog.getLatestDialog().findViewById(service).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.ed_router_ssid) != null);
        Dialog router = ShadowDialog.getLatestDialog();
        ((EditText) router.findViewById(R.id.ed_router_ssid)).setText("HomeRouter");
        ((EditText) router.findViewById(R.id.ed_router_password)).setText("secret123");
        ((AlertDialog) router).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // rtmp_enable turning "on" in the handler's settings marks the setup as done.
        waitFor(() -> "on".equals(handler.info.settings.get("rtmp_enable").value));
        return LiveStreamRepository.getInstance(activity).get("liveStreamTag");
    }

    /** The camera's value of a setting, as the app reads it back. */
    private String read(String key) {
        // updateSetting refreshes the value from the camera, so the result is the camera's value
        // rather than the handler's earlier copy.
        assertTrue(handler.updateSetting(handler.info.settings.get(key)).success);
        return handler.info.settings.get(key).value;
    }

    private String text(int id) {
        View view = activity.findViewById(id);
        // An empty string is returned while the view is absent, so conditions polled before the
        // fragment shows compare instead of failing.
        return view == null ? "" : ((TextView) view).getText().toString();
    }

    private static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : dialog.findViewById(R.id.screens_dlg_message);
        // Without a dialog, without a message view, or once the dialog is dismissed, the result is
        // "". A closed dialog's old message therefore never satisfies a wait.
        return message == null || !dialog.isShowing() ? "" : message.getText().toString();
    }
}
