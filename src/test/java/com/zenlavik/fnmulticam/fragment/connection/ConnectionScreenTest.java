/*
 * Drives the connection screen end to end under Robolectric's paused looper. A CameraStandIn
 * answers the app's discovery through Start.answer, and the tests tap rows, switches and dialogs,
 * then search the view tree. Every wait goes through waitFor, which runs answer rounds of 100 ms
 * for up to 15 s and reuses the answered list, so each listener is answered once per test. start
 * clears the WifiHelper, RemoteDiscovery and CameraScanner singletons and the connected-camera
 * list before building the activity, and stop tears down the activity and then the camera.
 * connectBehindTheCheck puts a RemoteCameraHandler first in the scanner's known cameras, so
 * connecting goes through BehindTheCheck.open.
 */
package com.zenlavik.fnmulticam.fragment.connection;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.a.a.a_2;
import com.zenlavik.discovery.RemoteDiscovery;
import com.zenlavik.download.WifiHelper;
import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.Start;
import com.zenlavik.fnmulticam.camera.CameraBase;
import com.zenlavik.fnmulticam.camera.CameraResult;
import com.zenlavik.fnmulticam.camera.CameraScanner;
import com.zenlavik.fnmulticam.dialog.ConnectionDialog;
import com.zenlavik.fnmulticam.remote.camera.BehindTheCheck;
import com.zenlavik.fnmulticam.setting.CameraCommand;
import com.zenlavik.fnmulticam.remote.camera.RemoteCameraHandler;
import com.zenlavik.fnmulticam.widget.DialogBuilder;
import com.zenlavik.fnmulticam.widget.FNSwitch;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The connection screen's jobs, driven through its rows and dialogs as a user does. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ConnectionScreenTest {

    /**
     * Each test gets its own folder for the camera's files.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private CameraStandIn camera;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * JUnit makes a new instance for every test, so each test starts with an empty answered list
     * and a new found service.
     */
    private final List<Object> answered = new ArrayList<>();

    @Before
    public void start() throws Exception {
        // The singletons outlive a test's application; the registry starts empty.
        ReflectionHelpers.setStaticField(WifiHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(RemoteDiscovery.class, "instance", null);
        ReflectionHelpers.setStaticField(CameraScanner.class, "instance", null);
        // The connected cameras are static, so the list is reset before every activity is built.
        CameraBase.setConnectedCameras(new ArrayList<CameraBase>());
        camera = new CameraStandIn(temp.newFolder("camera"), 0);
        Application app = RuntimeEnvironment.getApplication();
        // With no access point seen, cameras reach the list only through discovery.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(new ArrayList<>());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stop() {
        // The activity is taken through pause, stop and destroy before the camera is stopped.
        controller.pause().stop().destroy();
        camera.stop();
    }

    @Test
    public void connectRefusedByTheAccessCheckShowsTheErrorAndCloses() throws Exception {
        // row waits until discovery has brought the camera's row; img_connection is that row's
        // connect button.
        row("standin-cam").findViewById(R.id.img_connection).performClick();
        // The dialog is captured right after the click, before any later dialog replaces it as the
        // latest.
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // The check joins the dialog's texts into one string, so it also matches (-2) inside a
        // longer message.
        waitFor(() -> texts(dialog.getWindow().getDecorView()).toString().contains("(-2)"));
        // The error stays 2 s on screen, then the dialog closes.
        waitFor(() -> !dialog.isShowing() && !DialogBuilder.isShowing());
        // The row still offers only the connect button.
        assertFalse(connected("standin-cam"));
    }

    @Test
    public void connectBehindTheCheckGivesAConnectedRowInTheGroupAndDisconnectTakesItOut() throws Exception {
        // The connect goes through BehindTheCheck, not through the access check that refuses it in
        // the test above.
        connectBehindTheCheck();
        ConnectionGroupLayout group = (ConnectionGroupLayout) activity.findViewById(R.id.screens_group);
        // A camera connected from its row joins the group while it has room.
        waitFor(() -> group.getCameraCount() == 1);
        // The group's first child is a TextView showing the camera's name.
        assertEquals("standin-cam", ((TextView) group.getChildAt(0)).getText().toString());
        // The row's switch is on while the camera is in the group.
        assertTrue(((FNSwitch) row("standin-cam").findViewById(R.id.sw)).isChecked());

        // On a connected row the same button disconnects.
        row("standin-cam").findViewById(R.id.img_connection).performClick();
        waitFor(() -> !connected("standin-cam"));
        // Disconnecting also takes the camera out of the group.
        assertEquals(0, group.getCameraCount());
    }

    @Test
    public void aConnectedCameraKeepsItsAddressWhileThePhoneSeesItsAccessPoint() throws Exception {
        connectBehindTheCheck();
        // The camera that was just connected is the last one in the list.
        CameraBase connected = CameraBase.getConnectedCameras().get(CameraBase.getConnectedCameras().size() - 1);
        WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        ScanResult seen = new ScanResult();
        seen.SSID = "STANDIN-AP";
        // The scan result carries the same MAC that connectBehindTheCheck gives the
        // RemoteCameraHandler, so the phone sees this camera's own access point.
        seen.BSSID = CameraStandIn.MAC;
        shadowOf(wifi).setScanResults(java.util.Collections.singletonList(seen));
        WifiConfiguration saved = new WifiConfiguration();
        // WifiConfiguration keeps SSIDs in quotes, while ScanResult keeps them without.
        saved.SSID = "\"STANDIN-AP\"";
        wifi.addNetwork(saved);
        // Two rounds of the phone's Wi-Fi scan (one each 3 s).
        for (int i = 0; i < 70; i++)
            Start.answer(camera, answered);
        // The address must still be set after the phone has handled the access point.
        assertNotNull(connected.ip);
    }

    @Test
    public void aFoundCameraAppearsAndALostOneGoes() throws Exception {
        // Waits until the row has shown first, so its later absence means it was lost, not that it
        // was never found.
        row("standin-cam");
        // The camera stops answering the app's searches: it leaves the list after a round.
        for (int i = 0; i < 150 && find(activity.getWindow().getDecorView(), "standin-cam") != null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertNull(find(activity.getWindow().getDecorView(), "standin-cam"));
        // The phone's own row stays when the camera's row goes.
        assertNotNull(find(activity.getWindow().getDecorView(), activity.getString(R.string.fn_title_camera_local)));
    }

    @Test
    public void aConnectedCameraSetsAndReadsSwitchesModeTakesAPhotoRecordsAndListsFiles() throws Exception {
        connectBehindTheCheck();
        CameraBase connected = CameraBase.getConnectedCameras().get(CameraBase.getConnectedCameras().size() - 1);
        // settings is looked up by command key, so video_resolution must be among the camera's
        // settings.
        CameraCommand resolution = connected.info.settings.get("video_resolution");
        assertTrue(connected.setSetting(resolution, "720P", false, true).success);
        // The local value is changed to 1080P before updateSetting; getting back 720P shows that
        // updateSetting reads the value from the camera.
        resolution.value = "1080P";
        assertTrue(connected.updateSetting(resolution).success);
        assertEquals("720P", resolution.value);

        // Each step must succeed before the next, because taking a photo needs photo mode and
        // recording needs video mode.
        assertTrue(connected.switchMode(CameraBase.CameraMode.MODE_PHOTO, null, true).success);
        assertTrue(connected.isPhotoMode());
        assertTrue(connected.takePhoto(true).success);
        assertTrue(connected.switchMode(CameraBase.CameraMode.MODE_VIDEO, null, true).success);
        assertTrue(connected.startRecord(true).success);
        assertTrue(connected.isRecording());
        // While it records, its files cannot be browsed (-30).
        assertFalse(connected.canUseMode(true, CameraBase.CameraMode.MODE_PLAYBACK));
        assertTrue(connected.stopRecord(true).success);
        assertFalse(connected.isRecording());

        // Each folder under ROOT lists exactly the one photo and the one recording made above, and
        // listFiles returns them as a List in value.
        assertEquals(1, ((List<?>) connected.listFiles(CameraStandIn.ROOT + "/PHOTO", true).value).size());
        assertEquals(1, ((List<?>) connected.listFiles(CameraStandIn.ROOT + "/VIDEO", true).value).size());
    }

    @Test
    public void aUsbCameraAttachedIsOpenedAndLeavesWhenDetached() throws Exception {
        // newFolder makes usb/usbcam, and the folder name usbcam is the name the device's row
        // shows.
        File device = temp.newFolder("usb", "usbcam");
        // The property named by a_2.FOLDER_PROPERTY gets the parent folder, usb.
        System.setProperty(a_2.FOLDER_PROPERTY, device.getParent());
        try {
            // Only the broadcast's action is set; no device extra comes with it.
            activity.sendBroadcast(new Intent("android.hardware.usb.action.USB_DEVICE_ATTACHED"));
            waitFor(() -> connected("usbcam"));
            // The device folder is deleted before the detach broadcast, so it is already gone when
            // the detach is handled.
            assertTrue(device.delete());
            activity.sendBroadcast(new Intent("android.hardware.usb.action.USB_DEVICE_DETACHED"));
            waitFor(() -> find(activity.getWindow().getDecorView(), "usbcam") == null);
        } finally {
            // Cleared in finally so the property does not carry over to later tests in the same
            // JVM.
            System.clearProperty(a_2.FOLDER_PROPERTY);
        }
    }

    @Test
    public void groupSwitchTakesACameraOutAndInWhileTheGroupHasRoom() throws Exception {
        connectBehindTheCheck();
        ConnectionGroupLayout group = (ConnectionGroupLayout) activity.findViewById(R.id.screens_group);
        waitFor(() -> group.getCameraCount() == 1);
        FNSwitch toggle = (FNSwitch) row("standin-cam").findViewById(R.id.sw);
        // Each tap moves the camera out of or into the group at once, with no looper run in
        // between.
        toggle.performClick();
        assertEquals(0, group.getCameraCount());
        toggle.performClick();
        assertEquals(1, group.getCameraCount());

        toggle.performClick();
        for (int i = 0; i < 4; i++)
            group.addCamera(new RemoteCameraHandler(null, null, "10.0.0." + i), R.color.connection_remote_connected_bg);
        // With those four in the group, the tap does not add the camera: the switch stays off and
        // the group keeps only the four addresses.
        toggle.performClick();
        assertFalse(toggle.isChecked());
        assertEquals("[10.0.0.0, 10.0.0.1, 10.0.0.2, 10.0.0.3]", texts(group).toString());
    }

    @Test
    public void aCameraThatDropsLeavesWithAToastAndTheReconnectDialog() throws Exception {
        connectBehindTheCheck();
        // Stopping the camera while connected is what the app sees as a dropped connection.
        camera.stop();
        waitFor(() -> !connected("standin-cam"));
        // The drop is reported through a toast, read here as the latest one shown.
        assertEquals(activity.getString(R.string.fn_msg_error_connection_interrupt), ShadowToast.getTextOfLatestToast());
        // The reconnect dialog asks whether to connect to the camera in reach.
        View asked = dialogAfter(null);
        assertTrue(texts(asked).contains(activity.getString(R.string.fn_title_connect_to_device)));
        // The negative button closes the reconnect question without connecting.
        asked.findViewById(R.id.screens_dlg_negative).performClick();
    }

    @Test
    public void autoConnectAsksUntilDoNotShowAgainIsTicked() throws Exception {
        // Waits for the row so that autoConnect has a camera in reach.
        row("standin-cam");
        ConnectionDialog.autoConnect(activity);
        View asked = dialogAfter(null);
        assertTrue(texts(asked).contains(activity.getString(R.string.fn_title_connect_to_device)));
        // ll_checkbox is the "do not show again" tick.
        asked.findViewById(R.id.ll_checkbox).performClick();
        asked.findViewById(R.id.screens_dlg_negative).performClick();
        // The negative button closes the dialog even with the box ticked.
        assertFalse(DialogBuilder.isShowing());

        // Ticked: the next auto-connect connects at once (and the access check refuses it).
        ConnectionDialog.autoConnect(activity);
        // Passing the old window skips the closed question dialog and waits for a new one.
        View connecting = dialogAfter(asked);
        assertTrue(texts(connecting).contains(activity.getString(R.string.fn_msg_camera_connecting_hint)));
        // As in the refused connect, the access check's (-2) shows up in the connecting dialog.
        waitFor(() -> texts(connecting).toString().contains("(-2)"));
        waitFor(() -> !DialogBuilder.isShowing());
    }

    /** The window of the next dialog shown after the one whose window is before. */
    private View dialogAfter(View before) throws Exception {
        // Windows are compared by identity: a dialog with the before decor view is still the old
        // one, and a null before accepts any showing dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().getWindow().getDecorView() != before);
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Connects the stand-in through its row; the dialog's open goes behind the access check. */
    private void connectBehindTheCheck() throws Exception {
        // Built with no first argument and with the CameraStandIn's MAC and address; connect
        // passes itself and the camera to BehindTheCheck.open and reports success.
        RemoteCameraHandler behind = new RemoteCameraHandler(null, CameraStandIn.MAC, camera.getAddress()) {
            @Override
            public CameraResult connect() {
                BehindTheCheck.open(this, camera);
                return new CameraResult(true);
            }
        };
        // The scanner hands this camera on for the one it finds.
        ReflectionHelpers.<List<CameraBase>>getField(CameraScanner.getInstance(), "knownCameras").add(0, behind);
        row("standin-cam").findViewById(R.id.img_connection).performClick();
        // Also waits for the dialog to close, so the test goes on with no dialog showing.
        waitFor(() -> connected("standin-cam") && !DialogBuilder.isShowing());
    }

    /** Runs the app, the camera answering its Bonjour searches, until done holds (15 s at most). */
    private void waitFor(BooleanSupplier done) throws Exception {
        // The condition is checked before each round, so one that already holds costs no round;
        // after 150 rounds, 15 s, the final assert fails the test.
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++)
            Start.answer(camera, answered);
        assertTrue(done.getAsBoolean());
    }

    /** The list row showing the camera named name. */
    private View row(String name) throws Exception {
        View[] found = new View[1];
        // The one-element array lets the lambda hand the found row back to the method.
        waitFor(() -> (found[0] = find(activity.getWindow().getDecorView(), name)) != null);
        return found[0];
    }

    /** Whether the camera's row is a connected one (with its settings button). */
    private boolean connected(String name) {
        View row = find(activity.getWindow().getDecorView(), name);
        // img_setting is shown only on connected rows, and a missing row counts as not connected.
        return row != null && row.findViewById(R.id.img_setting).getVisibility() == View.VISIBLE;
    }

    private static View find(View view, String name) {
        // A row matches if it is a visible ll_item whose txt_name equals name exactly; the search
        // is depth-first and returns the first match.
        if (view.getId() == R.id.ll_item && view.getVisibility() == View.VISIBLE
                && name.equals(((TextView) view.findViewById(R.id.txt_name)).getText().toString()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View row = find(((ViewGroup) view).getChildAt(i), name);
                if (row != null)
                    return row;
            }
        return null;
    }

    private static List<String> texts(View view) {
        // Uses Start.texts, so hidden views and empty texts are left out here as well.
        return Start.texts(view);
    }
}
