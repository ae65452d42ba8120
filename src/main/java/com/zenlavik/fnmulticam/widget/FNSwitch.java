/*
 * Wraps Switch so listeners receive the FNSwitch itself instead of a CompoundButton.
 */
package com.zenlavik.fnmulticam.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.Switch;

/**
 * An on/off switch. Its listener hears every change of state, by a tap or by setChecked, and
 * nothing when setChecked leaves the state as it was.
 */
public class FNSwitch extends Switch {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(FNSwitch switchView, boolean isChecked);
    }

    private OnCheckedChangeListener listener;

    public FNSwitch(Context context) {
        this(context, null);
    }

    public FNSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The platform listener is set through super once, in the constructor; the public setter
        // below only swaps the inner listener, so this forwarding stays in place.
        super.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                if (listener != null) {
                    listener.onCheckedChanged(FNSwitch.this, isChecked);
                }
            }
        });
    }

    /**
     * Passing null stops the forwarding; the switch keeps toggling without reporting.
     */
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }
}
