/*
 * Builds one page view per FolderPage and binds its rows. The state the rows show is kept in the
 * adapter: the selection, new files, transfer progress and the loaded flag. Each setter changes
 * that state and calls refreshPages, which makes every live page switch between list and grid if
 * needed, recheck its empty message and rebind its rows. Thumbnails come from an in-memory cache,
 * or are decoded on one worker thread and applied on the UI thread if the row still wants them.
 * Selection calls act on the page shown by the attached pager, or on page 0 before attachPager is
 * called.
 */
package com.zenlavik.fnmulticam.fragment.folder;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.text.format.Formatter;
import android.util.LruCache;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlavik.discovery.MediaFile;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.camera.CameraBase;
import com.zenlavik.fnmulticam.media.CameraSettings;
import com.zenlavik.fnmulticam.widget.FNViewPager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The pages of the folder screen: one list (or grid) per FolderPage, in the pager FolderFragment
 * attaches. Rows are day headers, folders, files and extension rows.
 * <p>
 * Selection: FolderFragment never toggles a row itself. While selecting, a tap on a file row
 * toggles it here and is then reported through OnItemClickListener. The selection holds files, and
 * getSelectedItems/isAllSelected look at the page the pager shows.
 * <p>
 * A camera file without a thumbnail asks the source camera for one once; FolderFragment redraws
 * the pages when it comes. editingMode is not read: picking files for the editor is ordinary
 * selection.
 */
public class FolderAdapter extends PagerAdapter {

    public interface OnItemClickListener {
        void onItemClick(FolderPage page, FolderItem item, int position, CameraSettings file);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(FolderPage page, int position, CameraSettings file);
    }

    /**
     * Thumbnail edge in dp, converted with dp(); it sets both the ImageView size and the decode
     * target.
     */
    private static final int THUMB_SIZE_DP = 72;

    private final Activity activity;
    private final FolderFragment.FolderType folderType;
    private final ArrayList<FolderPage> pages;
    private FolderFragment.ViewMode viewMode;

    private FNViewPager pager;
    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;

    private boolean selecting;
    private boolean loaded;
    /**
     * The file sets are identity-based, so they match the exact CameraSettings objects held by the
     * pages, not equal copies.
     */
    private final Set<CameraSettings> selectedFiles = Collections.newSetFromMap(new IdentityHashMap<CameraSettings, Boolean>());
    private final Set<CameraSettings> newFiles = Collections.newSetFromMap(new IdentityHashMap<CameraSettings, Boolean>());
    /** Transfer state per file while it is queued or downloading: {current, total}. */
    private final Map<CameraSettings, long[]> progress = new IdentityHashMap<>();

    /** The views of the pages the pager holds now, by page index. */
    private final SparseArray<PageView> pageViews = new SparseArray<>();

    /**
     * An LruCache without sizeOf counts entries, so at most 64 thumbnails, keyed by image path,
     * stay in memory.
     */
    private final LruCache<String, Bitmap> thumbCache = new LruCache<>(64);
    /**
     * Paths queued or decoding right now. The map is shared with the UI callbacks under its own
     * lock, so a path is queued only once even when several rows show it.
     */
    private final HashMap<String, Boolean> thumbLoading = new HashMap<>();
    /**
     * Created when first needed and dropped by stopLoading; the next thumbnail after that creates
     * a new one.
     */
    private ExecutorService thumbLoader;
    private final CameraBase source;
    /** Camera files whose thumbnail was asked of the source. */
    private final Set<CameraSettings> thumbAsked = Collections.newSetFromMap(new IdentityHashMap<CameraSettings, Boolean>());

    public FolderAdapter(Activity activity, FolderFragment.FolderType folderType, FolderFragment.ViewMode viewMode,
                         ArrayList<FolderPage> pages, CameraBase source, boolean editingMode) {
        this.activity = activity;
        this.folderType = folderType;
        this.viewMode = viewMode;
        this.pages = pages;
        this.source = source;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        itemLongClickListener = listener;
    }

    /**
     * The pager whose current page selection and select-all refer to.
     */
    public void attachPager(FNViewPager pager) {
        this.pager = pager;
    }

