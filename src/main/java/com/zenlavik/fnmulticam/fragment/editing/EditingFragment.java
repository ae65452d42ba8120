/*
 * Runs the video editing screen. Static lists hold the project's clips, texts, images, drawn
 * layers and music tracks, and editMode selects which of seven panels is active. refreshMode hands
 * each mode to a load method, which rebuilds the player and overlay views from those lists, and to
 * a show method, which sets panel visibility; it then registers every listener again. Changes to
 * the selected item go into pending fields through applyItemState. The action bar's confirm button
 * writes them into the item, and cancel reloads them from it. Export runs FNEditor on a worker
 * thread, whose callbacks post codes to a main-looper handler that drives progress and result
 * dialogs.
 */
package com.zenlavik.fnmulticam.fragment.editing;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.zenlavik.download.ScreenScaler;
import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.media.CameraSettings;
import com.zenlavik.fnmulticam.media.FileManager;
import com.zenlavik.fnmulticam.fragment.BaseFragment;
import com.zenlavik.fnmulticam.fragment.FragmentSwitcher;
import com.zenlavik.fnmulticam.fragment.editing.adapter.ClipListAdapter;
import com.zenlavik.fnmulticam.fragment.editing.adapter.DrawListAdapter;
import com.zenlavik.fnmulticam.fragment.editing.adapter.ImageListAdapter;
import com.zenlavik.fnmulticam.fragment.editing.adapter.MusicListAdapter;
import com.zenlavik.fnmulticam.fragment.editing.adapter.TextListAdapter;
import com.zenlavik.fnmulticam.fragment.editing.function.FNFunction;
import com.zenlavik.fnmulticam.fragment.editing.function.FNHeaderGridView;
import com.zenlavik.fnmulticam.fragment.editing.function.FNRangeSeekBar;
import com.zenlavik.fnmulticam.fragment.editing.function.RangeSeekBarListener;
import com.zenlavik.fnmulticam.fragment.editing.player.FNVideoView;
import com.zenlavik.fnmulticam.fragment.editing.view.ColorBarPreview;
import com.zenlavik.fnmulticam.fragment.editing.view.FNCircleProgress;
import com.zenlavik.fnmulticam.fragment.editing.view.FNDrawView;
import com.zenlavik.fnmulticam.fragment.editing.view.FNThicknessPreView;
import com.zenlavik.fnmulticam.fragment.editing.view.FNTypefacePicker;
import com.zenlavik.fnmulticam.fragment.editing.view.text.ColorBar;
import com.zenlavik.fnmulticam.fragment.folder.FolderFragment;
import com.zenlavik.fnmulticam.fragment.folder.FolderItem;
import com.zenlavik.fnmulticam.fragment.folder.FolderListFragment;
import com.zenlavik.fnmulticam.widget.DialogBuilder;
import com.zenlavik.fnmulticam.widget.FNActionBar;
import com.zenlavik.fnmulticam.widget.FNToast;

import java.io.File;
import java.util.ArrayList;

import editor.library_fneditor.DrawLayer;
import editor.library_fneditor.EditorItem;
import editor.library_fneditor.FNEditor;
import editor.library_fneditor.FloatMath;
import editor.library_fneditor.ImageItem;
import editor.library_fneditor.MediaClip;
import editor.library_fneditor.TextItem;
import editor.library_fneditor.VideoItem;

/**
 * Implements FNEditor.EditorListener so the editor created in onCreate can report export start,
 * failure and completion through prepareWork, abortWork and finishWork.
 */
public class EditingFragment extends BaseFragment implements FNEditor.EditorListener {

    /**
     * Mode codes as dispatched by refreshMode: 0 preview, 1 clip trim and mute, 2 text, 3 image, 4
     * drawn layer list, 5 drawing a new layer, 6 music. It is static, so it outlives any single
     * fragment instance, and addMediaItems reads it to decide what kind of item to build from
     * picked files.
     */
    public static int editMode = 0;
    /**
     * The project model is static and shared by every instance. The adapters built in onCreate are
     * handed these same lists. Each item sits in its typed list and also in allItems. Every add
     * and remove in this class touches both, so an item of a given type has the same relative
     * order in both lists, and indexOf on the typed list gives the index drawView uses.
     */
    public static ArrayList<VideoItem> clips = new ArrayList<>();
    public static ArrayList<TextItem> textItems = new ArrayList<>();
    public static ArrayList<ImageItem> imageItems = new ArrayList<>();
    public static ArrayList<DrawLayer> drawItems = new ArrayList<>();
    public static ArrayList<MediaClip> musicItems = new ArrayList<>();
    /**
     * Every item of every type, in the order it was added. Each load method walks this list to
     * fill the player and the overlay view, and the exporter receives it whole.
     */
    public static ArrayList<EditorItem> allItems = new ArrayList<>();

    /**
     * Set to true whenever a pending field changes, and set back to false by every load method and
     * by confirm or cancel. Each place that sets it to true also calls updateActionBar.
     */
    public static boolean dirty = false;
    /**
     * Index into the typed list for the current mode, or -1 for no selection. In modes 1 and 6, -1
     * leaves the range bar set to -1 values. In modes 2 to 4 it switches the loaders to
     * whole-timeline behaviour.
     */
    public static int selectedIndex = -1;

    private RelativeLayout controlLayout;
    private ImageView playPauseButton;
    private FNRangeSeekBar rangeSeekBar;
    private FNHeaderGridView headerGrid;
    private FNThicknessPreView thicknessPreview;
    private SeekBar thicknessSeekBar;
    private LinearLayout colorBarBorder;
    private ColorBarPreview colorBarPreview;
    private ColorBar colorBar;
    private FNTypefacePicker typefacePicker;
    private ImageView maskImage;
    private RelativeLayout functionControlLayout;
    private LinearLayout previewLayout;
    private LinearLayout editingLayout;
    private LinearLayout textLayout;
    private LinearLayout drawLineLayout;
    private FNCircleProgress progressView;

    /**
     * Pending edits for the selected item. They are kept apart from the item so cancel can restore
     * it.
     */
    private Boolean muted;
    private String textContent;
    private Typeface textTypeface;
    /**
     * Pending text color. The color bar listener writes it in every mode, not only in text mode.
     */
    private int textColor;
    /**
     * Pending draw color and thickness. They are loaded from a layer and written back to it in
     * mode 4.
     */
    private int drawColor;
    private int drawThickness;
    /**
     * Pending start and end of the selected item's range in milliseconds. The range bar thumbs set
     * them, and onFinished returns the playhead to startTime in modes 1 to 4 and 6.
     */
    private int startTime;
    private int endTime;
    /**
     * Sum of the trim durations of all video clips, recomputed by the preview, text, image and
     * draw loaders. Mode 5, new text items and the image picker read it as the project length
     * without recomputing it.
     */
    private float totalDuration;
    /**
     * Pending overlay transform, reported by drawView while an item is dragged, pinched or
     * rotated.
     */
    private float posX;
    private float posY;
    private float rotate;
    private float scale;
    /**
     * Path returned by exportVideo on the export thread. The share dialog reads it after the
     * handler receives code 3.
     */
    private String savedPath;
    /**
     * Progress value that the handler's code 1 pushes into progressView after casting it to int.
     */
    private float saveProgress;

    /**
     * Built in onCreate and applied to the inflated layout in onCreateView.
     */
    private ScreenScaler screenScaler;

    /**
     * Created once per fragment in onCreate with this fragment as its listener. It is used only
     * for exportVideo.
     */
    private FNEditor editor;
    /**
     * Each slot holds the item being edited for one mode. Confirm and cancel dereference only the
     * slot that matches editMode.
     */
    private VideoItem selectedClip;
    private TextItem selectedText;
    private ImageItem selectedImage;
    private DrawLayer selectedDraw;
    private MediaClip selectedMusic;

    /**
     * Adapters wrap the static lists. After confirm changes an item they are told to redraw with
     * notifyDataSetChanged.
     */
    private ClipListAdapter clipAdapter;
    private TextListAdapter textAdapter;
    private ImageListAdapter imageAdapter;
    private DrawListAdapter drawAdapter;
    private MusicListAdapter musicAdapter;

    private FNVideoView videoView;
    private FNDrawView drawView;
    private FNFunction functionPanel;
    private RelativeLayout functionLayout;
    private LinearLayout playerControlLayout;

    /**
     * Parallel arrays: picker value i shows fontNames[i] and applies typefaces[i], so a new font
     * must go into both arrays at the same position. The last two typefaces are loaded from files
     * under MyApplication.fontDir each time a fragment is constructed.
     */
    private String[] fontNames = {"SERIF", "SANS_SERIF", "MONOSPACE", "ORANGE", "HELVETICAMAZING"};
    private Typeface[] typefaces = {Typeface.SERIF, Typeface.SANS_SERIF, Typeface.MONOSPACE,
            Typeface.createFromFile(MyApplication.fontDir + "orange.ttf"),
            Typeface.createFromFile(MyApplication.fontDir + "Helveticamazing.ttf")};

    /**
     * True only between start and stop of a touch on the thickness bar. This keeps calls to
     * setProgress from code, such as the one in showPreviewPanel, from reaching selectedDraw.
     */
    private boolean thicknessDragging = false;
    /**
     * Export guard. It is set when the user confirms saving and again on handler code 0, and
     * cleared on codes 2 and 3.
     */
    private boolean saving = false;

    /**
     * Turns picked files into items of the type chosen by editMode, appends each to its typed list
     * and to allItems, then shows a new fragment. Modes 0 and 1 make video clips, mode 3 makes
     * images and mode 6 makes music tracks. For any other mode nothing is added, but the fragment
     * is still shown.
     */
    public static void addMediaItems(ArrayList<FolderItem> selectedItems, boolean addToBackStack) {
        EditingFragment fragment = new EditingFragment();

        for (int i = 0; i < selectedItems.size(); i++) {
            if (editMode == 1 || editMode == 0) {
                VideoItem video = new VideoItem();
                video.loadVideo(selectedItems.get(i).file.getFile().getPath());
                clips.add(video);
                allItems.add(video);
                // Mode 0 leaves nothing selected. Mode 1 selects the clip just appended, so
                // loadEditing opens it when the fragment is shown.
                selectedIndex = editMode == 0 ? -1 : clips.size() - 1;
            } else if (editMode == 3) {
                // The image spans the current edited length, recomputed for each file. Example:
                // clips trimmed to 3000 and 5000 ms give an image from 0 to 8000 ms, placed at
                // 200, 200.
                int duration = 0;
                for (int j = 0; j < clips.size(); j++) {
                    duration += clips.get(j).getTrimDuration();
                }
                ImageItem image = new ImageItem(selectedItems.get(i).file.getFile().getPath(), 0, duration, 200, 200);
                imageItems.add(image);
                allItems.add(image);
                // After the loop the selection is the last image or track added, so with several
                // files the final one is opened.
                selectedIndex = imageItems.size() - 1;
            } else if (editMode == 6) {
                MediaClip audio = new MediaClip();
                audio.load(selectedItems.get(i).file.getFile().getPath());
                musicItems.add(audio);
                allItems.add(audio);
                selectedIndex = musicItems.size() - 1;
            }
        }

        // The new fragment reads its state from the static fields, so nothing is passed to it.
        FragmentSwitcher.show(fragment, addToBackStack);
    }

    /**
     * Shows a fresh fragment over the current static state without adding items.
     */
    public static void launch(boolean addToBackStack) {
        FragmentSwitcher.show(new EditingFragment(), addToBackStack);
    }

    /**
     * Sets every pending edit field at once. Confirm copies these fields into the selected item
     * and cancel reloads them from it. degrees is stored in rotate and factor in scale. Callers
     * pass 0 and 1 for items that have neither.
     */
    private void applyItemState(boolean isMuted, String text, int txtColor, Typeface typeface,
                                int drwColor, int drwThickness, int start, int end,
                                float x, float y, float degrees, float factor) {
        muted = isMuted;
        textContent = text;
        textColor = txtColor;
        textTypeface = typeface;
        drawColor = drwColor;
        drawThickness = drwThickness;
        startTime = start;
        endTime = end;
        posX = x;
        posY = y;
        rotate = degrees;
        scale = factor;
    }

