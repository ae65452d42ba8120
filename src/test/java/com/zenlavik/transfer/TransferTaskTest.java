/*
 * Checks TransferTask's HTTP download against a local HttpServer. The server serves seeded random
 * bytes, honours Range requests and writes in 8 KB blocks with a pause before each. Each test
 * builds a task for a path and runs it, then polls the recorded statuses while idling the main
 * looper until the awaited one appears. Special paths make the server answer with a 404, with a
 * 500 carrying an HTML page, or with a connection broken off after the first block of the first
 * segment.
 */
package com.zenlavik.transfer;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.zenlavik.connection.ConnectionManager;
import com.zenlavik.discovery.MediaFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TransferTaskTest {

    // over 512 KB, so the download is split in two ranged segments
    private final byte[] data = new byte[600 * 1024];
    /**
     * Thread-safe, because the task's listener may add statuses from threads other than the test's
     * while await reads the list.
     */
    private final List<MediaFile> seen = new CopyOnWriteArrayList<>();
    private final File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "dl/clip.mp4");
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        // A fixed seed gives the same content every run. Random bytes make a misplaced or doubled
        // segment show up in the byte comparison.
        new Random(7).nextBytes(data);
        ConnectionManager.initialize(RuntimeEnvironment.getApplication());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/busy.mp4")) {
                byte[] page = "<html>Server busy</html>".getBytes();
                exchange.sendResponseHeaders(HttpURLConnection.HTTP_INTERNAL_ERROR, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
                return;
            }
            if (!path.equals("/clip.mp4") && !path.equals("/cut.mp4")) {
                exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
                exchange.close();
                return;
            }
            String range = exchange.getRequestHeaders().getFirst("Range");
            int from = 0, to = data.length - 1;
            if (range != null) {
                // A header of bytes=0-1 yields from 0 and to 1, and the reply then carries
                // Content-Range bytes 0-1/614400 with status 206.
                String[] ends = range.substring("bytes=".length()).split("-");
                from = Integer.parseInt(ends[0]);
                to = Integer.parseInt(ends[1]);
                exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
            }
            exchange.sendResponseHeaders(range != null ? HttpURLConnection.HTTP_PARTIAL : HttpURLConnection.HTTP_OK, to - from + 1);
            // "/cut.mp4" drops the connection of the first segment after one block
            boolean cut = path.equals("/cut.mp4") && from == 0 && to > 1;
            // Slow enough for a cancel to land mid-way. Pausing before the body also gives
            // DownloadManager.start time to take the size from the probe's headers before the
            // probe's 2 bytes arrive and the segments are planned (the two race there).
            try (OutputStream out = exchange.getResponseBody()) {
                // Writes from..to in blocks of up to 8192 bytes. The 2-byte probe range is one
                // block of 2, and the whole 614400 bytes take 75 blocks, about three quarters of a
                // second of pauses.
                for (int i = from; i <= to; i += 8192) {
                    Thread.sleep(10);
                    out.write(data, i, Math.min(8192, to + 1 - i));
                    if (cut)
                        throw new IllegalStateException("connection dropped");
                }
            } catch (IOException | InterruptedException ignored) {
            }
        });
        // A cached pool lets the probe and the segments be served at the same time. HttpServer's
        // default executor would handle them one after another.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Each call builds a new task that writes to the same target file, with a listener that
     * records only the status.
     */
    private TransferTask download(String path) throws IOException {
        URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + path);
        return new TransferTask(RuntimeEnvironment.getApplication(), 0,
                (task, item, current, total, status) -> seen.add(status), null)
                .configureHttpDownload(new TransferItem(url.toString(), target, TransferItem.MediaType.MEDIA_TYPE_FILE), url, 2, true, 10000);
    }

    private void await(MediaFile status) throws InterruptedException {
        // Polls up to 1000 rounds of 10 ms, about ten seconds, and idles the main looper each
        // round so callbacks posted there can run.
        for (int i = 0; i < 1000 && !seen.contains(status); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(seen.toString(), seen.contains(status));
    }

    @Test
    public void downloadsTheWholeFile() throws Exception {
        download("/clip.mp4").run();
        await(MediaFile.DOWNLOADED);
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void cancelledDownloadRunsAgainToTheEnd() throws Exception {
        TransferTask task = download("/clip.mp4");
        // run returns while the download is still going, so the test can cancel once DOWNLOADING
        // has been seen.
        task.run();
        await(MediaFile.DOWNLOADING);
        task.cancel(true);
        await(MediaFile.DOWNLOAD_STOP);
        assertFalse(seen.contains(MediaFile.DOWNLOADED));

        // The same task is run a second time and must leave the full, byte-identical file.
        task.run();
        await(MediaFile.DOWNLOADED);
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void missingFileOrServerErrorIsSourceNotFound() throws Exception {
        download("/none.mp4").run();
        await(MediaFile.DOWNLOAD_SOURCE_NOT_FOUND);

        // a server error's page is not taken for the file
        seen.clear();
        download("/busy.mp4").run();
        await(MediaFile.DOWNLOAD_SOURCE_NOT_FOUND);
        assertFalse(seen.contains(MediaFile.DOWNLOADED));
        // length() is 0 for a missing file too, so this holds whether the target was left empty or
        // never created.
        assertEquals(0, target.length());
    }

    @Test
    public void segmentBrokenOffFailsTheDownloadOnceTheOtherSegmentEnds() throws Exception {
        download("/cut.mp4").run();
        await(MediaFile.DOWNLOAD_FAIL);
    }
}
