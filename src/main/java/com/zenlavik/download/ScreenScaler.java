/*
 * Computes one scale factor from the display metrics when constructed, and scale applies it
 * recursively to a view tree. Each size is converted through px, which keeps zero and rounds
 * anything else to at least one pixel. Text sizes are multiplied directly in pixels. Example: a
 * 1440 x 2560 screen at density 4 is 360 x 640 dp, so against the reference the factor is 1 and
 * scale does nothing.
 */
package com.zenlavik.download;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Fits a layout drawn for a reference screen to this screen. The reference is given in pixels of
 * a 1080 x 1920 phone at density 3 (360 x 640 dp); every size in the view tree (layout width and
 * height, margins, paddings, text sizes) is multiplied by how much wider this screen is in dp.
 * Mode 0 scales by the width; any other mode by the smaller of the width and height ratios.
 */
public class ScreenScaler {

    /** Density of the reference screen: 1080 px wide is 360 dp. */
    private static final float REFERENCE_DENSITY = 3f;

    private final float factor;

    public ScreenScaler(Context context, int referenceWidth, int referenceHeight, int mode) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Taking the shorter and longer side makes the factor the same in portrait and landscape.
        float widthDp = Math.min(metrics.widthPixels, metrics.heightPixels) / metrics.density;
        float heightDp = Math.max(metrics.widthPixels, metrics.heightPixels) / metrics.density;
        float byWidth = widthDp / (referenceWidth / REFERENCE_DENSITY);
        // Example: 1080 x 2340 at density 2.75 is about 392.7 x 850.9 dp, so byWidth is about 1.09
        // and byHeight about 1.33; any mode other than 0 then uses 1.09.
        float byHeight = heightDp / (referenceHeight / REFERENCE_DENSITY);
        factor = mode == 0 ? byWidth : Math.min(byWidth, byHeight);
    }

    /**
     * Scales the view and all its children once; a view scaled twice shrinks or grows twice.
     */
    public void scale(View view) {
        if (view == null || factor == 1f) {
            return;
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            // Only positive sizes are scaled; MATCH_PARENT (-1), WRAP_CONTENT (-2) and 0 are kept
            // as they are.
            if (params.width > 0) {
                params.width = px(params.width);
            }
            if (params.height > 0) {
                params.height = px(params.height);
            }
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
                margins.setMargins(px(margins.leftMargin), px(margins.topMargin),
                        px(margins.rightMargin), px(margins.bottomMargin));
            }
            // Setting the params back makes the view request a layout with the changed values.
            view.setLayoutParams(params);
        }
        view.setPadding(px(view.getPaddingLeft()), px(view.getPaddingTop()),
                px(view.getPaddingRight()), px(view.getPaddingBottom()));
        // Only the minimum height is scaled; the minimum width is left as it is.
        if (view.getMinimumHeight() > 0) {
            view.setMinimumHeight(px(view.getMinimumHeight()));
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // getTextSize is in pixels, so the new size is set in pixel units; a plain setTextSize
            // would read it as sp and apply the density again.
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, text.getTextSize() * factor);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                scale(group.getChildAt(i));
            }
        }
    }

    /**
     * Zero stays zero and any other size becomes at least 1, so a 1 px divider at factor 0.4
     * (which rounds to 0) stays 1 px.
     */
    private int px(int size) {
        return size == 0 ? 0 : Math.max(1, Math.round(size * factor));
    }
}
