/*
 * Lets a screen stop swipes between pages while keeping programmatic page changes.
 */
package com.zenlavik.fnmulticam.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose pages can be locked: while it cannot select, a swipe does not change the
 * page (setCurrentItem still does).
 */
public class FNViewPager extends ViewPager {

    private boolean canSelect = true;

    public FNViewPager(Context context) {
        super(context);
    }

    public FNViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanSelect(boolean canSelect) {
        this.canSelect = canSelect;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // With canSelect false, super is never called, so the pager neither intercepts nor tracks
        // a drag and children keep their touches.
        return canSelect && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the touch unconsumed, so no swipe starts.
        return canSelect && super.onTouchEvent(event);
    }
}
