/*
 * Shows firmware entries in a two-page pager with tab buttons, and starts a firmware check each
 * time a page is selected. onCreate builds the pages and their adapter, onCreateView wires the
 * tabs and the pager, and onResume attaches the page listener and restores the page saved in the
 * static currentTab, which triggers the first check. FirmwareChecker reports through
 * firmwareListener; each reported entry is added to firmwareList, and the list is redrawn on the
 * UI thread into both pages. Back leaves selection mode first and, when the fragment was launched
 * standalone, then opens the folder list.
 */
package com.zenlavik.fnmulticam.fragment.firmware;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zenlavik.update.firmware.FirmwareChecker;
import com.zenlavik.update.firmware.model.FirmwareError;
import com.zenlavik.update.firmware.model.FirmwareInfo;
import com.zenlavik.update.firmware.listener.FirmwareListener;
import com.zenlavik.discovery.MediaFile;
import com.zenlavik.download.Logger;
import com.zenlavik.download.ScreenScaler;
import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.camera.CameraBase;
import com.zenlavik.fnmulticam.media.CameraSettings;
import com.zenlavik.fnmulticam.dialog.ProgressDialogs;
import com.zenlavik.fnmulticam.fragment.BaseFragment;
import com.zenlavik.fnmulticam.fragment.FragmentSwitcher;
import com.zenlavik.fnmulticam.fragment.folder.FolderListFragment;
import com.zenlavik.fnmulticam.widget.FNViewPager;

import java.util.ArrayList;

/**
 * Fragment showing the available firmware in two tabbed pages.
 */
public class FirmwareFragment extends BaseFragment
{
    /**
     * Marks the fragment standalone, which makes back open the folder list rather than the default
     * back handling, then hands it to FragmentSwitcher.
     */
    public static void launch(Context context, boolean addToBackStack)
    {
        FirmwareFragment fragment = new FirmwareFragment();
        fragment.standalone = true;
        FragmentSwitcher.show(fragment, addToBackStack);
    }

    /**
     * Static, so the last selected page outlives this fragment instance and is restored by
     * onResume in the next instance.
     */
    private static int currentTab = 0;

    private FNViewPager viewPager;
    private LinearLayout tabLayout;
    private ImageView allButton;
    private ImageView downloadedButton;
    private MediaPagerAdapter adapter;
    /**
     * Index 0 backs the all tab and index 1 the downloaded tab. showFirmware reads both indexes,
     * so both pages must exist before a check reports.
     */
    private ArrayList<MediaPage> pages;
    private ScreenScaler scaler;
    private boolean standalone;
    /**
     * While true, the tab row is hidden and the title shows the selected-file count. Back clears
     * it before anything else.
     */
    private boolean selectionMode;
    private ArrayList<FirmwareInfo> firmwareList;
    private boolean ready;

    /**
     * index and firstTime go straight to the adapter. Entering the mode hides the tabs and shows
     * the count title; leaving it clears the popup listener and shows the pager and tabs again.
     */
    private void setSelectionMode(boolean selectionMode, int index, boolean firstTime)
    {
        this.selectionMode = selectionMode;
        adapter.setSelectionMode(selectionMode, index, firstTime);

        if (selectionMode) {
            tabLayout.setVisibility(View.GONE);
            updateTitle();
            getActionBar().show();
        } else {
            tabLayout.setVisibility(View.VISIBLE);
            getActionBar().setPopupListener(null, false);
            showTabs();
        }
    }

    /**
     * Clears both pages before refilling them, so repeated calls never duplicate rows, and gives
     * each page its own FileEntry per firmware. For example, a list of two firmware entries yields
     * two rows on each page. The method then refreshes the adapter and dismisses any progress
     * dialog.
     */
    private void showFirmware(ArrayList<FirmwareInfo> list)
    {
        firmwareList = list;

        ArrayList<FileEntry> allFiles = pages.get(0).entries;
        ArrayList<FileEntry> downloadFiles = pages.get(1).entries;
        allFiles.clear();
        downloadFiles.clear();
        for (FirmwareInfo info : list) {
            allFiles.add(new FileEntry(info));
            downloadFiles.add(new FileEntry(info));
        }

        adapter.notifyDataSetChanged();
        ProgressDialogs.dismiss();
    }

