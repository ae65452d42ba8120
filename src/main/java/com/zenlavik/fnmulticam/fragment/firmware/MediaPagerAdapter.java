/*
 * Pager adapter that builds a page view for each MediaPage: a ListView of two-line rows with a
 * no-files message layered above it. Selection mode and the set of selected FileEntry objects live
 * in the adapter and are shared by all pages. Every change calls refreshPages, which makes each
 * live page recheck its empty message and rebind its rows. Row taps and long presses reach the
 * listeners with the page, position and FirmwareInfo. Selection calls act on the page the attached
 * pager shows, or on page 0 before setViewPager is called.
 */
package com.zenlavik.fnmulticam.fragment.firmware;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.widget.FNViewPager;
import com.zenlavik.update.firmware.model.FirmwareInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * The pages of the firmware screen: one list per MediaPage, a row per firmware with its name and
 * download address. While in selection mode a tap toggles the row before it is reported.
 */
public class MediaPagerAdapter extends PagerAdapter {

    public interface OnItemClickListener {
        void onItemClick(MediaPage page, int position, FirmwareInfo firmwareInfo);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(MediaPage page, int position, FirmwareInfo firmwareInfo);
    }

    private final Activity activity;
    private final ArrayList<MediaPage> pages;
    /**
     * Page views the pager currently holds, keyed by position. instantiateItem adds them and
     * destroyItem removes them, so refreshPages only touches live pages.
     */
    private final SparseArray<PageView> pageViews = new SparseArray<>();
    /**
     * Identity set: two entries with equal FirmwareInfo are still selected separately. A selection
     * lasts only while the same FileEntry objects stay in the pages.
     */
    private final Set<FileEntry> selected = Collections.newSetFromMap(new IdentityHashMap<FileEntry, Boolean>());
    private FNViewPager viewPager;
    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;
    private boolean selectionMode;

    public MediaPagerAdapter(Activity activity, ArrayList<MediaPage> pages) {
        this.activity = activity;
        this.pages = pages;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        itemLongClickListener = listener;
    }

    /**
     * The pager whose current page the selection refers to.
     */
    public void setViewPager(FNViewPager viewPager) {
        this.viewPager = viewPager;
    }

    /**
     * @param selectionMode false leaves selection mode and clears the selection
     * @param index         a row of the current page to toggle, or -1
     * @param firstTime     true starts from an empty selection
     */
    public void setSelectionMode(boolean selectionMode, int index, boolean firstTime) {
        this.selectionMode = selectionMode;
        // A fresh start or leaving the mode empties the selection before any toggle, so
        // setSelectionMode(true, 2, true) leaves only row 2 selected.
        if (!selectionMode || firstTime) {
            selected.clear();
        }
        if (selectionMode && index >= 0) {
            ArrayList<FileEntry> entries = currentPage().entries;
            // An index past the end of the page is ignored. remove returns false when the entry
            // was not selected, and only then is the entry added, so each call flips it.
            if (index < entries.size()) {
                FileEntry entry = entries.get(index);
                if (!selected.remove(entry)) {
                    selected.add(entry);
                }
            }
        }
        refreshPages();
    }

    /**
     * The FirmwareInfo of each selected row of the current page, in page order.
     */
    public ArrayList getSelectedFiles() {
        ArrayList<FirmwareInfo> files = new ArrayList<>();
        // Walking the page rather than the set gives page order and leaves out selected entries
        // that belong to other pages.
        for (FileEntry entry : currentPage().entries) {
            if (selected.contains(entry)) {
                files.add(entry.info);
            }
        }
        return files;
    }

    @Override
    public void notifyDataSetChanged() {
        // Live pages are rebound here because the default getItemPosition keeps existing page
        // views, so the pager's own notification would not refresh the lists inside them.
        refreshPages();
        super.notifyDataSetChanged();
    }

    private void refreshPages() {
        for (int i = 0; i < pageViews.size(); ++i) {
            pageViews.valueAt(i).update();
        }
    }

    private MediaPage currentPage() {
        int index = viewPager != null ? viewPager.getCurrentItem() : 0;
        // The pager index is clamped to the page range, so a stale index or a missing pager still
        // yields a page.
        return pages.get(Math.max(0, Math.min(index, pages.size() - 1)));
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page's key object is its PageView, and the PageView owns root.
        return object instanceof PageView && ((PageView) object).root == view;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        PageView pageView = new PageView(pages.get(position));
        container.addView(pageView.root);
        pageViews.put(position, pageView);
        return pageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(((PageView) object).root);
        // Drops the record only if it is still this PageView, so a newer view created at the same
        // position stays tracked.
        if (pageViews.get(position) == object) {
            pageViews.remove(position);
        }
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, activity.getResources().getDisplayMetrics());
    }

    private class PageView {
        final MediaPage page;
        final FrameLayout root;
        final TextView emptyText;
        final BaseAdapter rows;

        PageView(final MediaPage page) {
            this.page = page;
            root = new FrameLayout(activity);
            ListView list = new ListView(activity);
            // The row adapter reads page.entries directly, so it sees added rows once update calls
            // notifyDataSetChanged.
            rows = new BaseAdapter() {
                @Override
                public int getCount() {
                    return page.entries.size();
                }

                @Override
                public Object getItem(int position) {
                    return page.entries.get(position);
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    return rowView(page.entries.get(position), convertView);
                }
            };
            list.setAdapter(rows);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // In selection mode the tap first flips the row, using the tapped position in
                    // currentPage(), and is then still reported.
                    if (selectionMode) {
                        setSelectionMode(true, position, false);
                    }
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(page, position, page.entries.get(position).info);
                    }
                }
            });
            list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // Without a listener the long press is not consumed.
                    return itemLongClickListener != null
                            && itemLongClickListener.onItemLongClick(page, position, page.entries.get(position).info);
                }
            });
            root.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Added after the list, so it sits on top of it; update shows it only while the page
            // has no entries.
            emptyText = new TextView(activity);
            emptyText.setGravity(Gravity.CENTER);
            emptyText.setText(R.string.fn_msg_no_files);
            root.addView(emptyText, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            update();
        }

        void update() {
            emptyText.setVisibility(page.entries.isEmpty() ? View.VISIBLE : View.GONE);
            rows.notifyDataSetChanged();
        }
    }

    private View rowView(FileEntry entry, View convertView) {
        // A recycled row is always the LinearLayout built here, with the name TextView at child 0
        // and the grey single-line url at child 1.
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(dp(12), dp(8), dp(12), dp(8));
            row.addView(new TextView(activity));
            TextView url = new TextView(activity);
            url.setTextColor(Color.GRAY);
            url.setSingleLine(true);
            row.addView(url);
        }
        ((TextView) row.getChildAt(0)).setText(entry.info.name);
        ((TextView) row.getChildAt(1)).setText(entry.info.url);
        // The background is set on every bind, so a recycled row never keeps another entry's
        // highlight.
        row.setBackgroundColor(selectionMode && selected.contains(entry) ? Color.LTGRAY : Color.TRANSPARENT);
        return row;
    }
}
