/*
 * Supplies the shared tile grid with video clips: each tile shows the clip's own bitmap from
 * toBitmap, and its caption is the trimmed duration passed through formatDuration. Layout,
 * selection and clicks all come from EditingListAdapter.
 */
package com.zenlavik.fnmulticam.fragment.editing.adapter;

import android.app.Activity;
import android.graphics.Bitmap;

import java.util.ArrayList;

import editor.library_fneditor.VideoItem;

/**
 * Tiles of the project's video clips: thumbnail and trimmed length.
 */
public class ClipListAdapter extends EditingListAdapter<VideoItem> {

    public ClipListAdapter(Activity activity, ArrayList<VideoItem> items) {
        super(activity, items);
    }

    @Override
    protected Bitmap thumbnailOf(VideoItem item) {
        return item.toBitmap();
    }

    @Override
    protected String labelOf(VideoItem item) {
        return formatDuration(item.getTrimDuration());
    }
}