    private View.OnClickListener noFilesListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            MyApplication.showToast(R.string.fn_msg_no_files, Toast.LENGTH_SHORT);
        }
    };

    private void showTabs()
    {
        viewPager.setVisibility(View.VISIBLE);
        tabLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the title from the selected string, the count and the files string, joined by single
     * spaces; with three selected files the count part reads 3.
     */
    private void updateTitle()
    {
        ArrayList selectedFiles = adapter.getSelectedFiles();
        getActionBar().setTitle(
                getString(R.string.fn_msg_selected) + " " + selectedFiles.size() + " " +
                getString(R.string.fn_msg_files), null);
        getActionBar().setPopupListener(null, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Pages and the adapter are built here rather than in onCreateView, so they survive view
        // recreation and only need to be attached to each new pager.
        scaler = new ScreenScaler(getActivity(), 1080, 1920, 0);
        pages = new ArrayList<>();
        pages.add(new MediaPage(new ArrayList<FileEntry>()));
        pages.add(new MediaPage(new ArrayList<FileEntry>()));
        adapter = new MediaPagerAdapter(getActivity(), pages);
        adapter.setOnItemClickListener(itemClickListener);
        adapter.setOnItemLongClickListener(itemLongClickListener);
        firmwareList = new ArrayList<>();
        ready = true;

        selectionMode = false;
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener()
    {
        @Override
        public void onPageScrollStateChanged(int state)
        {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {

        }

        @Override
        public void onPageSelected(int position)
        {
            currentTab = position;

            switch (position) {
            case 0:
                allButton.setSelected(true);
                downloadedButton.setSelected(false);
                break;

            case 1:
                allButton.setSelected(false);
                downloadedButton.setSelected(true);
                break;

            default:
                break;
            }
            checkFirmware();
        }

    };

    private View.OnClickListener tabClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Tab buttons only move the pager. The highlight and the check follow from
            // onPageSelected.
            int id = v.getId();
            if (id == R.id.img_all) {
                viewPager.setCurrentItem(0);
            } else if (id == R.id.img_downloaded) {
                viewPager.setCurrentItem(1);
            } else if (id == R.id.img_left) {
            }
        }
    };

    private MediaPagerAdapter.OnItemClickListener itemClickListener = new MediaPagerAdapter.OnItemClickListener()
    {
        @Override
        public void onItemClick(MediaPage page, int position, FirmwareInfo firmwareInfo)
        {
            Logger.debug("FWFragment", "position: " + position + ", onPopupItemClick: " + firmwareInfo);
        }
    };

    private MediaPagerAdapter.OnItemLongClickListener itemLongClickListener = new MediaPagerAdapter.OnItemLongClickListener()
    {

        @Override
        public boolean onItemLongClick(MediaPage page, int position, FirmwareInfo firmwareInfo)
        {
            Logger.debug("FWFragment", "position: " + position + ", onItemLongClick: " + firmwareInfo);
            return true;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Locks the screen to portrait and resets the action bar to a plain titled bar before the
        // layout is inflated.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getActionBar().setCoverMode(false);
        getActionBar().setTitle(getString(R.string.setting_fw_ota), null);
        getActionBar().show();
        getActionBar().setPopupListener(null, false);
        getActionBar().setModeButton(0, null);
        getActionBar().update();

        View v = inflater.inflate(R.layout.fragment_fw_management, null);
        scaler.scale(v);

        tabLayout = (LinearLayout) v.findViewById(R.id.ll_tab);
        viewPager = (FNViewPager) v.findViewById(R.id.vp);
        allButton = (ImageView) v.findViewById(R.id.img_all);
        downloadedButton = (ImageView) v.findViewById(R.id.img_downloaded);
        allButton.setOnClickListener(tabClickListener);
        downloadedButton.setOnClickListener(tabClickListener);
        adapter.setViewPager(viewPager);
        viewPager.setAdapter(adapter);

        showTabs();

        return v;
    }

    /**
     * These overridden camera and file callbacks have no effect in this fragment.
     */
    @Override
    public void onCameraListChanged(ArrayList<CameraBase> cameras)
    {
        return;
    }

    @Override
    public void onFilesDeleted(ArrayList<CameraSettings> deleted, ArrayList<CameraSettings> failed)
    {
        return;
    }

    @Override
    public void onFilesLoaded(boolean success, ArrayList<CameraSettings> files)
    {
        return;
    }

    @Override
    public void onMapFileChanged(CameraSettings file)
    {
        return;
    }

    @Override
    public void onFileProgress(CameraSettings file, long current, long total, MediaFile status)
    {
        return;
    }

    @Override
    public void onDestroyView()
    {
        // Detaching the adapter releases the old pager view, while the adapter built in onCreate
        // is kept for the next view.
        viewPager.setAdapter(null);

        super.onDestroyView();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The listener is attached here rather than in onCreateView, so that the restore step
        // below is what reports the first selection.
        viewPager.setOnPageChangeListener(pageChangeListener);

        // When the pager already sits on the saved page, setCurrentItem would report no selection,
        // so onPageSelected is called directly to set the buttons and run the check.
        if (viewPager.getCurrentItem() != currentTab) {
            viewPager.setCurrentItem(currentTab, false);
        } else {
            pageChangeListener.onPageSelected(currentTab);
        }
    }

    private void checkFirmware()
    {
        // A new checker is made for each check, reporting to firmwareListener.
        // Its answer replaces the rows of the last check.
        firmwareList.clear();
        FirmwareChecker firmwareChecker = new FirmwareChecker(getActivity(), firmwareListener);
        firmwareChecker.check("1");
    }

    /**
     * Only onFirmwareInfo acts. checkFirmware clears firmwareList but not the pages, so the
     * previous rows stay on screen until the first new entry arrives, and remain if an error or an
     * empty result follows.
     */
    final FirmwareListener firmwareListener = new FirmwareListener()
    {

        @Override
        public void onStart()
        {
        }

        @Override
        public void onProgress(long position)
        {
        }

        // Each reported firmware is appended to firmwareList. The whole list is then re-shown
        // through MyApplication.runOnUiThread, which also dismisses the progress dialog.
        @Override
        public void onFirmwareInfo(boolean isNewest, FirmwareInfo firmwareInfo)
        {
            // Null entries are skipped and trigger no redraw.
            if (firmwareInfo != null) {
                Logger.info("FWFragment", "onNewFwInfo: name = " + firmwareInfo.name + ", url = "
                                                + firmwareInfo.url);
                if (firmwareInfo != null) {
                    firmwareList.add(firmwareInfo);
                    // Each entry posts a full redraw, so three reported entries produce three
                    // showFirmware calls, and the last one shows all three.
                    MyApplication.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            showFirmware(firmwareList);
                        }
                    });
                }
            }
        }

        @Override
        public void onError(boolean doRetry, FirmwareError error)
        {
        }

        @Override
        public void onComplete()
        {
        }

        @Override
        public void onCancel()
        {
        }

        @Override
        public void onRetry()
        {
        }
    };

    @Override
    public void onBackPressed()
    {
        // Checked in this order: selection mode first, then standalone, then the default back
        // handling.
        if (selectionMode) {
            setSelectionMode(false, -1, false);
        } else if (standalone) {
            FolderListFragment.launch(getContext(), false, false);
        } else {
            super.onBackPressed();
        }
    }

}
