package com.zenlavik.fnmulticam.fragment.preview;

import com.zenlavik.fnmulticam.camera.CameraBase;
import com.zenlavik.fnmulticam.fragment.BaseFragment;
import com.zenlavik.fnmulticam.media.CameraSettings;

import java.util.ArrayList;

/**
 * Full-screen preview of a file, paging through the files of the folder page it was opened from.
 */
public class PreviewFragment extends BaseFragment {

    /** The folder screen that opened the preview. */
    public interface Listener {
    }

    public static void show(CameraSettings file, ArrayList<CameraSettings> files, CameraBase source, Listener listener, boolean isPush, boolean editingMode) {
        throw new UnsupportedOperationException("pending: Files: browse, preview, download, share and delete");
    }
}