    /**
     * List rows or grid cells; the map mode is FolderFragment's and leaves the pages as they are.
     */
    public void setViewMode(FolderFragment.ViewMode viewMode) {
        // MODE_MAP changes nothing here, so the pages keep the last list or grid mode. A real
        // change rebuilds the list views through notifyDataSetChanged.
        if (viewMode == FolderFragment.ViewMode.MODE_MAP || viewMode == this.viewMode) {
            return;
        }
        this.viewMode = viewMode;
        notifyDataSetChanged();
    }

    /**
     * @param selecting false ends selection and clears it
     * @param position  a row of the current page to select (toggle flips it instead), or -1
     * @param toggle    with position -1: true selects every file of the current page, false
     *                  clears the selection
     */
    public void setSelecting(boolean selecting, int position, boolean toggle) {
        this.selecting = selecting;
        if (!selecting) {
            selectedFiles.clear();
        } else if (position >= 0) {
            ArrayList<FolderItem> items = currentPage().items;
            if (position < items.size() && isSelectable(items.get(position))) {
                CameraSettings file = items.get(position).file;
                if (toggle && selectedFiles.contains(file)) {
                    selectedFiles.remove(file);
                } else {
                    selectedFiles.add(file);
                }
            }
        } else if (toggle) {
            for (FolderItem item : currentPage().items) {
                if (isSelectable(item)) {
                    selectedFiles.add(item.file);
                }
            }
        } else {
            selectedFiles.clear();
        }
        refreshPages();
    }

    /**
     * The selected rows of the current page, in page order.
     */
    public ArrayList<FolderItem> getSelectedItems() {
        ArrayList<FolderItem> selected = new ArrayList<>();
        for (FolderItem item : currentPage().items) {
            if (!item.isHeader && selectedFiles.contains(item.file)) {
                selected.add(item);
            }
        }
        return selected;
    }

    /**
     * True when the current page has files and every one of them is selected.
     */
    public boolean isAllSelected() {
        // Headers and folders are not counted, so an empty page or a page of only folders returns
        // false.
        int files = 0;
        for (FolderItem item : currentPage().items) {
            if (isSelectable(item)) {
                ++files;
                if (!selectedFiles.contains(item.file)) {
                    return false;
                }
            }
        }
        return files > 0;
    }

    /**
     * Drops the thumbnails still waiting to load; rows shown later queue theirs again.
     */
    public void stopLoading() {
        if (thumbLoader != null) {
            // shutdownNow drops the queued decodes and interrupts the running one. A decode that
            // still finishes posts its result as usual.
            thumbLoader.shutdownNow();
            thumbLoader = null;
        }
        synchronized (thumbLoading) {
            // Clearing the in-flight paths lets bind queue those thumbnails again instead of
            // waiting for results that will not come.
            thumbLoading.clear();
        }
    }

    /**
     * Files marked "new" in their rows.
     */
    public void setNewFiles(ArrayList<CameraSettings> files) {
        // Replaces the whole set; null just clears it.
        newFiles.clear();
        if (files != null) {
            newFiles.addAll(files);
        }
        refreshPages();
    }

