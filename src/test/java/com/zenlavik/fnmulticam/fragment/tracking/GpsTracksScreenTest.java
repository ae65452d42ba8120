/*
 * Drives the main activity through its UI under Robolectric to check the GPS track summaries shown
 * for videos in the phone's local folder. Each test starts the activity, puts video files into
 * MyApplication.localFolderPath, taps its way by visible text to the analysis row or the folder's
 * map mode, and reads back every text in the window. The looper is paused, so every tap is
 * followed by idling the main looper. Without that, posted UI work would not run before the
 * assertions.
 */
package com.zenlavik.fnmulticam.fragment.tracking;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alrivel.fnmp4parser.gpsparser.GpsParserTest;
import com.alrivel.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.Start;

import com.zenlavik.connection.ConnectionManager;
import com.zenlavik.connection.impl.DirectConnectionFactory;
import com.zenlavik.standin.CameraStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import static com.zenlavik.connection.CameraConnectionTest.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class GpsTracksScreenTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void theAnalysisRowShowsTheTracksOfTheFolderVideos() throws Exception {
        MainActivity activity = start();
        // Going by the assertions, this video reads back as 2 fixes with a top speed of 19 km/h.
        GpsParserTest.write("AMBA", new File(MyApplication.localFolderPath, "DRIVE_01.MP4"));
        // A recording of the camera, on the phone as its download puts it.
        CameraStandIn camera = new CameraStandIn(temp.newFolder("camera"), 0);
        ConnectionManager manager = new ConnectionManager();
        manager.connect(new DirectConnectionFactory(), camera.getAddress(), true, -1);
        manager.startRecord(-1);
        String video = (String) manager.stopRecord(-1).get("param");
        camera.stop();
        Files.copy(camera.fileOf(video).toPath(), new File(MyApplication.localFolderPath, "VID_0001.MP4").toPath());

        click(activity, activity.getString(R.string.screens_btn_files));
        click(activity, "ANALYSIS");

        String texts = Start.texts(activity.getWindow().getDecorView()).toString();
        // Start.texts returns a list whose toString separates entries with commas, so the
        // newline-joined pair must come from a single entry, with DRIVE_01.MP4 before
        // VID_0001.MP4.
        assertTrue(texts, texts.contains("DRIVE_01.MP4: 2 fixes, up to 19 km/h\nVID_0001.MP4: 10 fixes, up to 36 km/h"));
    }

    @Test
    public void theFolderMapModeShowsTheTrackOfAFile() throws Exception {
        MainActivity activity = start();
        GpsParserTest.write("DOD_96660", new File(MyApplication.localFolderPath, "DRIVE_01.MP4"));

        click(activity, activity.getString(R.string.screens_btn_files));
        // The folder's title depends on AppConfig.usePhoneFolder, so the test picks whichever
        // string this build shows.
        click(activity, activity.getString(AppConfig.usePhoneFolder ? R.string.fn_title_phone_folder : R.string.fn_title_phone_app_folder));
        activity.findViewById(R.id.screens_ab_mode).performClick();
        // The mode button opens a popup window rather than a dialog, so the map-mode entry is
        // looked up inside the latest popup's content view.
        click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), activity.getString(R.string.fn_title_map_mode));

        String texts = Start.texts(activity.getWindow().getDecorView()).toString();
        assertTrue(texts, texts.contains("DRIVE_01.MP4: 2 fixes, up to 19 km/h"));
    }

    @Test
    public void theAnalysisShowsSpeedsInTheUnitChosenInTheSettings() throws Exception {
        MainActivity activity = start();
        GpsParserTest.write("AMBA", new File(MyApplication.localFolderPath, "DRIVE_01.MP4"));
        // Climbs from the local camera's title to the first ancestor that contains img_setting,
        // and clicks that view as the row's settings button.
        View row = find(activity.getWindow().getDecorView(), activity.getString(R.string.fn_title_camera_local));
        while (row.findViewById(R.id.img_setting) == null)
            row = (View) row.getParent();
        row.findViewById(R.id.img_setting).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        click(activity, activity.getString(R.string.setting_speed_unit));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        click(dialog.getWindow().getDecorView(), activity.getString(R.string.setting_speed_unit_1));
        // The unit dialog is closed through its negative button. The dialog shown after that is
        // awaited until it hides, and only then does the test leave the settings.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        click(activity, activity.getString(R.string.screens_btn_files));
        click(activity, "ANALYSIS");
        String texts = Start.texts(activity.getWindow().getDecorView()).toString();
        // The track's 19 km/h is about 11.8 mph, shown here as 12, so setting_speed_unit_1
        // switches the display to mph.
        assertTrue(texts, texts.contains("DRIVE_01.MP4: 2 fixes, up to 12 mph"));
    }

    /**
     * Empties the shadow WifiManager's scan results, then creates, starts and resumes the activity
     * and idles the main looper so its first posted work has run.
     */
    private static MainActivity start() {
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setScanResults(new ArrayList<>());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Clicks the view (or list row) showing text, as a user's tap does. */
    private static void click(MainActivity activity, String text) {
        click(activity.getWindow().getDecorView(), text);
    }

    /**
     * Taps the first visible view whose text equals text exactly, and fails with all texts under
     * root when there is none. A row inside a ListView is clicked through performItemClick so the
     * list's item listener fires. Otherwise the nearest clickable view from the match upward is
     * clicked. The walk ends at the window root, so a match with no clickable ancestor gets no
     * click at all.
     */
    private static void click(View root, String text) {
        View found = find(root, text);
        assertTrue(text + " in " + Start.texts(root), found != null);
        for (View v = found; v.getParent() instanceof View; v = (View) v.getParent()) {
            if (v.getParent() instanceof ListView) {
                ListView list = (ListView) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                break;
            } else if (v.isClickable()) {
                v.performClick();
                break;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search in child order for a TextView whose whole text equals text. A view that
     * is not VISIBLE hides its entire subtree, so GONE or INVISIBLE views never match. Returns
     * null when nothing matches.
     */
    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
