/*
 * Colour picker strip. onSizeChanged builds the strip rectangle and a gradient through COLORS.
 * onTouchEvent turns the finger's x into a fraction of the strip, and colorAt turns that fraction
 * into the same colour the gradient shows at that point. fraction and currentColor are the shared
 * state, and onDraw places the ring from fraction. The listener hears only real colour changes
 * made by touch, never a reset.
 */
package com.zenlavik.fnmulticam.fragment.editing.view.text;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Horizontal colour strip: white, the hues, then black. Touching or dragging along it picks the
 * colour under the finger and reports it to the listener; a ring marks the current pick.
 */
public class ColorBar extends View {

    /**
     * The stops are evenly spaced both in the drawn gradient (null positions) and in colorAt,
     * which places stop k at fraction k / 7.
     */
    private static final int[] COLORS = {Color.WHITE, Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN,
            Color.BLUE, Color.MAGENTA, Color.BLACK};
    /**
     * reset() returns to red, at this fraction of the strip.
     */
    private static final float DEFAULT_FRACTION = 1f / (COLORS.length - 1);

    private ColorChangeListener listener;
    private float fraction = DEFAULT_FRACTION;
    /**
     * Kept equal to colorAt(fraction), so the first touch reports a change only when the colour
     * really differs from the starting red.
     */
    private int currentColor = colorAt(DEFAULT_FRACTION);
    private final Paint stripPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF strip = new RectF();

    public interface ColorChangeListener {
        void onColorChanged(int color);
    }

    public ColorBar(Context context) {
        super(context);
        init();
    }

    public ColorBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ColorBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        markPaint.setStyle(Paint.Style.STROKE);
        markPaint.setStrokeWidth(4);
        markPaint.setColor(Color.WHITE);
    }

    public void setOnColorChangeListener(ColorChangeListener listener) {
        this.listener = listener;
    }

    public int getCurrentColor() {
        return currentColor;
    }

    /**
     * Back to the default colour, without notifying the listener.
     */
    public void reset() {
        fraction = DEFAULT_FRACTION;
        currentColor = colorAt(fraction);
        invalidate();
    }

    /**
     * Colour at a fraction (0..1) of the strip, interpolated between its neighbouring stops.
     */
    private static int colorAt(float fraction) {
        // Example: fraction 0.5 gives pos 3.5, i = 3 (green) and t = 0.5, halfway to cyan, so
        // rgb(0, 255, 128). The default fraction gives pos about 1, which is red whether float
        // rounding lands at i = 0, t ≈ 1 or at i = 1, t ≈ 0.
        float pos = Math.max(0f, Math.min(1f, fraction)) * (COLORS.length - 1);
        // Fraction 1 gives pos 7. Capping i at 6 keeps i + 1 inside the array and yields black
        // with t = 1.
        int i = Math.min((int) pos, COLORS.length - 2);
        float t = pos - i;
        int fromColor = COLORS[i];
        int toColor = COLORS[i + 1];
        return Color.rgb(
                Math.round(Color.red(fromColor) + (Color.red(toColor) - Color.red(fromColor)) * t),
                Math.round(Color.green(fromColor) + (Color.green(toColor) - Color.green(fromColor)) * t),
                Math.round(Color.blue(fromColor) + (Color.blue(toColor) - Color.blue(fromColor)) * t));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The strip is inset by a quarter of the height on every side, which leaves room for the
        // ring. At h = 40 the strip is 20 high, its ends round with radius 10, and the ring radius
        // is 16.
        float inset = h / 4f;
        strip.set(inset, inset, w - inset, h - inset);
        stripPaint.setShader(new LinearGradient(strip.left, 0, strip.right, 0, COLORS, null, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = strip.height() / 2f;
        canvas.drawRoundRect(strip, radius, radius, stripPaint);
        float x = strip.left + fraction * strip.width();
        canvas.drawCircle(x, strip.centerY(), strip.height() * 0.8f, markPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops any ancestor from claiming the gesture, so a sideways drag keeps picking
                // colours.
                getParent().requestDisallowInterceptTouchEvent(true);
                // fall through: the first touch picks as well
            case MotionEvent.ACTION_MOVE:
                // Before the first layout the strip has no width and the division would be by
                // zero, so touches are consumed without a pick.
                if (strip.width() > 0) {
                    fraction = Math.max(0f, Math.min(1f, (event.getX() - strip.left) / strip.width()));
                    int color = colorAt(fraction);
                    invalidate();
                    if (color != currentColor) {
                        currentColor = color;
                        if (listener != null) {
                            listener.onColorChanged(color);
                        }
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
