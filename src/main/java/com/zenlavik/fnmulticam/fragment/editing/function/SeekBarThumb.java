/*
 * Holds the state of one range seek bar thumb: its bitmap and size, its index (0 left, 1 right),
 * its value as a percent of the duration, its x position in pixels, and the last touch x accepted
 * during a drag. The constructor is private, so createThumbs is the only way to build thumbs, and
 * it always returns the left and right pair in that order.
 */
package com.zenlavik.fnmulticam.fragment.editing.function;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zenlavik.fnmulticam.R;

import java.util.List;
import java.util.Vector;

/**
 * @abstract Thumb of the range seek bar
 */
public class SeekBarThumb {

    private Bitmap bitmap;
    private int index;
    private int width;
    private int height;
    private float value = 0;
    private float position = 0;
    private float lastTouchX;

    private SeekBarThumb() {
    }

    /**
     * Both thumbs are scaled to the same size, so the first one stands for both; the list must not
     * be empty.
     */
    public static int thumbHeight(List<SeekBarThumb> thumbs) {
        return thumbs.get(0).getHeight();
    }

    public static int thumbWidth(List<SeekBarThumb> thumbs) {
        return thumbs.get(0).getWidth();
    }

    private static Bitmap loadBitmap(Resources resources, int resId) {
        // Each thumb bitmap is scaled to 30 x 100 px with filtering, so thumbWidth is 30 and
        // thumbHeight is 100 whatever the drawable's own size.
        return Bitmap.createScaledBitmap(BitmapFactory.decodeResource(resources, resId), 30, 100, true);
    }

    public static List<SeekBarThumb> createThumbs(Resources resources) {
        List<SeekBarThumb> thumbs = new Vector<>();
        for (int i = 0; i < 2; i++) {
            SeekBarThumb thumb = new SeekBarThumb();
            thumb.setIndex(i);
            if (i == 0) {
                thumb.setBitmap(loadBitmap(resources, R.drawable.editing_rangeseekbar_left));
            } else {
                thumb.setBitmap(loadBitmap(resources, R.drawable.editing_rangeseekbar_right));
            }
            thumbs.add(thumb);
        }
        return thumbs;
    }

    private void setIndex(int index) {
        this.index = index;
    }

    /**
     * Caches the bitmap's size so that width and height always match the bitmap in use.
     */
    private void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        width = bitmap.getWidth();
        height = bitmap.getHeight();
    }

    private int getHeight() {
        return height;
    }

    public int getIndex() {
        return index;
    }

    public void setValue(float value) {
        this.value = value;
    }

    public float getValue() {
        return this.value;
    }

    public void setPosition(float position) {
        this.position = position;
    }

    public float getPosition() {
        return this.position;
    }

    public void setLastTouchX(float lastTouchX) {
        this.lastTouchX = lastTouchX;
    }

    public Bitmap getBitmap() {
        return this.bitmap;
    }

    public float getLastTouchX() {
        return this.lastTouchX;
    }

    public int getWidth() {
        return width;
    }


}
