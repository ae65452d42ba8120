/*
 * Drives ConnectionManager against a CameraStandIn that serves files from a temporary folder. Each
 * test opens a connection, issues commands and checks the errorCode and param entries of the
 * answer maps. Meanwhile a TransferCallback collects pushed statuses, per-file transfer states and
 * completions into lists. Asynchronous results are awaited with waitFor, which also runs queued
 * main-looper work so those callbacks can arrive. The camera is stopped after every test.
 */
package com.zenlavik.connection;

import android.app.Application;
import android.os.Looper;

import com.zenlavik.connection.impl.DirectConnectionFactory;
import com.zenlavik.discovery.DiscoveryFacade;
import com.zenlavik.discovery.MediaFile;
import com.zenlavik.discovery.TransferCallback;
import com.zenlavik.standin.CameraStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SDK layer against the camera stand-in, behind the access check. */
@RunWith(RobolectricTestRunner.class)
public class CameraConnectionTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private CameraStandIn camera;
    private ConnectionManager manager;
    /**
     * Holds status pushes as "status <code> <param>" strings plus a "disconnected" marker, in
     * arrival order.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Holds every MediaFile state reported during transfers, so a test can look for a terminal
     * one.
     */
    private final List<MediaFile> statuses = new ArrayList<>();
    /**
     * Holds one {id, status, date} triple per finished transfer, in completion order.
     */
    private final List<Object[]> completed = new ArrayList<>();

    @Before
    public void connect() throws Exception {
        // Done before each test because Robolectric gives every test a fresh application.
        DiscoveryFacade.initialize((Application) RuntimeEnvironment.getApplication());
        camera = new CameraStandIn(temp.newFolder("camera"), 0);
        manager = new ConnectionManager();
        manager.setListener(new TransferCallback() {
            public void onStatus(int status, HashMap<String, Object> extended) {
                events.add("status " + status + " " + extended.get("param"));
            }

            public void onFileProgress(Object id, File file, String remotePath, long now, long total, HashMap<String, String> info, MediaFile status) {
                statuses.add(status);
            }

            public void onFileComplete(Object id, File file, String remotePath, long now, long total, HashMap<String, String> info, boolean success, MediaFile status) {
                completed.add(new Object[]{id, status, info.get("date")});
            }

            public void onDisconnected() {
                events.add("disconnected");
            }
        });
    }

    @After
    public void stopCamera() {
        camera.stop();
    }

    private HashMap<String, Object> open() {
        // Every test that connects goes through here, so a failed open fails the test at the open
        // itself.
        HashMap<String, Object> reply = manager.connect(new DirectConnectionFactory(), camera.getAddress(), true, -1);
        assertEquals(0, reply.get("errorCode"));
        return reply;
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times with 50 ms sleeps, about ten seconds in all, idling the main
        // looper each round so callbacks posted there run. The final assert fails the test if the
        // condition never held.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void openAnswersDeviceInfoAndSettings() {
        HashMap<String, Object> reply = open();
        assertEquals("/DCIM", reply.get("root_path"));
        ArrayList<HashMap<String, Object>> infos = (ArrayList<HashMap<String, Object>>) reply.get("settinginfos");
        HashMap<String, Object> mode = infos.get(0);
        assertEquals("mode", mode.get("type"));
        assertEquals("video", mode.get("param"));
        assertEquals("settable", mode.get("permission"));
    }

    @Test
    public void appConnectIsRefusedByTheAccessCheck() {
        // Connecting through DiscoveryFacade instead of ConnectionManager is answered -2, while
        // the same address through open() gets 0.
        assertEquals(-2, new DiscoveryFacade().connectDevice(camera.getAddress(), true).get("errorCode"));
    }

    @Test
    public void readSetAndReadOptionsOfASetting() {
        open();
        assertEquals("video", manager.getSetting("mode", -1).get("param"));
        // The options come back as one semicolon-separated string.
        assertEquals("video;photo;playback", manager.getOptions("mode", -1).get("param"));
        // An accepted set is visible on the very next read.
        assertEquals(0, manager.setSetting("mode", "photo", -1).get("errorCode"));
        assertEquals("photo", manager.getSetting("mode", -1).get("param"));
        // refused: a value outside the options, a read-only setting, an unknown one
        assertEquals(-5, manager.setSetting("mode", "slow", -1).get("errorCode"));
        assertEquals(-5, manager.setSetting("battery_level", "100", -1).get("errorCode"));
        assertEquals(-4, manager.getSetting("nothing", -1).get("errorCode"));
    }

    @Test
    public void photoAndRecordingMakeFilesAndNotify() throws Exception {
        open();
        String photo = (String) manager.takePhoto(-1).get("param");
        assertTrue(camera.fileOf(photo).isFile());
        assertEquals(0, manager.startRecord(-1).get("errorCode"));
        // A second start while already recording is answered -10 rather than 0.
        assertEquals(-10, manager.startRecord(-1).get("errorCode"));
        String video = (String) manager.stopRecord(-1).get("param");
        // The asking app learns of its own recording from the answers: 19/20 go to the others.
        waitFor(() -> events.size() == 1);
        // Only the photo's status 21 reaches this listener, with the photo path as its param.
        assertEquals("[status 21 " + photo + "]", events.toString());

        ArrayList<HashMap<String, Object>> files = (ArrayList<HashMap<String, Object>>) manager.listFiles("/DCIM/VIDEO", -1).get("param");
        assertEquals(video, files.get(0).get("path"));
        assertEquals(String.valueOf(camera.fileOf(video).length()), files.get(0).get("size"));
    }

    @Test
    public void downloadCancelAndDownloadAgain() throws Exception {
        open();
        manager.startRecord(-1);
        String video = (String) manager.stopRecord(-1).get("param");
        File target = new File(temp.getRoot(), "video.tmp");

        manager.downloadFile("file", target, video, false, 0, true, -1);
        manager.stopTransfer(video, -1);
        // The stop can arrive after the small file has already finished, so either end state
        // passes.
        waitFor(() -> statuses.contains(MediaFile.DOWNLOAD_STOP) || statuses.contains(MediaFile.DOWNLOADED));

        // Cleared so that the next wait can only be satisfied by the second download.
        statuses.clear();
        manager.downloadFile("file", target, video, false, 0, true, -1);
        waitFor(() -> statuses.contains(MediaFile.DOWNLOADED));
        // The second download into the same target must hold the camera file's exact bytes.
        assertArrayEquals(Files.readAllBytes(camera.fileOf(video).toPath()), Files.readAllBytes(target.toPath()));
    }

    @Test
    public void thumbnailsOfPhotosVideosAndMissingFiles() throws Exception {
        open();
        String photo = (String) manager.takePhoto(-1).get("param");
        manager.startRecord(-1);
        String video = (String) manager.stopRecord(-1).get("param");

        // Each fetch is awaited before the next one starts, so completed holds the photo, video
        // and missing-file results in that order.
        manager.fetchThumbnail("snapshot", new File(temp.getRoot(), "photo.jpg"), photo, false, 0, -1);
        waitFor(() -> completed.size() == 1);
        manager.fetchThumbnail("thumb", new File(temp.getRoot(), "video.jpg"), video, true, 0, -1);
        waitFor(() -> completed.size() == 2);
        manager.fetchThumbnail("gone", new File(temp.getRoot(), "gone.jpg"), "/DCIM/VIDEO/NONE.MP4", true, 0, -1);
        waitFor(() -> completed.size() == 3);

        assertEquals(MediaFile.DOWNLOADED, completed.get(0)[1]);
        // The photo's completion carries a date in its info map.
        assertTrue(completed.get(0)[2] != null);
        // For a photo, the fetched snapshot is the photo file itself, byte for byte.
        assertArrayEquals(Files.readAllBytes(camera.fileOf(photo).toPath()), Files.readAllBytes(new File(temp.getRoot(), "photo.jpg").toPath()));
        assertEquals(MediaFile.DOWNLOAD_NOT_SUPPORT, completed.get(1)[1]);
        assertEquals(MediaFile.DOWNLOAD_SOURCE_NOT_FOUND, completed.get(2)[1]);
    }

    @Test
    public void disconnectAndCameraGoingAway() throws Exception {
        // Before any open, and again after disconnect, commands are answered -3.
        assertEquals(-3, manager.getSetting("mode", -1).get("errorCode"));
        open();
        assertEquals(0, manager.disconnect(-1).get("errorCode"));
        assertEquals(-3, manager.getSetting("mode", -1).get("errorCode"));

        open();
        camera.stop();
        waitFor(() -> events.contains("disconnected"));
    }
}
