/*
 * Restyles a NumberPicker's wheel text, the text of its EditText child, and its selection
 * dividers. On API 29 and up each setter uses the public API; below that it writes NumberPicker's
 * private fields through readField or reflection. A field that cannot be reached is logged and
 * skipped, never thrown. Every setter ends with invalidate so the wheel repaints.
 */
package com.zenlavik.fnmulticam.fragment.editing.view;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import java.lang.reflect.Field;

/**
 * NumberPicker for the font names, with setters for the wheel's text size and colour and the
 * divider colour. NumberPicker has public text setters only from API 29 and none for the divider,
 * so older systems are reached through its fields.
 */
public class FNTypefacePicker extends NumberPicker {

    private static final String TAG = "FNTypefacePicker";

    public FNTypefacePicker(Context context) {
        super(context);
    }

    public FNTypefacePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FNTypefacePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Size in pixels of the wheel items and the selected item.
     */
    public void setItemTextSize(int size) {
        // On API 29 and up setTextSize takes pixels, which matches the pixel unit used for the
        // EditText below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            setTextSize(size);
        } else {
            Paint wheelPaint = (Paint) readField("mSelectorWheelPaint");
            if (wheelPaint != null) {
                wheelPaint.setTextSize(size);
            }
        }
        // The picker's EditText child is styled as well, in pixels like the wheel paint, so both
        // show the same size.
        EditText input = findInput();
        if (input != null) {
            input.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
        invalidate();
    }

    public void setItemTextColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            setTextColor(color);
        } else {
            Paint wheelPaint = (Paint) readField("mSelectorWheelPaint");
            if (wheelPaint != null) {
                wheelPaint.setColor(color);
            }
        }
        EditText input = findInput();
        if (input != null) {
            input.setTextColor(color);
        }
        invalidate();
    }

    /**
     * A fully transparent colour (such as 0) removes the dividers.
     */
    public void setDividerColor(int color) {
        try {
            // The private divider drawable is replaced by a plain ColorDrawable of the given
            // colour.
            Field field = NumberPicker.class.getDeclaredField("mSelectionDivider");
            field.setAccessible(true);
            field.set(this, new ColorDrawable(color));
        } catch (Exception e) {
            Log.w(TAG, "divider colour not settable: " + e);
            // This fallback runs only for a transparent colour. color >>> 24 is the alpha byte, so
            // 0x00FF0000 gives 0 and the divider height becomes 0. Any other colour is left
            // unchanged when the field cannot be set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && (color >>> 24) == 0) {
                setSelectionDividerHeight(0);
            }
        }
        invalidate();
    }

    private EditText findInput() {
        // Returns the first EditText among the direct children, or null when there is none;
        // callers then skip the EditText styling.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof EditText) {
                return (EditText) child;
            }
        }
        return null;
    }

    private Object readField(String name) {
        try {
            // Looks the field up on NumberPicker itself, not on this subclass. Any failure, such
            // as a missing field, is logged and turned into null, which callers test before use.
            Field field = NumberPicker.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(this);
        } catch (Exception e) {
            Log.w(TAG, name + " not readable: " + e);
            return null;
        }
    }
}
