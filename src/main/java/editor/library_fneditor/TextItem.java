/*
 * Text element of the editor timeline. Text, size, colour and typeface are kept in fields.
 * createView builds a TextView from them and renders it once into a cached bitmap that getWidth
 * and getHeight measure. Setters called before createView only store values, and those called
 * afterwards rebuild the view and the cache. toBitmap renders a new bitmap on every call, separate
 * from the cache. Position, rotation and scale are stored only.
 */
package editor.library_fneditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class TextItem extends EditorItem {

    private String text;
    private int textSize;
    private int textColor;
    private Typeface typeface;

    private float positionX, positionY;
    private float rotate, scale;

    private int width, height;

    private TextView textView;
    private Bitmap bitmap;

    public TextItem(String text, int startTime, int endTime, int textSize, int textColor, Typeface typeface, int width, int height) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.positionX = 0F;
        this.positionY = 0F;
        this.rotate = 0F;
        this.scale = 1F;
        this.width = width;
        this.height = height;
        this.text = text;
        this.textSize = textSize;
        this.textColor = textColor;
        this.typeface = typeface;
    }

    private void updateTextView() {
        this.textView.setText(text);
        // TextView.setTextSize(float) takes scaled-pixel (sp) units.
        this.textView.setTextSize(this.textSize);
        this.textView.setTextColor(this.textColor);
        this.textView.setTypeface(this.typeface);
        // A transparent background leaves only the glyphs opaque in the rendered bitmap.
        this.textView.setBackgroundColor(Color.TRANSPARENT);

        textView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // This cached bitmap backs getWidth and getHeight; it changes when createView runs and when
        // the text, colour or typeface of a created view is set.
        bitmap = Bitmap.createBitmap(textView.getMeasuredWidth(), textView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        textView.layout(0, 0, textView.getMeasuredWidth(), textView.getMeasuredHeight());
        textView.draw(canvas);
    }

    public float getPositionX() {
        return positionX;
    }

    public View createView(Context context) {
        textView = new TextView(context);
        // The view is drawn detached; a laid-out TextView reads its layout params when its text
        // changes.
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        updateTextView();
        return textView;
    }

    @Override
    public Bitmap toBitmap() {
        // Needs textView, so createView must have run. Each call allocates a new bitmap and leaves
        // the cached one untouched.
        textView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        Bitmap bitmap = Bitmap.createBitmap(textView.getMeasuredWidth(), textView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        textView.layout(0, 0, textView.getMeasuredWidth(), textView.getMeasuredHeight());
        textView.draw(canvas);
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

    public String getText() {
        return text;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        // The null check lets items be configured before any view exists.
        if (textView != null) updateTextView();
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
        if (textView != null) updateTextView();
    }

    public void setText(String text) {
        this.text = text;
        if (textView != null) updateTextView();
    }

    public int getWidth() {
        // The cache exists only once createView has run.
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }

    @Override
    public String toString() {
        return "StartTime : " + String.valueOf(startTime) + "\nEndTime : " + String.valueOf(endTime) + "\nPositionX : " + String.valueOf(positionX) + "\nPositionY : " + String.valueOf(positionY) + "\nRotate : " + String.valueOf(rotate) + "\nWidth : " + String.valueOf(width) + "\nHeight : " + String.valueOf(height) + "\nText : " + text + "\nTextSize : " + String.valueOf(textSize) + "\nTextColor : " + String.valueOf(textColor) + "\nTypeface : " + typeface;
    }

}
