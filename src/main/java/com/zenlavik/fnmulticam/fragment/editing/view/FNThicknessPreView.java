/*
 * Draws a centred filled circle that previews the drawing pen. setThickness and setColor store the
 * new diameter or paint colour and call invalidate, so onDraw repaints with them. The diameter is
 * clamped only in onDraw, so any int thickness is accepted.
 */
package com.zenlavik.fnmulticam.fragment.editing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows the pen: a dot as wide as the stroke thickness (in pixels) in the pen colour, centred.
 */
public class FNThicknessPreView extends View {

    private int thickness = 20;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public FNThicknessPreView(Context context) {
        super(context);
        paint.setColor(Color.RED);
    }

    public FNThicknessPreView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.RED);
    }

    public FNThicknessPreView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setColor(Color.RED);
    }

    public void setThickness(int thickness) {
        this.thickness = thickness;
        invalidate();
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // At least one pixel, at most the view's short side.
        float radius = Math.max(1, Math.min(thickness, Math.min(getWidth(), getHeight()))) / 2f;
        // Example: thickness 20 in a 100 × 40 view stays 20, radius 10. Thickness 80 there is cut
        // to the short side 40, radius 20. Thickness 0 or below becomes 1, radius 0.5.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
    }
}
