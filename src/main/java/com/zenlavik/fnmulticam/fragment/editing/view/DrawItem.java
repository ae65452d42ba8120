/*
 * Holds one overlay entry. There are three nullable view slots, one per kind, and which one is
 * non-null tells the kind; all start null until a setter fills them. The bounds are kept by
 * reference, not copied, so later setter calls on the same BoundsRect show up through getBounds.
 */
package com.zenlavik.fnmulticam.fragment.editing.view;

import com.zenlavik.fnmulticam.fragment.editing.view.image.DrawImageView;
import com.zenlavik.fnmulticam.fragment.editing.view.sticker.StickerView;
import com.zenlavik.fnmulticam.fragment.editing.view.text.DrawTextView;

/**
 * One entry of FNDrawView's image, text or sticker list: the overlay view of that kind (the other
 * two stay null) and its bounds.
 */
public class DrawItem {

    private DrawImageView imageView;
    private DrawTextView textView;
    private StickerView stickerView;
    private BoundsRect bounds;

    public DrawImageView getImageView() {
        return imageView;
    }

    public void setImageView(DrawImageView imageView) {
        this.imageView = imageView;
    }

    public DrawTextView getTextView() {
        return textView;
    }

    public void setTextView(DrawTextView textView) {
        this.textView = textView;
    }

    public StickerView getStickerView() {
        return stickerView;
    }

    public void setStickerView(StickerView stickerView) {
        this.stickerView = stickerView;
    }

    public BoundsRect getBounds() {
        return bounds;
    }

    public void setBounds(BoundsRect bounds) {
        this.bounds = bounds;
    }
}
