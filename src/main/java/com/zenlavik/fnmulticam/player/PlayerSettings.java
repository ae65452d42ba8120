package com.zenlavik.fnmulticam.player;

import com.zenlavik.fnmulticam.setting.ExtraConfig;

/**
 * The player's fixed view settings.
 */
public class PlayerSettings {

    /** The VR mode a ball-fisheye picture is shown in. */
    public static int ballFisheyeMode = ExtraConfig.VrMode.MODE_BALL.ordinal();
    /** The glass setting of every VR mode but 360 VR (which uses the stored one). */
    public static int defaultVrSettings = 0;
}