    /**
     * Set once the folder's listing has arrived (even a failed one), so an empty page then says
     * "no files" instead of nothing.
     */
    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
        refreshPages();
    }

    /**
     * A file that appeared while the screen is open (a new recording, a queued download): shown
     * at the end of the all page and of its type's page, under a header for its day. A file the
     * pages already hold is only redrawn.
     */
    public void addFile(CameraSettings file) {
        // Folders and files already on page 0 are not added; the pages are refreshed in every
        // case.
        if (!pages.isEmpty() && !pages.get(0).files.contains(file) && file.type != CameraSettings.MediaType.TYPE_FOLDER) {
            String day = new SimpleDateFormat("yyyy-MM-dd").format(file.date);
            appendFile(pages.get(0), file, day);
            // Page order assumed here: 1 for videos, 2 for photos, and 3 for music only when a
            // fourth page exists. A photo with three pages goes to page 2. Music with three pages
            // gets -1 and appears only on page 0.
            int typePage = file.type == CameraSettings.MediaType.TYPE_VIDEO ? 1
                    : file.type == CameraSettings.MediaType.TYPE_PHOTO ? 2
                    : file.type == CameraSettings.MediaType.TYPE_MUSIC && pages.size() > 3 ? 3 : -1;
            if (typePage > 0 && typePage < pages.size()) {
                appendFile(pages.get(typePage), file, day);
            }
        }
        refreshPages();
    }

    private void appendFile(FolderPage page, CameraSettings file, String day) {
        String lastDay = null;
        // Searches backwards for the newest day header, skipping extension rows.
        for (int i = page.items.size() - 1; i >= 0 && lastDay == null; --i) {
            FolderItem item = page.items.get(i);
            if (item.isHeader && !item.isExtension) {
                lastDay = item.title;
            }
        }
        // A header is added only when the last day header differs. A file from an earlier day that
        // arrives after a later one therefore gets a second header for that earlier day.
        if (!day.equals(lastDay)) {
            page.items.add(new FolderItem(day));
        }
        page.items.add(new FolderItem(file));
        page.files.add(file);
    }

    /**
     * Transfer progress of one file; the row shows the percentage until the transfer ends.
     */
    public void updateFileProgress(final CameraSettings file, final long current, final long total, final MediaFile status) {
        // Posted to the UI thread, so callers may report from any thread while the progress map is
        // only touched on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any other status ends the transfer and removes the entry, so the row returns to
                // its normal info.
                if (status == MediaFile.DOWNLOADING || status == MediaFile.UPLOADING) {
                    progress.put(file, new long[]{current, total});
                } else {
                    progress.remove(file);
                }
                refreshPages();
            }
        });
    }

    @Override
    public void notifyDataSetChanged() {
        refreshPages();
        // Live pages are rebound here because the default getItemPosition keeps existing page
        // views, so the pager's own notification alone would not refresh their lists.
        super.notifyDataSetChanged();
    }

    private void refreshPages() {
        for (int i = 0; i < pageViews.size(); ++i) {
            pageViews.valueAt(i).update();
        }
    }

    private FolderPage currentPage() {
        int index = pager != null ? pager.getCurrentItem() : 0;
        // Clamped to the page range, so a stale index or a missing pager still yields a page.
        return pages.get(Math.max(0, Math.min(index, pages.size() - 1)));
    }

    private static boolean isSelectable(FolderItem item) {
        // Only file rows count; headers and folders are never selected.
        return !item.isHeader && item.file != null && item.file.type != CameraSettings.MediaType.TYPE_FOLDER;
    }

    // PagerAdapter

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return object instanceof PageView && ((PageView) object).root == view;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        PageView pageView = new PageView(position);
        container.addView(pageView.root);
        pageViews.put(position, pageView);
        return pageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(((PageView) object).root);
        // Forgets the record only if it is still this PageView, so a view created again at the
        // same position stays tracked.
        if (pageViews.get(position) == object) {
            pageViews.remove(position);
        }
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, activity.getResources().getDisplayMetrics());
    }

    /**
     * The view of one page: a list or a grid over the page's rows, and a message when empty.
     */
    private class PageView {
        final int index;
        final FolderPage page;
        final FrameLayout root;
        final TextView emptyText;
        final RowAdapter rowAdapter;
        AbsListView listView;
        FolderFragment.ViewMode shownMode;

        PageView(int index) {
            this.index = index;
            this.page = pages.get(index);
            root = new FrameLayout(activity);
            emptyText = new TextView(activity);
            emptyText.setGravity(Gravity.CENTER);
            emptyText.setText(R.string.fn_msg_no_files);
            root.addView(emptyText, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            rowAdapter = new RowAdapter(page);
            update();
        }

        void update() {
            // Any mode other than grid, including map, shows the list.
            FolderFragment.ViewMode mode = viewMode == FolderFragment.ViewMode.MODE_GRID ? viewMode : FolderFragment.ViewMode.MODE_LIST;
            // The view is built on the first update and rebuilt when the mode changes. A new
            // AbsListView has no recycled rows, so RowHolder.build runs again with the orientation
            // of the current mode.
            if (listView == null || shownMode != mode) {
                if (listView != null) {
                    root.removeView(listView);
                }
                listView = mode == FolderFragment.ViewMode.MODE_GRID ? newGrid() : new ListView(activity);
                shownMode = mode;
                listView.setAdapter(rowAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        FolderItem item = page.items.get(position);
                        // Selectable files are flipped first; every tap, headers and folders
                        // included, is then reported.
                        if (selecting && isSelectable(item)) {
                            setSelecting(true, position, true);
                        }
                        if (itemClickListener != null) {
                            itemClickListener.onItemClick(page, item, position, item.file);
                        }
                    }
                });
                listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        return itemLongClickListener != null
                                && itemLongClickListener.onItemLongClick(page, position, page.items.get(position).file);
                    }
                });
                // Index 0 keeps the list under emptyText, which was added first.
                root.addView(listView, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            // The no-files message waits for setLoaded(true), so a page that is still loading
            // shows nothing.
            emptyText.setVisibility(loaded && page.items.isEmpty() ? View.VISIBLE : View.GONE);
            rowAdapter.notifyDataSetChanged();
        }

        private GridView newGrid() {
            GridView grid = new GridView(activity);
            // Three stretched columns, where headers take a cell like any other row.
            grid.setNumColumns(3);
            grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            return grid;
        }
    }

    /**
     * The rows of one page. In the grid every row is a cell, headers included.
     */
    private class RowAdapter extends BaseAdapter {
        private final FolderPage page;

        RowAdapter(FolderPage page) {
            this.page = page;
        }

        @Override
        public int getCount() {
            return page.items.size();
        }

        @Override
        public Object getItem(int position) {
            return page.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RowHolder holder;
            // A new row builds its views and stores its holder as the tag; a recycled row gets its
            // holder back from the tag.
            if (convertView == null) {
                holder = new RowHolder();
                convertView = holder.build();
            } else {
                holder = (RowHolder) convertView.getTag();
            }
            holder.bind(page.items.get(position));
            return convertView;
        }
    }

    private class RowHolder {
        LinearLayout row;
        ImageView thumb;
        TextView title;
        TextView info;
        TextView badge;

        View build() {
            // The layout is fixed when the row is built. Grid cells stack thumbnail, texts and
            // badge vertically; list rows place them side by side, with the texts taking the spare
            // width.
            boolean grid = viewMode == FolderFragment.ViewMode.MODE_GRID;
            row = new LinearLayout(activity);
            row.setOrientation(grid ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            row.setGravity(grid ? Gravity.CENTER_HORIZONTAL : Gravity.CENTER_VERTICAL);
            row.setPadding(dp(8), dp(4), dp(8), dp(4));
            thumb = new ImageView(activity);
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            row.addView(thumb, new LinearLayout.LayoutParams(dp(THUMB_SIZE_DP), dp(THUMB_SIZE_DP)));
            LinearLayout texts = new LinearLayout(activity);
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.setPadding(grid ? 0 : dp(8), 0, 0, 0);
            title = new TextView(activity);
            title.setSingleLine(true);
            info = new TextView(activity);
            info.setSingleLine(true);
            info.setTextColor(Color.GRAY);
            texts.addView(title);
            texts.addView(info);
            row.addView(texts, new LinearLayout.LayoutParams(grid ? ViewGroup.LayoutParams.WRAP_CONTENT : 0, ViewGroup.LayoutParams.WRAP_CONTENT, grid ? 0 : 1));
            badge = new TextView(activity);
            badge.setTextColor(Color.RED);
            row.addView(badge);
            row.setTag(this);
            return row;
        }

        void bind(FolderItem item) {
            // Rows are recycled, so everything bind may set is reset first. Clearing the tag also
            // stops a pending decode for the previous file from landing here.
            thumb.setTag(null);
            badge.setText(null);
            info.setText(null);
            row.setBackgroundColor(Color.TRANSPARENT);
            // Extension rows are checked before headers and show their own icon and title, with no
            // info.
            if (item.isExtension) {
                thumb.setVisibility(View.VISIBLE);
                thumb.setImageResource(item.iconRes);
                title.setText(item.title);
            } else if (item.isHeader) {
                thumb.setVisibility(View.GONE);
                title.setText(item.title);
                row.setBackgroundColor(Color.LTGRAY);
            } else {
                CameraSettings file = item.file;
                thumb.setVisibility(View.VISIBLE);
                title.setText(file.name);
                if (file.type == CameraSettings.MediaType.TYPE_FOLDER) {
                    thumb.setImageResource(R.drawable.folder_local);
                    // Folders return early with only their name and icon: no info, badge or
                    // thumbnail.
                    return;
                }
                long[] bytes = progress.get(file);
                if (bytes != null && bytes[1] > 0) {
                    // Example: 512 of 2048 bytes shows 25. The total must be above zero so the
                    // division is safe from zero.
                    info.setText(activity.getString(R.string.folder_adapter_downloading, (int) (bytes[0] * 100 / bytes[1])));
                } else if (folderType != FolderFragment.FolderType.TYPE_LOCAL && file.getFile().exists()) {
                    info.setText(R.string.folder_adapter_downloaded);
                } else {
                    // Otherwise the info line is the time of the file's date and its short file
                    // size.
                    info.setText(new SimpleDateFormat("HH:mm:ss").format(file.date) + "  " + Formatter.formatShortFileSize(activity, file.size));
                }
                if (selecting) {
                    // While selecting, every file shows one of two marks, for selected or not;
                    // otherwise only new files get a badge.
                    badge.setText(selectedFiles.contains(file) ? "\u2611" : "\u2610");
                } else if (newFiles.contains(file)) {
                    badge.setText(R.string.folder_adapter_new);
                }
                showThumb(file);
            }
        }

        /**
         * The thumbnail is the file's cached thumbnail or, for a photo on the phone, the photo
         * itself, decoded small on a worker thread.
         */
        private void showThumb(CameraSettings file) {
            File cache = file.getThumbFile();
            // The cached thumbnail file comes first. A photo whose local file exists is the
            // fallback. Anything else has no image.
            final File image = cache != null && cache.exists() ? cache
                    : file.type == CameraSettings.MediaType.TYPE_PHOTO && file.getFile().exists() ? file.getFile() : null;
            int placeholder = file.type == CameraSettings.MediaType.TYPE_VIDEO ? android.R.drawable.ic_media_play : android.R.drawable.ic_menu_gallery;
            if (image == null) {
                thumb.setImageResource(placeholder);
                // thumbAsked.add returns false after the first call, so each non-local file asks
                // the source only once for this adapter. Local folders never ask.
                if (source != null && folderType != FolderFragment.FolderType.TYPE_LOCAL && thumbAsked.add(file)) {
                    source.fetchThumbnail(file, true, 0);
                }
                return;
            }
            final String key = image.getAbsolutePath();
            Bitmap bitmap = thumbCache.get(key);
            if (bitmap != null) {
                thumb.setImageBitmap(bitmap);
                return;
            }
            thumb.setImageResource(placeholder);
            // The tag names the image this row is waiting for; rebinding changes or clears it.
            thumb.setTag(key);
            synchronized (thumbLoading) {
                // Another row has already queued this path. Its result fills the cache, and this
                // row picks it up on its next bind.
                if (thumbLoading.containsKey(key)) {
                    return;
                }
                thumbLoading.put(key, true);
            }
            if (thumbLoader == null) {
                thumbLoader = Executors.newSingleThreadExecutor();
            }
            final ImageView target = thumb;
            thumbLoader.execute(new Runnable() {
                @Override
                public void run() {
                    // Decoded off the UI thread; the result comes back through runOnUiThread,
                    // where the cache and the views are touched.
                    final Bitmap loaded = decodeSmall(image, dp(THUMB_SIZE_DP));
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (thumbLoading) {
                                thumbLoading.remove(key);
                            }
                            // A failed decode caches nothing, so the next bind of that row queues
                            // it again.
                            if (loaded != null) {
                                thumbCache.put(key, loaded);
                                // Applied only if the row still waits for this path, so a row
                                // recycled for another file keeps its own image.
                                if (key.equals(target.getTag())) {
                                    target.setImageBitmap(loaded);
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    private static Bitmap decodeSmall(File image, int size) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // The first pass reads only the image's size, without pixels.
        BitmapFactory.decodeFile(image.getAbsolutePath(), bounds);
        int sample = 1;
        // The sample doubles while both sides would stay at least size. A 4000 × 3000 photo with
        // size 216 stops at 8 and decodes to 500 × 375. An unreadable file gives no usable width,
        // so the loop never runs, sample stays 1 and the decode returns null.
        while (bounds.outWidth / (sample * 2) >= size && bounds.outHeight / (sample * 2) >= size) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(image.getAbsolutePath(), options);
    }
}
