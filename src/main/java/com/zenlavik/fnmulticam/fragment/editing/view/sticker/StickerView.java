/*
 * Full-size view that paints one bitmap unscaled at its top-left corner. setup stores the bitmap
 * and asks for a redraw. setVisible hides the view without removing it from the layout.
 */
package com.zenlavik.fnmulticam.fragment.editing.view.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shows a finished draw layer on FNDrawView. The bitmap is the layer's live bitmap, drawn at 0,0;
 * stickers are neither moved nor touched.
 */
public class StickerView extends View {

    private Bitmap bitmap;

    public StickerView(Context context) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * width and height are the layer's size, which is the bitmap's own.
     */
    public void setup(Bitmap bitmap, int width, int height) {
        this.bitmap = bitmap;
        invalidate();
    }

    public void setVisible(boolean visible) {
        setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A recycled bitmap can no longer be drawn, so a layer whose bitmap was recycled shows
        // nothing instead of failing in drawBitmap.
        if (bitmap != null && !bitmap.isRecycled()) {
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
    }
}
