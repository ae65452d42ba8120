/*
 * Runs two camera-fetch scenarios against a CameraStandIn, each with a RemoteCameraHandler
 * subclass that overrides one method to control or count what happens. The first holds back the
 * completion of a thumbnail fetch while a photo taken over a second connection is fetched. It then
 * lets the held completion through and expects both thumbnails present. The second feeds the
 * handler an event-capture status and expects exactly one download of the video.
 */
package com.zenlavik.fnmulticam.remote.camera;

import com.zenlavik.connection.ConnectionManager;
import com.zenlavik.connection.impl.DirectConnectionFactory;
import com.zenlavik.discovery.MediaFile;
import com.zenlavik.fnmulticam.media.CameraSettings;
import com.zenlavik.standin.CameraStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import static com.zenlavik.connection.CameraConnectionTest.waitFor;
import static org.junit.Assert.assertEquals;

/** Thumbnails, snapshots and event captures fetched from a camera at the same time. */
@RunWith(RobolectricTestRunner.class)
public class FetchTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void aPhotoTakenWhileAThumbnailIsFetchedLeavesBothInPlace() throws Exception {
        CameraStandIn camera = new CameraStandIn(temp.newFolder("camera"), 0);
        // A real 16 by 16 JPEG is placed at the path the old photo's settings name.
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg", camera.fileOf("/DCIM/PHOTO/OLD.JPG"));
        CameraSettings old = new CameraSettings("/DCIM/PHOTO/OLD.JPG", "2024-01-01 12:00:00", 0, false);
        CameraSettings taken = new CameraSettings("/DCIM/PHOTO/IMG_0001.JPG", "2024-01-01 12:00:00", 0, false);
        Runnable[] held = new Runnable[1];
        RemoteCameraHandler handler = new RemoteCameraHandler(null, CameraStandIn.MAC, camera.getAddress()) {
            // Only the first DOWNLOADED completion of the old photo's fetch is deferred. The null
            // check on held[0] keeps a second one from being captured, and every other call passes
            // straight through.
            @Override
            public void onFileComplete(Object source, File file, String srcPath, long sizeNow, long sizeAll, HashMap fileInfo, boolean decodeIdr, MediaFile status) {
                // The thumbnail's fetch has ended; it is handled once the photo's has been.
                if (source == old && status == MediaFile.DOWNLOADED && held[0] == null)
                    held[0] = () -> super.onFileComplete(source, file, srcPath, sizeNow, sizeAll, fileInfo, decodeIdr, status);
                else
                    super.onFileComplete(source, file, srcPath, sizeNow, sizeAll, fileInfo, decodeIdr, status);
            }
        };
        BehindTheCheck.open(handler, camera);
        handler.fetchThumbnail(old, true, 0);
        // Waiting here means the old thumbnail's fetch has finished but is not yet handled when
        // the photo is taken.
        waitFor(() -> held[0] != null);
        // Another app takes a photo: the camera tells this one (21), which fetches it.
        ConnectionManager other = new ConnectionManager();
        assertEquals(0, other.connect(new DirectConnectionFactory(), camera.getAddress(), true, -1).get("errorCode"));
        // The second connection's takePhoto reply must name the same path as taken, which the file
        // checks below rely on.
        assertEquals(taken.path, other.takePhoto(-1).get("param"));
        // The photo is in place and its temp folder cleaned up.
        waitFor(() -> taken.getThumbFile().exists() && !taken.getTargetFile().getParentFile().exists());
        // Only now does the deferred completion of the old fetch run, after the photo's temp
        // folder has already gone.
        held[0].run();
        waitFor(() -> old.getThumbFile().exists());
        camera.stop();
    }

    @Test
    public void anEventVideoIsDownloadedOnce() throws Exception {
        CameraStandIn camera = new CameraStandIn(temp.newFolder("camera"), 0);
        java.nio.file.Files.write(camera.fileOf("/DCIM/VIDEO/EVT_0001.MP4").toPath(), new byte[4096]);
        AtomicInteger downloads = new AtomicInteger();
        RemoteCameraHandler handler = new RemoteCameraHandler(null, CameraStandIn.MAC, camera.getAddress()) {
            @Override
            public synchronized void download(CameraSettings file, boolean imageOnly, int offset, boolean useEventPath) {
                downloads.incrementAndGet();
                super.download(file, imageOnly, offset, useEventPath);
            }
        };
        BehindTheCheck.open(handler, camera);
        // The camera tells of an event capture; it has no thumbnail of a video.
        HashMap<String, Object> event = new HashMap<>();
        event.put("param", "{\"type\":\"asd_event_capture\",\"param\":\"/DCIM/VIDEO/EVT_0001.MP4\"}");
        // The status arrives as a map whose param is a JSON string naming the event type and the
        // camera path.
        handler.onStatus(0, event);
        File local = new CameraSettings("/DCIM/VIDEO/EVT_0001.MP4", "2024-01-01 12:00:00", 0, false).getFile();
        waitFor(local::exists);
        // Leaves time for a duplicate download to start before counting, since the file existing
        // only proves the first one finished.
        Thread.sleep(300);
        assertEquals(1, downloads.get());
        camera.stop();
    }
}
