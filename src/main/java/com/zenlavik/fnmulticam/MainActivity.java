package com.zenlavik.fnmulticam;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * The launcher activity: the action-bar area above the fragment container that the screens use.
 */
public class MainActivity extends FragmentActivity {

    public static MainActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void onDestroy() {
        if (instance == this)
            instance = null;
        super.onDestroy();
    }
}
