/*
 * Checks where the back button leads through MainActivity's fragment screens. Each test opens
 * screens through the action bar and list rows, then presses back and compares the BaseFragment
 * screens still added and the bar's title. Every test starts from a fresh activity with no
 * connected cameras and an empty Wi-Fi scan. The main looper is idled after each tap and back
 * press, so fragment transactions are done before anything is checked. The added and title helpers
 * are also used by the editor tests.
 */
package com.zenlavik.fnmulticam.fragment;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.Start;
import com.zenlavik.fnmulticam.camera.CameraBase;
import com.zenlavik.fnmulticam.setting.CameraCommand;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Back through the screens, from the start: the screens left attached and the bar's title. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /**
     * A new activity is built for each test by start.
     */
    private MainActivity activity;

    @Before
    public void start() {
        // The connected-camera list is static, so it is emptied before setup; otherwise cameras
        // from another test would show in the list.
        CameraBase.setConnectedCameras(new ArrayList<CameraBase>());
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setScanResults(new ArrayList<>());
        // setup() runs create, start and resume, so the connection screen is showing when each
        // test begins.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void backFromAPlaceLeavesNoScreenUnderneathAndThenClosesTheApp() {
        // The bar's right button opens the places list, which has the phone's app folder as one of
        // its rows.
        activity.findViewById(R.id.screens_ab_right).performClick();
        idle();
        tapRow((ListView) activity.findViewById(R.id.lv), activity.getString(R.string.fn_title_phone_app_folder));
        // Only the folder screen stays added, so the places list is not kept underneath it.
        assertEquals("[FolderFragment]", added(activity));

        back();
        // A single back from the folder returns straight to the connection screen, and the bar's
        // title follows.
        assertEquals("[ConnectionFragment]", added(activity));
        assertEquals(activity.getString(R.string.screens_title_connection), title(activity));
        back();
        // Back on the first screen finishes the activity rather than leaving it with no screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backFromTheFirmwareListGoesHomeWithoutLoop() {
        // findViewById returns the first txt_name in the tree, and climbing its parents reaches
        // the ListView that holds the camera rows.
        View cameras = activity.findViewById(R.id.txt_name);
        while (!(cameras instanceof ListView))
            cameras = (View) cameras.getParent();
        // The settings button of the phone's own row opens that camera's settings list.
        row((ListView) cameras, activity.getString(R.string.fn_title_camera_local)).findViewById(R.id.img_setting).performClick();
        idle();
        // The settings screen's root view is itself the ListView, and its items are CameraCommand
        // entries.
        ListView settings = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        for (int i = 0; i < settings.getCount(); i++)
            if (((CameraCommand) settings.getItemAtPosition(i)).key.equals("fw_ota"))
                settings.performItemClick(null, i, i);
        idle();
        assertEquals("[FirmwareFragment]", added(activity));
        assertEquals(activity.getString(R.string.setting_fw_ota), title(activity));

        back();
        // Back from the firmware screen goes to the folder list, then to settings, then home, with
        // exactly one screen added at each step and no return to the firmware screen.
        assertEquals("[FolderListFragment]", added(activity));
        back();
        assertEquals("[SettingFragment]", added(activity));
        // The title shown is the app settings title, not the firmware title.
        assertEquals(activity.getString(R.string.settings_title_app), title(activity));
        back();
        assertEquals("[ConnectionFragment]", added(activity));
    }

    /** The screens attached to the activity. */
    public static String added(MainActivity activity) {
        // Only added BaseFragment subclasses count, so helper fragments and removed screens are
        // left out; the result looks like [ConnectionFragment].
        List<String> added = new ArrayList<>();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment instanceof BaseFragment && fragment.isAdded())
                added.add(fragment.getClass().getSimpleName());
        return added.toString();
    }

    public static String title(MainActivity activity) {
        // The title is read from the action bar's text view, not from the activity's own title.
        return ((TextView) activity.findViewById(R.id.screens_ab_title)).getText().toString();
    }

    private void back() {
        // The looper is idled after the press, so the pop transaction has finished before the next
        // check.
        activity.onBackPressed();
        idle();
    }

    /** The list's row that shows the text. */
    private static View row(ListView list, String text) {
        // Only the row views the ListView has created are searched, so the row must be on screen;
        // on failure the error lists the list's texts.
        for (int i = 0; i < list.getChildCount(); i++)
            if (Start.texts(list.getChildAt(i)).contains(text))
                return list.getChildAt(i);
        throw new AssertionError(text + " not in " + Start.texts(list));
    }

    private static void tapRow(ListView list, String text) {
        View row = row(list, text);
        // The click needs the adapter position, not the child index, because the first child of a
        // scrolled list is not necessarily position 0.
        list.performItemClick(row, list.getPositionForView(row), 0);
        idle();
    }

    private static void idle() {
        // Runs every task the main looper has due now, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
