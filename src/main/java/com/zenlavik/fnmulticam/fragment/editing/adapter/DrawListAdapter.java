/*
 * Supplies the shared tile grid with draw layers: each tile shows the layer's bitmap, and its
 * caption is the span from start to end time. A layer without a bitmap shows the edit icon instead
 * of the default gallery icon.
 */
package com.zenlavik.fnmulticam.fragment.editing.adapter;

import android.app.Activity;
import android.graphics.Bitmap;

import java.util.ArrayList;

import editor.library_fneditor.DrawLayer;

/**
 * Tiles of the project's draw layers: the drawing and how long it shows.
 */
public class DrawListAdapter extends EditingListAdapter<DrawLayer> {

    public DrawListAdapter(Activity activity, ArrayList<DrawLayer> items) {
        super(activity, items);
    }

    @Override
    protected Bitmap thumbnailOf(DrawLayer item) {
        return item.toBitmap();
    }

    @Override
    protected String labelOf(DrawLayer item) {
        // Both times are in milliseconds, so a layer from 2000 to 5500 passes 3500 to
        // formatDuration.
        return formatDuration(item.getEndTime() - item.getStartTime());
    }

    @Override
    protected int placeholderIcon() {
        return android.R.drawable.ic_menu_edit;
    }
}
