/*
 * Pairs a page's display rows with its files, in matching order. The constructor stores both lists
 * as given, without copying them, so later changes to those lists show through here.
 */
package com.zenlavik.fnmulticam.fragment.folder;

import com.zenlavik.fnmulticam.media.CameraSettings;

import java.util.ArrayList;

/**
 * One page of the folder screen (all, video, photo or music): the rows it shows and the files
 * among them, in the same order. FolderFragment fills both lists; FolderAdapter shows the rows.
 */
public class FolderPage {
    public final ArrayList<FolderItem> items;
    public final ArrayList<CameraSettings> files;

    public FolderPage(ArrayList<FolderItem> items, ArrayList<CameraSettings> files) {
        this.items = items;
        this.files = files;
    }
}
