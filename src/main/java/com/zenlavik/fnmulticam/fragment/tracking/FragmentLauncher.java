/*
 * Builds the analysis screen for a folder and hands it to FragmentSwitcher. The screen lists the
 * folder itself and keeps only the files recognised as videos. It gives those files to a MapView
 * set up for tracking with the source camera.
 */
package com.zenlavik.fnmulticam.fragment.tracking;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenlavik.fnmulticam.camera.CameraBase;
import com.zenlavik.fnmulticam.fragment.BaseFragment;
import com.zenlavik.fnmulticam.fragment.FragmentSwitcher;
import com.zenlavik.fnmulticam.fragment.folder.FolderFragment;
import com.zenlavik.fnmulticam.fragment.folder.MapView;
import com.zenlavik.fnmulticam.media.CameraSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Opens the analysis (GPS tracking) screen on a folder of recordings.
 */
public class FragmentLauncher {

    public static void launch(Context context, Application application, String folderPath, CameraBase source, boolean isPush) {
        AnalysisFragment fragment = new AnalysisFragment();
        // The fields are set before FragmentSwitcher shows the fragment, because onCreateView
        // reads them.
        fragment.folderPath = folderPath;
        fragment.source = source;
        FragmentSwitcher.show(fragment, isPush);
    }

    /** The analysis screen: the GPS tracks of the folder's videos on the map. */
    public static class AnalysisFragment extends BaseFragment {

        private String folderPath;
        private CameraBase source;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The folder path is shown as the subtitle under a fixed title.
            getActionBar().setTitle("ANALYSIS", folderPath);
            getActionBar().show();
            ArrayList<CameraSettings> videos = new ArrayList<>();
            // listFiles returns null for a missing or unreadable folder, which leaves the map with
            // an empty list.
            File[] files = new File(folderPath).listFiles();
            if (files != null) {
                // Sorting the File array by path puts the videos in name order before they reach
                // the map.
                Arrays.sort(files);
                for (File file : files) {
                    CameraSettings video = new CameraSettings(file);
                    // CameraSettings decides the type from the file, and every type other than
                    // video is dropped.
                    if (video.type == CameraSettings.MediaType.TYPE_VIDEO) {
                        videos.add(video);
                    }
                }
            }
            MapView mapView = new MapView(getContext());
            mapView.setup(source, FolderFragment.FolderType.TYPE_TRACKING);
            mapView.setFiles(videos);
            return mapView;
        }
    }
}
