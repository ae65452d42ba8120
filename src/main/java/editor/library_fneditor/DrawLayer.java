/*
 * A timed overlay layer for freehand drawing: it keeps a fixed-size ARGB bitmap together with a
 * position, a pen colour and a pen thickness. createView builds a DrawView bound to this layer,
 * and the pen setters and the draw, erase and clear calls all pass through that view. FNEditor
 * reads the position, the bitmap size and toBitmap when it renders the layer into an overlay
 * image.
 */
package editor.library_fneditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

public class DrawLayer extends EditorItem {
    private Bitmap bitmap;
    private float positionX;
    private float positionY;
    private int width;
    private int height;
    private int drawLineColor;
    private int drawLineThickness;

    private DrawView drawView;

    public DrawLayer(int startTime, int endTime, int drawLineColor, int drawLineThickness, int width, int height) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.positionX = 0;
        this.positionY = 0;
        this.width = width;
        this.height = height;
        this.drawLineColor = drawLineColor;
        this.drawLineThickness = drawLineThickness;
        // The bitmap is made once, transparent and width by height pixels; Bitmap.createBitmap
        // throws if either size is zero or negative.
        this.bitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Must be called before the drawing setters and the start, erase, clear and hasDrawing methods,
     * which all use drawView and would throw without it.
     */
    public View createView(Context context) {
        // Each call replaces drawView, so only the newest view receives later setter and drawing
        // calls.
        drawView = new DrawView(context, this);
        return drawView;
    }

    public void setPositionX(float positionX) {
        this.positionX = positionX;
    }

    public void setPositionY(float positionY) {
        this.positionY = positionY;
    }

    public void setDrawLineColor(int drawLineColor) {
        // The view is updated before the field, so if createView has not run the call throws and
        // the stored colour stays unchanged.
        this.drawView.setDrawLineColor(drawLineColor);
        this.drawLineColor = drawLineColor;
    }

    public void setDrawLineThickness(int drawLineThickness) {
        this.drawView.setDrawLineThickness(drawLineThickness);
        this.drawLineThickness = drawLineThickness;
    }

    public float getPositionX() {
        return positionX;
    }

    public float getPositionY() {
        return positionY;
    }

    public int getWidth() {
        // Read from the bitmap, which only the constructor assigns, so it matches the constructor
        // width; FNEditor uses it to centre the scaled layer.
        return this.bitmap.getWidth();
    }

    public int getHeight() {
        return this.bitmap.getHeight();
    }

    public int getDrawLineColor() {
        return this.drawLineColor;
    }

    public int getDrawLineThickness() {
        return this.drawLineThickness;
    }

    public void startDrawing() {
        this.drawView.resetPaint();
    }

    public void startErasing() {
        this.drawView.setEraserPaint();
    }

    public void clearDrawing() {
        this.drawView.clearCanvas();
    }

    public boolean hasDrawing() {
        return this.drawView.hasDrawing();
    }

    @Override
    public String toString() {
        return  "StartTime : " + String.valueOf(this.startTime) + "\n" +
            "EndTime : " + String.valueOf(this.endTime) + "\n" +
            "PositionX : " + String.valueOf(this.positionX) + "\n" +
            "PositionY : " + String.valueOf(this.positionY) + "\n" +
            "Width : " + String.valueOf(this.width) + "\n" +
            "Height : " + String.valueOf(this.height) + "\n" +
            "DrawLineColor : " + String.valueOf(this.drawLineColor) + "\n" +
            "DrawLineThickness : " + String.valueOf(this.drawLineThickness);
    }

    @Override
    public Bitmap toBitmap() {
        // Hands out the layer's own bitmap; FNEditor calls this on the main thread and draws a
        // transformed copy of it.
        return this.bitmap;
    }
}
