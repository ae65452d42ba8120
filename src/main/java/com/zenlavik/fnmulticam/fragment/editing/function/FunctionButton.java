/*
 * Builds a vertical button entirely in code: a fixed-size icon above a single-line white caption,
 * both centred. setImgRes and setTxt fill these two children after construction, and the sizes
 * scale with screen density.
 */
package com.zenlavik.fnmulticam.fragment.editing.function;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Button of the editor's function rows: an icon over a caption. FNFunction builds them in code
 * and gives each the id EditingFragment looks up.
 */
public class FunctionButton extends LinearLayout {

    private final ImageView icon;
    private final TextView caption;

    public FunctionButton(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // Makes the view take taps even before any click listener is attached.
        setClickable(true);
        float density = getResources().getDisplayMetrics().density;
        int pad = Math.round(8 * density);
        // Sides get 8dp and top and bottom get half of that; at density 2 this is 16 px and 8 px.
        setPadding(pad, pad / 2, pad, pad / 2);

        icon = new ImageView(context);
        // FIT_CENTER scales any icon into the 40dp square without distorting it.
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int side = Math.round(40 * density);
        addView(icon, new LayoutParams(side, side));

        caption = new TextView(context);
        caption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        caption.setTextColor(Color.WHITE);
        caption.setGravity(Gravity.CENTER);
        caption.setSingleLine(true);
        addView(caption, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setImgRes(int resId) {
        icon.setImageResource(resId);
    }

    public void setTxt(String text) {
        caption.setText(text);
    }
}
