/*
 * Drives the video editor through MainActivity as a user would. Before each test it resets
 * EditingFragment's static mode and lists, starts the app, opens the places list and adds two
 * clips made by an ffmpeg process. Each file's length and size are registered with Robolectric's
 * ShadowMediaMetadataRetriever and ShadowMediaPlayer, because the shadows do not read the files.
 * Helpers tap views and grid tiles, drag the range bar by sending touch events, step the clock and
 * main looper, and mostly idle afterwards so the editor's work is finished before checks. The
 * tests cover an export checked with ffprobe, trimming, texts, images, drawing, music, recording,
 * playback and leaving the editor.
 */
package com.zenlavik.fnmulticam.fragment.editing;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.NumberPicker;

import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.Start;
import com.zenlavik.fnmulticam.fragment.folder.FolderItem;
import com.zenlavik.fnmulticam.fragment.folder.FolderListFragment;
import com.zenlavik.fnmulticam.fragment.editing.player.AudioPlayer;
import com.zenlavik.fnmulticam.fragment.editing.player.AudioRecorder;
import com.zenlavik.fnmulticam.fragment.editing.player.FNVideoView;
import com.zenlavik.fnmulticam.fragment.editing.player.VideoPlayer;
import com.zenlavik.fnmulticam.media.CameraSettings;
import com.zenlavik.fnmulticam.widget.DialogBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.zenlavik.fnmulticam.fragment.NavigationTest.added;
import static com.zenlavik.fnmulticam.fragment.NavigationTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The video editor as a user drives it, from the start. Clips and music are made by Debian's
 * ffmpeg; Robolectric's media framework (the host's part) is told what each file holds. The
 * tests hand the picked files to EditingFragment.addMediaItems as the editing folder screen's
 * confirm button does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
