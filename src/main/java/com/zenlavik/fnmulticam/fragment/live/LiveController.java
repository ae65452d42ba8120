package com.zenlavik.fnmulticam.fragment.live;

/**
 * The live view of the connected cameras.
 */
public class LiveController {

    /** Whether a camera's live picture is playing; opening a camera stops it. */
    public static volatile boolean liveRunning = false;

    /** Shows (true) or leaves (false) the live view. */
    public static void setActive(boolean active) {
        throw new UnsupportedOperationException("pending: Live view: StatusOverlay, record, photo and mode");
    }
}
