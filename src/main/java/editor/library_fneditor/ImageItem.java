/*
 * Image element of the editor timeline. The file is decoded at construction, and createView builds
 * an ImageView whose bitmap is scaled to the requested width and height. toBitmap renders that
 * view into a fresh bitmap, so createView must run first. Position, rotation and scale are only
 * stored here and are not applied to the view.
 */
package editor.library_fneditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class ImageItem extends EditorItem {

    private Bitmap bitmap;

    private float positionX, positionY;
    private float rotate, scale;

    private int width, height;

    private ImageView imageView;

    public ImageItem(String imagePath, int startTime, int endTime, int width, int height) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.positionX = 0F;
        this.positionY = 0F;
        this.rotate = 0F;
        this.scale = 1F;
        this.width = width;
        this.height = height;

        // BitmapFactory.decodeFile returns null for a missing or undecodable file, and the later
        // bitmap calls then fail.
        this.bitmap = BitmapFactory.decodeFile(imagePath);
    }

    private void resizeBitmap(int width, int height) {
        Matrix matrix = new Matrix();
        matrix.reset();
        // Per-axis factors stretch to the exact target size. A 400×200 image sized to 200×200
        // scales by 0.5 and 1.0. Repeating the call on the already-resized bitmap gives the same
        // size again.
        matrix.postScale((float) width / this.bitmap.getWidth(), (float) height / this.bitmap.getHeight());
        bitmap = Bitmap.createBitmap(this.bitmap, 0, 0, this.bitmap.getWidth(), this.bitmap.getHeight(), matrix, true);

        // Needs imageView, which is only set by createView.
        imageView.setImageBitmap(bitmap);
    }

    public float getPositionX() {
        return positionX;
    }

    public View createView(Context context) {
        imageView = new ImageView(context);
        imageView.setImageBitmap(this.bitmap);
        // The view first shows the decoded bitmap and is then replaced with the resized one.
        resizeBitmap(width, height);
        return imageView;
    }

    @Override
    public Bitmap toBitmap() {
        imageView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Each call allocates a new ARGB_8888 bitmap sized to the view's measured size and drawn
        // at the origin.
        Bitmap bitmap = Bitmap.createBitmap(imageView.getMeasuredWidth(), imageView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        imageView.layout(0, 0, imageView.getMeasuredWidth(), imageView.getMeasuredHeight());
        imageView.draw(canvas);
        return bitmap;
    }

    public void setPositionX(float positionX) {
        this.positionX = positionX;
    }

    public void setPositionY(float positionY) {
        this.positionY = positionY;
    }

    public float getPositionY() {
        return positionY;
    }

    public void setRotate(float rotate) {
        this.rotate = rotate;
    }

    public float getRotate() {
        return rotate;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getScale() {
        return scale;
    }

    public int getWidth() {
        // Reports the decoded size before createView and the resized size afterwards, not the
        // stored width field.
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }

    @Override
    public String toString() {
        return "StartTime : " + String.valueOf(startTime) + "\nEndTime : " + String.valueOf(endTime) + "\nPositionX : " + String.valueOf(positionX) + "\nPositionY : " + String.valueOf(positionY) + "\nRotate : " + String.valueOf(rotate) + "\nScale : " + String.valueOf(scale) + "\nWidth : " + String.valueOf(width) + "\nHeight : " + String.valueOf(height);
    }

}