// Texts are measured as drawn (native graphics), in every test: the ffmpeg library loads in one sandbox only.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditingTest {

    /**
     * Two lavfi inputs, a 320x240 test picture at 10 frames per second and a sine tone, give each
     * clip both video and audio; media appends the length and the output path.
     */
    private static final String CLIP = "-f lavfi -i testsrc=size=320x240:rate=10 -f lavfi -i sine";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /** Starts the app, opens the places list ("Files") and the editor with clips of 2 s and 3 s. */
    @Before
    public void openTheEditor() throws Exception {
        // The editor's state is static and outlives an activity, so the mode and every list are
        // reset before the app starts.
        EditingFragment.editMode = 0;
        for (List<?> list : new List<?>[]{EditingFragment.clips, EditingFragment.textItems, EditingFragment.imageItems,
                EditingFragment.drawItems, EditingFragment.musicItems, EditingFragment.allItems})
            list.clear();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(new ArrayList<>());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The bar's right button opens the places list, and the editing entrance must be among its
        // texts.
        click(R.id.screens_ab_right);
        assertTrue(Start.texts(activity.findViewById(R.id.lv)).contains(activity.getString(R.string.fn_editing_entrance)));
        // The clips are 2000 ms and 3000 ms long, so the project runs 5 s until something is
        // trimmed.
        add(media("a.mp4", CLIP, 2000), media("b.mp4", CLIP, 3000));
    }

    @After
    public void closeTheApp() {
        controller.pause().stop().destroy();
    }

    /** Makes a file with ffmpeg and tells the media framework its length and size. */
    private static FolderItem media(String name, String input, int ms) throws Exception {
        File file = new File(MyApplication.editingFolderPath, name);
        // The command is split on single spaces, so paths and inputs must not contain spaces; ms /
        // 1000.0 gives seconds, for example 2000 becomes 2.0, and -y overwrites a file left by an
        // earlier test.
        Process ffmpeg = new ProcessBuilder(("ffmpeg -v error -y " + input + " -t " + ms / 1000.0 + " " + file).split(" "))
                .inheritIO().start();
        // A non-zero exit fails the test here, before any metadata is registered.
        assertEquals(0, ffmpeg.waitFor());
        known(file.getPath(), ms);
        // The FolderItem wraps the file the same way a picked file would be wrapped.
        return new FolderItem(new CameraSettings(file));
    }

    private static void known(String path, int ms) {
        // The shadows answer by exact path string, so the path registered here must be the same
        // one the app later asks about.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + ms);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        // MediaInfo takes the duration and then a preparation delay of 0, so prepare completes at
        // once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(ms, 0));
    }

    private static void add(FolderItem... picked) {
        // The list is copied into an ArrayList because the list from Arrays.asList cannot grow or
        // shrink.
        EditingFragment.addMediaItems(new ArrayList<>(java.util.Arrays.asList(picked)), false);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** A tile of the current mode's list (its size is the add tile); delete taps its delete mark. */
    private void tile(int position, boolean delete) {
        GridView grid = (GridView) activity.findViewById(R.id.function_information_gridview);
        // getView builds a fresh tile from the adapter rather than taking a child of the grid, so
        // the tile does not need to be laid out; its child 2 is the delete mark.
        ViewGroup tile = (ViewGroup) grid.getAdapter().getView(position, null, grid);
        (delete ? tile.getChildAt(2) : tile).performClick();
        idle();
    }

    private static List<String> dialog() {
        // Reads the latest dialog, which may already be closed; callers check what it shows.
        return Start.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    private static void dialogButton(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle();
    }

    private static void swipe(View view, float x1, float y1, float x2, float y2) {
        // All three events share the down time t, and the move and up come 50 and 100 ms later:
        // one drag from (x1, y1) to (x2, y2) in a single move step.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x2, y2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x2, y2, 0));
        idle();
    }

    /** Drags the range bar's end thumb (or its start thumb) to the given share of the bar. */
    private void dragThumb(boolean end, float to) {
        View bar = activity.findViewById(R.id.function_information_range_seek_bar);
        // The thumbs are grabbed two pixels in from the bottom and from the ends; for example,
        // with end true and to 0.5 on a 300 px bar, the drag goes from x 298 to 150.
        float y = bar.getHeight() - 2;
        swipe(bar, end ? bar.getWidth() - 2 : 2, y, bar.getWidth() * to, y);
    }

    /** Taps play; the players then poll their position without a pause, so run() drives them. */
    private void play() {
        // There is no idle after the tap, so nothing plays until run moves the clock.
        activity.findViewById(R.id.function_information_img_play_pause).performClick();
    }

    /** Lets the given time pass on the main looper in steps of 10 ms. */
    private static void run(int ms) {
        // Each 10 ms step advances the clock and then runs at most 50 tasks, so a player that
        // keeps reposting itself cannot hold up the loop; for example, run(2500) makes 250 steps.
        for (int t = 0; t < ms; t += 10) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            for (int i = 0; i < 50 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
    }

    /** The framework's player behind one of the editor's music players. */
    private static MediaPlayer mediaPlayer(AudioPlayer player) throws Exception {
        // mediaPlayer is a private field of AudioPlayer, so it is read through reflection.
        Field field = AudioPlayer.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(player);
    }

    private void addText(String text) {
        // The add tile comes right after the existing texts, so its position is textItems.size();
        // with no texts it is tile 0.
        tile(EditingFragment.textItems.size(), false);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.ed_text)).setText(text);
        // The positive button confirms the typed text and the looper is idled.
        dialogButton(R.id.screens_dlg_positive);
    }

    @Test
    public void buildAProjectThenExportAndShareIt() throws Exception {
        // The second clip: trimmed at its end and muted.
        click(R.id.function_editing);
        // Tile 1 is the second clip, the 3 s b.mp4.
        tile(1, false);
        dragThumb(true, 0.5f);
        click(R.id.function_mute);
        click(R.id.screens_ab_right);
        assertTrue(EditingFragment.clips.get(1).isMute());
        // The first clip's 2000 ms plus the trimmed second clip's end time gives the project's
        // length, and the trim must leave it between 2.5 s and 4 s.
        int length = 2000 + EditingFragment.clips.get(1).getEndTime();
        assertTrue("" + length, length > 2500 && length < 4000);
        // The left button returns to the editor's main bar before the next function is opened.
        click(R.id.screens_ab_left);

        click(R.id.function_text);
        addText("Hello");
        click(R.id.screens_ab_left);

        // A 40 by 30 PNG in the editing folder, picked below as the first item of the image
        // picker.
        File png = new File(MyApplication.editingFolderPath, "sticker.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        click(R.id.function_image);
        tile(0, false);
        ((GridView) activity.findViewById(R.id.editing_image_picker_grid)).performItemClick(null, 0, 0);
        idle();
        click(R.id.screens_ab_left);

        click(R.id.function_draw_line);
        tile(0, false);
        click(R.id.function_draw_line_paint);
        ViewGroup layers = (ViewGroup) activity.findViewById(R.id.edit_fragment_draw_view);
        // The draw view's last child is the top layer, where a stroke from (10, 10) to (60, 40) is
        // drawn.
        swipe(layers.getChildAt(layers.getChildCount() - 1), 10, 10, 60, 40);
        click(R.id.screens_ab_right);
        click(R.id.screens_ab_left);

        click(R.id.function_music);
        // A 4 s track is added to a project that is now shorter than 4 s.
        add(media("tone.m4a", "-f lavfi -i sine", 4000));
        click(R.id.screens_ab_left);
        // Six items: two clips, one text, one image, one drawing and one track.
        assertEquals(6, EditingFragment.allItems.size());
        assertEquals("Hello", EditingFragment.textItems.get(0).getText());

        // Save; a second tap on Save while the export runs offers no second export.
        click(R.id.screens_ab_right);
        // The save dialog's positive button starts the export, and the next tap on Save comes
        // without an idle in between.
        ShadowDialog.getLatestDialog().findViewById(R.id.screens_dlg_positive).performClick();
        click(R.id.screens_ab_right);
        assertFalse(DialogBuilder.isShowing());
        // Polls up to 600 times, 100 ms each, about 60 s of real time, for the share dialog,
        // idling the looper between sleeps so the export's result can reach the screen.
        for (int i = 0; i < 600 && !DialogBuilder.isShowing(); i++) {
            Thread.sleep(100);
            idle();
        }
        assertTrue(dialog().toString(), dialog().contains(activity.getString(R.string.fn_dialog_share_btn_share)));
        // Exactly one mp4 in outputDir shows that the second tap made no second export.
        File[] out = new File(MyApplication.outputDir).listFiles((dir, name) -> name.endsWith(".mp4"));
        assertEquals(1, out.length);
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0",
                out[0].getPath()).start();
        // ffprobe prints only the duration in seconds; with a length of 3500 ms, anything from
        // 3.25 to 3.75 s passes.
        float seconds = Float.parseFloat(new String(probe.getInputStream().readAllBytes()).trim());
        assertEquals(length / 1000f, seconds, 0.25f);
        // Share hands the file to FileManager.share.
    }

    /** A new text fits the preview on an xxhdpi screen (its size is read as sp, not as pixels). */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void aNewTextFitsThePreview() {
        click(R.id.function_text);
        addText("Harbour at night");
        // Both widths are in pixels, so the text's width in px is compared directly with the
        // preview's.
        int preview = activity.findViewById(R.id.edit_fragment_draw_view).getWidth();
        int text = EditingFragment.textItems.get(0).getWidth();
        assertTrue(text + " px in a " + preview + " px preview", text > 0 && text <= preview);
    }

    @Test
    public void theLastClipCannotBeDeleted() {
        click(R.id.function_editing);
        // With two clips, deleting the first one leaves one.
        tile(0, true);
        assertEquals(1, EditingFragment.clips.size());
        tile(0, false);
        // Selecting the last clip and tapping its delete mark is refused, and the warning dialog
        // is shown instead.
        tile(0, true);
        assertEquals(1, EditingFragment.clips.size());
        assertTrue(dialog().contains(activity.getString(R.string.fn_dialog_delete_video_warning_message)));
    }

    @Test
    public void aRecordingJoinsTheMusic() throws Exception {
        // The record permission is granted before the recorder is opened.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        click(R.id.function_music);
        // The Record row of the folder screen's music page opens the recorder.
        RecordFragment.launch(false);
        idle();
        assertEquals(activity.getString(R.string.editing_record_title), title(activity));
        click(R.id.editing_record_button);
        // The host's microphone: the recording's file is what the framework reports for it.
        Field recorder = RecordFragment.class.getDeclaredField("recorder");
        recorder.setAccessible(true);
        // The recorder's file is registered as 1500 ms long before the second tap stops it, so a
        // length can be read when the recording is added.
        known(((AudioRecorder) recorder.get(activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container))).getFilePath(), 1500);
        click(R.id.editing_record_button);

        assertEquals(1, EditingFragment.musicItems.size());
        assertEquals(6, EditingFragment.editMode);
        GridView grid = (GridView) activity.findViewById(R.id.function_information_gridview);
        // Two tiles: the new track and the add tile.
        assertEquals(2, grid.getAdapter().getCount());
    }

    @Test
    public void givingUpEmptiesTheProject() {
        click(R.id.function_text);
        addText("Hi");
        click(R.id.screens_ab_left);
        // The first back leaves the text function and the second asks to give up the project,
        // which the positive button confirms.
        click(R.id.screens_ab_left);
        dialogButton(R.id.screens_dlg_positive);
        assertTrue(EditingFragment.allItems.isEmpty() && EditingFragment.clips.isEmpty() && EditingFragment.textItems.isEmpty());
        // Giving up leaves only the places list added.
        assertEquals("[FolderListFragment]", added(activity));
        // Back from the places list goes home.
        activity.onBackPressed();
        idle();
        assertEquals("[ConnectionFragment]", added(activity));
    }

    @Test
    public void theImagePickerHasItsOwnBarAndItsBackArrowReturnsToTheEditor() {
        click(R.id.function_image);
        tile(0, false);
        assertEquals("[ImagePickerFragment]", added(activity));
        assertEquals(activity.getString(R.string.fn_action_bar_image_title), title(activity));
        // The picker's bar has no right button.
        assertEquals(View.GONE, activity.findViewById(R.id.screens_ab_right).getVisibility());
        click(R.id.screens_ab_left);
        assertEquals("[EditingFragment]", added(activity));
    }

    @Test
    public void overlaysFollowTheClipsAndTextsHaveDefaults() {
        click(R.id.function_text);
        // Words that are only blanks are replaced by the default text.
        addText("  ");
        assertEquals(activity.getString(R.string.fn_dialog_text_default), EditingFragment.textItems.get(0).getText());
        // The last typeface name gives its own font.
        tile(0, false);
        click(R.id.function_text_typeface);
        NumberPicker picker = (NumberPicker) activity.findViewById(R.id.function_information_typeface_picker);
        // The listener is called directly because NumberPicker.setValue does not notify it; the
        // value goes from 0 to 4.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 0, 4);
        click(R.id.screens_ab_right);
        assertNotSame(Typeface.MONOSPACE, EditingFragment.textItems.get(0).getTypeface());
        // A second text starts late; the first runs to the end (5 s).
        addText("late");
        // The start thumb goes to 70% of the bar, so the second text starts late.
        dragThumb(false, 0.7f);
        click(R.id.screens_ab_right);
        int lateStart = EditingFragment.textItems.get(1).getStartTime();
        click(R.id.screens_ab_left);

        // The second clip gets shorter: the late text is dropped, the first one shortened.
        click(R.id.function_editing);
        tile(1, false);
        // The second clip's end goes to 30% of its bar, which makes the project end before
        // lateStart.
        dragThumb(true, 0.3f);
        click(R.id.screens_ab_right);
        int length = 2000 + EditingFragment.clips.get(1).getEndTime();
        assertTrue(lateStart + " " + length, lateStart > length);
        assertEquals(1, EditingFragment.textItems.size());
        // The first text, which ran to the old end, now ends exactly at the new length.
        assertEquals(length, EditingFragment.textItems.get(0).getEndTime());
    }

    /** Playback with a text selected ends at the text's end, on the clip showing there. */
    @Test
    public void playbackStopsAtTheEndOfTheSelection() {
        click(R.id.function_text);
        addText("Hi");
        dragThumb(true, 0.2f);
        click(R.id.screens_ab_right);
        FNVideoView video = (FNVideoView) activity.findViewById(R.id.edit_fragment_fnvv);
        play();
        VideoPlayer first = video.getVideoPlayer();
        // run(2500) covers the selection's end, and the player shown when playback started must
        // still be on top, so playback stopped within the first clip.
        run(2500);
        assertFalse(video.isVideoPlaying());
        assertSame(first, video.getChildAt(video.getChildCount() - 1));
    }

    /** A tapped track is the one that plays; players left behind are released. */
    @Test
    public void aTappedTrackPlaysAndLeftPlayersAreReleased() throws Exception {
        click(R.id.function_music);
        add(media("long.m4a", "-f lavfi -i sine", 4000));
        // Two tracks of 4 s and 2 s, in that order.
        add(media("short.m4a", "-f lavfi -i sine", 2000));
        FNVideoView video = (FNVideoView) activity.findViewById(R.id.edit_fragment_fnvv);
        // Tile 0 selects the first track, long.m4a.
        tile(0, false);
        play();
        // After 3 s, past the 2 s track's length, audio must still be playing.
        run(3000);
        assertTrue(video.isAudioPlaying());
        // The framework player is taken before leaving, since leaving may swap or clear the
        // AudioPlayer's field.
        MediaPlayer left = mediaPlayer(video.getAudioPlayer());
        click(R.id.screens_ab_left);
        // END is the MediaPlayer state after release().
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(left).getState());
    }

    /** Cancel after moving a handle with no clip or track selected keeps the editor running. */
    @Test
    public void cancelWithNothingSelected() {
        click(R.id.function_editing);
        // Deleting here leaves no clip selected before the handle is moved.
        tile(0, true);
        dragThumb(true, 0.5f);
        click(R.id.screens_ab_mode);
        click(R.id.screens_ab_left);
        click(R.id.function_music);
        dragThumb(true, 0.5f);
        click(R.id.screens_ab_mode);
        // After the cancel the mode button is hidden, and no tap above threw.
        assertEquals(View.GONE, activity.findViewById(R.id.screens_ab_mode).getVisibility());
    }

    /** The tapped text carries the delete mark and takes moves, new words and deletion as shown. */
    @Test
    public void aTappedTextIsMovedChangedAndDeleted() {
        click(R.id.function_text);
        addText("one");
        addText("two");
        tile(0, false);
        GridView grid = (GridView) activity.findViewById(R.id.function_information_gridview);
        ViewGroup first = (ViewGroup) grid.getAdapter().getView(0, null, grid);
        // Only the selected tile shows its delete mark as child 2.
        assertEquals(View.VISIBLE, first.getChildAt(2).getVisibility());

        // A drag whose finger ends near the screen's edge: the text stays where it is shown.
        View text = ((ViewGroup) activity.findViewById(R.id.edit_fragment_draw_view)).getChildAt(0);
        // The finger ends 10 px from the screen's right edge.
        swipe(text, 200, 200, MyApplication.screenWidth - 10, 200);
        click(R.id.screens_ab_right);
        // The text's stored x stays exactly 0.
        assertEquals(0, EditingFragment.textItems.get(0).getPositionX(), 0);

        // A double tap changes the words; the text takes the new size.
        int width = EditingFragment.textItems.get(0).getWidth();
        // The clock moves on a second so the earlier swipe's touches are too old to pair with the
        // next tap.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // Two taps at the same point in quick succession form the double tap that opens the text
        // dialog.
        swipe(text, 200, 200, 200, 200);
        swipe(text, 200, 200, 200, 200);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.ed_text)).setText("one and more");
        dialogButton(R.id.screens_dlg_positive);
        click(R.id.screens_ab_right);
        assertTrue(EditingFragment.textItems.get(0).getWidth() > width);

        // Deleted right after a new typeface.
        click(R.id.function_text_typeface);
        NumberPicker picker = (NumberPicker) activity.findViewById(R.id.function_information_typeface_picker);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 0, 4);
        tile(0, true);
        // idleFor lets the work posted within 300 ms run before the lists are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(1, EditingFragment.textItems.size());
        assertEquals("two", EditingFragment.textItems.get(0).getText());
    }

    /** A failed export (a clip's file deleted meanwhile) is reported and the editor takes taps again. */
    @Test
    public void aFailedExportIsReported() throws Exception {
        // b.mp4 is deleted after it was added, so the export fails on it.
        new File(MyApplication.editingFolderPath, "b.mp4").delete();
        click(R.id.screens_ab_right);
        dialogButton(R.id.screens_dlg_positive);
        // Up to 600 rounds of 100 ms, as in the successful export, wait for the failure dialog.
        for (int i = 0; i < 600 && !DialogBuilder.isShowing(); i++) {
            Thread.sleep(100);
            idle();
        }
        assertTrue(dialog().toString(), dialog().contains("Editing Fail"));
        // The progress view is hidden again after the failure.
        assertEquals(View.GONE, activity.findViewById(R.id.edit_fragment_progress).getVisibility());
        // The neutral button closes the failure dialog.
        dialogButton(R.id.screens_dlg_neutral);
    }
}
