/*
 * Runs FNEditor.exportVideo end to end under Robolectric on media files that the ffmpeg tool makes
 * in a temporary folder, then checks the output with ffprobe and by comparing decoded grey frames.
 * The clip and make helpers build each input and register, for its path, the duration, size and
 * rotation Robolectric's MediaMetadataRetriever should report. export leaves the listener
 * callbacks in calls and the returned path in result. ffmpeg and ffprobe must be on the PATH, and
 * any non-zero exit fails the test.
 */
package editor.library_fneditor;

import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.zenlavik.fnmulticam.MyApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** FNEditor's export through the ffmpeg stand-in (stubs/native), on 2 s clips of 160x120 made here with ffmpeg. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExportVideoTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Callback names in arrival order; they are added on the worker thread and read only after
     * join, which makes the additions visible to the asserts.
     */
    private final List<String> calls = new ArrayList<>();
    private String result;

    @Test
    public void exportsTrimmedClipsMutedFirstWithMusicTextAndImage() throws Exception {
        // Keeps 200..1200 ms of the 2 s clip, so 1.0 s of a reaches the output.
        VideoItem first = clip("a.mp4", 200, 1200);
        first.setMute(true);
        MediaClip music = new MediaClip().load(make("music.m4a", "-f", "lavfi", "-i", "sine=f=660:d=2"));
        TextItem text = new TextItem("Hi", 0, 500, 20, -256, Typeface.MONOSPACE, 200, 200);
        text.createView(RuntimeEnvironment.getApplication());
        ImageItem image = new ImageItem(make("red.png", "-f", "lavfi", "-i", "color=c=red:s=40x40", "-frames:v", "1"), 1000, 1500, 40, 40);
        image.createView(RuntimeEnvironment.getApplication());
        image.setPositionX(60);
        image.setPositionY(40);

        String out = export(first, clip("b.mp4", 0, 800), music, text, image);

        assertEquals(Arrays.asList("prepare", "finish"), calls);
        assertTrue(out, out.startsWith(MyApplication.outputDir) && new File(out).isFile());
        // csv=p=0 prints one codec_type line per stream, then the format duration as the last
        // line.
        String probe = new String(ffmpeg("ffprobe", "-v", "error", "-show_entries", "stream=codec_type:format=duration", "-of", "csv=p=0", out));
        assertTrue(probe, probe.contains("video") && probe.contains("audio"));
        // The regex keeps only the number on the last line, the format duration: 1.0 s of a plus
        // 0.8 s of b (0..800 ms) makes 1.8 s, checked within 0.1 s.
        assertEquals(1.8, Double.parseDouble(probe.replaceAll("(?s).*\\n([0-9.]+)\\s*$", "$1")), 0.1);
        // Frames at 0.25 s and 1.25 s must differ from later plain frames, so something is drawn
        // there; the 0..500 and 1000..1500 given to TextItem and ImageItem are the spans this
        // expects to be covered.
        assertFalse(Arrays.equals(frame(out, 0.25), frame(out, 0.75)));
        assertFalse(Arrays.equals(frame(out, 1.25), frame(out, 1.65)));
        // Both clips are the same solid blue, so frames with no overlay match across the cut at
        // 1.0 s.
        assertArrayEquals(frame(out, 0.75), frame(out, 1.65));
    }

    @Test
    public void musicAloneGivesItsSound() throws Exception {
        String out = export(new MediaClip().load(make("music.m4a", "-f", "lavfi", "-i", "sine=f=660:d=2")));
        assertEquals(Arrays.asList("prepare", "finish"), calls);
        String probe = new String(ffmpeg("ffprobe", "-v", "error", "-show_entries", "stream=codec_type", "-of", "csv=p=0", out));
        assertEquals("audio", probe.trim());
    }

    @Test
    public void aWavTrackIsMixedIn() throws Exception {
        String out = export(clip("a.mp4", 0, 2000), new MediaClip().load(make("music.wav", "-f", "lavfi", "-i", "sine=f=660:d=2")));
        assertEquals(Arrays.asList("prepare", "finish"), calls);
        String probe = new String(ffmpeg("ffprobe", "-v", "error", "-show_entries", "stream=codec_type", "-of", "csv=p=0", out));
        assertTrue(probe, probe.contains("video") && probe.contains("audio"));
    }

    @Test
    public void anEmptyProjectIsAbortedWithoutOutput() throws Exception {
        // With no items the result is null and only abort is heard, with no prepare before it.
        assertNull(export());
        assertEquals(Arrays.asList("abort"), calls);
    }

    /** Runs the export off the main thread, as the editor does, while the main looper renders the overlays. */
    private String export(EditorItem... items) throws Exception {
        FNEditor editor = new FNEditor();
        editor.setListener(new FNEditor.EditorListener() {
            public void prepareWork() { calls.add("prepare"); }
            public void abortWork() { calls.add("abort"); }
            public void finishWork() { calls.add("finish"); }
        });
        // The player's view is 161x121: the encoder gets the even 160x120.
        Thread worker = new Thread(() -> result = editor.exportVideo(new ArrayList<>(Arrays.asList(items)), MyApplication.outputDir, 161, 121));
        worker.start();
        // Idling the main looper between 20 ms joins runs whatever the worker has posted there; a
        // bare join would hang if the worker waited on such work.
        while (worker.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            worker.join(20);
        }
        return result;
    }

    /** A 2 s blue clip with a tone, trimmed to start..end ms; Robolectric's retriever is told its metadata. */
    private VideoItem clip(String name, int start, int end) throws Exception {
        String path = make(name, "-f", "lavfi", "-i", "color=c=blue:s=160x120:d=2:r=10", "-f", "lavfi", "-i", "sine=d=2", "-pix_fmt", "yuv420p");
        // Robolectric's retriever reads no real files, so these values are registered by path;
        // make has already added the duration.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "160");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "120");
        VideoItem item = new VideoItem().loadVideo(path);
        item.setStartTime(start);
        item.setEndTime(end);
        return item;
    }

    private String make(String name, String... args) throws Exception {
        String path = new File(temp.getRoot(), name).getPath();
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error"));
        cmd.addAll(Arrays.asList(args));
        cmd.add(path);
        ffmpeg(cmd.toArray(new String[0]));
        // Every generated file is reported as 2000 ms, matching the d=2 sources the callers use.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        return path;
    }

    private static byte[] frame(String video, double seconds) throws Exception {
        // One decoded frame at that time as 8-bit grey, one byte a pixel, so a 160x120 frame gives
        // 19200 bytes.
        return ffmpeg("ffmpeg", "-v", "error", "-ss", String.valueOf(seconds), "-i", video, "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "gray", "-");
    }

    private static byte[] ffmpeg(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null"))).start();
        byte[] out = p.getInputStream().readAllBytes();
        // A non-zero exit fails the test with the tool's stderr as the message.
        assertEquals(new String(p.getErrorStream().readAllBytes()), 0, p.waitFor());
        return out;
    }
}
