/*
 * Shows a colour as a rounded swatch with a white outline. The GradientDrawable is built once in
 * init by every constructor; setImageBackgroundColor then only changes its fill and redraws.
 */
package com.zenlavik.fnmulticam.fragment.editing.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Swatch of the colour picked on the ColorBar: a rounded square filled with it.
 */
public class ColorBarPreview extends ImageView {

    private final GradientDrawable swatch = new GradientDrawable();

    public ColorBarPreview(Context context) {
        super(context);
        init();
    }

    public ColorBarPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ColorBarPreview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The corner radius and the stroke are raw pixels, not scaled by density.
        swatch.setCornerRadius(8);
        swatch.setStroke(2, Color.WHITE);
        setImageDrawable(swatch);
        // The GradientDrawable has no size of its own, so FIT_XY stretches it over the whole view.
        setScaleType(ScaleType.FIT_XY);
    }

    public void setImageBackgroundColor(int color) {
        swatch.setColor(color);
        invalidate();
    }
}
