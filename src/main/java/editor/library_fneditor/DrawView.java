/*
 * Records finger strokes onto a bitmap owned by a DrawLayer and shows that bitmap as the whole
 * view. The constructor binds an offscreen Canvas to layer.toBitmap() once. Touch events then grow
 * a Path that is painted onto that canvas, and invalidate() makes onDraw copy layer.toBitmap() to
 * the screen. One Paint serves as both pen and eraser, so the colour and width setters act on
 * whichever mode was set last.
 */
package editor.library_fneditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Full-size touch surface: strokes go into the bitmap from layer.toBitmap(), and each redraw
 * shows layer.toBitmap().
 */
public class DrawView extends View {
    private Path path = new Path();
    private Canvas canvas;
    private boolean drawn = false;
    private Paint paint;
    private float lastX, lastY;
    private DrawLayer layer;

    public DrawView(Context context, DrawLayer layer) {
        super(context);
        this.layer = layer;
        initPaint();
        // FILL_PARENT is the older name for MATCH_PARENT, so the view spans its FrameLayout
        // parent.
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        // Without this a plain View may skip onDraw entirely.
        setWillNotDraw(false);
    }

    private void startStroke(float x, float y) {
        path.reset();
        path.moveTo(x, y);
        lastX = x;
        lastY = y;
    }

    private void continueStroke(float x, float y) {
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);
        // Moves under 4 px on both axes are ignored and do not advance lastX/lastY. For example,
        // from (10,10) a move to (12,13) is dropped, while a move to (15,11) adds a segment.
        if (dx >= 4 || dy >= 4) {
            // Curves toward the midpoint, with the previous point as control, then lines to the
            // new point. The whole path since ACTION_DOWN is redrawn onto the bitmap each time.
            path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
            lastX = x;
            lastY = y;
            path.lineTo(lastX, lastY);
            canvas.drawPath(path, paint);
        }
    }

    private void initPaint() {
        canvas = new Canvas();
        canvas.setBitmap(layer.toBitmap());

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(layer.getDrawLineColor());
        paint.setStrokeWidth(layer.getDrawLineThickness());
    }

    private void clearPath() {
        path.reset();
    }

    protected void resetPaint() {
        // reset() also clears the eraser's transfer mode; color and width come back from the layer,
        // dropping values set through the setters below.
        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(layer.getDrawLineColor());
        paint.setStrokeWidth(layer.getDrawLineThickness());
    }

    protected void setEraserPaint() {
        paint.reset();
        paint.setColor(Color.TRANSPARENT);
        paint.setAntiAlias(false);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(30);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAlpha(0);
        // DST_IN keeps destination pixels scaled by the source alpha. With alpha 0, each pixel
        // under the 30 px stroke becomes transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    protected void clearCanvas() {
        drawn = false;

        Paint paintEraser = new Paint();
        paintEraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // CLEAR sets every pixel of the layer bitmap to transparent.
        canvas.drawPaint(paintEraser);
        paintEraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        invalidate();
    }

    protected boolean hasDrawing() {
        return drawn;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(layer.toBitmap(), 0, 0, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startStroke(x, y);
                invalidate();
                break;

            case MotionEvent.ACTION_MOVE:
                continueStroke(x, y);
                // Set on any move, even one below the 4 px threshold that draws nothing.
                drawn = true;
                invalidate();
                break;

            case MotionEvent.ACTION_UP:
                clearPath();
                invalidate();
                break;
        }
        // Returning true on ACTION_DOWN is what makes the view receive the following MOVE and UP
        // events.
        return true;
    }

    protected void setDrawLineColor(int color) {
        paint.setColor(color);
    }

    protected void setDrawLineThickness(int thickness) {
        paint.setStrokeWidth(thickness);
    }

}
