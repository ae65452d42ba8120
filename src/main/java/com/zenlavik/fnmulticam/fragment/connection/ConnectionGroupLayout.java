/*
 * Keeps two parallel lists, the cameras and their color resources, and redraws the four fixed
 * TextViews from them through update after every change. Places fill left to right with no gaps.
 */
package com.zenlavik.fnmulticam.fragment.connection;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.camera.CameraBase;

import java.util.ArrayList;

/**
 * The group of up to four cameras shown together: four places side by side, each showing the
 * name of its camera on the camera's color, the empty ones grey.
 */
public class ConnectionGroupLayout extends LinearLayout {

    public static final int PLACES = 4;

    private final ArrayList<CameraBase> cameras = new ArrayList<>();
    private final ArrayList<Integer> colors = new ArrayList<>();

    public ConnectionGroupLayout(Context context) {
        this(context, null);
    }

    public ConnectionGroupLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // 4 dp in pixels; at density 2.0 that is 8 px. It is used as the padding around the group
        // and as the gap on each side of a place.
        int pad = Math.round(4 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        for (int i = 0; i < PLACES; i++) {
            TextView place = new TextView(context);
            place.setGravity(Gravity.CENTER);
            place.setSingleLine(true);
            // Width 0 with weight 1 shares the row equally, so each place takes a quarter of what
            // is left after padding and margins.
            LayoutParams lp = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
            lp.setMargins(pad, 0, pad, 0);
            addView(place, lp);
        }
        update();
    }

    public int getCameraCount() {
        return cameras.size();
    }

    /** Puts the camera in the first free place on the given color resource; a full group or a camera already in it stays as it is. */
    public void addCamera(CameraBase camera, int colorRes) {
        if (cameras.contains(camera) || cameras.size() >= PLACES) {
            return;
        }
        cameras.add(camera);
        colors.add(colorRes);
        update();
    }

    /** Takes the camera out of the group; the cameras after it move up. */
    public void uncheckCamera(CameraBase camera) {
        int index = cameras.indexOf(camera);
        if (index >= 0) {
            // index is an int, so colors.remove picks the by-position overload rather than
            // remove(Object). The color removed is therefore the one paired with the camera.
            cameras.remove(index);
            colors.remove(index);
            update();
        }
    }

    private void update() {
        for (int i = 0; i < PLACES; i++) {
            TextView place = (TextView) getChildAt(i);
            // Example: two cameras fill places 0 and 1 with their names and colors, and places 2
            // and 3 get the empty text and grey.
            if (i < cameras.size()) {
                place.setText(cameras.get(i).name);
                place.setBackgroundResource(colors.get(i));
            } else {
                place.setText(R.string.screens_group_empty);
                place.setBackgroundResource(R.color.screens_group_empty_bg);
            }
        }
    }
}
