package com.zenlavik.fnmulticam.fragment.setting;

import com.zenlavik.fnmulticam.camera.CameraBase;
import com.zenlavik.fnmulticam.fragment.BaseFragment;

/**
 * The settings list of a camera, or of the app for a null camera; a row opens SettingDialog.
 */
public class SettingFragment extends BaseFragment {

    public static void launch(CameraBase camera, boolean addToBackStack) {
        throw new UnsupportedOperationException("pending: Settings: SettingFragment and SettingDialog");
    }
}
