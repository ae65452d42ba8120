/*
 * Shows one file of a list full screen, with previous and next buttons below it. show copies the
 * list, makes sure the chosen file is in it and stores its index, and every page step or thumbnail
 * arrival runs showFile again. showFile plays a non-photo file that has a local copy in a
 * VideoView. Otherwise it shows the local photo, the saved thumbnail, or a placeholder icon while
 * asking the source camera for a thumbnail. Playback stops on every page change and when the view
 * is destroyed.
 */
package com.zenlavik.fnmulticam.fragment.preview;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.zenlavik.fnmulticam.camera.CameraBase;
import com.zenlavik.fnmulticam.fragment.BaseFragment;
import com.zenlavik.fnmulticam.fragment.FragmentSwitcher;
import com.zenlavik.fnmulticam.media.CameraSettings;

import java.io.File;
import java.util.ArrayList;

/**
 * Full-screen preview of a file, paging through the files of the folder page it was opened from:
 * a photo is shown, a video or sound is played with Android's media player. A camera file the
 * phone has no copy of yet shows its thumbnail, asked of the camera when there is none.
 */
public class PreviewFragment extends BaseFragment {

    /** The folder screen that opened the preview. */
    public interface Listener {
    }

    private ArrayList<CameraSettings> files;
    private int index;
    private CameraBase source;
    private Listener listener;
    private boolean editingMode;
    private ImageView image;
    private VideoView video;

    public static void show(CameraSettings file, ArrayList<CameraSettings> files, CameraBase source, Listener listener, boolean isPush, boolean editingMode) {
        PreviewFragment fragment = new PreviewFragment();
        // Copying leaves the caller's list unchanged when the chosen file is added.
        fragment.files = new ArrayList<CameraSettings>(files);
        // A file missing from the list is put first, so its index is 0 and next pages on into the
        // rest.
        if (!fragment.files.contains(file)) {
            fragment.files.add(0, file);
        }
        // Found by CameraSettings equality; with duplicates the first match is the one shown.
        fragment.index = fragment.files.indexOf(file);
        fragment.source = source;
        fragment.listener = listener;
        fragment.editingMode = editingMode;
        FragmentSwitcher.show(fragment, isPush);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActionBar().setCoverMode(false);
        getActionBar().hideButtons();
        getActionBar().setPopupListener(null, false);
        getActionBar().setLeftButton(0, null);
        getActionBar().showBackButton();
        getActionBar().show();
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        FrameLayout stage = new FrameLayout(getContext());
        image = new ImageView(getContext());
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        video = new VideoView(getContext());
        stage.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        stage.addView(video, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Zero height with weight 1 lets the stage take all the height the button bar leaves.
        root.addView(stage, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout bar = new LinearLayout(getContext());
        // Both page buttons share the bar equally; step -1 goes back and 1 goes forward.
        bar.addView(pageButton(android.R.drawable.ic_media_previous, -1), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(pageButton(android.R.drawable.ic_media_next, 1), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(bar);
        showFile();
        return root;
    }

    private ImageButton pageButton(int icon, final int step) {
        ImageButton button = new ImageButton(getContext());
        button.setImageResource(icon);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps past either end are ignored, e.g. next on the last of 5 files (index 4)
                // would give 5, so nothing happens.
                if (index + step >= 0 && index + step < files.size()) {
                    index += step;
                    showFile();
                }
            }
        });
        return button;
    }

    private void showFile() {
        CameraSettings file = files.get(index);
        // The subtitle is the 1-based position, e.g. index 2 of 7 files reads 3/7.
        getActionBar().setTitle(file.name, (index + 1) + "/" + files.size());
        // Stopping first ends any playback from the previous page before the new file is shown.
        video.stopPlayback();
        File local = file.getFile();
        // Only a local copy can be played, so a video without one falls through to its thumbnail.
        if (local.exists() && file.type != CameraSettings.MediaType.TYPE_PHOTO) {
            image.setVisibility(View.GONE);
            video.setVisibility(View.VISIBLE);
            video.setVideoPath(local.getAbsolutePath());
            video.start();
            return;
        }
        video.setVisibility(View.GONE);
        image.setVisibility(View.VISIBLE);
        // The full local picture is preferred over the thumbnail file.
        File picture = local.exists() ? local : file.getThumbFile();
        if (picture.exists()) {
            image.setImageBitmap(BitmapFactory.decodeFile(picture.getAbsolutePath()));
        } else {
            // The placeholder stays until the thumbnail arrives, and onMapFileChanged then redraws
            // the page.
            image.setImageResource(file.type == CameraSettings.MediaType.TYPE_PHOTO ? android.R.drawable.ic_menu_gallery : android.R.drawable.ic_media_play);
            if (source != null) {
                // Without a source camera nothing is asked for and the placeholder stays.
                source.fetchThumbnail(file, true, 0);
            }
        }
    }

    /** The thumbnail of the file shown has come. */
    @Override
    public void onMapFileChanged(CameraSettings file) {
        // Ignores calls that come before the view exists, because showFile needs image and video,
        // and ignores files other than the one on screen.
        if (image != null && file.equals(files.get(index))) {
            showFile();
        }
    }

    @Override
    public void onDestroyView() {
        // Stops playback before the views are torn down.
        video.stopPlayback();
        super.onDestroyView();
    }
}
