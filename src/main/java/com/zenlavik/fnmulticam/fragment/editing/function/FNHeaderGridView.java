/*
 * A GridView with all three standard constructors, so it can be inflated from layout XML or built
 * in code; it adds no behaviour of its own.
 */
package com.zenlavik.fnmulticam.fragment.editing.function;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * Grid of the editor's item tiles (clips, texts, images, draw layers, music) shown in the
 * function panel; EditingFragment swaps its adapter per mode.
 */
public class FNHeaderGridView extends GridView {

    public FNHeaderGridView(Context context) {
        super(context);
    }

    public FNHeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FNHeaderGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
