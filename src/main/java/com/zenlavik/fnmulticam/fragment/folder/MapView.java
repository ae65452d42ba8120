package com.zenlavik.fnmulticam.fragment.folder;

import android.content.Context;
import android.widget.FrameLayout;

import com.zenlavik.discovery.MediaFile;
import com.zenlavik.fnmulticam.camera.CameraBase;
import com.zenlavik.fnmulticam.media.CameraSettings;

import java.util.ArrayList;

/**
 * The folder screen's map mode: the listed files at the places their GPS tracks were recorded.
 * FolderFragment lays it over the pages, hidden, whenever AppConfig.mapFolderMode is on, and
 * shows it only in map mode.
 */
public class MapView extends FrameLayout {

    private static final String PENDING = "pending: GPS tracks: the five MP4 GPS parsers, the map mode and the analysis screen";

    public interface OnMapReadyListener {
        void onMapReady(MapView mapView);
    }

    private CameraBase source;
    private FolderFragment.FolderType folderType;
    private OnMapReadyListener mapReadyListener;
    /** The files on the map; empty until the map is given files. */
    private final ArrayList<CameraSettings> files = new ArrayList<>();

    public MapView(Context context) {
        super(context);
    }

    /**
     * The camera (or null for the phone) and the kind of folder whose files the map will show.
     */
    public void setup(CameraBase source, FolderFragment.FolderType folderType) {
        this.source = source;
        this.folderType = folderType;
    }

    /**
     * Called once when the map becomes ready (see {@link #isReady()}).
     */
    public void setOnMapReadyListener(OnMapReadyListener listener) {
        this.mapReadyListener = listener;
    }

    public boolean isReady() {
        throw new UnsupportedOperationException(PENDING);
    }

    public void setFiles(ArrayList<CameraSettings> files) {
        throw new UnsupportedOperationException(PENDING);
    }

    public void refresh() {
        throw new UnsupportedOperationException(PENDING);
    }

    public void updateProgress(CameraSettings file, long current, long total, MediaFile status) {
        throw new UnsupportedOperationException(PENDING);
    }

    /**
     * A file changed (for example its thumbnail or track arrived). This comes whether or not the
     * map is shown; only a file the map holds is redrawn.
     */
    public void updateFile(CameraSettings file) {
        if (files.contains(file)) {
            invalidate();
        }
    }
}
