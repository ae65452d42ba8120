/*
 * Gives the app's ListView two names for its child lookups, for rows that an adapter refreshes in
 * place.
 */
package com.zenlavik.fnmulticam.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * The app's list. Its rows on screen are reached by their place among the visible rows, so an
 * adapter can update a row without rebuilding the list.
 */
public class FNListView extends ListView {

    public FNListView(Context context) {
        super(context);
    }

    public FNListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** How many rows are on screen now. */
    public int getListChildCount() {
        // Counts only the inflated rows currently laid out, not the adapter's items.
        return getChildCount();
    }

    /** The index-th row on screen, counted from the first visible one. */
    public View getChildAtPosition(int index) {
        // An adapter position p maps to index p minus getFirstVisiblePosition(); an index outside
        // the rows on screen gives null.
        return getChildAt(index);
    }
}
