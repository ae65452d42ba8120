/*
 * Supplies the shared tile grid with text overlays. Every tile shows the edit icon, because
 * thumbnailOf always returns null, and the caption is the overlay's text itself.
 */
package com.zenlavik.fnmulticam.fragment.editing.adapter;

import android.app.Activity;
import android.graphics.Bitmap;

import java.util.ArrayList;

import editor.library_fneditor.TextItem;

/**
 * Tiles of the project's text overlays, captioned with their text.
 */
public class TextListAdapter extends EditingListAdapter<TextItem> {

    public TextListAdapter(Activity activity, ArrayList<TextItem> items) {
        super(activity, items);
    }

    @Override
    protected Bitmap thumbnailOf(TextItem item) {
        // The text itself is the caption; the tile has no picture.
        return null;
    }

    @Override
    protected String labelOf(TextItem item) {
        // Tile shows this on one line and cuts off long text with an ellipsis.
        return item.getText();
    }

    @Override
    protected int placeholderIcon() {
        return android.R.drawable.ic_menu_edit;
    }
}
