/*
 * Overlay that paints a supplied ImageView as its content. setup gives that view its size, and
 * drawContent draws it inside the overlay's matrix.
 */
package com.zenlavik.fnmulticam.fragment.editing.view.image;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.ImageView;

import com.zenlavik.fnmulticam.fragment.editing.view.OverlayView;

/**
 * Image overlay on FNDrawView. It draws the ImageItem's own ImageView, laid out at the item's
 * size, through the overlay matrix.
 */
public class DrawImageView extends OverlayView {

    private ImageView imageView;

    public DrawImageView(Context context) {
        super(context);
    }

    public void setup(ImageView imageView, int width, int height) {
        this.imageView = imageView;
        // Measuring at exactly width × height and laying out at 0,0 gives the ImageView the item's
        // size, with its corner at the content origin. draw() alone does not lay a view out.
        imageView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        imageView.layout(0, 0, width, height);
        invalidate();
    }

    @Override
    protected void drawContent(Canvas canvas) {
        if (imageView != null) {
            imageView.draw(canvas);
        }
    }
}
