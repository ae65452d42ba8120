package com.zenlavik.fnmulticam.widget;

import android.widget.BaseAdapter;

/**
 * A list adapter whose rows are either section headers or items.
 */
public abstract class BaseListAdapter extends BaseAdapter {

    /** True when the row at position is a section header. */
    public abstract boolean isHeader(int position);
}
