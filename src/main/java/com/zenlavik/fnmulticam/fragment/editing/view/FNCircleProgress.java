/*
 * Draws the export progress in onDraw from a single value, progress, which setProgress clamps and
 * then triggers a redraw for. Every dimension comes from the current view size: the ring's radius
 * is a quarter of the shorter side, and the stroke width and text size are fractions of that
 * radius. The three Paints and the RectF are made once and reused on each draw.
 */
package com.zenlavik.fnmulticam.fragment.editing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Export progress shown over the editor: a dimmed backdrop with a ring filled to the progress
 * (0 to 100) and the percentage in its middle.
 */
public class FNCircleProgress extends View {

    private int progress = 0;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();

    public FNCircleProgress(Context context) {
        super(context);
        init();
    }

    public FNCircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FNCircleProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setColor(Color.DKGRAY);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(Color.WHITE);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Values outside 0..100 are clamped.
     */
    public void setProgress(int progress) {
        // Clamped so 150 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Fills the whole view with half-transparent black, which dims whatever is behind it.
        canvas.drawColor(0x80000000);
        // In an 800x400 view the radius is 100, the stroke is 12.5, and the ring is centred at
        // (400, 200).
        float size = Math.min(getWidth(), getHeight()) / 4f;
        float stroke = size / 8f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        trackPaint.setStrokeWidth(stroke);
        arcPaint.setStrokeWidth(stroke);
        arcBounds.set(cx - size, cy - size, cx + size, cy + size);
        canvas.drawOval(arcBounds, trackPaint);
        // The arc starts at the top (-90 degrees) and runs clockwise; progress 25 sweeps 90
        // degrees.
        canvas.drawArc(arcBounds, -90, 360f * progress / 100f, false, arcPaint);
        textPaint.setTextSize(size / 2f);
        // The ascent is negative and the descent positive, so subtracting half their sum centres
        // the text vertically on cy.
        canvas.drawText(progress + "%", cx, cy - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint);
    }
}