    /**
     * Registers the title and all three action bar buttons each time it is called, through
     * updateActionBar. The listeners read editMode when clicked, not when registered. The left
     * button in preview asks whether to give up the project. In any other mode it returns to
     * preview through refreshMode, whose rebuild drops pending edits.
     */
    private void setupActionBar(String title, int backIcon, int cancelIcon, int confirmIcon,
                                String cancelText, String confirmText) {
        getActionBar().setTitle(title, null);
        getActionBar().setPopupListener(null, false);
        getActionBar().setLeftButton(backIcon, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (editMode) {
                    case 0:
                        showGiveUpDialog();
                        break;
                    default:
                        editMode = 0;
                        refreshMode();
                        break;
                }
            }
        });
        // Cancel restores the player, range bar and pending fields from the selected item, undoing
        // live changes without writing to the item.
        getActionBar().setModeButton(cancelIcon, cancelText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (editMode) {
                    case 1:
                        dirty = false;
                        getActionBar().hideButtons();
                        // With no clip selected there is nothing to return to.
                        if (selectedClip == null) {
                            break;
                        }

                        // The player is paused and limited to the item's stored range before
                        // seeking to its stored start, so playback resumes inside the saved trim.
                        videoView.pauseAll();
                        videoView.setEndTime(selectedClip.getEndTime());
                        videoView.seekTo(selectedClip.getStartTime());
                        videoView.setMute(selectedClip.isMute());
                        if (selectedClip.isMute()) {
                            functionPanel.findButton(R.id.function_mute).setImgRes(R.drawable.editing_mute);
                        } else {
                            functionPanel.findButton(R.id.function_mute).setImgRes(R.drawable.editing_unmute);
                        }

                        rangeSeekBar.setStartTime(selectedClip.getStartTime());
                        rangeSeekBar.setEndTime(selectedClip.getEndTime());
                        rangeSeekBar.setTrackPosition(selectedClip.getStartTime());

                        // Reloading the pending fields from the item means a later confirm writes
                        // back the stored values, not the abandoned edits.
                        applyItemState(selectedClip.isMute(), null, 0, null,
                                0, 0, selectedClip.getStartTime(), selectedClip.getEndTime(), 0, 0, 0, 1);
                        break;
                    case 2:
                        dirty = false;
                        getActionBar().hideButtons();

                        videoView.pauseAll();
                        videoView.setEndTime(selectedText.getEndTime());
                        videoView.seekTo(selectedText.getStartTime());
                        // Drags, scaling, rotation, color and typeface are applied live to
                        // drawView, so the overlay on screen has to be reset from the item's
                        // stored values as well.
                        drawView.reloadText(selectedText);

                        rangeSeekBar.setStartTime(selectedText.getStartTime());
                        rangeSeekBar.setEndTime(selectedText.getEndTime());
                        rangeSeekBar.setTrackPosition(selectedText.getStartTime());

                        applyItemState(false, selectedText.getText(), selectedText.getTextColor(), selectedText.getTypeface(),
                                0, 0, selectedText.getStartTime(), selectedText.getEndTime(), selectedText.getPositionX(),
                                selectedText.getPositionY(), selectedText.getRotate(), selectedText.getScale());
                        // Returns the lower panel from the color or typeface tool to the item grid
                        // and shows both tool buttons unpressed.
                        headerGrid.setVisibility(View.VISIBLE);
                        colorBar.setVisibility(View.GONE);
                        typefacePicker.setVisibility(View.GONE);

                        functionPanel.findButton(R.id.function_text_color).setImgRes(R.drawable.editing_function_text_color);
                        functionPanel.findButton(R.id.function_text_typeface).setImgRes(R.drawable.editing_function_text_typeface);
                        break;
                    case 3:
                        dirty = false;
                        getActionBar().hideButtons();

                        videoView.pauseAll();
                        videoView.setEndTime(selectedImage.getEndTime());
                        videoView.seekTo(selectedImage.getStartTime());
                        drawView.reloadImage(selectedImage);

                        rangeSeekBar.setStartTime(selectedImage.getStartTime());
                        rangeSeekBar.setEndTime(selectedImage.getEndTime());
                        rangeSeekBar.setTrackPosition(selectedImage.getStartTime());

                        applyItemState(false, null, 0, null,
                                0, 0, selectedImage.getStartTime(), selectedImage.getEndTime(),
                                selectedImage.getPositionX(), selectedImage.getPositionY(), selectedImage.getRotate(), selectedImage.getScale());
                        break;
                    // Layer cancel reloads timing and pending values only. drawView is not touched
                    // here.
                    case 4:
                        dirty = false;
                        getActionBar().hideButtons();

                        videoView.pauseAll();
                        videoView.setEndTime(selectedDraw.getEndTime());
                        videoView.seekTo(selectedDraw.getStartTime());

                        rangeSeekBar.setStartTime(selectedDraw.getStartTime());
                        rangeSeekBar.setEndTime(selectedDraw.getEndTime());
                        rangeSeekBar.setTrackPosition(selectedDraw.getStartTime());

                        applyItemState(false, null, 0, null,
                                selectedDraw.getDrawLineColor(), selectedDraw.getDrawLineThickness(), selectedDraw.getStartTime(), selectedDraw.getEndTime(),
                                selectedDraw.getPositionX(), selectedDraw.getPositionY(), 0, 1);
                        break;
                    // Cancelling a new drawing selects the last existing layer and goes back to
                    // mode 4. loadDrawMode rebuilds drawView from allItems, which never held the
                    // new layer, so its view disappears. With no layers, selectedIndex becomes -1
                    // and mode 4 opens with no selection.
                    case 5:
                        selectedIndex = drawItems.size() - 1;
                        editMode = 4;
                        refreshMode();
                        break;
                    case 6:
                        dirty = false;
                        getActionBar().hideButtons();
                        // With no track selected there is nothing to return to.
                        if (selectedMusic == null) {
                            break;
                        }

                        videoView.pauseAll();
                        videoView.setEndTime(selectedMusic.getEndTime());
                        videoView.seekTo(selectedMusic.getStartTime());

                        rangeSeekBar.setStartTime(selectedMusic.getStartTime());
                        rangeSeekBar.setEndTime(selectedMusic.getEndTime());
                        rangeSeekBar.setTrackPosition(selectedMusic.getStartTime());

                        applyItemState(false, null, 0, null,
                                0, 0, selectedMusic.getStartTime(), selectedMusic.getEndTime(), 0, 0, 0, 1);
                        break;
                    default:
                        break;
                }
            }
        });
        // Confirm saves the project in preview. In an item mode it copies the pending fields into
        // the selected item and then resets the player, range bar and adapter to match.
        getActionBar().setRightButton(confirmIcon, confirmText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (editMode) {
                    case 0:
                        // saving is set when the export is started and cleared on codes 2 or 3,
                        // so a second tap cannot start a second export.
                        if (!saving) {
                            // The dialog's OK starts the export, and the handler clears the flag
                            // on failure or completion.
                            showSaveDialog();
                        }
                        break;
                    case 1:
                        if (selectedClip != null) {
                            dirty = false;
                            getActionBar().hideButtons();

                            // Clip trim and mute become permanent here. rangeSeekBar.setDuration
                            // goes back to the clip's full source length, so the thumbs stay
                            // positioned against the untrimmed clip.
                            selectedClip.setStartTime(startTime);
                            selectedClip.setEndTime(endTime);
                            selectedClip.setMute(muted);

                            videoView.pauseAll();
                            videoView.setEndTime(selectedClip.getEndTime());
                            videoView.seekTo(selectedClip.getStartTime());
                            videoView.setMute(selectedClip.isMute());

                            rangeSeekBar.setStartTime(selectedClip.getStartTime());
                            rangeSeekBar.setEndTime(selectedClip.getEndTime());
                            rangeSeekBar.setDuration(selectedClip.getOriginalDuration());
                            rangeSeekBar.setTrackPosition(selectedClip.getStartTime());
                            clipAdapter.notifyDataSetChanged();

                            applyItemState(selectedClip.isMute(), null, 0, null,
                                    0, 0, selectedClip.getStartTime(), selectedClip.getEndTime(), 0, 0, 0, 1);
                            // Changing a clip's trim changes the project length, so overlays are
                            // dropped or shortened to fit. Example: clips of 3000 and 5000 ms with
                            // the second trimmed to 2000 give 5000 ms. A text starting at 6000 ms
                            // is removed, and one spanning 1000 to 7000 ms ends at 5000.
                            trimItemsToVideoLength();
                            FNToast.makeText(getContext(), getString(R.string.fn_toast_editing_video), 1000).show();
                        }
                        break;
                    case 2:
                        dirty = false;
                        getActionBar().hideButtons();

                        // Every pending text property is written at once: content, color,
                        // typeface, range and transform.
                        selectedText.setText(textContent);
                        selectedText.setTextColor(textColor);
                        selectedText.setTypeface(textTypeface);
                        selectedText.setStartTime(startTime);
                        selectedText.setEndTime(endTime);
                        selectedText.setPositionX(posX);
                        selectedText.setPositionY(posY);
                        selectedText.setRotate(rotate);
                        selectedText.setScale(scale);

                        videoView.pauseAll();
                        videoView.setEndTime(selectedText.getEndTime());
                        videoView.seekTo(selectedText.getStartTime());

                        rangeSeekBar.setStartTime(selectedText.getStartTime());
                        rangeSeekBar.setEndTime(selectedText.getEndTime());
                        rangeSeekBar.setTrackPosition(selectedText.getStartTime());
                        textAdapter.notifyDataSetChanged();

                        applyItemState(false, selectedText.getText(), selectedText.getTextColor(), selectedText.getTypeface(),
                                0, 0, selectedText.getStartTime(), selectedText.getEndTime(), selectedText.getPositionX(),
                                selectedText.getPositionY(), selectedText.getRotate(), selectedText.getScale());
                        headerGrid.setVisibility(View.VISIBLE);
                        colorBar.setVisibility(View.GONE);
                        typefacePicker.setVisibility(View.GONE);

                        functionPanel.findButton(R.id.function_text_color).setImgRes(R.drawable.editing_function_text_color);
                        functionPanel.findButton(R.id.function_text_typeface).setImgRes(R.drawable.editing_function_text_typeface);
                        FNToast.makeText(getContext(), getString(R.string.fn_toast_text), 1000).show();
                        break;
                    // Images keep range and transform only. Text and draw fields in the pending
                    // state are ignored here.
                    case 3:
                        dirty = false;
                        getActionBar().hideButtons();

                        selectedImage.setStartTime(startTime);
                        selectedImage.setEndTime(endTime);
                        selectedImage.setPositionX(posX);
                        selectedImage.setPositionY(posY);
                        selectedImage.setRotate(rotate);
                        selectedImage.setScale(scale);

                        videoView.pauseAll();
                        videoView.setEndTime(selectedImage.getEndTime());
                        videoView.seekTo(selectedImage.getStartTime());

                        rangeSeekBar.setStartTime(selectedImage.getStartTime());
                        rangeSeekBar.setEndTime(selectedImage.getEndTime());
                        rangeSeekBar.setTrackPosition(selectedImage.getStartTime());
                        imageAdapter.notifyDataSetChanged();

                        applyItemState(false, null, 0, null,
                                0, 0, selectedImage.getStartTime(), selectedImage.getEndTime(),
                                selectedImage.getPositionX(), selectedImage.getPositionY(), selectedImage.getRotate(), selectedImage.getScale());
                        FNToast.makeText(getContext(), getString(R.string.fn_toast_image), 1000).show();
                        break;
                    // Layers store range, position and line style. Rotation and scale are not
                    // written for layers.
                    case 4:
                        dirty = false;
                        getActionBar().hideButtons();

                        selectedDraw.setStartTime(startTime);
                        selectedDraw.setEndTime(endTime);
                        selectedDraw.setPositionX(posX);
                        selectedDraw.setPositionY(posY);
                        selectedDraw.setDrawLineColor(drawColor);
                        selectedDraw.setDrawLineThickness(drawThickness);

                        videoView.pauseAll();
                        videoView.setEndTime(selectedDraw.getEndTime());
                        videoView.seekTo(selectedDraw.getStartTime());

                        rangeSeekBar.setStartTime(selectedDraw.getStartTime());
                        rangeSeekBar.setEndTime(selectedDraw.getEndTime());
                        rangeSeekBar.setTrackPosition(selectedDraw.getStartTime());
                        drawAdapter.notifyDataSetChanged();
                        applyItemState(false, null, 0, null,
                                selectedDraw.getDrawLineColor(), selectedDraw.getDrawLineThickness(), selectedDraw.getStartTime(), selectedDraw.getEndTime(),
                                selectedDraw.getPositionX(), selectedDraw.getPositionY(), 0, 1);
                        FNToast.makeText(getContext(), getString(R.string.fn_toast_draw_line), 1000).show();
                        break;
                    // A new layer enters drawItems and allItems only if something was drawn on it.
                    // Either way the last layer becomes selected and mode 4 rebuilds, which
                    // removes an empty layer's view from drawView.
                    case 5:
                        if (selectedDraw.hasDrawing()) {
                            drawItems.add(selectedDraw);
                            allItems.add(selectedDraw);
                        }

                        selectedIndex = drawItems.size() - 1;
                        editMode = 4;
                        refreshMode();
                        break;
                    case 6:
                        // Only the track's start and end are stored. Music is not trimmed by
                        // trimItemsToVideoLength.
                        if (selectedMusic != null) {
                            dirty = false;
                            getActionBar().hideButtons();

                            selectedMusic.setStartTime(startTime);
                            selectedMusic.setEndTime(endTime);

                            videoView.pauseAll();
                            videoView.setEndTime(selectedMusic.getEndTime());
                            videoView.seekTo(selectedMusic.getStartTime());

                            rangeSeekBar.setStartTime(selectedMusic.getStartTime());
                            rangeSeekBar.setEndTime(selectedMusic.getEndTime());
                            rangeSeekBar.setDuration(selectedMusic.getOriginalDuration());
                            rangeSeekBar.setTrackPosition(selectedMusic.getStartTime());
                            musicAdapter.notifyDataSetChanged();

                            applyItemState(false, null, 0, null,
                                    0, 0, selectedMusic.getStartTime(), selectedMusic.getEndTime(), 0, 0, 0, 1);
                            FNToast.makeText(getContext(), getString(R.string.fn_toast_music), 1000).show();
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Views must be looked up before refreshMode, because the load and show methods and
     * setListeners dereference them. The adapters they attach already exist from onCreate.
     */
    private void initViews(View v) {
        initVideoView(v);
        initDrawView(v);
        initFunctionPanel(v);
        initProgressView(v);
        refreshMode();
    }

    private void initVideoView(View v) {
        videoView = (FNVideoView) v.findViewById(R.id.edit_fragment_fnvv);
    }

    private void initDrawView(View v) {
        drawView = (FNDrawView) v.findViewById(R.id.edit_fragment_draw_view);
    }

    /**
     * Caches every sub-view of the function panel so the show methods can switch their visibility
     * directly.
     */
    private void initFunctionPanel(View v) {
        functionPanel = FNFunction.findInstance(v);
        functionLayout = functionPanel.getFunctionLl();
        playerControlLayout = functionPanel.getFunctionInformationPlayerControlLl();
        controlLayout = functionPanel.getFunctionInformationControlLl();
        playPauseButton = functionPanel.getFunctionInformationImgPlayPause();
        rangeSeekBar = functionPanel.getFunctionInformationRangeSeekBar();
        headerGrid = functionPanel.getFunctionInformationGridview();
        thicknessPreview = functionPanel.getFunctionInformationThicknessPreview();
        thicknessSeekBar = functionPanel.getFunctionInformationThickness();
        colorBarBorder = functionPanel.getFunctionInformationColorBarBorderLl();
        colorBarPreview = functionPanel.getFunctionInformationColorBarPreview();
        colorBar = functionPanel.getFunctionInformationColorBar();
        typefacePicker = functionPanel.getFunctionInformationTypefacePicker();
        maskImage = functionPanel.getFunctionInformationMask();
        functionControlLayout = functionPanel.getFunctionControlLl();
        previewLayout = functionPanel.getFunctionControlHsPreviewLl();
        editingLayout = functionPanel.getFunctionControlHsEditingLl();
        textLayout = functionPanel.getFunctionControlHsTextLl();
        drawLineLayout = functionPanel.getFunctionControlHsDrawLineLl();

        // In landscape the grid gets five columns instead of four.
        headerGrid.setNumColumns(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 5 : 4);
    }

    /**
     * Stays hidden until the handler receives code 0 at export start.
     */
    private void initProgressView(View v) {
        progressView = (FNCircleProgress) v.findViewById(R.id.edit_fragment_progress);
        progressView.setVisibility(View.GONE);
    }

    /**
     * The load method fills the views and pending state, and the show method sets panel visibility
     * and the action bar, which needs editMode already set. setListeners then attaches new
     * listener objects. Mode 5 is the exception to the rebuild: loadNewDrawMode keeps the views
     * and totalDuration left by the mode 4 load before it.
     */
    private void refreshMode() {

        switch (editMode) {
            case 0:
                loadPreview();
                showPreviewPanel();
                break;
            case 1:
                loadEditing();
                showEditingPanel();
                break;
            case 2:
                loadTextMode();
                showTextPanel();
                break;
            case 3:
                loadImageMode();
                showImagePanel();
                break;
            case 4:
                loadDrawMode();
                showDrawPanel();
                break;
            case 5:
                loadNewDrawMode();
                showNewDrawPanel();
                break;
            case 6:
                loadMusicMode();
                showMusicPanel();
                break;
            default:
                break;
        }

        setListeners();
    }

    /**
     * Also resets the drawing tools: the color bar, and the thickness bar to a maximum of 50 and a
     * value of 20. showNewDrawPanel later reads both as the new layer's starting style. Preview is
     * the only panel that calls show on the action bar.
     */
    private void showPreviewPanel() {

        getActionBar().show();
        getActionBar().hideButtons();
        updateActionBar();

        playPauseButton.setVisibility(View.VISIBLE);
        rangeSeekBar.setVisibility(View.VISIBLE);
        controlLayout.setVisibility(View.GONE);
        headerGrid.setVisibility(View.GONE);
        thicknessPreview.setVisibility(View.GONE);
        thicknessSeekBar.setVisibility(View.GONE);
        colorBarBorder.setVisibility(View.GONE);
        colorBarPreview.setVisibility(View.GONE);
        colorBar.setVisibility(View.GONE);
        typefacePicker.setVisibility(View.GONE);
        maskImage.setVisibility(View.GONE);
        functionControlLayout.setVisibility(View.VISIBLE);
        previewLayout.setVisibility(View.VISIBLE);
        editingLayout.setVisibility(View.GONE);
        textLayout.setVisibility(View.GONE);
        drawLineLayout.setVisibility(View.GONE);

        // setProgress does not reach selectedDraw here, because the thickness listener acts only
        // while thicknessDragging is true.
        colorBar.reset();
        thicknessSeekBar.setMax(50);
        thicknessSeekBar.setProgress(20);
    }

    /**
     * Rebuilds the whole project for playback. Both views are emptied, and allItems is walked in
     * order: video clips and music go to the player, and texts, images and layers go to drawView.
     * totalDuration adds up the trimmed clip lengths. Example: clips of 3000 and 5000 ms give a
     * bar and player range of 0 to 8000.
     */
    private void loadPreview() {
        videoView.removeAllViews();
        drawView.removeAllViews();
        videoView.clear();
        drawView.clearAll();

        totalDuration = 0;
        for (int i = 0; i < allItems.size(); i++) {
            if (allItems.get(i) instanceof VideoItem) {
                videoView.addVideoClip((VideoItem) allItems.get(i));
                totalDuration += ((VideoItem) allItems.get(i)).getTrimDuration();
            } else if (allItems.get(i) instanceof TextItem) {
                drawView.loadText((TextItem) allItems.get(i));
            } else if (allItems.get(i) instanceof ImageItem) {
                drawView.loadImage((ImageItem) allItems.get(i));
            } else if (allItems.get(i) instanceof DrawLayer) {
                drawView.addSticker((DrawLayer) allItems.get(i));
            } else if (allItems.get(i) instanceof MediaClip) {
                videoView.addAudioClip((MediaClip) allItems.get(i));
            }
        }

        videoView.setEndTime((int) totalDuration);
        videoView.seekTo(0);
        rangeSeekBar.setStartTime(0);
        rangeSeekBar.setEndTime(totalDuration);
        rangeSeekBar.setDuration(totalDuration);
        rangeSeekBar.setTrackPosition(0);
        // The pair (false, true) is used throughout whenever no item's range is being edited. The
        // pair (true, false) is used when one is.
        rangeSeekBar.setThumbState(false, true);
        // Pending range covers the whole project, with neutral transform values.
        applyItemState(false, null, 0, null, 0, 0,
                0, (int) totalDuration, 0, 0, 0, 1);

        // At position 0, only overlays whose start is exactly 0 are shown. indexOf converts each
        // allItems entry into its typed index, which is how drawView addresses it.
        drawView.hideAll();
        for (int i = 0; i < allItems.size(); i++) {
            if (allItems.get(i) instanceof TextItem && allItems.get(i).getStartTime() == 0) {
                drawView.setTextVisible(true, textItems.indexOf(allItems.get(i)));
            } else if (allItems.get(i) instanceof ImageItem && allItems.get(i).getStartTime() == 0) {
                drawView.setImageVisible(true, imageItems.indexOf(allItems.get(i)));
            } else if (allItems.get(i) instanceof DrawLayer && allItems.get(i).getStartTime() == 0) {
                drawView.setStickerVisible(true, drawItems.indexOf(allItems.get(i)));
            }
        }
        dirty = false;
    }

    /**
     * Shows the clip grid and editing buttons. The mute button image is set by loadEditing or a
     * clip click, not here.
     */
    private void showEditingPanel() {
        updateActionBar();
        getActionBar().hideButtons();

        playPauseButton.setVisibility(View.VISIBLE);
        rangeSeekBar.setVisibility(View.VISIBLE);
        controlLayout.setVisibility(View.VISIBLE);
        headerGrid.setVisibility(View.VISIBLE);
        thicknessPreview.setVisibility(View.GONE);
        thicknessSeekBar.setVisibility(View.GONE);
        colorBarBorder.setVisibility(View.GONE);
        colorBarPreview.setVisibility(View.GONE);
        colorBar.setVisibility(View.GONE);
        typefacePicker.setVisibility(View.GONE);
        maskImage.setVisibility(View.GONE);
        functionControlLayout.setVisibility(View.VISIBLE);
        previewLayout.setVisibility(View.GONE);
        editingLayout.setVisibility(View.VISIBLE);
        textLayout.setVisibility(View.GONE);
        drawLineLayout.setVisibility(View.GONE);

        headerGrid.setAdapter(clipAdapter);
    }

    /**
     * Clip mode loads only the selected clip into the player, with no overlays and no audio
     * tracks. When entered from the function panel, selectedIndex is 0. When entered from
     * addMediaItems in mode 1, it is the last clip added.
     */
    private void loadEditing() {
        videoView.removeAllViews();
        drawView.removeAllViews();
        videoView.clear();
        drawView.clearAll();

        // With no clip selected, the bar is set entirely to -1 and nothing is loaded into the
        // player.
        if (selectedIndex == -1) {
            clipAdapter.setSelectedIndex(selectedIndex);
            rangeSeekBar.setStartTime(-1);
            rangeSeekBar.setEndTime(-1);
            rangeSeekBar.setDuration(-1);
            rangeSeekBar.setTrackPosition(-1);
            rangeSeekBar.setThumbState(true, false);
        } else {
            selectedClip = clips.get(selectedIndex);
            videoView.addVideoClip(selectedClip);
            videoView.setEndTime(selectedClip.getEndTime());
            videoView.seekTo(selectedClip.getStartTime());
            clipAdapter.setSelectedIndex(selectedIndex);
            rangeSeekBar.setStartTime(selectedClip.getStartTime());
            rangeSeekBar.setEndTime(selectedClip.getEndTime());
            // The bar spans the clip's full source length, so the thumbs can widen the trim as
            // well as narrow it.
            rangeSeekBar.setDuration(selectedClip.getOriginalDuration());
            rangeSeekBar.setTrackPosition(selectedClip.getStartTime());
            rangeSeekBar.setThumbState(true, false);
            if (selectedClip.isMute()) {
                functionPanel.findButton(R.id.function_mute).setImgRes(R.drawable.editing_mute);
            } else {
                functionPanel.findButton(R.id.function_mute).setImgRes(R.drawable.editing_unmute);
            }
            applyItemState(selectedClip.isMute(), null, 0, null, 0, 0,
                    selectedClip.getStartTime(), selectedClip.getEndTime(), 0, 0, 0, 1);
        }
        dirty = false;
    }

    /**
     * Configures the typeface picker each time: values 0 to 4 labelled by fontNames, in yellow
     * with no divider. The picker and color bar stay hidden until their tool buttons are pressed,
     * and the text tool row stays hidden until a text is clicked or added.
     */
    private void showTextPanel() {
        updateActionBar();
        getActionBar().hideButtons();

        playPauseButton.setVisibility(View.VISIBLE);
        rangeSeekBar.setVisibility(View.VISIBLE);
        controlLayout.setVisibility(View.VISIBLE);
        headerGrid.setVisibility(View.VISIBLE);
        thicknessPreview.setVisibility(View.GONE);
        thicknessSeekBar.setVisibility(View.GONE);
        colorBarBorder.setVisibility(View.GONE);
        colorBarPreview.setVisibility(View.GONE);
        colorBar.setVisibility(View.GONE);
        typefacePicker.setVisibility(View.GONE);
        maskImage.setVisibility(View.GONE);
        functionControlLayout.setVisibility(View.VISIBLE);
        previewLayout.setVisibility(View.GONE);
        editingLayout.setVisibility(View.GONE);
        textLayout.setVisibility(View.GONE);
        drawLineLayout.setVisibility(View.GONE);

        headerGrid.setAdapter(textAdapter);
        typefacePicker.setMinValue(0);
        typefacePicker.setMaxValue(fontNames.length - 1);
        typefacePicker.setItemTextSize(50);
        typefacePicker.setItemTextColor(Color.YELLOW);
        typefacePicker.setDividerColor(Color.TRANSPARENT);
        typefacePicker.setDisplayedValues(fontNames);
    }

    /**
     * Same rebuild as preview, followed by a branch on selection. With none, the range is the
     * whole project. With a text selected, the player and bar are limited to its range, drawView
     * marks it selected, and the pending fields take its stored values.
     */
    private void loadTextMode() {
        videoView.removeAllViews();
        drawView.removeAllViews();
        videoView.clear();
        drawView.clearAll();

        totalDuration = 0;
        for (int i = 0; i < allItems.size(); i++) {
            if (allItems.get(i) instanceof VideoItem) {
                videoView.addVideoClip((VideoItem) allItems.get(i));
                totalDuration += ((VideoItem) allItems.get(i)).getTrimDuration();
            } else if (allItems.get(i) instanceof TextItem) {
                drawView.loadText((TextItem) allItems.get(i));
            } else if (allItems.get(i) instanceof ImageItem) {
                drawView.loadImage((ImageItem) allItems.get(i));
            } else if (allItems.get(i) instanceof DrawLayer) {
                drawView.addSticker((DrawLayer) allItems.get(i));
            } else if (allItems.get(i) instanceof MediaClip) {
                videoView.addAudioClip((MediaClip) allItems.get(i));
            }
        }

        if (selectedIndex == -1) {
            videoView.setEndTime((int) totalDuration);
            videoView.seekTo(0);
            // Passes -1 through to drawView as the selection.
            drawView.selectText(selectedIndex);
            textAdapter.setSelectedIndex(selectedIndex);
            rangeSeekBar.setStartTime(0);
            rangeSeekBar.setEndTime(totalDuration);
            rangeSeekBar.setTrackPosition(0);
            rangeSeekBar.setThumbState(false, true);
            applyItemState(false, null, 0, null, 0, 0,
                    0, (int) totalDuration, 0, 0, 0, 1);

            drawView.hideAll();
            for (int i = 0; i < allItems.size(); i++) {
                if (allItems.get(i) instanceof TextItem && allItems.get(i).getStartTime() == 0) {
                    drawView.setTextVisible(true, textItems.indexOf(allItems.get(i)));
                } else if (allItems.get(i) instanceof ImageItem && allItems.get(i).getStartTime() == 0) {
                    drawView.setImageVisible(true, imageItems.indexOf(allItems.get(i)));
                } else if (allItems.get(i) instanceof DrawLayer && allItems.get(i).getStartTime() == 0) {
                    drawView.setStickerVisible(true, drawItems.indexOf(allItems.get(i)));
                }
            }
        } else {
            selectedText = textItems.get(selectedIndex);
            videoView.setEndTime(selectedText.getEndTime());
            videoView.seekTo(selectedText.getStartTime());
            drawView.selectText(selectedIndex);
            textAdapter.setSelectedIndex(selectedIndex);
            rangeSeekBar.setStartTime(selectedText.getStartTime());
            rangeSeekBar.setEndTime(selectedText.getEndTime());
            rangeSeekBar.setTrackPosition(selectedText.getStartTime());
            rangeSeekBar.setThumbState(true, false);
            applyItemState(false, selectedText.getText(), selectedText.getTextColor(), selectedText.getTypeface(),
                    0, 0, selectedText.getStartTime(), selectedText.getEndTime(), selectedText.getPositionX(),
                    selectedText.getPositionY(), selectedText.getRotate(), selectedText.getScale());

            // Shows overlays whose start equals the selected text's start exactly, which includes
            // the selected text itself.
            drawView.hideAll();
            for (int i = 0; i < allItems.size(); i++) {
                if (allItems.get(i) instanceof TextItem && allItems.get(i).getStartTime() == selectedText.getStartTime()) {
                    drawView.setTextVisible(true, textItems.indexOf(allItems.get(i)));
                } else if (allItems.get(i) instanceof ImageItem && allItems.get(i).getStartTime() == selectedText.getStartTime()) {
                    drawView.setImageVisible(true, imageItems.indexOf(allItems.get(i)));
                } else if (allItems.get(i) instanceof DrawLayer && allItems.get(i).getStartTime() == selectedText.getStartTime()) {
                    drawView.setStickerVisible(true, drawItems.indexOf(allItems.get(i)));
                }
            }
        }
        // In overlay modes the bar spans the whole project, so thumb percentages map onto the
        // project timeline rather than onto one clip.
        rangeSeekBar.setDuration(totalDuration);
        dirty = false;
    }

    /**
     * Shows the image grid. Images have no extra tool row, so all function sub-rows stay hidden.
     */
    private void showImagePanel() {
        updateActionBar();
        getActionBar().hideButtons();

        playPauseButton.setVisibility(View.VISIBLE);
        rangeSeekBar.setVisibility(View.VISIBLE);
        controlLayout.setVisibility(View.VISIBLE);
        headerGrid.setVisibility(View.VISIBLE);
        thicknessPreview.setVisibility(View.GONE);
        thicknessSeekBar.setVisibility(View.GONE);
        colorBarBorder.setVisibility(View.GONE);
        colorBarPreview.setVisibility(View.GONE);
        colorBar.setVisibility(View.GONE);
        typefacePicker.setVisibility(View.GONE);
        maskImage.setVisibility(View.GONE);
        functionControlLayout.setVisibility(View.VISIBLE);
        previewLayout.setVisibility(View.GONE);
        editingLayout.setVisibility(View.GONE);
        textLayout.setVisibility(View.GONE);
        drawLineLayout.setVisibility(View.GONE);

        headerGrid.setAdapter(imageAdapter);
    }

    /**
     * Same rebuild and selection branch as loadTextMode, using the image list and
     * drawView.selectImage.
     */
    private void loadImageMode() {
        videoView.removeAllViews();
        drawView.removeAllViews();
        videoView.clear();
        drawView.clearAll();

        totalDuration = 0;
        for (int i = 0; i < allItems.size(); i++) {
            if (allItems.get(i) instanceof VideoItem) {
                videoView.addVideoClip((VideoItem) allItems.get(i));
                totalDuration += ((VideoItem) allItems.get(i)).getTrimDuration();
            } else if (allItems.get(i) instanceof TextItem) {
                drawView.loadText((TextItem) allItems.get(i));
            } else if (allItems.get(i) instanceof ImageItem) {
                drawView.loadImage((ImageItem) allItems.get(i));
            } else if (allItems.get(i) instanceof DrawLayer) {
                drawView.addSticker((DrawLayer) allItems.get(i));
            } else if (allItems.get(i) instanceof MediaClip) {
                videoView.addAudioClip((MediaClip) allItems.get(i));
            }
        }

        if (selectedIndex == -1) {
            videoView.setEndTime((int) totalDuration);
            videoView.seekTo(0);
            drawView.selectImage(selectedIndex);
            imageAdapter.setSelectedIndex(selectedIndex);
            rangeSeekBar.setStartTime(0);
            rangeSeekBar.setEndTime(totalDuration);
            rangeSeekBar.setTrackPosition(0);
            rangeSeekBar.setThumbState(false, true);
            applyItemState(false, null, 0, null, 0, 0,
                    0, (int) totalDuration, 0, 0, 0, 1);

            drawView.hideAll();
            for (int i = 0; i < allItems.size(); i++) {
                if (allItems.get(i) instanceof TextItem && allItems.get(i).getStartTime() == 0) {
                    drawView.setTextVisible(true, textItems.indexOf(allItems.get(i)));
                } else if (allItems.get(i) instanceof ImageItem && allItems.get(i).getStartTime() == 0) {
                    drawView.setImageVisible(true, imageItems.indexOf(allItems.get(i)));
                } else if (allItems.get(i) instanceof DrawLayer && allItems.get(i).getStartTime() == 0) {
                    drawView.setStickerVisible(true, drawItems.indexOf(allItems.get(i)));
                }
            }
        } else {
            // The image's stored range limits the player, and its stored transform becomes the
            // pending transform.
            selectedImage = imageItems.get(selectedIndex);
            videoView.setEndTime(selectedImage.getEndTime());
            videoView.seekTo(selectedImage.getStartTime());
            drawView.selectImage(selectedIndex);
            imageAdapter.setSelectedIndex(selectedIndex);
            rangeSeekBar.setStartTime(selectedImage.getStartTime());
            rangeSeekBar.setEndTime(selectedImage.getEndTime());
            rangeSeekBar.setTrackPosition(selectedImage.getStartTime());
            rangeSeekBar.setThumbState(true, false);
            applyItemState(false, null, 0, null, 0, 0,
                    selectedImage.getStartTime(), selectedImage.getEndTime(), selectedImage.getPositionX(),
                    selectedImage.getPositionY(), selectedImage.getRotate(), selectedImage.getScale());

            drawView.hideAll();
            for (int i = 0; i < allItems.size(); i++) {
                if (allItems.get(i) instanceof TextItem && allItems.get(i).getStartTime() == selectedImage.getStartTime()) {
                    drawView.setTextVisible(true, textItems.indexOf(allItems.get(i)));
                } else if (allItems.get(i) instanceof ImageItem && allItems.get(i).getStartTime() == selectedImage.getStartTime()) {
                    drawView.setImageVisible(true, imageItems.indexOf(allItems.get(i)));
                } else if (allItems.get(i) instanceof DrawLayer && allItems.get(i).getStartTime() == selectedImage.getStartTime()) {
                    drawView.setStickerVisible(true, drawItems.indexOf(allItems.get(i)));
                }
            }
        }
        rangeSeekBar.setDuration(totalDuration);
        dirty = false;
    }

    /**
     * Shows the layer grid. The drawing tools appear only in mode 5.
     */
    private void showDrawPanel() {
        updateActionBar();
        getActionBar().hideButtons();

        playPauseButton.setVisibility(View.VISIBLE);
        rangeSeekBar.setVisibility(View.VISIBLE);
        controlLayout.setVisibility(View.VISIBLE);
        headerGrid.setVisibility(View.VISIBLE);
        thicknessPreview.setVisibility(View.GONE);
        thicknessSeekBar.setVisibility(View.GONE);
        colorBarBorder.setVisibility(View.GONE);
        colorBarPreview.setVisibility(View.GONE);
        colorBar.setVisibility(View.GONE);
        typefacePicker.setVisibility(View.GONE);
        maskImage.setVisibility(View.GONE);
        functionControlLayout.setVisibility(View.VISIBLE);
        previewLayout.setVisibility(View.GONE);
        editingLayout.setVisibility(View.GONE);
        textLayout.setVisibility(View.GONE);
        drawLineLayout.setVisibility(View.GONE);

        headerGrid.setAdapter(drawAdapter);
    }

    /**
     * Same rebuild and selection branch as the text and image loaders, for drawn layers. There is
     * no drawView select call for layers.
     */
    private void loadDrawMode() {
        videoView.removeAllViews();
        drawView.removeAllViews();
        videoView.clear();
        drawView.clearAll();

        totalDuration = 0;
        for (int i = 0; i < allItems.size(); i++) {
            if (allItems.get(i) instanceof VideoItem) {
                videoView.addVideoClip((VideoItem) allItems.get(i));
                totalDuration += ((VideoItem) allItems.get(i)).getTrimDuration();
            } else if (allItems.get(i) instanceof TextItem) {
                drawView.loadText((TextItem) allItems.get(i));
            } else if (allItems.get(i) instanceof ImageItem) {
                drawView.loadImage((ImageItem) allItems.get(i));
            } else if (allItems.get(i) instanceof DrawLayer) {
                drawView.addSticker((DrawLayer) allItems.get(i));
            } else if (allItems.get(i) instanceof MediaClip) {
                videoView.addAudioClip((MediaClip) allItems.get(i));
            }
        }

        if (selectedIndex == -1) {
            videoView.setEndTime((int) totalDuration);
            videoView.seekTo(0);
            drawAdapter.setSelectedIndex(selectedIndex);
            rangeSeekBar.setStartTime(0);
            rangeSeekBar.setEndTime(totalDuration);
            rangeSeekBar.setTrackPosition(0);
            rangeSeekBar.setThumbState(false, true);
            applyItemState(false, null, 0, null, 0, 0,
                    0, (int) totalDuration, 0, 0, 0, 1);

            drawView.hideAll();
            for (int i = 0; i < allItems.size(); i++) {
                if (allItems.get(i) instanceof TextItem && allItems.get(i).getStartTime() == 0) {
                    drawView.setTextVisible(true, textItems.indexOf(allItems.get(i)));
                } else if (allItems.get(i) instanceof ImageItem && allItems.get(i).getStartTime() == 0) {
                    drawView.setImageVisible(true, imageItems.indexOf(allItems.get(i)));
                } else if (allItems.get(i) instanceof DrawLayer && allItems.get(i).getStartTime() == 0) {
                    drawView.setStickerVisible(true, drawItems.indexOf(allItems.get(i)));
                }
            }
        } else {
            selectedDraw = drawItems.get(selectedIndex);
            videoView.setEndTime(selectedDraw.getEndTime());
            videoView.seekTo(selectedDraw.getStartTime());
            drawAdapter.setSelectedIndex(selectedIndex);
            rangeSeekBar.setStartTime(selectedDraw.getStartTime());
            rangeSeekBar.setEndTime(selectedDraw.getEndTime());
            rangeSeekBar.setTrackPosition(selectedDraw.getStartTime());
            rangeSeekBar.setThumbState(true, false);
            // The layer's color and thickness go into the pending draw fields, which confirm
            // writes back in mode 4.
            applyItemState(false, null, 0, null,
                    selectedDraw.getDrawLineColor(), selectedDraw.getDrawLineThickness(), selectedDraw.getStartTime(), selectedDraw.getEndTime(),
                    selectedDraw.getPositionX(), selectedDraw.getPositionY(), 0, 0);

            drawView.hideAll();
            for (int i = 0; i < allItems.size(); i++) {
                if (allItems.get(i) instanceof TextItem && allItems.get(i).getStartTime() == selectedDraw.getStartTime()) {
                    drawView.setTextVisible(true, textItems.indexOf(allItems.get(i)));
                } else if (allItems.get(i) instanceof ImageItem && allItems.get(i).getStartTime() == selectedDraw.getStartTime()) {
                    drawView.setImageVisible(true, imageItems.indexOf(allItems.get(i)));
                } else if (allItems.get(i) instanceof DrawLayer && allItems.get(i).getStartTime() == selectedDraw.getStartTime()) {
                    drawView.setStickerVisible(true, drawItems.indexOf(allItems.get(i)));
                }
            }
        }
        rangeSeekBar.setDuration(totalDuration);
        dirty = false;
    }

    /**
     * Shows the thickness and color controls and the draw-line tool row, with paint as the pressed
     * tool. The previews take the color bar's current color and the thickness bar's value.
     */
    private void showNewDrawPanel() {
        getActionBar().hideButtons();
        updateActionBar();

        playPauseButton.setVisibility(View.VISIBLE);
        rangeSeekBar.setVisibility(View.VISIBLE);
        controlLayout.setVisibility(View.VISIBLE);
        headerGrid.setVisibility(View.GONE);
        thicknessPreview.setVisibility(View.VISIBLE);
        thicknessSeekBar.setVisibility(View.VISIBLE);
        colorBarBorder.setVisibility(View.VISIBLE);
        colorBarPreview.setVisibility(View.VISIBLE);
        colorBar.setVisibility(View.VISIBLE);
        typefacePicker.setVisibility(View.GONE);
        maskImage.setVisibility(View.GONE);
        functionControlLayout.setVisibility(View.VISIBLE);
        previewLayout.setVisibility(View.GONE);
        editingLayout.setVisibility(View.GONE);
        textLayout.setVisibility(View.GONE);
        drawLineLayout.setVisibility(View.VISIBLE);

        headerGrid.setAdapter(drawAdapter);
        // Paint starts pressed, eraser and clear unpressed, matching the tool state a new layer
        // starts in.
        functionPanel.findButton(R.id.function_draw_line_paint).setImgRes(R.drawable.editing_function_draw_line_paint_pressed);
        functionPanel.findButton(R.id.function_draw_line_eraser).setImgRes(R.drawable.editing_function_draw_line_eraser);
        functionPanel.findButton(R.id.function_draw_line_clear).setImgRes(R.drawable.editing_function_draw_line_clear);
        colorBarPreview.setImageBackgroundColor(colorBar.getCurrentColor());
        thicknessPreview.setThickness(thicknessSeekBar.getProgress());
        thicknessPreview.setColor(colorBar.getCurrentColor());

        rangeSeekBar.setThumbState(false, true);

        // The new layer spans the whole edited length and takes the current color and thickness.
        // Its canvas uses the video size last stored by onVideoSizeChanged. Here it is only added
        // to drawView; it joins drawItems and allItems on confirm, and only if something was drawn.
        selectedDraw = new DrawLayer(0, (int) totalDuration, colorBar.getCurrentColor(),
                thicknessSeekBar.getProgress(), MyApplication.videoWidth, MyApplication.videoHeight);
        // The layer's view sits on top of the overlays already loaded by the mode 4 rebuild.
        drawView.addView(selectedDraw.createView(getContext()));
    }

    /**
     * Unlike the other loaders, this one neither clears nor rebuilds the views. It reuses the
     * overlays and totalDuration left by the preceding mode 4 load, and only resets playback to
     * the start of the whole project.
     */
    private void loadNewDrawMode() {
        videoView.setEndTime((int) totalDuration);
        videoView.seekTo(0);
        rangeSeekBar.setStartTime(0);
        rangeSeekBar.setEndTime(totalDuration);
        rangeSeekBar.setDuration(totalDuration);
        rangeSeekBar.setTrackPosition(0);
        rangeSeekBar.setThumbState(false, true);
        applyItemState(false, null, 0, null,
                0, 0, 0, (int) totalDuration, 0, 0, 0, 1);

        drawView.hideAll();
        for (int i = 0; i < allItems.size(); i++) {
            if (allItems.get(i) instanceof TextItem && allItems.get(i).getStartTime() == 0) {
                drawView.setTextVisible(true, textItems.indexOf(allItems.get(i)));
            } else if (allItems.get(i) instanceof ImageItem && allItems.get(i).getStartTime() == 0) {
                drawView.setImageVisible(true, imageItems.indexOf(allItems.get(i)));
            } else if (allItems.get(i) instanceof DrawLayer && allItems.get(i).getStartTime() == 0) {
                drawView.setStickerVisible(true, drawItems.indexOf(allItems.get(i)));
            }
        }
        dirty = false;
    }

    /**
     * Shows the music grid with the same hidden sub-rows as the image and layer panels.
     */
    private void showMusicPanel()

    {
        updateActionBar();
        getActionBar().hideButtons();

        playPauseButton.setVisibility(View.VISIBLE);
        rangeSeekBar.setVisibility(View.VISIBLE);
        controlLayout.setVisibility(View.VISIBLE);
        headerGrid.setVisibility(View.VISIBLE);
        thicknessPreview.setVisibility(View.GONE);
        thicknessSeekBar.setVisibility(View.GONE);
        colorBarBorder.setVisibility(View.GONE);
        colorBarPreview.setVisibility(View.GONE);
        colorBar.setVisibility(View.GONE);
        typefacePicker.setVisibility(View.GONE);
        maskImage.setVisibility(View.GONE);
        functionControlLayout.setVisibility(View.VISIBLE);
        previewLayout.setVisibility(View.GONE);
        editingLayout.setVisibility(View.GONE);
        textLayout.setVisibility(View.GONE);
        drawLineLayout.setVisibility(View.GONE);

        headerGrid.setAdapter(musicAdapter);
    }

    /**
     * Music mode loads only the selected track into the player. There is no video and there are no
     * overlays, so the bar measures the track's own source length.
     */
    private void loadMusicMode() {
        videoView.removeAllViews();
        drawView.removeAllViews();
        videoView.clear();
        drawView.clearAll();

        // With no track, the bar is set to -1 values as in clip mode.
        if (selectedIndex == -1) {
            musicAdapter.setSelectedIndex(selectedIndex);
            rangeSeekBar.setStartTime(-1);
            rangeSeekBar.setEndTime(-1);
            rangeSeekBar.setDuration(-1);
            rangeSeekBar.setTrackPosition(-1);
            rangeSeekBar.setThumbState(true, false);
        } else {
            selectedMusic = musicItems.get(selectedIndex);
            videoView.addAudioClip(selectedMusic);
            videoView.setEndTime(selectedMusic.getEndTime());
            videoView.seekTo(selectedMusic.getStartTime());
            musicAdapter.setSelectedIndex(selectedIndex);
            rangeSeekBar.setStartTime(selectedMusic.getStartTime());
            rangeSeekBar.setEndTime(selectedMusic.getEndTime());
            rangeSeekBar.setDuration(selectedMusic.getOriginalDuration());
            rangeSeekBar.setTrackPosition(selectedMusic.getStartTime());
            rangeSeekBar.setThumbState(true, false);
            applyItemState(false, null, 0, null, 0, 0,
                    selectedMusic.getStartTime(), selectedMusic.getEndTime(), 0, 0, 0, 1);
        }
        dirty = false;
    }

    /**
     * Attaches fresh listener objects to the player, overlay view, range bar, adapters, drawing
     * controls and function panel. refreshMode calls this after every mode change.
     */
    private void setListeners() {

        // An empty click listener makes the progress view clickable on Android, so taps on it are
        // consumed while an export is shown.
        progressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Do nothing.
            }
        });

        // In clip and music mode the button does nothing without a selection. Music mode tests
        // audio playback, and every other mode tests video playback.
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editMode == 1) {
                    if (selectedClip != null) {
                        if (videoView.isVideoPlaying()) {
                            videoView.pauseAll();
                        } else {
                            videoView.resumeAtPosition();
                        }
                    }
                } else if (editMode == 6) {
                    if (selectedMusic != null) {
                        if (videoView.isAudioPlaying()) {
                            videoView.pauseAll();
                        } else {
                            videoView.resumeAtPosition();
                        }
                    }
                } else {
                    if (videoView.isVideoPlaying()) {
                        videoView.pauseAll();
                    } else {
                        videoView.resumeAtPosition();
                    }
                }
            }
        });

        // Player callbacks keep the play button image and the range bar's thumb state matched to
        // playback and the current mode.
        videoView.setOnVideoViewListener(new FNVideoView.VideoViewListener() {
            // While playing, the first thumb flag is false in every mode. In modes 2 to 4 the
            // second flag is true only when nothing is selected.
            @Override
            public void play() {
                playPauseButton.setImageResource(R.drawable.editing_pause);
                switch (editMode) {
                    case 0:
                        rangeSeekBar.setThumbState(false, true);
                        break;
                    case 1:
                        rangeSeekBar.setThumbState(false, false);
                        break;
                    case 2:
                        rangeSeekBar.setThumbState(false, selectedIndex == -1);
                        break;
                    case 3:
                        rangeSeekBar.setThumbState(false, selectedIndex == -1);
                        break;
                    case 4:
                        rangeSeekBar.setThumbState(false, selectedIndex == -1);
                        break;
                    case 5:
                        rangeSeekBar.setThumbState(false, true);
                        break;
                    case 6:
                        rangeSeekBar.setThumbState(false, false);
                        break;
                    default:
                        break;
                }
            }

            // On pause, stop and suspend, modes 1 and 6 go back to (true, false). Modes 2 to 4 use
            // (true, false) with a selection and (false, true) without one.
            @Override
            public void pause() {
                playPauseButton.setImageResource(R.drawable.editing_play);
                switch (editMode) {
                    case 0:
                        rangeSeekBar.setThumbState(false, true);
                        break;
                    case 1:
                        rangeSeekBar.setThumbState(true, false);
                        break;
                    case 2:
                        rangeSeekBar.setThumbState(selectedIndex != -1, selectedIndex == -1);
                        break;
                    case 3:
                        rangeSeekBar.setThumbState(selectedIndex != -1, selectedIndex == -1);
                        break;
                    case 4:
                        rangeSeekBar.setThumbState(selectedIndex != -1, selectedIndex == -1);
                        break;
                    case 5:
                        rangeSeekBar.setThumbState(false, true);
                        break;
                    case 6:
                        rangeSeekBar.setThumbState(true, false);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void stop() {
                playPauseButton.setImageResource(R.drawable.editing_play);
                switch (editMode) {
                    case 0:
                        rangeSeekBar.setThumbState(false, true);
                        break;
                    case 1:
                        rangeSeekBar.setThumbState(true, false);
                        break;
                    case 2:
                        rangeSeekBar.setThumbState(selectedIndex != -1, selectedIndex == -1);
                        break;
                    case 3:
                        rangeSeekBar.setThumbState(selectedIndex != -1, selectedIndex == -1);
                        break;
                    case 4:
                        rangeSeekBar.setThumbState(selectedIndex != -1, selectedIndex == -1);
                        break;
                    case 5:
                        rangeSeekBar.setThumbState(false, true);
                        break;
                    case 6:
                        rangeSeekBar.setThumbState(true, false);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void suspend() {
                playPauseButton.setImageResource(R.drawable.editing_play);
                switch (editMode) {
                    case 0:
                        rangeSeekBar.setThumbState(false, true);
                        break;
                    case 1:
                        rangeSeekBar.setThumbState(true, false);
                        break;
                    case 2:
                        rangeSeekBar.setThumbState(selectedIndex != -1, selectedIndex == -1);
                        break;
                    case 3:
                        rangeSeekBar.setThumbState(selectedIndex != -1, selectedIndex == -1);
                        break;
                    case 4:
                        rangeSeekBar.setThumbState(selectedIndex != -1, selectedIndex == -1);
                        break;
                    case 5:
                        rangeSeekBar.setThumbState(false, true);
                        break;
                    case 6:
                        rangeSeekBar.setThumbState(true, false);
                        break;
                    default:
                        break;
                }
            }

            // Moves the bar's progress to the playback position. In overlay modes it shows each
            // overlay whose range contains that position, boundaries included. Example: a text
            // spanning 2000 to 4000 ms is shown at 4000 but hidden at 4001.
            @Override
            public void seekTo(int millisecond) {
                rangeSeekBar.setProgress(millisecond);
                if (editMode != 1 && editMode != 6) {
                    drawView.hideAll();
                    for (int i = 0; i < allItems.size(); i++) {
                        if (allItems.get(i) instanceof TextItem && millisecond >= allItems.get(i).getStartTime() && millisecond <= allItems.get(i).getEndTime()) {
                            drawView.setTextVisible(true, textItems.indexOf(allItems.get(i)));
                        } else if (allItems.get(i) instanceof ImageItem && millisecond >= allItems.get(i).getStartTime() && millisecond <= allItems.get(i).getEndTime()) {
                            drawView.setImageVisible(true, imageItems.indexOf(allItems.get(i)));
                        } else if (allItems.get(i) instanceof DrawLayer && millisecond >= allItems.get(i).getStartTime() && millisecond <= allItems.get(i).getEndTime()) {
                            drawView.setStickerVisible(true, drawItems.indexOf(allItems.get(i)));
                        }
                    }
                    // The selected item in modes 2 to 4 is forced visible even outside its range,
                    // so it stays on screen while it is being edited.
                    if (editMode == 2 && selectedIndex != -1) {
                        drawView.setTextVisible(true, selectedIndex);
                    } else if (editMode == 3 && selectedIndex != -1) {
                        drawView.setImageVisible(true, selectedIndex);
                    } else if (editMode == 4 && selectedIndex != -1) {
                        drawView.setStickerVisible(true, selectedIndex);
                    }
                }
            }

            // Sizes the overlay view to the video so overlay coordinates line up with the frame.
            // The size is also stored globally, where new layers and the exporter read it.
            @Override
            public void onVideoSizeChanged(int width, int height) {
                ViewGroup.LayoutParams layoutParams = drawView.getLayoutParams();
                layoutParams.width = width;
                layoutParams.height = height;
                drawView.setLayoutParams(layoutParams);
                MyApplication.videoWidth = width;
                MyApplication.videoHeight = height;
            }

            // When playback ends, the playhead returns to its start and the visible overlays are
            // recomputed for that point. Preview and mode 5 return to 0. The other modes return to
            // the pending startTime.
            @Override
            public void onFinished() {
                playPauseButton.setImageResource(R.drawable.editing_play);
                switch (editMode) {
                    case 0:
                        rangeSeekBar.setThumbState(false, true);
                        rangeSeekBar.setTrackPosition(0);

                        drawView.hideAll();
                        for (int i = 0; i < allItems.size(); i++) {
                            if (allItems.get(i) instanceof TextItem && allItems.get(i).getStartTime() == 0) {
                                drawView.setTextVisible(true, textItems.indexOf(allItems.get(i)));
                            } else if (allItems.get(i) instanceof ImageItem && allItems.get(i).getStartTime() == 0) {
                                drawView.setImageVisible(true, imageItems.indexOf(allItems.get(i)));
                            } else if (allItems.get(i) instanceof DrawLayer && allItems.get(i).getStartTime() == 0) {
                                drawView.setStickerVisible(true, drawItems.indexOf(allItems.get(i)));
                            }
                        }
                        break;
                    case 1:
                        rangeSeekBar.setThumbState(true, false);
                        rangeSeekBar.setTrackPosition(startTime);
                        break;
                    case 2:
                        rangeSeekBar.setThumbState(selectedIndex != -1, selectedIndex == -1);
                        rangeSeekBar.setTrackPosition(startTime);

                        drawView.hideAll();
                        for (int i = 0; i < allItems.size(); i++) {
                            // Visible means the overlay's range contains startTime. Example: with
                            // startTime 3000, an image spanning 1000 to 5000 ms is shown, and one
                            // starting at 3500 is not.
                            if (allItems.get(i) instanceof TextItem && allItems.get(i).getStartTime() <= startTime && allItems.get(i).getEndTime() >= startTime) {
                                drawView.setTextVisible(true, textItems.indexOf(allItems.get(i)));
                            } else if (allItems.get(i) instanceof ImageItem && allItems.get(i).getStartTime() <= startTime && allItems.get(i).getEndTime() >= startTime) {
                                drawView.setImageVisible(true, imageItems.indexOf(allItems.get(i)));
                            } else if (allItems.get(i) instanceof DrawLayer && allItems.get(i).getStartTime() <= startTime && allItems.get(i).getEndTime() >= startTime) {
                                drawView.setStickerVisible(true, drawItems.indexOf(allItems.get(i)));
                            }
                        }
                        break;
                    case 3:
                        rangeSeekBar.setThumbState(selectedIndex != -1, selectedIndex == -1);
                        rangeSeekBar.setTrackPosition(startTime);

                        drawView.hideAll();
                        for (int i = 0; i < allItems.size(); i++) {
                            if (allItems.get(i) instanceof TextItem && allItems.get(i).getStartTime() <= startTime && allItems.get(i).getEndTime() >= startTime) {
                                drawView.setTextVisible(true, textItems.indexOf(allItems.get(i)));
                            } else if (allItems.get(i) instanceof ImageItem && allItems.get(i).getStartTime() <= startTime && allItems.get(i).getEndTime() >= startTime) {
                                drawView.setImageVisible(true, imageItems.indexOf(allItems.get(i)));
                            } else if (allItems.get(i) instanceof DrawLayer && allItems.get(i).getStartTime() <= startTime && allItems.get(i).getEndTime() >= startTime) {
                                drawView.setStickerVisible(true, drawItems.indexOf(allItems.get(i)));
                            }
                        }
                        break;
                    case 4:
                        rangeSeekBar.setThumbState(selectedIndex != -1, selectedIndex == -1);
                        rangeSeekBar.setTrackPosition(startTime);

                        drawView.hideAll();
                        for (int i = 0; i < allItems.size(); i++) {
                            if (allItems.get(i) instanceof TextItem && allItems.get(i).getStartTime() <= startTime && allItems.get(i).getEndTime() >= startTime) {
                                drawView.setTextVisible(true, textItems.indexOf(allItems.get(i)));
                            } else if (allItems.get(i) instanceof ImageItem && allItems.get(i).getStartTime() <= startTime && allItems.get(i).getEndTime() >= startTime) {
                                drawView.setImageVisible(true, imageItems.indexOf(allItems.get(i)));
                            } else if (allItems.get(i) instanceof DrawLayer && allItems.get(i).getStartTime() <= startTime && allItems.get(i).getEndTime() >= startTime) {
                                drawView.setStickerVisible(true, drawItems.indexOf(allItems.get(i)));
                            }
                        }
                        break;
                    case 5:
                        rangeSeekBar.setThumbState(false, true);
                        rangeSeekBar.setTrackPosition(0);

                        drawView.hideAll();
                        for (int i = 0; i < allItems.size(); i++) {
                            if (allItems.get(i) instanceof TextItem && allItems.get(i).getStartTime() == 0) {
                                drawView.setTextVisible(true, textItems.indexOf(allItems.get(i)));
                            } else if (allItems.get(i) instanceof ImageItem && allItems.get(i).getStartTime() == 0) {
                                drawView.setImageVisible(true, imageItems.indexOf(allItems.get(i)));
                            } else if (allItems.get(i) instanceof DrawLayer && allItems.get(i).getStartTime() == 0) {
                                drawView.setStickerVisible(true, drawItems.indexOf(allItems.get(i)));
                            }
                        }
                        break;
                    case 6:
                        rangeSeekBar.setThumbState(true, false);
                        rangeSeekBar.setTrackPosition(startTime);
                        break;
                    default:
                        break;
                }
            }
        });

        // Overlay view callbacks. Removal and the transform setters apply to whatever item is
        // selected in the current mode.
        drawView.setOnDrawViewListener(new FNDrawView.OnDrawViewListener() {
            @Override
            public void onItemRemoved(int index) {
                // Ignores the index. It removes the current mode's selected item from both of its
                // lists, clears the selection, and refreshMode rebuilds the views without it.
                if (editMode == 2) {
                    textItems.remove(selectedText);
                    allItems.remove(selectedText);
                    selectedText = null;
                    selectedIndex = -1;
                } else if (editMode == 3) {
                    imageItems.remove(selectedImage);
                    allItems.remove(selectedImage);
                    selectedImage = null;
                    selectedIndex = -1;
                } else if (editMode == 4) {
                    drawItems.remove(selectedDraw);
                    allItems.remove(selectedDraw);
                    selectedDraw = null;
                    selectedIndex = -1;
                }
                refreshMode();
            }

            // Double tap opens the change-text dialog prefilled with the pending text. Its OK
            // updates textContent, and only confirm writes it to the item.
            @Override
            public void onItemDoubleTapped(int index) {
                dirty = true;
                updateActionBar();
                showTextDialog(textContent, false);
            }

            @Override
            public void setPosition(float x, float y) {
                dirty = true;
                updateActionBar();
                posX = x;
                posY = y;
            }

            @Override
            public void setScale(float scale) {
                dirty = true;
                updateActionBar();
                EditingFragment.this.scale = scale;
            }

            @Override
            public void setRotation(float rotation) {
                dirty = true;
                updateActionBar();
                rotate = rotation;
            }
        });

        rangeSeekBar.setOnRangeSeekBarListener(new RangeSeekBarListener() {
            // Thumb 0 is the start thumb, thumb 1 the end thumb, and any other value is the
            // playhead.
            @Override
            public void onTouchUp() {
                //Non-used callback.
            }

            @Override
            public void onProgressChanged(FNRangeSeekBar bar, int thumb, float progress) {
                // The bar reports progress as a percentage of getDuration(). Example: progress 25
                // on an 8000 ms duration gives 2000 ms. That value is divided by 1000 through
                // FloatMath.divide with 1 as its last argument and multiplied back by 1000, so
                // the time passed on is divide's seconds value scaled back to milliseconds.
                float millisecond = 1000 * FloatMath.divide(rangeSeekBar.getDuration() * (progress / 100), 1000, 1);

                switch (thumb) {
                    case 0:
                        // The cast drops the fraction, so the pending start is a whole number of
                        // milliseconds. The player then seeks there, and the track indicator moves
                        // with it.
                        startTime = (int) millisecond;
                        dirty = true;
                        updateActionBar();
                        videoView.seekTo(startTime);
                        if (editMode != 1 && editMode != 6) {
                            drawView.hideAll();
                            for (int i = 0; i < allItems.size(); i++) {
                                // Since && binds tighter than ||, an overlay is shown if its range
                                // contains the time, or if it is the item selected in the current
                                // mode. Example: with text 1 selected in mode 2, it stays visible
                                // even when the thumb is outside its range.
                                if (allItems.get(i) instanceof TextItem && (millisecond >= allItems.get(i).getStartTime() && millisecond <= allItems.get(i).getEndTime() || editMode == 2 && selectedIndex == textItems.indexOf(allItems.get(i)))) {
                                    drawView.setTextVisible(true, textItems.indexOf(allItems.get(i)));
                                } else if (allItems.get(i) instanceof ImageItem && (millisecond >= allItems.get(i).getStartTime() && millisecond <= allItems.get(i).getEndTime() || editMode == 3 && selectedIndex == imageItems.indexOf(allItems.get(i)))) {
                                    drawView.setImageVisible(true, imageItems.indexOf(allItems.get(i)));
                                } else if (allItems.get(i) instanceof DrawLayer && (millisecond >= allItems.get(i).getStartTime() && millisecond <= allItems.get(i).getEndTime() || editMode == 4 && selectedIndex == drawItems.indexOf(allItems.get(i)))) {
                                    drawView.setStickerVisible(true, drawItems.indexOf(allItems.get(i)));
                                }
                            }
                        }
                        rangeSeekBar.setTrackPosition(startTime);
                        break;
                    case 1:
                        // The end thumb only moves the player's stop point and the track
                        // indicator. It does not seek the player.
                        endTime = (int) millisecond;
                        dirty = true;
                        updateActionBar();
                        videoView.setEndTime(endTime);
                        if (editMode != 1 && editMode != 6) {
                            drawView.hideAll();
                            for (int i = 0; i < allItems.size(); i++) {
                                if (allItems.get(i) instanceof TextItem && (millisecond >= allItems.get(i).getStartTime() && millisecond <= allItems.get(i).getEndTime() || editMode == 2 && selectedIndex == textItems.indexOf(allItems.get(i)))) {
                                    drawView.setTextVisible(true, textItems.indexOf(allItems.get(i)));
                                } else if (allItems.get(i) instanceof ImageItem && (millisecond >= allItems.get(i).getStartTime() && millisecond <= allItems.get(i).getEndTime() || editMode == 3 && selectedIndex == imageItems.indexOf(allItems.get(i)))) {
                                    drawView.setImageVisible(true, imageItems.indexOf(allItems.get(i)));
                                } else if (allItems.get(i) instanceof DrawLayer && (millisecond >= allItems.get(i).getStartTime() && millisecond <= allItems.get(i).getEndTime() || editMode == 4 && selectedIndex == drawItems.indexOf(allItems.get(i)))) {
                                    drawView.setStickerVisible(true, drawItems.indexOf(allItems.get(i)));
                                }
                            }
                        }
                        rangeSeekBar.setTrackPosition(endTime);
                        break;
                    default:
                        // Dragging the playhead jumps the player to that time without changing the
                        // pending range.
                        videoView.jumpTo((int) millisecond);
                        if (editMode != 1 && editMode != 6) {
                            drawView.hideAll();
                            for (int i = 0; i < allItems.size(); i++) {
                                if (allItems.get(i) instanceof TextItem && (millisecond >= allItems.get(i).getStartTime() && millisecond <= allItems.get(i).getEndTime() || editMode == 2 && selectedIndex == textItems.indexOf(allItems.get(i)))) {
                                    drawView.setTextVisible(true, textItems.indexOf(allItems.get(i)));
                                } else if (allItems.get(i) instanceof ImageItem && (millisecond >= allItems.get(i).getStartTime() && millisecond <= allItems.get(i).getEndTime() || editMode == 3 && selectedIndex == imageItems.indexOf(allItems.get(i)))) {
                                    drawView.setImageVisible(true, imageItems.indexOf(allItems.get(i)));
                                } else if (allItems.get(i) instanceof DrawLayer && (millisecond >= allItems.get(i).getStartTime() && millisecond <= allItems.get(i).getEndTime() || editMode == 4 && selectedIndex == drawItems.indexOf(allItems.get(i)))) {
                                    drawView.setStickerVisible(true, drawItems.indexOf(allItems.get(i)));
                                }
                            }
                        }
                        break;
                }

            }
        });

        // Grid positions below the clip count select a clip. A higher position is the add tile,
        // which opens the local folder browser at the editing folder.
        clipAdapter.setItemListener(new ClipListAdapter.ItemListener() {
            @Override
            public void onItemClick(int position) {
                if (position < clips.size()) {
                    selectedIndex = position;
                    selectedClip = clips.get(position);
                    clipAdapter.setSelectedIndex(position);
                    // The player is emptied and given only the clicked clip, matching loadEditing.
                    // The pending fields then take the clip's stored trim and mute.
                    videoView.removeAllViews();
                    videoView.clear();
                    videoView.addVideoClip(selectedClip);
                    videoView.pauseAll();
                    videoView.setEndTime(selectedClip.getEndTime());
                    videoView.seekTo(selectedClip.getStartTime());
                    rangeSeekBar.setStartTime(selectedClip.getStartTime());
                    rangeSeekBar.setEndTime(selectedClip.getEndTime());
                    rangeSeekBar.setDuration(selectedClip.getOriginalDuration());
                    rangeSeekBar.setTrackPosition(selectedClip.getStartTime());
                    rangeSeekBar.setThumbState(true, false);
                    if (selectedClip.isMute()) {
                        functionPanel.findButton(R.id.function_mute).setImgRes(R.drawable.editing_mute);
                    } else {
                        functionPanel.findButton(R.id.function_mute).setImgRes(R.drawable.editing_unmute);
                    }
                    applyItemState(selectedClip.isMute(), null, 0, null, 0, 0,
                            selectedClip.getStartTime(), selectedClip.getEndTime(), 0, 0, 0, 1);
                } else {
                    FolderFragment.launch(getContext(), FolderFragment.FolderType.TYPE_LOCAL, MyApplication.editingFolderPath, null, null, true, false);
                }
            }

            // Removes the currently selected clip rather than the item at position, and trims
            // overlays to the shorter project. The last remaining clip cannot be deleted; a
            // warning is shown instead.
            @Override
            public void onItemDelete(int position) {
                if (clips.size() != 1) {
                    clips.remove(selectedClip);
                    allItems.remove(selectedClip);
                    selectedClip = null;
                    selectedIndex = -1;
                    trimItemsToVideoLength();
                    refreshMode();
                } else {
                    showDeleteVideoWarning();
                }
            }
        });

        // Clicking a text selects it, limits the player to its range, shows the overlays active at
        // its start, and reveals the text tool row. The add tile opens the add-text dialog.
        textAdapter.setItemListener(new TextListAdapter.ItemListener() {
            @Override
            public void onItemClick(int position) {
                if (position < textItems.size()) {
                    selectedIndex = position;
                    selectedText = textItems.get(position);
                    textAdapter.setSelectedIndex(position);
                    videoView.pauseAll();
                    videoView.setEndTime(selectedText.getEndTime());
                    videoView.seekTo(selectedText.getStartTime());
                    drawView.selectText(position);
                    rangeSeekBar.setStartTime(selectedText.getStartTime());
                    rangeSeekBar.setEndTime(selectedText.getEndTime());
                    rangeSeekBar.setTrackPosition(selectedText.getStartTime());
                    rangeSeekBar.setThumbState(true, false);
                    applyItemState(false, selectedText.getText(), selectedText.getTextColor(), selectedText.getTypeface(),
                            0, 0, selectedText.getStartTime(), selectedText.getEndTime(), selectedText.getPositionX(),
                            selectedText.getPositionY(), selectedText.getRotate(), selectedText.getScale());

                    drawView.hideAll();
                    for (int i = 0; i < allItems.size(); i++) {
                        // Overlays are shown when their range contains the selected text's start,
                        // boundaries included.
                        if (allItems.get(i) instanceof TextItem && allItems.get(i).getStartTime() <= selectedText.getStartTime()
                                && allItems.get(i).getEndTime() >= selectedText.getStartTime()) {
                            drawView.setTextVisible(true, textItems.indexOf(allItems.get(i)));
                        } else if (allItems.get(i) instanceof ImageItem && allItems.get(i).getStartTime() <= selectedText.getStartTime()
                                && allItems.get(i).getEndTime() >= selectedText.getStartTime()) {
                            drawView.setImageVisible(true, imageItems.indexOf(allItems.get(i)));
                        } else if (allItems.get(i) instanceof DrawLayer && allItems.get(i).getStartTime() <= selectedText.getStartTime()
                                && allItems.get(i).getEndTime() >= selectedText.getStartTime()) {
                            drawView.setStickerVisible(true, drawItems.indexOf(allItems.get(i)));
                        }
                    }
                    textLayout.setVisibility(View.VISIBLE);
                } else {
                    showTextDialog(null, true);
                }
            }

            // Text deletion goes through drawView.removeText.
            @Override
            public void onItemDelete(int position) {
                drawView.removeText(position);
            }
        });

        // Clicking an image selects it as the text adapter does, without a tool row. The add tile
        // opens the image picker with the current project length.
        imageAdapter.setItemListener(new ImageListAdapter.ItemListener() {
            @Override
            public void onItemClick(int position) {
                if (position < imageItems.size()) {
                    selectedIndex = position;
                    selectedImage = imageItems.get(position);
                    imageAdapter.setSelectedIndex(position);
                    videoView.pauseAll();
                    videoView.setEndTime(selectedImage.getEndTime());
                    videoView.seekTo(selectedImage.getStartTime());
                    drawView.selectImage(position);
                    rangeSeekBar.setStartTime(selectedImage.getStartTime());
                    rangeSeekBar.setEndTime(selectedImage.getEndTime());
                    rangeSeekBar.setTrackPosition(selectedImage.getStartTime());
                    rangeSeekBar.setThumbState(true, false);
                    applyItemState(false, null, 0, null, 0, 0,
                            selectedImage.getStartTime(), selectedImage.getEndTime(),
                            selectedImage.getPositionX(), selectedImage.getPositionY(), selectedImage.getRotate(), selectedImage.getScale());

                    drawView.hideAll();
                    for (int i = 0; i < allItems.size(); i++) {
                        if (allItems.get(i) instanceof TextItem && allItems.get(i).getStartTime() <= selectedImage.getStartTime()
                                && allItems.get(i).getEndTime() >= selectedImage.getStartTime()) {
                            drawView.setTextVisible(true, textItems.indexOf(allItems.get(i)));
                        } else if (allItems.get(i) instanceof ImageItem && allItems.get(i).getStartTime() <= selectedImage.getStartTime()
                                && allItems.get(i).getEndTime() >= selectedImage.getStartTime()) {
                            drawView.setImageVisible(true, imageItems.indexOf(allItems.get(i)));
                        } else if (allItems.get(i) instanceof DrawLayer && allItems.get(i).getStartTime() <= selectedImage.getStartTime()
                                && allItems.get(i).getEndTime() >= selectedImage.getStartTime()) {
                            drawView.setStickerVisible(true, drawItems.indexOf(allItems.get(i)));
                        }
                    }
                } else {
                    ImagePickerFragment.launch(false, getString(R.string.fn_action_bar_image_title), (int) totalDuration);
                }
            }

            // Image deletion goes through drawView.removeImage.
            @Override
            public void onItemDelete(int position) {
                drawView.removeImage(position);
            }
        });

        // Clicking a layer selects it and its range. The add tile switches to mode 5 to draw a new
        // layer.
        drawAdapter.setItemListener(new DrawListAdapter.ItemListener() {
            @Override
            public void onItemClick(int position) {
                if (position < drawItems.size()) {
                    selectedIndex = position;
                    selectedDraw = drawItems.get(position);
                    drawAdapter.setSelectedIndex(position);
                    videoView.pauseAll();
                    videoView.setEndTime(selectedDraw.getEndTime());
                    videoView.seekTo(selectedDraw.getStartTime());
                    rangeSeekBar.setStartTime(selectedDraw.getStartTime());
                    rangeSeekBar.setEndTime(selectedDraw.getEndTime());
                    rangeSeekBar.setTrackPosition(selectedDraw.getStartTime());
                    rangeSeekBar.setThumbState(true, false);
                    applyItemState(false, null, 0, null, selectedDraw.getDrawLineColor(), selectedDraw.getDrawLineThickness(),
                            selectedDraw.getStartTime(), selectedDraw.getEndTime(), selectedDraw.getPositionX(), selectedDraw.getPositionY(), 0, 1);

                    drawView.hideAll();
                    for (int i = 0; i < allItems.size(); i++) {
                        if (allItems.get(i) instanceof TextItem && allItems.get(i).getStartTime() <= selectedDraw.getStartTime()
                                && allItems.get(i).getEndTime() >= selectedDraw.getStartTime()) {
                            drawView.setTextVisible(true, textItems.indexOf(allItems.get(i)));
                        } else if (allItems.get(i) instanceof ImageItem && allItems.get(i).getStartTime() <= selectedDraw.getStartTime()
                                && allItems.get(i).getEndTime() >= selectedDraw.getStartTime()) {
                            drawView.setImageVisible(true, imageItems.indexOf(allItems.get(i)));
                        } else if (allItems.get(i) instanceof DrawLayer && allItems.get(i).getStartTime() <= selectedDraw.getStartTime()
                                && allItems.get(i).getEndTime() >= selectedDraw.getStartTime()) {
                            drawView.setStickerVisible(true, drawItems.indexOf(allItems.get(i)));
                        }
                    }
                } else {
                    editMode = 5;
                    refreshMode();
                }
            }

            // Layer deletion goes through drawView.removeSticker.
            @Override
            public void onItemDelete(int position) {
                drawView.removeSticker(position);
            }
        });

        // Clicking a track loads it alone into the player and limits playback to its stored range.
        // The add tile opens the folder browser.
        musicAdapter.setItemListener(new MusicListAdapter.ItemListener() {
            @Override
            public void onItemClick(int position) {
                if (position < musicItems.size()) {
                    selectedIndex = position;
                    selectedMusic = musicItems.get(position);
                    musicAdapter.setSelectedIndex(position);
                    // Only the selected track is loaded in music mode (see loadMusicMode).
                    videoView.clear();
                    videoView.addAudioClip(selectedMusic);
                    videoView.pauseAll();
                    videoView.setEndTime(selectedMusic.getEndTime());
                    videoView.seekTo(selectedMusic.getStartTime());
                    rangeSeekBar.setStartTime(selectedMusic.getStartTime());
                    rangeSeekBar.setEndTime(selectedMusic.getEndTime());
                    rangeSeekBar.setDuration(selectedMusic.getOriginalDuration());
                    rangeSeekBar.setTrackPosition(selectedMusic.getStartTime());
                    rangeSeekBar.setThumbState(true, false);
                    applyItemState(false, null, 0, null, 0, 0,
                            selectedMusic.getStartTime(), selectedMusic.getEndTime(), 0, 0, 0, 1);
                } else {
                    FolderFragment.launch(getContext(), FolderFragment.FolderType.TYPE_LOCAL, MyApplication.editingFolderPath, null, null, true, false);
                }
            }

            // Removes the selected track from both lists, leaves nothing selected, and rebuilds
            // music mode, which then shows -1 bar values.
            @Override
            public void onItemDelete(int position) {
                musicItems.remove(selectedMusic);
                allItems.remove(selectedMusic);
                selectedMusic = null;
                selectedIndex = -1;
                refreshMode();
            }
        });

        // Thickness changes go straight into the layer being drawn, not into the pending fields.
        // The preview redraws from the layer's stored value.
        thicknessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (thicknessDragging) {
                    selectedDraw.setDrawLineThickness(progress);
                    thicknessPreview.setThickness(selectedDraw.getDrawLineThickness());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                thicknessDragging = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                thicknessDragging = false;
            }
        });

        // Every color change marks the project dirty and sets textColor. Text mode also recolours
        // the selected overlay live, and mode 5 writes the color straight to the new layer and
        // both previews.
        colorBar.setOnColorChangeListener(new ColorBar.ColorChangeListener() {
            @Override
            public void onColorChanged(int color) {
                dirty = true;
                updateActionBar();
                textColor = color;
                switch (editMode) {
                    case 2:
                        drawView.setTextColor(color);
                        break;
                    case 5:
                        selectedDraw.setDrawLineColor(color);
                        thicknessPreview.setColor(color);
                        colorBarPreview.setImageBackgroundColor(color);
                        break;
                    default:
                        break;
                }
            }
        });

        // The picker value indexes typefaces, which runs parallel to fontNames. The pending
        // typeface is applied live to the selected text.
        typefacePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                textTypeface = typefaces[newVal];
                dirty = true;
                updateActionBar();
                drawView.setTextTypeface(textTypeface);
            }
        });

        // Like the progress view, the mask gets an empty listener so it consumes taps while shown
        // during erasing.
        maskImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Do nothing.
            }
        });

        // Dispatches by the clicked button's id. Mode buttons set editMode and a starting
        // selection and then rebuild. Tool buttons only swap visible controls and button images.
        functionPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();

                if (id == R.id.function_editing) {
                    // Clip mode always opens on the first clip.
                    editMode = 1;
                    selectedIndex = 0;
                    refreshMode();

                } else if (id == R.id.function_mute) {
                    dirty = true;
                    updateActionBar();
                    // Mute toggles the pending flag and the player at once. Confirm keeps it, and
                    // cancel restores the clip's stored setting.
                    if (muted) {
                        muted = false;
                        videoView.setMute(muted);
                        functionPanel.findButton(R.id.function_mute).setImgRes(R.drawable.editing_unmute);
                    } else {
                        muted = true;
                        videoView.setMute(muted);
                        functionPanel.findButton(R.id.function_mute).setImgRes(R.drawable.editing_mute);
                    }

                } else if (id == R.id.function_text) {
                    editMode = 2;
                    selectedIndex = -1;
                    refreshMode();

                } else if (id == R.id.function_text_color) {
                    headerGrid.setVisibility(View.GONE);
                    colorBar.setVisibility(View.VISIBLE);
                    typefacePicker.setVisibility(View.GONE);
                    functionPanel.findButton(v.getId()).setImgRes(R.drawable.editing_function_text_color_pressed);
                    functionPanel.findButton(R.id.function_text_typeface).setImgRes(R.drawable.editing_function_text_typeface);

                } else if (id == R.id.function_text_typeface) {
                    headerGrid.setVisibility(View.GONE);
                    colorBar.setVisibility(View.GONE);
                    typefacePicker.setVisibility(View.VISIBLE);
                    functionPanel.findButton(v.getId()).setImgRes(R.drawable.editing_function_text_typeface_pressed);
                    functionPanel.findButton(R.id.function_text_color).setImgRes(R.drawable.editing_function_text_color);

                } else if (id == R.id.function_image) {
                    // Image and layer modes open with nothing selected.
                    editMode = 3;
                    selectedIndex = -1;
                    refreshMode();

                } else if (id == R.id.function_draw_line) {
                    editMode = 4;
                    selectedIndex = -1;
                    refreshMode();

                } else if (id == R.id.function_draw_line_paint) {
                    // Paint brings back the color controls and hides the eraser mask.
                    controlLayout.setVisibility(View.VISIBLE);
                    colorBarPreview.setVisibility(View.VISIBLE);
                    colorBar.setVisibility(View.VISIBLE);
                    maskImage.setVisibility(View.GONE);
                    functionPanel.findButton(v.getId()).setImgRes(R.drawable.editing_function_draw_line_paint_pressed);
                    functionPanel.findButton(R.id.function_draw_line_eraser).setImgRes(R.drawable.editing_function_draw_line_eraser);
                    functionPanel.findButton(R.id.function_draw_line_clear).setImgRes(R.drawable.editing_function_draw_line_clear);
                    // Paint resumes drawing on the layer. Eraser switches to erasing and shows the mask.
                    // Clear asks before wiping.
                    selectedDraw.startDrawing();

                } else if (id == R.id.function_draw_line_eraser) {
                    // The eraser uncovers the mask view, whose empty listener absorbs taps on it.
                    maskImage.setVisibility(View.VISIBLE);
                    functionPanel.findButton(R.id.function_draw_line_paint).setImgRes(R.drawable.editing_function_draw_line_paint);
                    functionPanel.findButton(v.getId()).setImgRes(R.drawable.editing_function_draw_line_eraser_pressed);
                    functionPanel.findButton(R.id.function_draw_line_clear).setImgRes(R.drawable.editing_function_draw_line_clear);
                    selectedDraw.startErasing();

                } else if (id == R.id.function_draw_line_clear) {
                    // Clear is shown pressed until the dialog answers. Either answer returns to
                    // paint.
                    functionPanel.findButton(R.id.function_draw_line_paint).setImgRes(R.drawable.editing_function_draw_line_paint);
                    functionPanel.findButton(R.id.function_draw_line_eraser).setImgRes(R.drawable.editing_function_draw_line_eraser);
                    functionPanel.findButton(v.getId()).setImgRes(R.drawable.editing_function_draw_line_clear_pressed);
                    showClearDrawingDialog();

                } else if (id == R.id.function_music) {
                    // Music mode opens on the first track when any exist, otherwise with -1.
                    editMode = 6;
                    if (!musicItems.isEmpty()) {
                        selectedIndex = 0;
                    } else {
                        selectedIndex = -1;
                    }
                    refreshMode();
                }
            }
        });
    }

    // Drops overlays starting after the total clip length and shortens those ending after it.
    private void trimItemsToVideoLength() {
        // The project length is the sum of clip trim durations. An overlay starting exactly at
        // that length is kept, because the test is strict.
        int duration = 0;

        for (int i = 0; i < clips.size(); i++) {
            duration += clips.get(i).getTrimDuration();
        }

        for (int i = 0; i < allItems.size(); i++) {
            if (allItems.get(i) instanceof TextItem) {
                if (allItems.get(i).getStartTime() > duration) {
                    textItems.remove(allItems.get(i));
                    allItems.remove(allItems.get(i));
                    // Stepping the index back after a removal keeps the loop on the element that
                    // moved into the freed slot.
                    i--;
                } else if (allItems.get(i).getEndTime() > duration) {
                    allItems.get(i).setEndTime(duration);
                }
            } else if (allItems.get(i) instanceof ImageItem) {
                if (allItems.get(i).getStartTime() > duration) {
                    imageItems.remove(allItems.get(i));
                    allItems.remove(allItems.get(i));
                    i--;
                } else if (allItems.get(i).getEndTime() > duration) {
                    allItems.get(i).setEndTime(duration);
                }
            } else if (allItems.get(i) instanceof DrawLayer) {
                if (allItems.get(i).getStartTime() > duration) {
                    drawItems.remove(allItems.get(i));
                    allItems.remove(allItems.get(i));
                    i--;
                } else if (allItems.get(i).getEndTime() > duration) {
                    allItems.get(i).setEndTime(duration);
                }
            }
        }
    }

    /**
     * Preview has no cancel button and uses save as its confirm. All six item modes share the
     * cancel and determine buttons and differ only in title. Modes 4 and 5 use the same title.
     */
    private void updateActionBar() {

        switch (editMode) {
            case 0:
                setupActionBar(getString(R.string.fn_action_bar_preview_title),
                        R.drawable.editing_btn_actionbar_back,
                        0, R.drawable.editing_btn_actionbar_save,
                        null, getString(R.string.fn_action_bar_save));
                break;
            case 1:
                setupActionBar(getString(R.string.fn_action_bar_editing_title),
                        R.drawable.editing_btn_actionbar_back,
                        R.drawable.editing_btn_actionbar_cancel, R.drawable.editing_btn_actionbar_determine,
                        getString(R.string.fn_action_bar_cancel), getString(R.string.fn_action_bar_success));
                break;
            case 2:
                setupActionBar(getString(R.string.fn_action_bar_text_title),
                        R.drawable.editing_btn_actionbar_back,
                        R.drawable.editing_btn_actionbar_cancel, R.drawable.editing_btn_actionbar_determine,
                        getString(R.string.fn_action_bar_cancel), getString(R.string.fn_action_bar_success));
                break;
            case 3:
                setupActionBar(getString(R.string.fn_action_bar_image_title),
                        R.drawable.editing_btn_actionbar_back,
                        R.drawable.editing_btn_actionbar_cancel, R.drawable.editing_btn_actionbar_determine,
                        getString(R.string.fn_action_bar_cancel), getString(R.string.fn_action_bar_success));
                break;
            case 4:
                setupActionBar(getString(R.string.fn_action_bar_draw_line_title),
                        R.drawable.editing_btn_actionbar_back,
                        R.drawable.editing_btn_actionbar_cancel, R.drawable.editing_btn_actionbar_determine,
                        getString(R.string.fn_action_bar_cancel), getString(R.string.fn_action_bar_success));
                break;
            case 5:
                setupActionBar(getString(R.string.fn_action_bar_draw_line_title),
                        R.drawable.editing_btn_actionbar_back,
                        R.drawable.editing_btn_actionbar_cancel, R.drawable.editing_btn_actionbar_determine,
                        getString(R.string.fn_action_bar_cancel), getString(R.string.fn_action_bar_success));
                break;
            case 6:
                setupActionBar(getString(R.string.fn_action_bar_music_title),
                        R.drawable.editing_btn_actionbar_back,
                        R.drawable.editing_btn_actionbar_cancel, R.drawable.editing_btn_actionbar_determine,
                        getString(R.string.fn_action_bar_cancel), getString(R.string.fn_action_bar_success));
                break;
            default:
                break;
        }
    }

    /**
     * Both answers return to the paint tool and hide the mask. Clear wipes the layer's drawing
     * first.
     */
    private void showClearDrawingDialog() {
        DialogBuilder db = new DialogBuilder(getActivity());
        db.setTitle(getString(R.string.fn_dialog_draw_line_clear_title));
        db.setMessage(getString(R.string.fn_dialog_draw_line_clear_message));
        db.setPositiveButton(getString(R.string.fn_dialog_draw_line_clear_btn_clear), new DialogBuilder.ButtonClickListener() {
            @Override
            public void onClick(DialogBuilder db, int index) {
                selectedDraw.clearDrawing();
                functionPanel.findButton(R.id.function_draw_line_paint).setImgRes(R.drawable.editing_function_draw_line_paint_pressed);
                functionPanel.findButton(R.id.function_draw_line_eraser).setImgRes(R.drawable.editing_function_draw_line_eraser);
                functionPanel.findButton(R.id.function_draw_line_clear).setImgRes(R.drawable.editing_function_draw_line_clear);
                maskImage.setVisibility(View.GONE);
                selectedDraw.startDrawing();
            }
        }, true);
        db.setNegativeButton(getString(R.string.fn_dialog_draw_line_clear_btn_cancel), new DialogBuilder.ButtonClickListener() {
            @Override
            public void onClick(DialogBuilder db, int index) {
                functionPanel.findButton(R.id.function_draw_line_paint).setImgRes(R.drawable.editing_function_draw_line_paint_pressed);
                functionPanel.findButton(R.id.function_draw_line_eraser).setImgRes(R.drawable.editing_function_draw_line_eraser);
                functionPanel.findButton(R.id.function_draw_line_clear).setImgRes(R.drawable.editing_function_draw_line_clear);
                maskImage.setVisibility(View.GONE);
                selectedDraw.startDrawing();
            }
        }, true);
        db.show();
    }

    /**
     * The dialog cannot be dismissed by tapping outside it. OK marks saving and exports allItems
     * at the last reported video size on a new thread. Progress and the result arrive through the
     * listener callbacks and the handler, not through this thread.
     */
    private void showSaveDialog() {
        DialogBuilder db = new DialogBuilder(getActivity());
        db.setTitle(getString(R.string.fn_dialog_save_title));
        db.setMessage(getString(R.string.fn_dialog_save_message));
        db.setDismissible(false);

        db.setPositiveButton(getString(R.string.fn_dialog_save_btn_ok), new DialogBuilder.ButtonClickListener() {
            @Override
            public void onClick(DialogBuilder db, int index) {

                saving = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The returned path is kept for the share dialog that opens after code 3.
                        savedPath = editor.exportVideo(allItems, MyApplication.outputDir, MyApplication.videoWidth, MyApplication.videoHeight);
                    }
                }).start();
            }
        }, true);
        db.setNegativeButton(getString(R.string.fn_dialog_save_btn_cancel), null, true);
        db.show();
    }

    /**
     * Offered after a successful export. Share passes savedPath to the file manager, and the other
     * button only closes the dialog.
     */
    private void showShareDialog() {
        DialogBuilder db = new DialogBuilder(getActivity());
        db.setTitle(getString(R.string.fn_dialog_share_title));
        db.setMessage(getString(R.string.fn_dialog_share_message));
        db.setDismissible(false);

        db.setPositiveButton(getString(R.string.fn_dialog_share_btn_share), new DialogBuilder.ButtonClickListener() {
            @Override
            public void onClick(DialogBuilder db, int index) {
                openFile(getActivity(), savedPath);
            }
        }, true);
        db.setNegativeButton(getString(R.string.fn_dialog_share_btn_ok), null, true);
        db.show();
    }

    /**
     * Shown when deleting would leave no clips.
     */
    private void showDeleteVideoWarning() {
        DialogBuilder db = new DialogBuilder(getActivity());
        db.setTitle(R.string.fn_dialog_delete_video_warning_title);
        db.setMessage(R.string.fn_dialog_delete_video_warning_message);
        db.setNeutralButton(getString(R.string.fn_dialog_delete_video_warning_btn_ok), null, true);
        db.show();
    }

    /**
     * Non-dismissible single-button notice. The handler uses it to report a failed export.
     */
    private void showMessageDialog(String title, String message) {
        DialogBuilder db = new DialogBuilder(getActivity());
        db.setTitle(title);
        db.setMessage(message);
        db.setDismissible(false);
        db.setNeutralButton(getString(R.string.fn_dialog_save_btn_ok), null, true);
        db.show();
    }

    /**
     * In add mode the field starts empty and OK creates a new text. In change mode the field shows
     * the given text and OK updates only the pending content and the overlay on screen.
     */
    private void showTextDialog(String text, final boolean isAdd) {
        DialogBuilder db = new DialogBuilder(getActivity());
        db.setTitle(isAdd ? getString(R.string.fn_dialog_text_add_title) : getString(R.string.fn_dialog_text_change_title));
        db.setDismissible(false);
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_editing_text, null);

        final EditText editText = (EditText) v.findViewById(R.id.ed_text);
        editText.setText(isAdd ? null : text);

        db.setView(v);
        db.setPositiveButton(getString(R.string.fn_dialog_text_add_change_btn_ok), new DialogBuilder.ButtonClickListener() {
            @Override
            public void onClick(DialogBuilder db, int index) {
                if (isAdd) {
                    // Blank or whitespace-only input becomes the default string. Other input is
                    // kept untrimmed.
                    String newStr = "".equals(editText.getText().toString().trim()) ? getString(R.string.fn_dialog_text_default) : editText.getText().toString();
                    // TextItem takes the size in sp, the unit the dimen is written in (not in pixels).
                    TypedValue size = new TypedValue();
                    getContext().getResources().getValue(R.dimen.editing_add_text, size, true);
                    // complexToFloat returns the number in the dimen's own unit. Example: a dimen
                    // written as 20sp gives textSize 20.
                    int textSize = (int) TypedValue.complexToFloat(size.data);
                    // The new text spans the whole project and starts yellow in monospace at 200,
                    // 200.
                    TextItem newTextItem = new TextItem(newStr, 0, (int) totalDuration, textSize, Color.YELLOW, Typeface.MONOSPACE, 200, 200);
                    textItems.add(newTextItem);
                    allItems.add(newTextItem);
                    drawView.loadText(newTextItem);
                    // The new text becomes the selection, and refreshMode rebuilds mode 2 around
                    // it. The tool row is shown afterwards because showTextPanel hides it.
                    selectedIndex = textItems.size() - 1;
                    refreshMode();
                    textLayout.setVisibility(View.VISIBLE);
                } else {
                    // Stored only in the pending field. The text item keeps its old content until
                    // confirm.
                    textContent = editText.getText().toString();
                    drawView.setText(textContent);
                }
            }
        }, true);
        db.setNegativeButton(getString(R.string.fn_dialog_text_add_change_btn_cancel), null, true);
        db.show();
    }

    /**
     * Back from any item mode returns to preview, whose rebuild drops pending edits. From preview
     * it asks whether to give up the project.
     */
    @Override
    public void onBackPressed() {
        if (editMode != 0) {
            editMode = 0;
            refreshMode();
        } else {
            showGiveUpDialog();
        }
    }

    /**
     * The editor may call these from the export thread. Posting codes to the main-looper handler
     * moves the UI work to the main thread.
     */
    @Override
    public void prepareWork() {
        uiHandler.sendEmptyMessage(0);
    }

    @Override
    public void abortWork() {
        uiHandler.sendEmptyMessage(2);
    }

    @Override
    public void finishWork() {
        uiHandler.sendEmptyMessage(3);
    }

    /**
     * Code 0 shows progress from 0, code 1 updates it from saveProgress, code 2 reports failure,
     * and code 3 opens the share dialog. Both 2 and 3 clear the saving flag and hide the progress
     * view.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 0:
                    saving = true;
                    progressView.setProgress(0);
                    progressView.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    progressView.setProgress((int) saveProgress);
                    break;
                case 2:
                    saving = false;
                    progressView.setVisibility(View.GONE);
                    showMessageDialog(getString(R.string.dialog_title), "Editing Fail");
                    break;
                case 3:
                    saving = false;
                    progressView.setVisibility(View.GONE);
                    showShareDialog();
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * Confirming clears every static list before leaving. Because the lists are static, a later
     * editing session would otherwise start with this project's items.
     */
    private void showGiveUpDialog() {
        DialogBuilder db = new DialogBuilder(getActivity());
        db.setTitle(getString(R.string.fn_dialog_give_up_operation_title));
        db.setMessage(getString(R.string.fn_dialog_give_up_operation_message));
        db.setDismissible(false);
        db.setPositiveButton(getString(R.string.fn_dialog_give_up_operation_btn_ok), new DialogBuilder.ButtonClickListener() {
            @Override
            public void onClick(DialogBuilder db, int index) {
                clips.clear();
                textItems.clear();
                imageItems.clear();
                drawItems.clear();
                musicItems.clear();
                allItems.clear();

                FolderListFragment.launch(getContext(), false, false);
            }
        }, true);
        db.setNegativeButton(getString(R.string.fn_dialog_give_up_operation_btn_cancel), null, true);
        db.show();
    }

    /**
     * Wraps the exported file for FileManager's share action.
     */
    private void openFile(Activity activity, String savedPath) {
        CameraSettings camSetting = new CameraSettings(new File(savedPath));
        FileManager.getInstance().share(activity, camSetting);
    }

    /**
     * Runs before onCreateView, so the editor and the adapters over the static lists exist by the
     * time initViews and setListeners use them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        screenScaler = new ScreenScaler(getActivity(), 1080, 1920, 0);

        editor = new FNEditor();
        editor.setListener(this);

        clipAdapter = new ClipListAdapter(getActivity(), clips);
        textAdapter = new TextListAdapter(getActivity(), textItems);
        imageAdapter = new ImageListAdapter(getActivity(), imageItems);
        drawAdapter = new DrawListAdapter(getActivity(), drawItems);
        musicAdapter = new MusicListAdapter(getActivity(), musicItems);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_editing, container, false);
        // The layout is scaled before its views are looked up and configured.
        screenScaler.scale(v);

        initViews(v);

        return v;
    }

    /**
     * Pausing the player when the fragment pauses stops playback while the screen is not in front.
     */
    @Override
    public void onPause() {
        super.onPause();
        videoView.pauseAll();
    }

    /**
     * The grid drops its adapter before the view hierarchy is destroyed. The adapters survive in
     * the fragment for a later onCreateView.
     */
    @Override
    public void onDestroyView() {
        headerGrid.setAdapter(null);
        super.onDestroyView();
    }
}
