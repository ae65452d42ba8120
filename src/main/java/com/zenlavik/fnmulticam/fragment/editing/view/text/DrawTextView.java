/*
 * Overlay that draws a supplied TextView at its natural wrapped size. setup and each setter that
 * can change the size run relayout, which measures the TextView and lays it out before the overlay
 * redraws. setup must run before any setter or size getter, because they use the TextView without
 * a null check.
 */
package com.zenlavik.fnmulticam.fragment.editing.view.text;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenlavik.fnmulticam.fragment.editing.view.OverlayView;

/**
 * Text overlay on FNDrawView. It draws the TextItem's own TextView through the overlay matrix;
 * text, colour and typeface changes go to that TextView, so the export renders them too.
 */
public class DrawTextView extends OverlayView {

    private TextView textView;

    public DrawTextView(Context context) {
        super(context);
    }

    /**
     * The TextView keeps its own wrap-content size; width and height are the item's size when
     * added, which FNDrawView also uses for the corners.
     */
    public void setup(TextView textView, int width, int height) {
        this.textView = textView;
        relayout();
    }

    public void setText(String text) {
        textView.setText(text);
        relayout();
    }

    public void setTextColor(int color) {
        // A colour change keeps the text's size, so a redraw is enough. Text and typeface changes
        // can resize it, so they go through relayout.
        textView.setTextColor(color);
        invalidate();
    }

    public void setTextTypeface(Typeface typeface) {
        textView.setTypeface(typeface);
        relayout();
    }

    public int getTextViewWidth() {
        // Returns the measured size from the last relayout, not the width and height passed to
        // setup.
        return textView.getMeasuredWidth();
    }

    public int getTextViewHeight() {
        return textView.getMeasuredHeight();
    }

    /**
     * Measures the detached TextView the way TextItem does for its bitmap and lays it out at 0,0.
     */
    private void relayout() {
        textView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.layout(0, 0, textView.getMeasuredWidth(), textView.getMeasuredHeight());
        invalidate();
    }

    @Override
    protected void drawContent(Canvas canvas) {
        if (textView != null) {
            textView.draw(canvas);
        }
    }
}
