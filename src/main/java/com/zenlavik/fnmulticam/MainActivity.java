/*
 * Hosts every screen in one container and routes Back to the screen on show. The first creation
 * shows the connection screen. Camera scanner registration is tied to onCreate and onDestroy,
 * while cameras are reopened on every onResume.
 */
package com.zenlavik.fnmulticam;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.zenlavik.fnmulticam.camera.CameraBase;
import com.zenlavik.fnmulticam.camera.CameraScanner;
import com.zenlavik.fnmulticam.fragment.BaseFragment;
import com.zenlavik.fnmulticam.fragment.FragmentSwitcher;
import com.zenlavik.fnmulticam.fragment.connection.ConnectionFragment;

/**
 * The launcher activity: the FNActionBar (id action_bar) above the container (id
 * fragment_container) where FragmentSwitcher shows the screens, starting with the connection
 * screen. While it exists the camera scanner follows network and USB changes; each time it comes
 * to the front the phone's own camera and attached USB cameras are opened.
 */
public class MainActivity extends FragmentActivity {

    /**
     * The activity currently alive, or null after it is destroyed.
     */
    public static MainActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_main);
        CameraScanner.getInstance().register();
        // After a recreation the fragment manager restores the shown screen itself, so showing the
        // connection screen again would add a second one.
        if (savedInstanceState == null) {
            FragmentSwitcher.show(new ConnectionFragment(), false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the front, not just the first.
        CameraBase.openLocalCamera();
        CameraBase.openUsbCameras();
    }

    /** Back goes to the screen on show, which decides what it means there. */
    @Override
    public void onBackPressed() {
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (shown instanceof BaseFragment) {
            ((BaseFragment) shown).onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        CameraScanner.getInstance().unregister();
        // Cleared only if it still points here, so a newer activity created before this one is
        // destroyed keeps its reference.
        if (instance == this)
            instance = null;
        super.onDestroy();
    }
}
