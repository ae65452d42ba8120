/*
 * Holds the rows of one firmware page. The list is kept, not copied, so changes to it show once
 * the adapter is notified.
 */
package com.zenlavik.fnmulticam.fragment.firmware;

import java.util.ArrayList;

/**
 * One page of the firmware screen ("all" or "downloaded"): its rows.
 */
public class MediaPage {
    public final ArrayList<FileEntry> entries;

    public MediaPage(ArrayList<FileEntry> entries) {
        this.entries = entries;
    }
}
