package com.zenlavik.fnmulticam.fragment.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zenlavik.download.WifiHelper;
import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.Start;
import com.zenlavik.fnmulticam.camera.CameraBase;
import com.zenlavik.fnmulticam.map.ConfigManager;
import com.zenlavik.fnmulticam.remote.camera.BehindTheCheck;
import com.zenlavik.fnmulticam.remote.camera.RemoteCameraHandler;
import com.zenlavik.fnmulticam.setting.CameraCommand;
import com.zenlavik.fnmulticam.setting.ExtraConfig;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings of a camera (the stand-in, opened behind the access check) and of the app. */
@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private CameraStandIn standIn;
    /** The dialog the last OK opened, or null. */
    private AlertDialog followUp;
    private MainActivity activity;
    private RemoteCameraHandler camera;

    @Before
    public void openCamera() throws Exception {
        standIn = new CameraStandIn(temp.newFolder("camera"), 0);
        // Started without answering its search, so no scan result races the registered camera.
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setScanResults(new ArrayList<>());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        camera = new RemoteCameraHandler("STANDIN-CAM", CameraStandIn.MAC, "127.0.0.1");
        // reopen is also used mid-test after the camera asks for a reconnect.
        reopen();
    }

    @After
    public void stopCamera() {
        // The registry is static: the next tests start without this camera.
        CameraBase.setConnectedCameras(new ArrayList<>());
        standIn.stop();
    }

    /** Opens the camera as the connection dialog does after the access check: open, load, register. */
    private void reopen() throws Exception {
        // The wait for the row lets openSettingsOf find it right after.
        BehindTheCheck.open(camera, standIn);
        assertTrue(camera.reloadSettings().success);
        CameraBase.addCamera(camera, true);
        waitFor(() -> row(activity.getWindow().getDecorView(), camera.name) != null);
    }

    /** The connection screen's row that names the camera. */
    private static View row(View view, String name) {
        // Only a view with id txt_name and exactly the given text matches; its parent is returned
        // as the row. The result is null until it shows, which reopen's wait relies on.
        View text = find(view, v -> v.getId() == R.id.txt_name && name.contentEquals(((TextView) v).getText()));
        return text == null ? null : (View) text.getParent();
    }

    private void openSettingsOf(String name) throws Exception {
        View row = row(activity.getWindow().getDecorView(), name);
        // Climbs from the name's parent until an ancestor holds the settings button.
        while (row.findViewById(R.id.img_setting) == null)
            row = (View) row.getParent();
        row.findViewById(R.id.img_setting).performClick();
        waitFor(() -> list() != null);
    }

    private ListView list() {
        Object shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The SettingFragment's root view is its ListView. Anything else in the container yields
        // null, as after the camera is dropped.
        return shown instanceof SettingFragment ? (ListView) ((SettingFragment) shown).getView() : null;
    }

    /** Taps the row of the setting and returns the dialog it opened. */
    private AlertDialog tap(String key) throws Exception {
        // Counting dialogs first limits latest to those this tap opened, so a tap that opens
        // nothing returns null.
        int before = ShadowDialog.getShownDialogs().size();
        ListView list = list();
        for (int i = 0; i < list.getCount(); i++)
            if (((CameraCommand) list.getItemAtPosition(i)).key.equals(key))
                list.performItemClick(null, i, i);
        idle();
        return latest(before);
    }

    /** The settings dialog shown since before dialogs were shown, or null. */
    private static AlertDialog latest(int before) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Scans newest first, down to the first dialog shown after the action, and skips
        // ProgressDialog, which is itself an AlertDialog. With before at 3 and five dialogs shown,
        // indexes 4 and then 3 are checked.
        for (int i = shown.size() - 1; i >= before; i--)
            if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog))
                return (AlertDialog) shown.get(i);
        return null;
    }

    private AlertDialog choose(String key, int index) throws Exception {
        AlertDialog dialog = tap(key);
        // index is the position in the dialog's choice list; OK is left to the caller.
        dialog.getListView().performItemClick(null, index, index);
        return dialog;
    }

    /** OK (the negative button), then waits for the work on the worker thread to end. */
    private void ok(AlertDialog dialog) throws Exception {
        // Some inputs disable OK, so the test fails here rather than clicking a disabled button.
        assertTrue(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled());
        int before = ShadowDialog.getShownDialogs().size();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The first dialog shown after the click must be the progress dialog, so every OK path
        // here is expected to show one.
        Dialog progress = ShadowDialog.getShownDialogs().get(before);
        assertTrue(progress instanceof ProgressDialog);
        waitFor(() -> !progress.isShowing());
        idle();
        // followUp holds a settings dialog that the OK opened, such as the P2P message or the
        // clock's date and then time dialogs.
        followUp = latest(before);
    }

    /** Runs the app (its frames too) until done holds. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of 50 ms fake time plus 20 ms real sleep, about 4 s of wall time; the
        // condition is checked once more after the loop.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static void idle() throws InterruptedException {
        // Five short rounds let a tap's work finish and the dialog it opens show.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    private boolean toasted(int id) {
        // showedToast looks at every toast shown in the test, not only the latest.
        return ShadowToast.showedToast(activity.getString(id));
    }

    /** The phone's Wi-Fi as the app holds it (WifiHelper keeps the first one it was given). */
    private WifiManager phoneWifi() {
        return WifiHelper.getInstance(activity).getWifiManager();
    }

    /** The camera's own value now. */
    private String onCamera(String key) {
        return standIn.valueOf(key);
    }

    @Test
    public void cameraRowSettingsButtonListsItsSettingsAndAChoiceIsSetOnTheCamera() throws Exception {
        openSettingsOf(camera.name);
        AlertDialog dialog = choose("video_resolution", 1);
        ok(dialog);
        waitFor(() -> "720P".equals(onCamera("video_resolution")));
        assertTrue(toasted(R.string.camera_event_setting_done));
        List<String> shown = Start.texts(list());
        assertTrue(shown.toString(), shown.contains("720P"));
    }

    @Test
    public void formatEmptiesTheCardAndAFactoryResetGoesByTheResetTheCameraAsks() throws Exception {
        File photo = standIn.fileOf("/DCIM/PHOTO/IMG_0001.JPG");
        assertTrue(photo.createNewFile());
        openSettingsOf(camera.name);
        ok(tap("format"));
        assertFalse(photo.exists());

        // Nothing changed: the camera restarts; the app reloads its settings.
        camera.setSetting(camera.info.settings.get("driverid"), "CHANGED1", false, true);
        ok(tap("camera_reset"));
        assertTrue(toasted(R.string.camera_event_restart_camera));
        // After the restart the app reloaded, so its copy of driverid matches the camera again
        // instead of "CHANGED1".
        assertEquals("DRIVER01", camera.info.settings.get("driverid").value);
        // New Wi-Fi credentials: the camera's Wi-Fi restarts.
        camera.setSetting(camera.info.settings.get("wifi"), "OTHER|otherpass", false, true);
        ok(tap("camera_reset"));
        assertTrue(toasted(R.string.camera_event_restart_wifi));
        // The reset put the camera's Wi-Fi back to the values it was started with.
        assertEquals("STANDIN-CAM|12345678", onCamera("wifi"));
        // P2P on: after the app lets go.
        camera.setSetting(camera.info.settings.get("wifi_station"), "HOME|homepass1", false, true);
        camera.setSetting(camera.info.settings.get("p2p"), "on", false, true);
        ok(tap("camera_reset"));
        assertTrue(toasted(R.string.camera_event_reconnect));
        assertEquals("off", onCamera("p2p"));
        // On another network the camera drops the link at once: the app lets go of it.
        camera.setSetting(camera.info.settings.get("wifi_mode"), "station", false, true);
        ok(tap("camera_reset"));
        // In station mode the camera leaves the registry and the settings list closes.
        waitFor(() -> !CameraBase.getConnectedCameras().contains(camera) && list() == null);
    }

    @Test
    public void typedValuesFollowTheCameraRulesAndNewWifiIsJoined() throws Exception {
        openSettingsOf(camera.name);
        AlertDialog dialog = tap("driverid");
        // "ab-c" is refused: a toast shows, the field is emptied, and OK stays disabled.
        EditText id = dialog.findViewById(R.id.ed);
        id.setText("ab-c");
        assertTrue(toasted(R.string.fn_msg_input_not_support));
        assertEquals("", id.getText().toString());
        assertFalse(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled());
        id.setText("DRIVER0123456789XYZ");
        // A 19-character input is cut to its first 16 characters.
        assertEquals("DRIVER0123456789", id.getText().toString());
        id.setText("DRV7");
        ok(dialog);
        waitFor(() -> "DRV7".equals(onCamera("driverid")));

        dialog = tap("wifi");
        EditText ssid = dialog.findViewById(R.id.ed_ssid), password = dialog.findViewById(R.id.ed_password);
        assertEquals("STANDIN-CAM", ssid.getText().toString());
        // A five-character password keeps OK disabled.
        password.setText("short");
        assertFalse(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled());
        ssid.setText("CAM-2");
        password.setText("newpass99");
        ok(dialog);
        assertEquals("CAM-2|newpass99", onCamera("wifi"));
        // The camera restarts its Wi-Fi: the app lets go of it and the phone joins the new network.
        assertFalse(CameraBase.getConnectedCameras().contains(camera));
        WifiManager wifi = phoneWifi();
        // WifiConfiguration stores a named network's SSID in double quotes, hence the quoted
        // "CAM-2".
        assertTrue(wifi.getConfiguredNetworks().stream().anyMatch(c -> c.SSID.equals("\"CAM-2\"")));
    }

    @Test
    public void p2pGoesOnWithTheRouterAndOffAndWifiModeJoinsThePhoneHotspot() throws Exception {
        openSettingsOf(camera.name);
        AlertDialog dialog = tap("p2p");
        ((FNSwitch) dialog.findViewById(R.id.p2p_sw)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.ed_router_ssid)).setText("HOME");
        ((EditText) dialog.findViewById(R.id.ed_router_password)).setText("homepass1");
        ok(dialog);
        assertEquals("on", onCamera("p2p"));
        assertEquals("HOME|homepass1", onCamera("wifi_station"));
        assertEquals(activity.getString(R.string.fn_dialog_p2p_mode_enable), shadowOf(followUp).getMessage());

        // The camera asked for a reconnect; opened again, the dialog starts "on" with the router kept.
        reopen();
        openSettingsOf(camera.name);
        // Only the handler's copy changes; after OK with P2P still on, the camera keeps
        // "HOME|homepass1".
        camera.setSetting(camera.info.settings.get("wifi_station"), "OTHER|otherpass", false, true);
        ok(tap("p2p"));
        assertEquals("HOME|homepass1", onCamera("wifi_station"));
        dialog = tap("p2p");
        ((FNSwitch) dialog.findViewById(R.id.p2p_sw)).setChecked(false);
        ok(dialog);
        assertEquals("off", onCamera("p2p"));

        reopen();
        openSettingsOf(camera.name);
        WifiManager wifi = phoneWifi();
        // Without a hotspot of the phone the camera has nothing to join.
        ok(choose("wifi_mode", 1));
        assertTrue(toasted(R.string.camera_event_setting_failed));
        assertEquals("ap", onCamera("wifi_mode"));
        WifiConfiguration hotspot = new WifiConfiguration();
        hotspot.SSID = "PHONE-AP";
        hotspot.preSharedKey = "phonepass";
        // With a hotspot configuration on the phone, station mode succeeds and the camera is given
        // the hotspot's SSID and key.
        wifi.setWifiApConfiguration(hotspot);
        ok(choose("wifi_mode", 1));
        assertEquals("station", onCamera("wifi_mode"));
        assertEquals("PHONE-AP|phonepass", onCamera("wifi_station"));
        // The phone's Wi-Fi is on: the follow-up offers to switch it to the hotspot.
        assertEquals(activity.getString(R.string.fn_msg_change_to_wifiap), shadowOf(followUp).getMessage());
    }

    @Test
    public void clockIsSetByHandThroughDateAndTimeOrFromThePhone() throws Exception {
        openSettingsOf(camera.name);
        // Option 0 sets the clock by hand: OK opens a date dialog, and its OK opens a time dialog,
        // each reached through followUp.
        ok(choose("camera_clock", 0));
        AlertDialog dialog = followUp;
        ((DatePicker) find(dialog.getWindow().getDecorView(), DatePicker.class::isInstance)).updateDate(2024, 0, 15);
        ok(dialog);
        dialog = followUp;
        TimePicker time = (TimePicker) find(dialog.getWindow().getDecorView(), TimePicker.class::isInstance);
        time.setHour(10);
        time.setMinute(30);
        ok(dialog);
        assertEquals("2024-01-15 10:30:00", onCamera("camera_clock"));
        assertEquals("manual", onCamera("time_sync_way"));

        // Option 1 takes the phone's time: the sync way becomes "auto" and the clock starts with
        // the phone's current day.
        ok(choose("camera_clock", 1));
        assertEquals("auto", onCamera("time_sync_way"));
        assertTrue(onCamera("camera_clock").startsWith(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date())));
    }

    /** The first view in the tree that matches. */
    private static View find(View view, Predicate<View> match) {
        // Pre-order and depth first, so the first match in layout order wins; null when nothing
        // matches.
        if (match.test(view))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void appSettingsAreKeptOnThePhone() throws Exception {
        // The row titled fn_title_camera_local opens the app's own settings, which are kept on the
        // phone.
        openSettingsOf(activity.getString(R.string.fn_title_camera_local));
        File cached = new File(MyApplication.cachePath, "thumb.jpg");
        assertTrue(cached.createNewFile());
        ok(tap("file_cache_clear"));
        assertFalse(cached.exists());
        // file_sort is kept in ExtraConfig, while map type and speed unit go to ConfigManager.
        ok(choose("file_sort", 1));
        assertEquals(1, ExtraConfig.getInt("file_sort", 0));
        ok(choose("map_setting", 1));
        ok(choose("speed_unit", 1));
        assertEquals(1, ConfigManager.getInstance(activity).get(ConfigManager.ConfigKey.MAP_TYPE, 0));
        assertEquals(1, ConfigManager.getInstance(activity).get(ConfigManager.ConfigKey.SPEED_UNIT, 0));
        ok(choose("vr_direction", 2));
        assertEquals(2, ExtraConfig.getInt("vr_direction", 0));
        // The list shows "Oldest first" for file_sort option 1.
        assertTrue(Start.texts(list()).contains("Oldest first"));

        AlertDialog about = tap("app_about");
        assertEquals(activity.getString(R.string.fn_msg_about), shadowOf(about).getMessage());
        // The about dialog hides its negative (OK) button.
        assertEquals(View.GONE, about.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        tap("app_disclaimer");
        // The disclaimer shows as a framework fragment, so it is looked up in getFragmentManager
        // rather than the support one.
        assertTrue(activity.getFragmentManager().findFragmentByTag("DisclaimerDialog") != null);
    }

    @Test
    public void aBusyCameraOpensNoDialog() throws Exception {
        openSettingsOf(camera.name);
        // Setting commandBusy by reflection makes a command look in flight; the tap then opens no
        // dialog and shows the busy toast.
        ReflectionHelpers.setField(camera, "commandBusy", true);
        assertNull(tap("video_resolution"));
        assertTrue(toasted(R.string.camera_event_camera_busy));
    }
}
