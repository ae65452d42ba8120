package com.zenlavik.fnmulticam.map;

/**
 * The screen that downloads map areas for use without a connection ("offlinemap" setting).
 */
public class OfflineMapManager {

    /**
     * @param addToBackStack whether Back returns to the screen that opened it
     */
    public static void open(boolean addToBackStack) {
        throw new UnsupportedOperationException("pending: GPS tracks: the five MP4 GPS parsers, the map mode and the analysis screen");
    }
}
