package com.zenlavik.fnmulticam.fragment.editing.view;

/**
 * Axis-aligned box around an overlay on FNDrawView, in FNDrawView's pixels. FNDrawView writes it
 * whenever an item is placed, dragged, scaled or rotated.
 */
public class BoundsRect {

    private float left;
    private float top;
    private float right;
    private float bottom;

    public void setLeft(float left) {
        this.left = left;
    }

    public void setTop(float top) {
        this.top = top;
    }

    public void setRight(float right) {
        this.right = right;
    }

    public void setBottom(float bottom) {
        this.bottom = bottom;
    }

    @Override
    public String toString() {
        return "BoundsRect(" + left + ", " + top + ", " + right + ", " + bottom + ")";
    }
}
