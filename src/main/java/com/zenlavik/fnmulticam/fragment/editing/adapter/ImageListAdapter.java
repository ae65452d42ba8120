/*
 * Supplies the shared tile grid with image overlays: each tile shows the item's bitmap, or the
 * default gallery icon when toBitmap throws a NullPointerException. The caption is how long the
 * image shows.
 */
package com.zenlavik.fnmulticam.fragment.editing.adapter;

import android.app.Activity;
import android.graphics.Bitmap;

import java.util.ArrayList;

import editor.library_fneditor.ImageItem;

/**
 * Tiles of the project's image overlays: the image and how long it shows.
 */
public class ImageListAdapter extends EditingListAdapter<ImageItem> {

    public ImageListAdapter(Activity activity, ArrayList<ImageItem> items) {
        super(activity, items);
    }

    @Override
    protected Bitmap thumbnailOf(ImageItem item) {
        try {
            return item.toBitmap();
        } catch (NullPointerException e) {
            // Before FNDrawView has loaded the item it has no view to render.
            return null;
        }
    }

    @Override
    protected String labelOf(ImageItem item) {
        // The span is end minus start in milliseconds; for example 1000 to 4000 gives 3000.
        return formatDuration(item.getEndTime() - item.getStartTime());
    }
}
