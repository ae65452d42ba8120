/*
 * Robolectric tests drive the activity's file screens through taps on visible text, as a user
 * would. Each test writes files with set sizes and modification times, opens the Files screen and
 * taps or long-taps list rows. It then checks files on disk, toasts, started intents, player state
 * or fragment fields. All helpers share the activity built in start(). Every click ends in root(),
 * which runs pending main-looper work and lays out the window so that later searches see the new
 * rows.
 */
package com.zenlavik.fnmulticam.fragment.folder;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.alrivel.fnmulticam.AppConfig;
import com.zenlavik.discovery.MediaFile;
import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.camera.CameraBase;
import com.zenlavik.fnmulticam.camera.usb.UsbCamera;
import com.zenlavik.fnmulticam.fragment.BaseFragment;
import com.zenlavik.fnmulticam.fragment.editing.EditingFragment;
import com.zenlavik.fnmulticam.media.CameraSettings;
import com.zenlavik.fnmulticam.remote.camera.BehindTheCheck;
import com.zenlavik.fnmulticam.remote.camera.RemoteCameraHandler;
import com.zenlavik.standin.CameraStandIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import static com.zenlavik.connection.CameraConnectionTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The file screens as a user drives them: places, folders, preview, share, download, delete. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {

    /**
     * Gives each test fresh directories for the camera and USB roots, deleted when the test ends.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Rebuilt before every test; every search helper walks this activity's decor view.
     */
    private MainActivity activity;

    /** Progress the screens are told of. */
    public static class Spy extends BaseFragment {
        /**
         * Records each reported current value. The camera test asserts one value lies strictly
         * between 0 and 700000, the size of the first file, so progress was reported partway
         * through a transfer.
         */
        final ArrayList<Long> progress = new ArrayList<>();

        @Override
        public void onFileProgress(CameraSettings file, long current, long total, MediaFile status) {
            progress.add(current);
        }
    }

    @Before
    public void start() {
        // Clears the camera list through its static setter, so each test starts with no camera
        // rows among the places.
        CameraBase.setConnectedCameras(new ArrayList<CameraBase>());
        Context app = RuntimeEnvironment.getApplication();
        // Gives the Wi-Fi manager an empty, non-null scan list before the activity starts.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(new ArrayList<>());
        // setup() runs create, start and resume, so the views exist before the first search.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void localFolder_pagesPreviewShareAndDelete() throws Exception {
        File video = write(new File(MyApplication.localFolderPath, "clip.mp4"), 300, 1699963200000L);
        File photo = write(new File(MyApplication.localFolderPath, "shot.jpg"), 200, 1700222400000L);
        click(find(activity.getString(R.string.screens_btn_files)));
        clickRow(activity.getString(R.string.fn_title_phone_app_folder));
        waitFor(() -> find("shot.jpg") != null);
        // The pages are read by reflection from the fragment now in the container. Page 0 holds
        // both files, newest first, each after its date header. Page 1 holds only the video and
        // page 2 only the photo.
        ArrayList<FolderPage> pages = ReflectionHelpers.getField(current(), "pages");
        assertEquals("[2023-11-17, shot.jpg, 2023-11-14, clip.mp4]", titles(pages.get(0)));
        assertEquals("[2023-11-14, clip.mp4]", titles(pages.get(1)));
        assertEquals("[2023-11-17, shot.jpg]", titles(pages.get(2)));

        // Tapping the photo opens the preview, where the player stays GONE because a photo is
        // shown.
        clickRow("shot.jpg");
        VideoView player = find(activity.getWindow().getDecorView(), VideoView.class);
        assertEquals(View.GONE, player.getVisibility());
        // Taps the second ImageButton in breadth-first order. Afterwards the player holds clip.mp4
        // and is started, so this button moves the preview from the photo to the video.
        click(find(activity.getWindow().getDecorView(), android.widget.ImageButton.class, 1));
        ShadowVideoView shadow = shadowOf(player);
        assertEquals(video.getAbsolutePath(), shadow.getVideoPath());
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        // Back returns to the list, and the wait lets it show its rows again.
        activity.onBackPressed();
        waitFor(() -> find("shot.jpg") != null);

        // A long tap starts selection mode. img_left then shares the selection through a chooser.
        longClickRow("shot.jpg");
        click(activity.findViewById(R.id.img_left));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the share intent in EXTRA_INTENT. Its EXTRA_STREAM URI must read back
        // the photo's exact bytes.
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertArrayEquals(Files.readAllBytes(photo.toPath()), activity.getContentResolver().openInputStream(shared).readAllBytes());

        // img_right deletes the selection only after the dialog's positive button is tapped.
        longClickRow("clip.mp4");
        click(activity.findViewById(R.id.img_right));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.screens_dlg_positive));
        // Waits until the file is gone both from disk and from the list.
        waitFor(() -> !video.exists() && find("clip.mp4") == null);
        assertEquals(activity.getString(R.string.msg_error_delete_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cameraFolder_subfolderDownloadAndDelete() throws Exception {
        AppConfig.autoDownload = false;
        // The two large sizes make a transfer long enough to report partial progress. The small
        // files serve the delete step.
        CameraStandIn camera = new CameraStandIn(temp.newFolder("camera"), 0);
        write(camera.fileOf("/DCIM/VIDEO/VID_0001.MP4"), 700000, 1700000000000L);
        write(camera.fileOf("/DCIM/VIDEO/VID_0002.MP4"), 300000, 1700000100000L);
        write(camera.fileOf("/DCIM/VIDEO/VID_0003.MP4"), 1000, 1700000200000L);
        write(camera.fileOf("/DCIM/VIDEO/VID_0004.MP4"), 1000, 1700000300000L);
        RemoteCameraHandler handler = open(camera);
        Spy spy = new Spy();
        // commitNow attaches the spy at once, before any download can report progress.
        activity.getSupportFragmentManager().beginTransaction().add(spy, "spy").commitNow();

        click(find(activity.getString(R.string.screens_btn_files)));
        clickRow(handler.name);
        waitFor(() -> find("VIDEO") != null);
        clickRow("VIDEO");
        waitFor(() -> find("VID_0001.MP4") != null);
        // The long tap selects the first file. In selection mode, a plain tap adds the second.
        longClickRow("VID_0001.MP4");
        clickRow("VID_0002.MP4");
        click(activity.findViewById(R.id.img_left));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.screens_dlg_positive));
        File first = new File(MyApplication.localFolderPath, "VID_0001.MP4");
        File second = new File(MyApplication.localFolderPath, "VID_0002.MP4");
        // Downloads land in the local folder under the camera's file names.
        waitFor(() -> first.exists() && second.exists());
        assertArrayEquals(Files.readAllBytes(camera.fileOf("/DCIM/VIDEO/VID_0001.MP4").toPath()), Files.readAllBytes(first.toPath()));
        assertArrayEquals(Files.readAllBytes(camera.fileOf("/DCIM/VIDEO/VID_0002.MP4").toPath()), Files.readAllBytes(second.toPath()));
        // The list is the failure message, so a failed run shows every value received.
        assertTrue(spy.progress.toString(), spy.progress.stream().anyMatch(p -> p > 0 && p < 700000));

        // A locked file is refused by the camera: the toast names it.
        handler.lockFile(new CameraSettings("/DCIM/VIDEO/VID_0004.MP4", null, 0, false), true);
        // Selects an unlocked file and the locked one, so one delete succeeds and one fails.
        longClickRow("VID_0003.MP4");
        clickRow("VID_0004.MP4");
        click(activity.findViewById(R.id.img_right));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.screens_dlg_positive));
        waitFor(() -> find("VID_0003.MP4") == null);
        assertFalse(camera.fileOf("/DCIM/VIDEO/VID_0003.MP4").exists());
        // The toast joins the success message, the refused file's name and the failure message,
        // separated by newlines.
        assertEquals(activity.getString(R.string.msg_error_delete_success) + "\nVID_0004.MP4\n" + activity.getString(R.string.msg_error_delete_fail),
                ShadowToast.getTextOfLatestToast());
        camera.stop();
    }

    @Test
    public void usbFolder_loneFolderOpensAndDownloads() throws Exception {
        // The device folder STICK sits inside a parent directory, and that parent is what the
        // property receives.
        File device = temp.newFolder("usb", "STICK");
        File clip = write(new File(device, "DCIM/MOV_0001.MP4"), 5000, 1700000000000L);
        System.setProperty(com.github.a.a.a_2.FOLDER_PROPERTY, device.getParent());
        // Connecting a UsbCamera built from the first element is what makes STICK appear as a
        // place.
        new UsbCamera(com.github.a.a.a_2.a(activity)[0]).connect();

        click(find(activity.getString(R.string.screens_btn_files)));
        clickRow("STICK");
        // MOV_0001.MP4 appears right after tapping STICK, with no tap on DCIM. The lone subfolder
        // therefore opens by itself.
        waitFor(() -> find("MOV_0001.MP4") != null);
        longClickRow("MOV_0001.MP4");
        click(activity.findViewById(R.id.img_left));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.screens_dlg_positive));
        File local = new File(MyApplication.localFolderPath, "MOV_0001.MP4");
        waitFor(local::exists);
        assertArrayEquals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(local.toPath()));
        System.clearProperty(com.github.a.a.a_2.FOLDER_PROPERTY);
    }

    @Test
    public void recordingCameraBlocksBrowsing_emptyFolderSaysNoFiles() throws Exception {
        CameraStandIn camera = new CameraStandIn(temp.newFolder("camera"), 0);
        RemoteCameraHandler handler = open(camera);
        // A status of "record" makes the tap on this camera be refused.
        handler.info.settings.get("status").value = "record";
        click(find(activity.getString(R.string.screens_btn_files)));
        clickRow(handler.name);
        // Runs the posted work so the refusal toast exists. The screen must still be the folder
        // list.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current() instanceof FolderListFragment);
        assertEquals(activity.getString(R.string.camera_event_recording), ShadowToast.getTextOfLatestToast());
        camera.stop();

        // This test writes no file to the phone folder, so its list shows the no-files message.
        clickRow(activity.getString(R.string.fn_title_phone_app_folder));
        waitFor(() -> find(activity.getString(R.string.fn_msg_no_files)) != null);
    }

    @Test
    public void editorMusicPage_pickedTracksJoinTheProject() throws Exception {
        File first = write(new File(MyApplication.editingFolderPath, "one.m4a"), 100, 1700000000000L);
        File second = write(new File(MyApplication.editingFolderPath, "two.m4a"), 100, 1700000100000L);
        for (File track : new File[]{first, second})
            ShadowMediaMetadataRetriever.addMetadata(track.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        // These are static lists that outlive a test, so they are cleared before use and again in
        // finally.
        EditingFragment.musicItems.clear();
        // The editor's music tile opens the editing folder on its music page.
        EditingFragment.editMode = 6;
        try {
            FolderFragment.launch(activity, FolderFragment.FolderType.TYPE_LOCAL, MyApplication.editingFolderPath, null, null, true, false);
            waitFor(() -> find("two.m4a") != null);
            // The pager's scroll to the music page ends, over the frames it draws.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Two full draws at a fixed size let the pager settle on the music page before rows
            // are tapped.
            for (int i = 0; i < 2; i++)
                root().draw(new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)));
            // Each tap picks a track. The right action-bar button confirms both, so both join
            // musicItems.
            clickRow("one.m4a");
            clickRow("two.m4a");
            click(activity.findViewById(R.id.screens_ab_right));
            assertEquals(2, EditingFragment.musicItems.size());
        } finally {
            // Restores the static editor state even when an assertion fails.
            EditingFragment.editMode = 0;
            EditingFragment.musicItems.clear();
            EditingFragment.allItems.clear();
        }
    }

    /**
     * Connects a handler to the camera server and registers it as connected. Settings must load
     * here, because the tests read handler.name and handler.info.settings afterwards.
     */
    private RemoteCameraHandler open(CameraStandIn camera) {
        RemoteCameraHandler handler = new RemoteCameraHandler(null, CameraStandIn.MAC, camera.getAddress());
        BehindTheCheck.open(handler, camera);
        assertTrue(handler.reloadSettings().success);
        CameraBase.addCamera(handler, true);
        return handler;
    }

    /**
     * Fills the file with a pattern that depends on its size, so files of different sizes differ.
     * For size 200 the bytes start at (byte)200 = -56, then (byte)207 = -49. The modification time
     * is set after writing, because the write itself would change it.
     */
    private static File write(File file, int size, long time) throws Exception {
        file.getParentFile().mkdirs();
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++)
            data[i] = (byte) (i * 7 + size);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        file.setLastModified(time);
        return file;
    }

    /**
     * Header rows contribute their title and file rows their file name, in list order.
     */
    private static String titles(FolderPage page) {
        ArrayList<String> titles = new ArrayList<>();
        for (FolderItem item : page.items)
            titles.add(item.isHeader ? item.title : item.file.name);
        return titles.toString();
    }

    private BaseFragment current() {
        return (BaseFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Idles the main looper first, so posted work such as list reloads has run. Measuring and
     * laying out at 1080x1920 makes the lists create their row views; without it, find would miss
     * new rows.
     */
    private View root() {
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return root;
    }

    private View find(String text) {
        return find(root(), text);
    }

    /**
     * Depth-first search that skips any view that is not VISIBLE, along with its subtree. It
     * returns the first TextView whose whole text equals the given text.
     */
    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    private <T extends View> T find(View view, Class<T> type) {
        return find(view, type, 0);
    }

    /**
     * Breadth-first search. The list grows while it is walked, so children queue after their
     * parents. skip counts matches to pass over: with skip 1, the first match sees 1 and leaves 0,
     * and the second match returns.
     */
    private <T extends View> T find(View view, Class<T> type, int skip) {
        ArrayList<View> all = new ArrayList<>(Arrays.asList(view));
        for (int i = 0; i < all.size(); i++) {
            if (type.isInstance(all.get(i)) && skip-- == 0)
                return type.cast(all.get(i));
            if (all.get(i) instanceof ViewGroup)
                for (int c = 0; c < ((ViewGroup) all.get(i)).getChildCount(); c++)
                    all.add(((ViewGroup) all.get(i)).getChildAt(c));
        }
        return null;
    }

    /**
     * Follows each click with root(), so the click's effects are laid out before the next search.
     */
    private void click(View view) {
        view.performClick();
        root();
    }

    /** Taps (or long-taps) the list row showing text. */
    private void clickRow(String text, boolean longClick) {
        // Climbs from the text view to the direct child of the list, which is the row. The text
        // must be on screen, since a null row throws here.
        View row = find(text);
        while (!(row.getParent() instanceof AbsListView))
            row = (View) row.getParent();
        AbsListView list = (AbsListView) row.getParent();
        int position = list.getPositionForView(row);
        if (longClick)
            list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
        else
            list.performItemClick(row, position, position);
        root();
    }

    private void clickRow(String text) {
        clickRow(text, false);
    }

    private void longClickRow(String text) {
        clickRow(text, true);
    }
}
