/*
 * Browses the media files of one source (a phone, app or SD folder, or a connected remote or OTG
 * camera) and lets the user preview, select, download, share or delete them. The static launch and
 * open methods build the fragment and its popup menu of sources. onCreateView shows a progress
 * dialog and asks FileManager to load the folder. Loaded files arrive in onFilesLoaded, and
 * populatePages sorts them into all, video and photo pages (plus a music page in editing mode 6)
 * that a FolderAdapter shows in a ViewPager. The tab chosen is kept in a static field shared by
 * every instance, and selection mode swaps the tab bar for a download/share/delete bar.
 */
package com.zenlavik.fnmulticam.fragment.folder;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zenlavik.discovery.MediaFile;
import com.zenlavik.download.Logger;
import com.zenlavik.download.ScreenScaler;
import com.alrivel.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.camera.CameraBase;
import com.zenlavik.fnmulticam.setting.CameraCommand;
import com.zenlavik.fnmulticam.setting.ExtraConfig;
import com.zenlavik.fnmulticam.dialog.ConfirmDialog;
import com.zenlavik.fnmulticam.dialog.ProgressDialogs;
import com.zenlavik.fnmulticam.fragment.BaseFragment;
import com.zenlavik.fnmulticam.fragment.FragmentSwitcher;
import com.zenlavik.fnmulticam.fragment.editing.EditingFragment;
import com.zenlavik.fnmulticam.fragment.editing.RecordFragment;
import com.zenlavik.fnmulticam.fragment.preview.PreviewFragment;
import com.zenlavik.fnmulticam.media.CameraSettings;
import com.zenlavik.fnmulticam.media.FileManager;
import com.zenlavik.fnmulticam.widget.DialogBuilder;
import com.zenlavik.fnmulticam.widget.FNActionBar;
import com.zenlavik.fnmulticam.widget.FNViewPager;
import com.github.a.a.b.e;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class FolderFragment extends BaseFragment implements PreviewFragment.Listener {
    private static final String TAG = "FolderFragment";
    /**
     * Only the starting value of singleTypeList on each rebuild. It is true when any of the four
     * AppConfig flags is set, so without any of them tabs are always shown.
     */
    private static final boolean COLLAPSE_SINGLE_TYPE = AppConfig.hideSelectAllWhenEmpty || AppConfig.flatFolderView || AppConfig.compactLayout || AppConfig.tabletLayout;

    /**
     * Static, so every FolderFragment shares it and a newly opened folder comes back on the tab
     * last chosen (see onResume and populatePages). Values 0, 1 and 2 stand for the all, video and
     * photo pages. onPageSelected writes it only outside single-type lists and editing mode.
     */
    private static int currentPage = 0;

    /**
     * Set by launch or open before the fragment is shown, and read as soon as onCreate runs.
     */
    private FolderType folderType;
    private String folderPath;
    private FileManager fileManager;
    /**
     * The source popup entries, and selectedFolderIndex picks the one shown as title. Each entry's
     * params are (FolderType, path, USB root or null, camera or null).
     */
    private FNActionBar.PopupItem[] folderItems;
    private ScreenScaler layoutScaler;
    private MapView mapView;

    private ViewMode viewMode;
    private boolean selecting;
    /**
     * True when the fragment was opened from launch or from a popup switch, false when it was
     * opened by tapping a subfolder. onFilesLoaded and onBackPressed both check it.
     */
    private boolean needsRefresh;
    private FNActionBar.PopupItem[] modeMenuItems;
    private boolean editingMode;
    private CameraBase source;
    /**
     * Passed on to FileManager.loadFiles and to child fragments for OTG sources only; null for
     * every other source.
     */
    private e usbRoot;
    /**
     * Set in onCreate and cleared after the first load, so a view recreated from the back stack is
     * rebuilt from allFiles instead of loading again.
     */
    private boolean firstLoad;
    private boolean singleTypeList = COLLAPSE_SINGLE_TYPE;

    // Control layout
    private FNViewPager viewPager;
    private LinearLayout tabLayout;
    private RelativeLayout controlLayout;
    private ImageView allTab;
    private ImageView videoTab;
    private ImageView photoTab;
    private ImageView leftButton;
    private ImageView centerButton;
    private ImageView rightButton;
    private FolderAdapter folderAdapter;

    private int selectedFolderIndex;

    /**
     * Index 0 holds every file, 1 videos and 2 photos; index 3 (music) exists only when editing in
     * mode 6. Each FolderPage has display items (folders, date headers, files) and a files list
     * with only media files, which is the browse list handed to PreviewFragment.
     */
    private ArrayList<FolderPage> pages;
    /**
     * The list last given to populatePages; it is reused when the view is recreated and when the
     * map is filled. It stays null until the first load finishes.
     */
    private ArrayList<CameraSettings> allFiles;
    /**
     * Files that had no thumbnail file on disk when they were added; the same list object is
     * handed to the adapter by each refreshNewFiles call.
     */
    private ArrayList<CameraSettings> newFiles;

    /**
     * Marks the extra record entry that populatePages puts at the top of the music page;
     * itemClickListener starts RecordFragment for it.
     */
    public enum ExtensionType {EXTENSION_RECORD}

    public enum ViewMode {MODE_LIST, MODE_GRID, MODE_MAP}

    public enum FolderType {TYPE_LOCAL, TYPE_CAMERA, TYPE_TRACKING, TYPE_OTG}

    /**
     * Builds the source menu in a fixed order: app/local folder, phone folder, SD folder, then
     * every connected remote or OTG camera, with cameras left out in editing mode.
     * selectedFolderIndex is set to the entry whose path matches folderPath (local entries, source
     * null) or whose camera equals source, and stays 0 if none matches. For example, with local
     * and SD folders set, usePhoneFolder true and one remote camera as source, the index comes out
     * as 2.
     */
    public static void launch(Context context, FolderType folderType, String folderPath, e usbRoot, CameraBase source, boolean editingMode, boolean addToBackStack) {
        FolderFragment f = new FolderFragment();
        f.folderType = folderType;
        f.folderPath = folderPath;
        f.usbRoot = usbRoot;
        f.source = source;
        f.needsRefresh = true;
        f.selectedFolderIndex = 0;
        f.editingMode = editingMode;
        ArrayList<CameraBase> cameras = CameraBase.getConnectedCameras();
        ArrayList<FNActionBar.PopupItem> menuList = new ArrayList<>();
        // Reading menuList.size() just before the add gives the index the entry is about to get;
        // each source block below does the same.
        if (MyApplication.localFolderPath != null) {
            if (source == null && folderPath.equals(MyApplication.localFolderPath)) {
                f.selectedFolderIndex = menuList.size();
            }
            menuList.add(new FNActionBar.PopupItem(
                    R.drawable.actionbar_folder_local, context.getString(AppConfig.usePhoneFolder ? R.string.fn_title_phone_folder : R.string.fn_title_phone_app_folder), MyApplication.localFolderPath,
                    R.color.actionbar_pop_item_start_bg, R.color.actionbar_pop_item_end_bg, R.color.actionbar_popup_title, R.color.actionbar_popup_msg,
                    FolderType.TYPE_LOCAL, MyApplication.localFolderPath, null, null));
        }
        // Skipped when usePhoneFolder is set, because the local entry above already takes the
        // phone folder title then.
        if (MyApplication.phoneFolder != null && !AppConfig.usePhoneFolder) {
            if (source == null && folderPath.equals(MyApplication.phoneFolder)) {
                f.selectedFolderIndex = menuList.size();
            }
            menuList.add(new FNActionBar.PopupItem(
                    R.drawable.actionbar_folder_local, context.getString(R.string.fn_title_phone_folder), MyApplication.phoneFolder,
                    R.color.actionbar_pop_item_start_bg, R.color.actionbar_pop_item_end_bg, R.color.actionbar_popup_title, R.color.actionbar_popup_msg,
                    FolderType.TYPE_LOCAL, MyApplication.phoneFolder, null, null));
        }
        if (MyApplication.sdFolderPath != null) {
            if (source == null && folderPath.equals(MyApplication.sdFolderPath)) {
                f.selectedFolderIndex = menuList.size();
            }
            menuList.add(new FNActionBar.PopupItem(
                    R.drawable.actionbar_folder_local_sd, context.getString(R.string.fn_title_phone_sd_folder), MyApplication.sdFolderPath,
                    R.color.actionbar_pop_item_start_bg, R.color.actionbar_pop_item_end_bg, R.color.actionbar_popup_title, R.color.actionbar_popup_msg,
                    FolderType.TYPE_LOCAL, MyApplication.sdFolderPath, null, null));
        }
        // Local entries carry a null camera at params index 3, so onCameraListChanged never drops
        // them and onPopupItemClick opens them with no playback check.
        for (CameraBase cb : cameras) {
            if (cb.type == CameraBase.CameraType.CAMERA_REMOTE && !editingMode) {
                if (source != null && source.equals(cb)) {
                    f.selectedFolderIndex = menuList.size();
                }
                // Params are (FolderType, path, USB root or null, camera). onPopupItemClick
                // casts them in that order, and onCameraListChanged relies on the camera being at
                // index 3.
                menuList.add(new FNActionBar.PopupItem(
                        R.drawable.actionbar_folder_camera, cb.name, cb.info.path,
                        R.color.actionbar_pop_item_start_bg, R.color.actionbar_pop_item_end_bg, R.color.actionbar_popup_title, R.color.actionbar_popup_msg,
                        FolderType.TYPE_CAMERA, cb.info.path, null, cb));
            } else if (cb.type == CameraBase.CameraType.CAMERA_OTG && !editingMode) {
                if (source != null && source.equals(cb)) {
                    f.selectedFolderIndex = menuList.size();
                }
                // Same as the remote entry, but the camera's usbRoot goes into params index 2 so
                // onPopupItemClick can pass it on. The FolderType is TYPE_CAMERA here as well.
                menuList.add(new FNActionBar.PopupItem(
                        R.drawable.actionbar_folder_camera, cb.name, cb.info.path,
                        R.color.actionbar_pop_item_start_bg, R.color.actionbar_pop_item_end_bg, R.color.actionbar_popup_title, R.color.actionbar_popup_msg,
                        FolderType.TYPE_CAMERA, cb.info.path, cb.info.usbRoot, cb));
            }
        }
        f.folderItems = menuList.toArray(new FNActionBar.PopupItem[menuList.size()]);
        FragmentSwitcher.show(f, addToBackStack);
    }

    /**
     * Makes a fragment from an existing menu and index instead of rebuilding the menu. In this
     * class it is called for popup switches (needsRefresh true, with back stack) and for subfolder
     * taps (needsRefresh false, no back stack). When backStack is true FolderFragment.class goes
     * to FragmentSwitcher.show, otherwise null.
     */
    public static void open(FNActionBar.PopupItem[] folderItems, int selectedFolderIndex, FolderType folderType, String folderPath, e usbRoot, CameraBase source, boolean needsRefresh, boolean editingMode, boolean backStack) {
        FolderFragment f = new FolderFragment();
        f.folderItems = folderItems;
        f.selectedFolderIndex = selectedFolderIndex;
        f.folderType = folderType;
        f.folderPath = folderPath;
        f.usbRoot = usbRoot;
        f.source = source;
        f.needsRefresh = needsRefresh;
        f.editingMode = editingMode;
        FragmentSwitcher.show(f, backStack ? FolderFragment.class : null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutScaler = new ScreenScaler(getActivity(), 1080, 1920, 0);
        fileManager = FileManager.getInstance();
        // Editing mode 6 forces list mode and other editing modes force grid. Otherwise the stored
        // "folder_mode" ordinal is used, list by default; map is never stored (see
        // onPopupItemClick), so the stored value is list or grid.
        if(editingMode) {
            viewMode = EditingFragment.editMode == 6 ? ViewMode.MODE_LIST : ViewMode.MODE_GRID;
        } else {
            viewMode = ViewMode.values()[ExtraConfig.getInt("folder_mode", ViewMode.MODE_LIST.ordinal())];
        }
        // The adapter, populatePages and setViewMode all index this list, so the music page must
        // exist exactly when editing in mode 6, which is the same test used in each of those
        // places.
        pages = new ArrayList<>();
        pages.add(new FolderPage(new ArrayList<FolderItem>(), new ArrayList<CameraSettings>()));
        pages.add(new FolderPage(new ArrayList<FolderItem>(), new ArrayList<CameraSettings>()));
        pages.add(new FolderPage(new ArrayList<FolderItem>(), new ArrayList<CameraSettings>()));
        if(editingMode && EditingFragment.editMode == 6) {
            pages.add(new FolderPage(new ArrayList<FolderItem>(), new ArrayList<CameraSettings>()));
        }
        // The adapter holds the same pages list; populatePages changes its item lists in place and
        // then calls notifyDataSetChanged.
        folderAdapter = new FolderAdapter(getActivity(), folderType, viewMode, pages, source, editingMode);
        folderAdapter.setOnItemClickListener(itemClickListener);
        folderAdapter.setOnItemLongClickListener(itemLongClickListener);
        newFiles = new ArrayList<>();
        // The map entry is offered only when mapFolderMode is on and not in editing mode. Each
        // mode entry has a single ViewMode param, and onPopupItemClick uses that to tell it from a
        // source entry.
        if(!AppConfig.mapFolderMode || editingMode) {
            modeMenuItems = new FNActionBar.PopupItem[]{
                    new FNActionBar.PopupItem(R.drawable.folder_mode_list, getString(R.string.fn_title_list_mode), null,
                            R.color.actionbar_pop_item_start_bg, R.color.actionbar_pop_item_end_bg, R.color.actionbar_popup_title, R.color.actionbar_popup_msg,
                            ViewMode.MODE_LIST),
                    new FNActionBar.PopupItem(R.drawable.folder_mode_grid, getString(R.string.fn_title_grid_mode), null,
                            R.color.actionbar_pop_item_start_bg, R.color.actionbar_pop_item_end_bg, R.color.actionbar_popup_title, R.color.actionbar_popup_msg,
                            ViewMode.MODE_GRID)};
        } else {
            modeMenuItems = new FNActionBar.PopupItem[]{
                    new FNActionBar.PopupItem(R.drawable.folder_mode_list, getString(R.string.fn_title_list_mode), null,
                            R.color.actionbar_pop_item_start_bg, R.color.actionbar_pop_item_end_bg, R.color.actionbar_popup_title, R.color.actionbar_popup_msg,
                            ViewMode.MODE_LIST),
                    new FNActionBar.PopupItem(R.drawable.folder_mode_grid, getString(R.string.fn_title_grid_mode), null,
                            R.color.actionbar_pop_item_start_bg, R.color.actionbar_pop_item_end_bg, R.color.actionbar_popup_title, R.color.actionbar_popup_msg,
                            ViewMode.MODE_GRID),
                    new FNActionBar.PopupItem(R.drawable.folder_mode_map, getString(R.string.fn_title_map_mode), null,
                            R.color.actionbar_pop_item_start_bg, R.color.actionbar_pop_item_end_bg, R.color.actionbar_popup_title, R.color.actionbar_popup_msg,
                            ViewMode.MODE_MAP)};
        }
        // Makes the first onCreateView start the load; onCreateView clears it afterwards.
        firstLoad = true;
        selecting = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Setup action bar
        getActionBar().setCoverMode(false);
        getActionBar().hideButtons();
        // The title and message come from the selected source entry. The source popup is switched
        // on only when there is more than one entry to switch to.
        getActionBar().setTitle(folderItems[selectedFolderIndex].title, folderItems[selectedFolderIndex].message);
        getActionBar().setPopupListener(folderItems.length > 1 ? popupListener : null, folderItems.length > 1);
        getActionBar().setMsg(folderPath);
        getActionBar().setLeftButton(0, null);
        getActionBar().show();
        // Build layout
        View view = inflater.inflate(R.layout.fragment_folder, null);
        layoutScaler.scale(view);
        viewPager = (FNViewPager) view.findViewById(R.id.vp);
        tabLayout = (LinearLayout) view.findViewById(R.id.ll_tab);
        controlLayout = (RelativeLayout) view.findViewById(R.id.ll_ctrl);
        allTab = (ImageView) view.findViewById(R.id.img_all);
        videoTab = (ImageView) view.findViewById(R.id.img_video);
        photoTab = (ImageView) view.findViewById(R.id.img_photo);
        leftButton = (ImageView) view.findViewById(R.id.img_left);
        centerButton = (ImageView) view.findViewById(R.id.img_center);
        rightButton = (ImageView) view.findViewById(R.id.img_right);
        // Add the map view over the folder layout
        if(AppConfig.mapFolderMode) {
            // Added last to the root view so it draws over the pager. It stays hidden until
            // setViewMode gets MODE_MAP.
            mapView = new MapView(getContext());
            mapView.setVisibility(View.GONE);
            mapView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ((ViewGroup) view).addView(mapView);
            mapView.setup(source, folderType);
        }
        allTab.setOnClickListener(actionClickListener);
        videoTab.setOnClickListener(actionClickListener);
        photoTab.setOnClickListener(actionClickListener);
        leftButton.setOnClickListener(actionClickListener);
        centerButton.setOnClickListener(actionClickListener);
        rightButton.setOnClickListener(actionClickListener);
        // The adapter is set again on every view creation because onDestroyView removes it.
        folderAdapter.attachPager(viewPager);
        viewPager.setAdapter(folderAdapter);
        // Runs again on each view creation, such as after coming back from the back stack: editing
        // mode keeps its forced mode, and outside editing list/grid is reread from ExtraConfig
        // while map mode is left as it is.
        if(editingMode) {
            viewPager.setCanSelect(false);
            viewMode = EditingFragment.editMode == 6 ? ViewMode.MODE_LIST : ViewMode.MODE_GRID;
        } else {
            if(viewMode != ViewMode.MODE_MAP) {
                viewMode = ViewMode.values()[ExtraConfig.getInt("folder_mode", ViewMode.MODE_LIST.ordinal())];
            }
        }
        setViewMode(viewMode);
        // The progress dialog shown here is dismissed in populatePages once onFilesLoaded delivers
        // a result.
        if(firstLoad) {
            ProgressDialogs.show(getActivity(), getString(R.string.fn_title_progressdialog), getString(R.string.fn_message_progressdialog));
            // OTG loads go through the USB root; other sources load by path.
            if(source != null && source.type == CameraBase.CameraType.CAMERA_OTG) {
                fileManager.loadFiles(source, folderPath, usbRoot, true, false, true);
            } else {
                fileManager.loadFiles(source, folderPath, null, false, false, true);
            }
            firstLoad = false;
        } else {
            // A recreated view rebuilds the pages from the cached list. If the first load has not
            // finished, allFiles is null and populatePages does nothing.
            populatePages(allFiles);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // Removes the adapter so the pager lets go of it; onCreateView sets it again.
        viewPager.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Tells the adapter to stop its loading work while the fragment is not visible.
        stopLoading();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The page listener is attached only here, so page jumps made earlier in onCreateView do
        // not reach it; setViewMode calls onPageSelected itself to make up for that.
        viewPager.setOnPageChangeListener(pageChangeListener);
        // Single-type lists always show page 0; mixed lists go back to the shared tab.
        viewPager.setCurrentItem(singleTypeList ? 0 : currentPage, false);
        updateTabSelection();
        refreshNewFiles();
    }

    /**
     * Applies a view mode to the pager, the tab bar, the action bar buttons and the map. List and
     * grid differ only in their icon, while map hides the pager and tabs and removes select-all.
     * It runs after every rebuild and when selection ends, so the editing-mode page jumps at the
     * end happen each time too.
     */
    private void setViewMode(ViewMode viewMode) {
        this.viewMode = viewMode;
        int modeIcon = R.drawable.folder_btn_mode_list;
        switch(viewMode) {
            case MODE_LIST:
                modeIcon = R.drawable.folder_btn_mode_list;
                // With hideSelectAllWhenEmpty, the select-all button is removed when the page
                // shown has no file other than folders and headers.
                if(AppConfig.hideSelectAllWhenEmpty && !hasSelectableFiles()) {
                    getActionBar().setRightButton(0, null);
                } else {
                    getActionBar().setRightButton(R.drawable.file_btn_select_all, selectAllListener);
                }
                viewPager.setVisibility(View.VISIBLE);
                // Swiping between pages is allowed only when the list mixes several types, which
                // also matches whether the tabs are shown.
                viewPager.setCanSelect(!singleTypeList);
                tabLayout.setVisibility(singleTypeList ? View.GONE : View.VISIBLE);
                folderAdapter.setViewMode(viewMode);
                break;
            case MODE_GRID:
                modeIcon = R.drawable.folder_btn_mode_grid;
                if(AppConfig.hideSelectAllWhenEmpty && !hasSelectableFiles()) {
                    getActionBar().setRightButton(0, null);
                } else {
                    getActionBar().setRightButton(R.drawable.file_btn_select_all, selectAllListener);
                }
                viewPager.setVisibility(View.VISIBLE);
                viewPager.setCanSelect(!singleTypeList);
                tabLayout.setVisibility(singleTypeList ? View.GONE : View.VISIBLE);
                folderAdapter.setViewMode(viewMode);
                break;
            case MODE_MAP:
                modeIcon = R.drawable.folder_btn_mode_map;
                getActionBar().setRightButton(0, null);
                viewPager.setVisibility(View.GONE);
                tabLayout.setVisibility(View.GONE);
                break;
        }
        if(mapView != null) {
            if(viewMode == ViewMode.MODE_MAP) {
                mapView.setVisibility(View.VISIBLE);
                // The map may not be ready yet; in that case the files are set from the ready
                // callback, and both paths read allFiles at the moment they run.
                if(mapView.isReady()) {
                    mapView.setFiles(allFiles);
                } else {
                    mapView.setOnMapReadyListener(new MapView.OnMapReadyListener() {
                        @Override
                        public void onMapReady(MapView mapView) {
                            mapView.setFiles(allFiles);
                        }
                    });
                }
            } else {
                mapView.setVisibility(View.GONE);
            }
        }
        // The mode button follows the same rule as select-all, so an empty page under
        // hideSelectAllWhenEmpty shows neither.
        if(AppConfig.hideSelectAllWhenEmpty && !hasSelectableFiles()) {
            getActionBar().setModeButton(0, null);
        } else {
            getActionBar().setModeButton(modeIcon, modeMenuListener);
        }
        // While editing, jump to the page that matches the editing mode and hide the tabs
        if(editingMode) {
            // Editing modes 0 and 1 jump to the video page, 3 to the photo page and 6 to the music
            // page, and each hides the tabs and control bar. onPageSelected is called directly
            // because the pager listener may not be attached yet, as when this runs from
            // onCreateView before onResume.
            if(EditingFragment.editMode == 0 || EditingFragment.editMode == 1) {
                viewPager.setCurrentItem(1);
                pageChangeListener.onPageSelected(1);
                controlLayout.setVisibility(View.GONE);
                allTab.setVisibility(View.GONE);
                videoTab.setVisibility(View.GONE);
                photoTab.setVisibility(View.GONE);
            }
            if (EditingFragment.editMode == 3) {
                viewPager.setCurrentItem(2);
                pageChangeListener.onPageSelected(2);
                controlLayout.setVisibility(View.GONE);
                allTab.setVisibility(View.GONE);
                videoTab.setVisibility(View.GONE);
                photoTab.setVisibility(View.GONE);
            } else if (EditingFragment.editMode == 6) {
                viewPager.setCurrentItem(3);
                pageChangeListener.onPageSelected(3);
                controlLayout.setVisibility(View.GONE);
                allTab.setVisibility(View.GONE);
                videoTab.setVisibility(View.GONE);
                photoTab.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Enters or leaves selection mode. position is the item to start with (-1 for none) and toggle
     * is passed on to the adapter; the center button sets it when not all items are selected.
     * Entering replaces the tab bar with the control bar; leaving restores the source title and
     * popup, and calls setViewMode to bring back the action bar buttons that entering hid.
     */
    private void setSelecting(boolean selecting, int position, boolean toggle) {
        this.selecting = selecting;
        folderAdapter.setSelecting(selecting, position, toggle);
        if (selecting) {
            // The left button shows a download icon for camera and OTG folders and a share icon
            // for local ones; actionClickListener branches on the same test.
            leftButton.setImageResource(folderType == FolderType.TYPE_CAMERA || folderType == FolderType.TYPE_OTG ? R.drawable.file_btn_download : R.drawable.file_btn_share);
            tabLayout.setVisibility(View.GONE);
            controlLayout.setVisibility(View.VISIBLE);
            updateSelectionBar();
            if (!editingMode) {
                getActionBar().hideButtons();
            }
        } else {
            controlLayout.setVisibility(View.GONE);
            tabLayout.setVisibility(singleTypeList ? View.GONE : View.VISIBLE);
            getActionBar().setTitle(folderItems[selectedFolderIndex].title, folderItems[selectedFolderIndex].message);
            getActionBar().setPopupListener(folderItems.length > 1 ? popupListener : null, folderItems.length > 1);
            setViewMode(viewMode);
        }
    }

    /**
     * Rebuilds every page from fileList in place; a null list changes nothing, not even the
     * progress dialog. Folders are inserted at folderPtr so they stay first, in arrival order, and
     * other files follow with a date header whenever the day changes. Example: [folder A, video
     * day1, photo day1, photo day2] gives all = A, day1, video, photo, day2, photo; video = A,
     * day1, video; photo = A, day1, photo, day2, photo.
     */
    private void populatePages(ArrayList<CameraSettings> fileList) {
        if(fileList != null) {
            allFiles = fileList;
            ArrayList<FolderItem> allItems = pages.get(0).items;
            ArrayList<CameraSettings> allPageFiles = pages.get(0).files;
            ArrayList<FolderItem> videoItems = pages.get(1).items;
            ArrayList<CameraSettings> videoFiles = pages.get(1).files;
            ArrayList<FolderItem> photoItems = pages.get(2).items;
            ArrayList<CameraSettings> photoFiles = pages.get(2).files;
            // Stay null unless editing in mode 6, and every use of them below repeats that test.
            ArrayList<FolderItem> musicItems = null;
            ArrayList<CameraSettings> musicFiles = null;
            if(editingMode && EditingFragment.editMode == 6) {
                musicItems = pages.get(3).items;
                musicFiles = pages.get(3).files;
                musicItems.clear();
                musicFiles.clear();
            }
            allItems.clear();
            allPageFiles.clear();
            videoItems.clear();
            videoFiles.clear();
            photoItems.clear();
            photoFiles.clear();
            // Index where the next folder goes; it counts folders only, so folders stay ahead of
            // every header and file.
            int folderPtr = 0;
            // Headers are added only when the day changes from the previous file's day, so
            // same-day files must be next to each other in fileList; a day that shows up again
            // later gets a second header.
            String lastDate = "";
            boolean addVideoDate = false;
            boolean addPhotoDate = false;
            boolean addMusicDate = false;
            CameraSettings.MediaType lastType = null;
            // Recomputed on every rebuild. It can only stay true if COLLAPSE_SINGLE_TYPE is set
            // and every non-folder file has the same type; the first file of a second type clears
            // it for good.
            singleTypeList = COLLAPSE_SINGLE_TYPE;
            for (CameraSettings f : fileList) {
                if(f.type == CameraSettings.MediaType.TYPE_FOLDER) {
                    // Folders are kept ahead of the dated files
                    allItems.add(folderPtr, new FolderItem(f));
                    videoItems.add(folderPtr, new FolderItem(f));
                    photoItems.add(folderPtr, new FolderItem(f));
                    if(editingMode && EditingFragment.editMode == 6) {
                        musicItems.add(folderPtr, new FolderItem(f));
                    }
                    ++folderPtr;
                } else {
                    // Formats with the default locale and time zone, one header per calendar day.
                    String date = new SimpleDateFormat("yyyy-MM-dd").format(f.date);
                    // A new day arms the header flag of each type page, so a type page gets the
                    // header once, and only just before its first file of that day.
                    if(!date.equals(lastDate)) {
                        addVideoDate = true;
                        addPhotoDate = true;
                        addMusicDate = true;
                        allItems.add(new FolderItem(date));
                        lastDate = date;
                    }
                    allItems.add(new FolderItem(f));
                    allPageFiles.add(f);
                    // A file can land on a type page only if its type matches exactly; other types
                    // appear on the all page alone.
                    if(f.type == CameraSettings.MediaType.TYPE_VIDEO) {
                        if(addVideoDate) {
                            videoItems.add(new FolderItem(lastDate));
                            addVideoDate = false;
                        }
                        videoItems.add(new FolderItem(f));
                        videoFiles.add(f);
                    }
                    if(f.type == CameraSettings.MediaType.TYPE_PHOTO) {
                        if(addPhotoDate) {
                            photoItems.add(new FolderItem(lastDate));
                            addPhotoDate = false;
                        }
                        photoItems.add(new FolderItem(f));
                        photoFiles.add(f);
                    }
                    if(editingMode && EditingFragment.editMode == 6 && f.type == CameraSettings.MediaType.TYPE_MUSIC) {
                        if(addMusicDate) {
                            musicItems.add(new FolderItem(lastDate));
                            addMusicDate = false;
                        }
                        musicItems.add(new FolderItem(f));
                        musicFiles.add(f);
                    }
                    if (singleTypeList) {
                        if (lastType != null && lastType != f.type) {
                            singleTypeList = false;
                        }
                        lastType = f.type;
                    }
                }
            }
            if(editingMode && EditingFragment.editMode == 6) {
                // Added after the loop at index 0, so the record entry sits above the folders as
                // well.
                musicItems.add(0, new FolderItem(ExtensionType.EXTENSION_RECORD, getString(R.string.fn_function_bar_music_record_record_title), R.drawable.editing_function_record));
            }
            // Mixed lists go back to the shared tab; single-type lists keep the pager where it is,
            // and onResume shows page 0 for them.
            if (!singleTypeList && viewPager.getCurrentItem() != currentPage) {
                viewPager.setCurrentItem(currentPage);
            }
            // The view mode is applied after the rebuild so tab visibility, swiping and the
            // select-all/mode buttons reflect the new singleTypeList and page contents.
            folderAdapter.notifyDataSetChanged();
            setViewMode(viewMode);
            refreshNewFiles();
            ProgressDialogs.dismiss();
        }
    }

    /**
     * Only pages 0 to 2 have tabs; for page 3 no case matches and the tab states stay as they
     * were.
     */
    private void updateTabSelection() {
        switch(currentPage) {
            case 0:
                allTab.setSelected(true);
                videoTab.setSelected(false);
                photoTab.setSelected(false);
                break;
            case 1:
                allTab.setSelected(false);
                videoTab.setSelected(true);
                photoTab.setSelected(false);
                break;
            case 2:
                allTab.setSelected(false);
                videoTab.setSelected(false);
                photoTab.setSelected(true);
                break;
        }
    }

    /**
     * Checks only the page the pager shows now, and returns at the first item that is neither a
     * header nor a folder; an empty page gives false.
     */
    private boolean hasSelectableFiles() {
        for(FolderItem fi : pages.get(viewPager.getCurrentItem()).items) {
            if(!fi.isHeader && fi.file.type != CameraSettings.MediaType.TYPE_FOLDER) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts selected folders and files and puts them in the title, for example "<selected>:
     * <folders>(1), <files>(3)", with the folder part left out when none are selected. The source
     * popup is switched off while selecting.
     */
    private void updateSelectionBar() {
        ArrayList<FolderItem> selectedFiles = folderAdapter.getSelectedItems();
        int folders = 0;
        int files = 0;
        for (FolderItem fi : selectedFiles) {
            if (fi.file.type == CameraSettings.MediaType.TYPE_FOLDER) {
                ++folders;
            } else {
                ++files;
            }
        }
        // The labels are string resources, and the counts are placed in parentheses after them.
        getActionBar().setTitle(getString(R.string.fn_msg_selected) + ": " +
                (folders > 0 ? getString(R.string.fn_msg_folders) + "(" + folders + "), " : "") +
                getString(R.string.fn_msg_files) + "(" + files + ")", null);
        getActionBar().setPopupListener(null, false);
        // In editing mode a confirm button on the action bar adds the selection to the edit;
        // outside editing the left and right control buttons act on it.
        if (folders + files > 0) {
            if(editingMode) {
                getActionBar().setRightButton(R.drawable.editing_btn_actionbar_determine, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // In modes 0, 1 and 6 only one item may be added unless multi-select is
                        // allowed. Mode 3 adds every selected item.
                        if (EditingFragment.editMode == 1 || EditingFragment.editMode == 0) {
                            if (!AppConfig.allowMultiSelect) {
                                if (folderAdapter.getSelectedItems().size() == 1) {
                                    EditingFragment.addMediaItems(folderAdapter.getSelectedItems(), false);
                                } else {
                                    DialogBuilder dialog = new DialogBuilder(getActivity());
                                    dialog.setTitle(getString(R.string.fn_dialog_only_select_one_video_title));
                                    dialog.setMessage(getString(R.string.fn_dialog_only_select_one_video_message));
                                    dialog.show();
                                    dialog.setNeutralButton(getString(R.string.fn_dialog_only_select_one_video_btn_ok), null, true);
                                }
                            } else {
                                EditingFragment.addMediaItems(folderAdapter.getSelectedItems(), false);
                            }
                        }
                        if(EditingFragment.editMode == 3) {
                            EditingFragment.addMediaItems(folderAdapter.getSelectedItems(), false);
                        }
                        if (EditingFragment.editMode == 6) {
                            if (AppConfig.allowMultiSelect || folderAdapter.getSelectedItems().size() == 1) {
                                EditingFragment.addMediaItems(folderAdapter.getSelectedItems(), false);
                            } else {
                                DialogBuilder dialog = new DialogBuilder(getActivity());
                                dialog.setTitle(getString(R.string.fn_dialog_only_select_one_audio_title));
                                dialog.setMessage(getString(R.string.fn_dialog_only_select_one_audio_message));
                                dialog.show();
                                dialog.setNeutralButton(getString(R.string.fn_dialog_only_select_one_audio_btn_ok), null, true);
                            }
                        }
                    }
                });
            }
            // While editing, the confirm button takes the place of the control-bar buttons, so
            // they stay hidden.
            leftButton.setVisibility(editingMode ? View.GONE : View.VISIBLE);
            rightButton.setVisibility(editingMode ? View.GONE : View.VISIBLE);
        } else {
            // With nothing selected, editing mode hides the confirm button set on an earlier call.
            if (editingMode)
                getActionBar().hideButtons();
            leftButton.setVisibility(View.GONE);
            rightButton.setVisibility(View.GONE);
        }
    }

    /**
     * Called from onPause; the adapter does the actual stopping.
     */
    private void stopLoading() {
        folderAdapter.stopLoading();
    }

    /**
     * Called after page changes, rebuilds and onResume, so the page shown always gets the current
     * list.
     */
    private void refreshNewFiles() {
        folderAdapter.setNewFiles(newFiles);
    }

    /**
     * Serves both popups: the source menu shown from onPopupInit and the mode menu shown by
     * modeMenuListener. onPopupItemClick tells them apart by the params of the item tapped.
     */
    private FNActionBar.PopupListener popupListener = new FNActionBar.PopupListener() {
        @Override
        public void onPopupInit() {
            if (folderItems.length > 1) {
                getActionBar().showPopup(folderItems, true);
            }
        }

        @Override
        public void onPopupItemClick(FNActionBar.PopupItem item, int index) {
            Object[] param = item.params;
            Logger.debug(TAG, String.valueOf(param.length));
            // A mode item. Map is never stored, so onBackPressed can leave map mode by rereading
            // the stored list or grid mode.
            if (param.length == 1 && param[0] instanceof ViewMode) {
                ViewMode newViewMode = (ViewMode) param[0];
                if(newViewMode != ViewMode.MODE_MAP) {
                    ExtraConfig.putInt("folder_mode", newViewMode.ordinal());
                }
                setViewMode(newViewMode);
            } else if (param.length > 3) {
                // A source item, with the camera at params index 3 (null for local folders) as
                // launch builds it.
                CameraBase subSource = (CameraBase) param[3];
                // A camera entry opens only if the camera can switch to playback; otherwise the
                // tap does nothing. The tapped index becomes the new fragment's
                // selectedFolderIndex.
                if(subSource == null || subSource.canUseMode(true, CameraBase.CameraMode.MODE_PLAYBACK)) {
                    if (subSource != null && subSource.type == CameraBase.CameraType.CAMERA_OTG) {
                        // needsRefresh is true, so the new fragment resets its source on back.
                        open(folderItems, index, (FolderType) param[0], (String) param[1], (e) param[2], subSource, true, editingMode, true);
                    } else {
                        open(folderItems, index, (FolderType) param[0], (String) param[1], null, subSource, true, editingMode, true);
                    }
                }
            }
        }
    };

    /**
     * Enters selection mode with no start item if the page shown has at least one file. Otherwise
     * it shows a toast: one saying folders can't be selected when only folders are there, or one
     * saying there are no files when the page is empty.
     */
    private View.OnClickListener selectAllListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            boolean hasFiles = false;
            boolean hasFolders = false;
            for(FolderItem fi : pages.get(viewPager.getCurrentItem()).items) {
                if(!fi.isHeader) {
                    if(fi.file.type != CameraSettings.MediaType.TYPE_FOLDER) {
                        hasFiles = true;
                        break;
                    } else {
                        hasFolders = true;
                    }
                }
            }
            // The loop stops at the first file, so hasFolders can be false here even if folders
            // come after it.
            if(hasFiles) {
                setSelecting(true, -1, false);
            } else {
                if(hasFolders) {
                    MyApplication.showToast(R.string.fn_msg_folder_can_not_selected, Toast.LENGTH_SHORT);
                } else {
                    MyApplication.showToast(R.string.fn_msg_no_files, Toast.LENGTH_SHORT);
                }
            }
        }
    };

    /**
     * Opens the list/grid(/map) menu; the choice comes back through
     * popupListener.onPopupItemClick.
     */
    private View.OnClickListener modeMenuListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getActionBar().showPopup(modeMenuItems, true);
        }
    };

    /**
     * Handles the three tabs and the three control-bar buttons by view id. Tab taps only move the
     * pager, and pageChangeListener records the page.
     */
    private View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.img_all) {
                viewPager.setCurrentItem(0);
            } else if (id == R.id.img_video) {
                viewPager.setCurrentItem(1);
            } else if (id == R.id.img_photo) {
                viewPager.setCurrentItem(2);
            } else if (id == R.id.img_left) {
                // The selection is taken now, when the button is tapped, and the confirm callback
                // uses that list.
                final ArrayList<FolderItem> selected = folderAdapter.getSelectedItems();
                if (folderType == FolderType.TYPE_CAMERA || folderType == FolderType.TYPE_OTG) {
                    ConfirmDialog.show(getActivity(), null, getString(selected.size() > 1 ? R.string.fn_msg_file_download : R.string.fn_msg_file_download_single), Gravity.CENTER,
                            getString(R.string.fn_btn_download), new DialogBuilder.ButtonClickListener() {
                                @Override
                                public void onClick(DialogBuilder dialog, int which) {
                                    for(FolderItem fi : selected) {
                                        CameraSettings fs = fi.file;
                                        // Only queue files that are neither downloaded nor already queued
                                        if (!fs.getFile().exists() && fs.sizeNow == -1) {
                                            // Starts progress from what is already in the temp
                                            // file and sets sizeNow to at least 0, so a file
                                            // queued once is skipped by the sizeNow == -1 test
                                            // next time.
                                            fs.sizeNow = fs.getTempFile().length();
                                            fs.sizeAll = fs.size;
                                            source.download(fs, false, 1, true);
                                        }
                                    }
                                    // Refreshes the list so the queued downloads show, then leaves
                                    // selection mode.
                                    folderAdapter.notifyDataSetChanged();
                                    setSelecting(false, -1, false);
                                }
                            }, getString(R.string.fn_btn_cancel), null);
                } else {
                    CameraSettings files[] = new CameraSettings[selected.size()];
                    for (int i = 0; i < selected.size(); ++i) {
                        files[i] = selected.get(i).file;
                    }
                    fileManager.download(getActivity(), files);
                }
            } else if (id == R.id.img_center) {
                // When everything is already selected the adapter gets toggle false, otherwise
                // true; what toggling does to the selection is decided in FolderAdapter.
                if (folderAdapter.isAllSelected()) {
                    setSelecting(true, -1, false);
                } else {
                    setSelecting(true, -1, true);
                }
            } else if (id == R.id.img_right) {
                // Asks for confirmation, using the single-file message when exactly one item is
                // selected, and then deletes through FileManager; the outcome arrives in
                // onFilesDeleted.
                final ArrayList<FolderItem> selected = folderAdapter.getSelectedItems();
                ConfirmDialog.show(getActivity(), null, getString(selected.size() > 1 ? R.string.fn_msg_file_delete : R.string.fn_msg_file_delete_single), Gravity.CENTER,
                        getString(R.string.fn_btn_delete), new DialogBuilder.ButtonClickListener() {
                            @Override
                            public void onClick(DialogBuilder dialog, int which) {
                                CameraSettings files[] = new CameraSettings[selected.size()];
                                for (int i = 0; i < selected.size(); ++i) {
                                    files[i] = selected.get(i).file;
                                }
                                fileManager.delete(source, getActivity(), files);
                                setSelecting(false, -1, false);
                            }
                        }, getString(R.string.fn_btn_cancel), null);
            }
        }
    };

    /**
     * Adds a newly arrived file to the adapter. A file with no thumbnail file on disk is also
     * remembered in newFiles.
     */
    @Override
    public void onFileAdded(CameraSettings f) {
        if (!f.getThumbFile().exists()) {
            newFiles.add(f);
        }
        folderAdapter.addFile(f);
        // The map is refreshed only while it is the mode shown.
        if(AppConfig.mapFolderMode && mapView != null && viewMode == ViewMode.MODE_MAP) {
            mapView.refresh();
        }
    }

    /**
     * Progress goes to the map in map mode and to the list adapter otherwise.
     */
    @Override
    public void onFileProgress(CameraSettings f, long current, long total, MediaFile mf) {
        if(viewMode != ViewMode.MODE_MAP) {
            folderAdapter.updateFileProgress(f, current, total, mf);
        } else {
            if(mapView != null) {
                mapView.updateProgress(f, current, total, mf);
            }
        }
    }

    /**
     * If the camera being browsed is gone, leaves for FolderListFragment. Otherwise it drops menu
     * entries whose camera (params index 3) is gone and lowers selectedFolderIndex by one for each
     * dropped entry before it. Example: [local, camA, camB] with camB selected (2) and camA gone
     * gives [local, camB] with index 1. Any open popup is closed first, since its entries may
     * change.
     */
    @Override
    public void onCameraListChanged(ArrayList<CameraBase> cameras) {
        getActionBar().dismissPopup();
        if (source != null && !cameras.contains(source)) {
            FolderListFragment.launch(getContext(), false, true);
        } else {
            ArrayList<FNActionBar.PopupItem> menuList = new ArrayList<>();
            for (int i = 0; i < folderItems.length; ++i) {
                FNActionBar.PopupItem menuItem = folderItems[i];
                Object[] params = menuItem.params;
                if (params.length > 3 && (params[3] instanceof CameraBase)) {
                    if (cameras.contains((CameraBase) params[3])) {
                        menuList.add(menuItem);
                    } else {
                        if (i < selectedFolderIndex) {
                            --selectedFolderIndex;
                        }
                    }
                } else {
                    menuList.add(menuItem);
                }
            }
            folderItems = menuList.toArray(new FNActionBar.PopupItem[menuList.size()]);
        }
    }

    /**
     * A "mode" command with a value other than "playback" while a camera is the source sends the
     * camera out of playback on a new thread and returns to the folder list. Only the first such
     * command in the batch is handled, because of the break.
     */
    @Override
    public void onCommandReceived(CameraCommand... cmds) {
        for(CameraCommand cmd : cmds) {
            if(cmd != null) {
                if (source != null && cmd.key.equals("mode") && !cmd.value.equals("playback")) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            source.leavePlayback();
                        }
                    }).start();
                    FolderListFragment.launch(getContext(), false, true);
                    break;
                }
            }
        }
    }

    /**
     * Marks the adapter as loaded. When the fragment was opened as a source root (needsRefresh)
     * and the result is one folder, it moves into that folder and loads again instead of showing
     * it, which can repeat through nested single folders. A failed load shows empty pages and a
     * no-files toast.
     */
    @Override
    public void onFilesLoaded(boolean success, ArrayList<CameraSettings> files) {
        folderAdapter.setLoaded(true);
        if(success) {
            // A single folder result is opened directly
            if(needsRefresh && files.size() == 1) {
                CameraSettings f = files.get(0);
                if(f.type == CameraSettings.MediaType.TYPE_FOLDER) {
                    // folderPath changes to the folder entered, so the action bar message and
                    // later loads use it.
                    folderPath = f.path;
                    getActionBar().setMsg(folderPath);
                    if(source != null && source.type == CameraBase.CameraType.CAMERA_OTG) {
                        fileManager.loadFiles(source, null, f.usbFile, true, false, true);
                    } else {
                        fileManager.loadFiles(source, folderPath, null, false, false, true);
                    }
                    return;
                }
            }
            // This is the usual path; populatePages also dismisses the progress dialog.
            populatePages(files);
        } else {
            populatePages(new ArrayList<CameraSettings>());
            MyApplication.showToast(R.string.fn_msg_no_files, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Only the cached list changes; the pages are rebuilt from it the next time populatePages
     * runs.
     */
    @Override
    public void onFilesRemoved(CameraSettings... fileList) {
        for(CameraSettings f : fileList) {
            allFiles.remove(f);
        }
    }

    /**
     * The map is updated only for a file in the current list, while the list adapter is refreshed
     * for any file.
     */
    @Override
    public void onMapFileChanged(CameraSettings file) {
        if(mapView != null && allFiles != null && allFiles.contains(file)) {
            mapView.updateFile(file);
        }
        folderAdapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds the pages without the deleted files, then shows one toast. The toast has the
     * success text, the name of each failed file on its own line, and then the failure text.
     * Example: one success and failures "a" and "b" give success text, a newline, "a", "b", then
     * the failure text.
     */
    @Override
    public void onFilesDeleted(ArrayList<CameraSettings> successList, ArrayList<CameraSettings> failList) {
        allFiles.removeAll(successList);
        populatePages(allFiles);
        // Stays empty when both lists are empty, and then no toast is shown.
        String result = "";
        if (successList.size() > 0) {
            Logger.info(TAG, "successList: " + successList.toString());
            result += getString(R.string.msg_error_delete_success);
        }
        if (failList.size() > 0) {
            if (!result.equals(""))
                result += "\n";
            Logger.info(TAG, "failList: " + failList.toString());
            for (CameraSettings failed : failList) {
                result += failed.name + "\n";
            }
            result += getString(R.string.msg_error_delete_fail);
        }
        if (!result.equals(""))
            MyApplication.showToast(result, Toast.LENGTH_SHORT);
    }

    /**
     * Back undoes one layer at a time: first selection mode, then map mode (back to the stored
     * list or grid), and only then the folder itself.
     */
    @Override
    public void onBackPressed() {
        if (selecting) {
            setSelecting(false, -1, false);
        } else if(viewMode == ViewMode.MODE_MAP) {
            setViewMode(ViewMode.values()[ExtraConfig.getInt("folder_mode", ViewMode.MODE_LIST.ordinal())]);
        } else {
            // Only a fragment opened with needsRefresh (from launch or a popup switch) makes the
            // camera leave playback; subfolder fragments are opened with false. The call runs on a
            // new thread.
            if(needsRefresh && source != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        source.leavePlayback();
                    }
                }).start();
            }
            // Editing modes 1, 3 and 6 go back to EditingFragment; editing mode 0 and normal
            // browsing use the default back handling.
            if (editingMode && EditingFragment.editMode != 0) {
                if (EditingFragment.editMode == 1) {
                    EditingFragment.launch(true);
                } else if (EditingFragment.editMode == 3) {
                    EditingFragment.launch(true);
                } else if (EditingFragment.editMode == 6) {
                    EditingFragment.launch(true);
                }
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * The adapter reports taps here. The record entry opens RecordFragment only when not
     * selecting. While selecting, folders are refused with a toast and a file updates the
     * selection bar. Otherwise a folder opens a new fragment for that path, and a file either
     * starts selection (editing) or opens the preview.
     */
    private FolderAdapter.OnItemClickListener itemClickListener = new FolderAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(FolderPage page, FolderItem folderItem, int position, final CameraSettings file) {
            Logger.info(TAG, "position: " + position + ", onPopupItemClick: " + file);
            if (folderItem.isExtension && folderItem.extensionType == ExtensionType.EXTENSION_RECORD) {
                if (!selecting) {
                    RecordFragment.launch(false);
                }
            } else if (file != null) {
                if (selecting) {
                    if (file.type == CameraSettings.MediaType.TYPE_FOLDER) {
                        MyApplication.showToast(R.string.fn_msg_folder_can_not_selected, Toast.LENGTH_SHORT);
                    } else {
                        updateSelectionBar();
                    }
                } else {
                    // The subfolder fragment reuses this menu and index with needsRefresh false
                    // and no back stack, so onFilesLoaded does not move into it automatically and
                    // back does not end playback.
                    if (file.type == CameraSettings.MediaType.TYPE_FOLDER) {
                        if (source != null && source.type == CameraBase.CameraType.CAMERA_OTG) {
                            open(folderItems, selectedFolderIndex, folderType, file.path, file.usbFile, source, false, editingMode, false);
                        } else {
                            open(folderItems, selectedFolderIndex, folderType, file.path, null, source, false, editingMode, false);
                        }
                    } else {
                        if (editingMode) {
                            setSelecting(true, position, false);
                        } else {
                            // The preview gets the files list of the page shown, not the display
                            // items, so headers and folders are never part of the browse list.
                            PreviewFragment.show(file, pages.get(viewPager.getCurrentItem()).files, source, FolderFragment.this, true, false);
                        }
                    }
                }
            }
        }
    };

    /**
     * A long press on a file starts selection with that item, and a long press on a folder shows
     * the can't-select toast.
     */
    private FolderAdapter.OnItemLongClickListener itemLongClickListener = new FolderAdapter.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(FolderPage page, int position, CameraSettings file) {
            Logger.info(TAG, "position: " + position + ", onItemLongClick: " + file);
            if (file != null) {
                if (file.type == CameraSettings.MediaType.TYPE_FOLDER) {
                    MyApplication.showToast(R.string.fn_msg_folder_can_not_selected, Toast.LENGTH_SHORT);
                } else {
                    setSelecting(true, position, false);
                }
            }
            // Always reports the long press as handled, even when file is null.
            return true;
        }
    };

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionPixels) {
        }
        @Override
        public void onPageSelected(int position) {
            // In single-type lists and while editing (its jumps to its own page) the stored tab is
            // left alone, so the user's choice comes back in the next mixed folder.
            if(!singleTypeList && !editingMode) {
                currentPage = position;
            }
            // Tab highlights and new-file marks are refreshed on every page change, including the
            // direct calls from setViewMode.
            updateTabSelection();
            refreshNewFiles();
        }
        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

}
