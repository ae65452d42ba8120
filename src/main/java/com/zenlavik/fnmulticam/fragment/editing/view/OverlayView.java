/*
 * Base class for the movable overlays of the drawing surface. It holds the content matrix, draws
 * the subclass content through that matrix, and when selected draws a frame and two handles on
 * top. Other code writes the corner points, and onDraw only reads them, so they must already be in
 * view coordinates, after the matrix. getMatrix and setMatrix share one Matrix object, so a change
 * made to the returned matrix shows at the next draw once setMatrix or invalidate is called.
 */
package com.zenlavik.fnmulticam.fragment.editing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shared part of DrawImageView and DrawTextView: a view as large as FNDrawView that draws its
 * content through a matrix, so FNDrawView's coordinates are the view's own. FNDrawView keeps the
 * four transformed corners in the public points and uses them for hit tests; when selected, the
 * frame through them is drawn with the delete handle at topLeft and the scale/rotate handle at
 * bottomRight (FNDrawView tests 50 px around each).
 */
public abstract class OverlayView extends View {

    /**
     * Drawn radius in pixels of both handles; the cross and the ring use half of it, 15.
     */
    private static final float HANDLE_RADIUS = 30;

    public final PointF topLeft = new PointF();
    public final PointF topRight = new PointF();
    public final PointF bottomLeft = new PointF();
    public final PointF bottomRight = new PointF();

    private final Matrix contentMatrix = new Matrix();
    private boolean selected;
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path framePath = new Path();

    protected OverlayView(Context context) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(3);
        framePaint.setColor(Color.WHITE);
        markPaint.setStyle(Paint.Style.STROKE);
        markPaint.setStrokeWidth(5);
        markPaint.setColor(Color.WHITE);
    }

    /**
     * The matrix that places the content. FNDrawView reads it, changes it and hands it back with
     * setMatrix, so this returns the live matrix rather than View's render matrix.
     */
    @Override
    public Matrix getMatrix() {
        return contentMatrix;
    }

    public void setMatrix(Matrix matrix) {
        // When the live matrix itself is handed back there is nothing to copy, so only the redraw
        // is needed.
        if (matrix != contentMatrix) {
            contentMatrix.set(matrix);
        }
        invalidate();
    }

    /**
     * Hidden overlays are INVISIBLE, so they neither draw nor take touches.
     */
    public void setVisible(boolean visible) {
        setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    public void setSelect(boolean select) {
        selected = select;
        invalidate();
    }

    /**
     * Draws the untransformed content with its top-left corner at 0,0.
     */
    protected abstract void drawContent(Canvas canvas);

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The save/restore pair confines the matrix to the content. The frame and handles are then
        // drawn unmapped, at the corner points exactly as given.
        canvas.save();
        canvas.concat(contentMatrix);
        drawContent(canvas);
        canvas.restore();

        if (selected) {
            // The path is reused across frames, so it is reset before the corners are joined in
            // the order topLeft, topRight, bottomRight, bottomLeft.
            framePath.reset();
            framePath.moveTo(topLeft.x, topLeft.y);
            framePath.lineTo(topRight.x, topRight.y);
            framePath.lineTo(bottomRight.x, bottomRight.y);
            framePath.lineTo(bottomLeft.x, bottomLeft.y);
            framePath.close();
            canvas.drawPath(framePath, framePaint);

            // Delete handle: a red disc with a cross.
            handlePaint.setColor(Color.RED);
            canvas.drawCircle(topLeft.x, topLeft.y, HANDLE_RADIUS, handlePaint);
            float markRadius = HANDLE_RADIUS / 2;
            // The two diagonals of the 30 × 30 square centred on topLeft form the cross.
            canvas.drawLine(topLeft.x - markRadius, topLeft.y - markRadius, topLeft.x + markRadius, topLeft.y + markRadius, markPaint);
            canvas.drawLine(topLeft.x - markRadius, topLeft.y + markRadius, topLeft.x + markRadius, topLeft.y - markRadius, markPaint);

            // Scale and rotate handle: a blue disc with a ring.
            handlePaint.setColor(Color.BLUE);
            canvas.drawCircle(bottomRight.x, bottomRight.y, HANDLE_RADIUS, handlePaint);
            // A stroked circle of radius 15, drawn with markPaint over the filled disc.
            canvas.drawCircle(bottomRight.x, bottomRight.y, markRadius, markPaint);
        }
    }
}
