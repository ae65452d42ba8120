/*
 * Draws a horizontal time track with two draggable thumbs marking a start and an end, a progress
 * marker, a shaded band between the thumbs and time labels above the track. setDuration,
 * setStartTime and setEndTime store times, and updateThumbs turns them into percents of the
 * duration and then into pixel positions once onMeasure has fixed the bounds. A touch either drags
 * a thumb, kept a minimum distance from the other, or scrubs the progress marker between the
 * thumbs, and both report a percent to the RangeSeekBarListener. onDraw chooses its labels by
 * whether a thumb is held.
 */
package com.zenlavik.fnmulticam.fragment.editing.function;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zenlavik.fnmulticam.R;

import java.util.List;

import editor.library_fneditor.FloatMath;

/**
 * @abstract Display rangeseekbar and draw time range by holding thumb drag
 */
public class FNRangeSeekBar extends View {

    /**
     * Must be set before touches arrive; onTouchEvent calls it without a check.
     */
    private RangeSeekBarListener listener;
    /**
     * Total length, in the same units as the start, end and progress times; -1 makes onDraw show
     * only the empty track.
     */
    private float duration;
    private float startTime;
    private float endTime;
    private float thumbWidth;
    private float thumbHeight;
    /**
     * When true, thumbs are drawn and touches drag them; when false, touches scrub the progress
     * marker.
     */
    private boolean thumbsVisible;
    private boolean shadowHidden;
    /**
     * True while a scrub that started inside the range is running; it keeps thumb handling off
     * until the scrub ends.
     */
    private boolean dragging;
    private List<SeekBarThumb> thumbs;
    private int width;
    private int height;
    /**
     * Set by onMeasure: leftBound is thumbWidth and rightBound is width minus thumbWidth, which
     * leaves room for the left thumb's bitmap left of the range and the right one's right of it.
     * usableWidth is the pixel span that maps to 0-100 percent.
     */
    private float rightBound;
    private float leftBound;
    private float trackHeight;
    private float usableWidth;
    /**
     * Height of the label strip above the track; the track starts at this y and labels sit on a
     * baseline at half of it.
     */
    private float textHeight;
    /**
     * x of the progress marker in view pixels, leftBound offset included.
     */
    private float progressX;
    private Paint trackPaint;
    private Paint trackCenterPaint;
    private Paint shadowPaint;
    private Paint textPaint;
    private Paint progressPaint;
    /**
     * 0 or 1 while that thumb is held, -1 otherwise; onDraw uses it to show the selected-time
     * label instead of the current and duration labels.
     */
    private int pressedThumb = -1;

    public FNRangeSeekBar(Context context) {
        super(context);
        init();
    }

    public FNRangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FNRangeSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Hit-tests the thumb bitmaps where they are drawn: the left thumb covers position -
     * thumbWidth to position and the right one position to position + thumbWidth. Example with
     * thumbWidth 30: a left thumb at 180 is hit by x from 150 to 180. If both match, the later
     * entry, index 1, wins; no hit gives -1.
     */
    private int thumbAt(float touchX) {
        int hitThumb = -1;
        if (!thumbs.isEmpty()) {
            for (int j = 0; j < thumbs.size(); j++) {
                if (thumbs.get(j).getIndex() == 0) {
                    if (touchX <= thumbs.get(j).getPosition() && touchX >= thumbs.get(j).getPosition() - thumbWidth) {
                        hitThumb = thumbs.get(j).getIndex();
                    }
                } else if (thumbs.get(j).getIndex() == 1) {
                    if (touchX >= thumbs.get(j).getPosition() && touchX <= thumbs.get(j).getPosition() + thumbWidth) {
                        hitThumb = thumbs.get(j).getIndex();
                    }
                }
            }
        }
        return hitThumb;
    }

    /**
     * Thumbs are created first because thumbWidth and thumbHeight come from their bitmaps, and
     * onMeasure relies on both. Text size is a fixed 30 px.
     */
    private void init() {
        textHeight = getContext().getResources().getDimensionPixelOffset(R.dimen.editing_time_text_height);
        thumbs = SeekBarThumb.createThumbs(getResources());
        thumbWidth = SeekBarThumb.thumbWidth(thumbs);
        thumbHeight = SeekBarThumb.thumbHeight(thumbs);
        trackPaint = new Paint();
        trackPaint.setAntiAlias(true);
        trackPaint.setColor(ContextCompat.getColor(getContext(), R.color.track));
        trackCenterPaint = new Paint();
        trackCenterPaint.setAntiAlias(true);
        trackCenterPaint.setColor(ContextCompat.getColor(getContext(), R.color.track_center));
        shadowPaint = new Paint();
        shadowPaint.setAntiAlias(true);
        shadowPaint.setColor(ContextCompat.getColor(getContext(), R.color.track_shadow));
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(ContextCompat.getColor(getContext(), R.color.time_text));
        textPaint.setTextSize(30);
        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setColor(ContextCompat.getColor(getContext(), R.color.track_progress));
    }

    private void drawTrack(Canvas canvas) {
        // The full track band from leftBound to rightBound, as tall as a thumb, directly below the
        // label strip.
        canvas.drawRect(new Rect((int) leftBound, (int) textHeight, (int) rightBound, (int) (textHeight + trackHeight)), trackPaint);
    }

    /**
     * Turns times into percents and then into x. Example: startTime 2500, duration 10000,
     * usableWidth 600 and leftBound 30 give value 25 and position 600*25/100+30 = 180. Skipped
     * while width is 0, because the bounds are unknown before measuring; onSizeChanged runs it
     * again later.
     */
    private void updateThumbs() {
        if (width != 0) {
            for (SeekBarThumb thumb : thumbs) {
                if (thumb.getIndex() == 0) {
                    thumb.setValue(startTime * 100 / duration);
                    thumb.setPosition(usableWidth * thumb.getValue() / 100 + leftBound);
                } else {
                    thumb.setValue(endTime * 100 / duration);
                    thumb.setPosition(usableWidth * thumb.getValue() / 100 + leftBound);
                }
            }
            invalidate();
        }
    }

    private void drawTrackCenter(Canvas canvas) {
        // A 10 px line centred vertically in the track.
        canvas.drawRect(new Rect((int) leftBound, (int) (textHeight + (trackHeight / 2 - 5)), (int) rightBound, (int) (textHeight + (trackHeight / 2 + 5))), trackCenterPaint);
    }

    private void drawThumbs(Canvas canvas) {
        if (!thumbs.isEmpty()) {
            for (SeekBarThumb thumb : thumbs) {
                if (thumb.getIndex() == 0) {
                    // The left bitmap ends at its position and the right one starts at its
                    // position, so positions mark the inner edges facing the range.
                    canvas.drawBitmap(thumb.getBitmap(), thumb.getPosition() - thumbWidth, textHeight, null);
                } else {
                    canvas.drawBitmap(thumb.getBitmap(), thumb.getPosition(), textHeight, null);
                }
            }
        }
    }

    private void drawShadow(Canvas canvas) {
        if (!thumbs.isEmpty()) {
            // Shades the span between the two inner edges, which is the selected range.
            canvas.drawRect(new Rect((int) thumbs.get(0).getPosition(), (int) textHeight, (int) thumbs.get(1).getPosition(), (int) (textHeight + trackHeight)), shadowPaint);
        }
    }

    private void drawSelectedTime(Canvas canvas) {
        // Shows the held thumb's time: the percent goes back to duration units, is divided by 1000
        // via FloatMath and is formatted. The left label starts at its thumb; the right label is
        // shifted by its own width so it ends at its thumb.
        if (pressedThumb == 0) {
            canvas.drawText(FloatMath.formatTime(FloatMath.divide(thumbs.get(0).getValue() / 100 * duration, 1000, 1)), thumbs.get(0).getPosition(), textHeight / 2, textPaint);
        } else if (pressedThumb == 1) {
            canvas.drawText(FloatMath.formatTime(FloatMath.divide(thumbs.get(1).getValue() / 100 * duration, 1000, 1)), thumbs.get(1).getPosition() - textPaint
                    .measureText(FloatMath.formatTime(FloatMath.divide(thumbs.get(1).getValue() / 100 * duration, 1000, 1))), textHeight / 2, textPaint);
        }
    }

    private void drawCurrentTime(Canvas canvas) {
        // Progress time is (progressX - leftBound) / usableWidth * duration. Example: progressX
        // 330, leftBound 30, usableWidth 600 and duration 10000 give 55 - 5 = 50 percent, then
        // 5000 before the division by 1000. Drawn at leftBound.
        canvas.drawText(FloatMath.formatTime(FloatMath.divide((progressX / usableWidth * 100 - leftBound / usableWidth * 100) / 100 * duration, 1000, 1)), leftBound, textHeight /
                2, textPaint);
    }

    private void drawRangeTime(Canvas canvas) {
        // These locals shadow the fields and come from the thumb values, so the label follows a
        // drag rather than the last set times. Each time is divided by 1000 before subtracting,
        // and the label is right-aligned to end at half of rightBound.
        float startTime = thumbs.get(0).getValue() / 100 * duration;
        float endTime = thumbs.get(1).getValue() / 100 * duration;
        canvas.drawText(FloatMath.formatTime(FloatMath.subtract(FloatMath.divide(endTime, 1000, 1), FloatMath.divide(startTime, 1000, 1))), rightBound / 2 - textPaint.measureText(FloatMath.formatTime(FloatMath.subtract
                (FloatMath.divide(endTime, 1000, 1), FloatMath.divide(startTime, 1000, 1)))), textHeight / 2, textPaint);
    }

    private void drawDurationTime(Canvas canvas) {
        // Right-aligned so the total time ends at rightBound.
        canvas.drawText(FloatMath.formatTime(FloatMath.divide(duration, 1000, 1)), rightBound - textPaint.measureText(FloatMath.formatTime(FloatMath.divide(duration, 1000, 1))), textHeight / 2,
                textPaint);
    }

    private void drawProgress(Canvas canvas) {
        // A 10 px wide marker centred on progressX, the full track height.
        canvas.drawRect(new Rect((int) (progressX - 5), (int) textHeight, (int) (progressX + 5), (int) (textHeight + trackHeight)), progressPaint);
    }

    public void setProgress(int time) {
        // Maps a time to x. Example: 5000 of duration 10000, usableWidth 600, thumbWidth 30 gives
        // 300+30 = 330. time*100 is int arithmetic and overflows above 21474836.
        progressX = (int) (time * 100 / duration * usableWidth / 100) + thumbWidth;
        invalidate();
    }

    /**
     * Only stores the flags and redraws; thumb positions are untouched.
     */
    public void setThumbState(boolean thumbsVisible, boolean shadowHidden) {
        this.thumbsVisible = thumbsVisible;
        this.shadowHidden = shadowHidden;
        invalidate();
    }

    public float getDuration() {
        return duration;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawing order sets overlap: the track is drawn first, under everything, and the shadow
        // last, over the thumbs and the progress marker.
        super.onDraw(canvas);
        drawTrack(canvas);
        drawTrackCenter(canvas);
        if (duration != -1) {
            drawRangeTime(canvas);
            if (thumbsVisible) {
                drawThumbs(canvas);
            }
            if (pressedThumb == -1) {
                drawCurrentTime(canvas);
                drawDurationTime(canvas);
            } else {
                drawSelectedTime(canvas);
            }
            drawProgress(canvas);
            if (!shadowHidden) {
                drawShadow(canvas);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Smallest size that fits both thumb bitmaps side by side and the label strip above a
        // thumb-high track; resolveSizeAndState lets the parent's spec override it.
        int minW = getPaddingLeft() + getPaddingRight() + (int) (thumbWidth * 2);
        int minH = getPaddingBottom() + getPaddingTop() + (int) textHeight + (int) thumbHeight;
        int viewWidth = resolveSizeAndState(minW, widthMeasureSpec, 1);
        int viewHeight = resolveSizeAndState(minH, heightMeasureSpec, 1);
        setMeasuredDimension(viewWidth, viewHeight);
        // The bounds derive from the measured width alone. Example: width 660 and thumbWidth 30
        // give usableWidth 600, leftBound 30 and rightBound 630.
        width = viewWidth;
        height = viewHeight;
        usableWidth = width - thumbWidth * 2;
        trackHeight = thumbHeight;
        leftBound = thumbWidth;
        rightBound = width - thumbWidth;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only a width change moves the thumbs, since positions depend on size only through
        // usableWidth and leftBound.
        if (w != oldw) {
            updateThumbs();
        }
    }

    /**
     * ACTION_CANCEL ends a scrub as ACTION_UP does. With thumbs visible and no scrub in
     * progress, touches move thumbs. Otherwise they move the progress marker.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        float touchX = event.getX();
        if (thumbsVisible && !dragging) {
            SeekBarThumb thumb;
            float offset;
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // A press outside both thumbs returns false, so the gesture is not consumed.
                    pressedThumb = thumbAt(touchX);
                    if (pressedThumb == -1) {
                        return false;
                    }
                    // lastTouchX holds the last accepted x, so each move applies only the
                    // delta since then.
                    thumbs.get(pressedThumb).setLastTouchX(touchX);
                    return true;
                case MotionEvent.ACTION_UP:
                    // Releasing a thumb clears pressedThumb so onDraw returns to the current and
                    // duration labels; onTouchUp is not called for thumb drags.
                    pressedThumb = -1;
                    invalidate();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    thumb = thumbs.get(pressedThumb);
                    offset = touchX - thumb.getLastTouchX();
                    // newX is where the thumb would land after this move; it is checked against
                    // the outer bound and the minimum gap before it is applied.
                    float newX = thumb.getPosition() + offset;
                    if (pressedThumb == 0) {
                        // Clamping at leftBound makes value 0. lastTouchX is not updated here.
                        if (newX <= leftBound) {
                            thumb.setPosition(leftBound);
                            thumb.setValue(thumb.getPosition() / usableWidth * 100 - leftBound / usableWidth * 100);
                        } else if (!(thumbs.get(1).getPosition() - newX <= (usableWidth * (50000 / duration) / 100))) {
                            thumb.setPosition(thumb.getPosition() + offset);
                            thumb.setValue(thumb.getPosition() / usableWidth * 100 - leftBound / usableWidth * 100);
                            thumb.setLastTouchX(touchX);
                        }
                    } else if (pressedThumb == 1) {
                        // Mirrors the left thumb: it clamps at rightBound, which gives value
                        // (630-30)/600*100 = 100 in the earlier example, and keeps the same
                        // minimum gap from the left thumb.
                        if (newX >= rightBound) {
                            thumb.setPosition(rightBound);
                            thumb.setValue(thumb.getPosition() / usableWidth * 100 - leftBound / usableWidth * 100);
                        } else if (!(newX - thumbs.get(0).getPosition() <= (usableWidth * (50000 / duration) / 100))) {
                            thumb.setPosition(thumb.getPosition() + offset);
                            thumb.setValue(thumb.getPosition() / usableWidth * 100 - leftBound / usableWidth * 100);
                            thumb.setLastTouchX(touchX);
                        }
                    }
                    // Reports the thumb index and its percent even when the move was rejected, so
                    // the listener may receive the same value again.
                    listener.onProgressChanged(this, pressedThumb, thumb.getValue());
                    invalidate();
                    return true;
                default:
                    return false;
            }
        }
        if (action == MotionEvent.ACTION_DOWN) {
            // A scrub starts only from a press between the two thumbs' inner edges.
            if (touchX >= thumbs.get(0).getPosition() && touchX <= thumbs.get(1).getPosition()) {
                dragging = true;
                return true;
            }
            return false;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Ends the scrub and notifies the listener.
            listener.onTouchUp();
            dragging = false;
            return true;
        } else if (action != MotionEvent.ACTION_MOVE) {
            return false;
        } else {
            // Keeps the marker within the selected range, then reports its percent with thumb -1.
            // Example: with thumbs at 180 and 330, a touch at 400 pins the marker at 330, reported
            // as 50.
            if (touchX <= thumbs.get(0).getPosition()) {
                progressX = thumbs.get(0).getPosition();
            } else if (touchX >= thumbs.get(1).getPosition()) {
                progressX = thumbs.get(1).getPosition();
            } else {
                progressX = touchX;
            }
            listener.onProgressChanged(this, -1, progressX / usableWidth * 100 - leftBound / usableWidth * 100);
            invalidate();
            return true;
        }
    }

    /**
     * Re-derives both thumb positions from the stored start and end times.
     */
    public void setDuration(float duration) {
        this.duration = duration;
        updateThumbs();
    }

    /**
     * Moves only the right thumb's value in practice, but updateThumbs recomputes both.
     */
    public void setEndTime(float endTime) {
        this.endTime = endTime;
        updateThumbs();
    }

    public void setOnRangeSeekBarListener(RangeSeekBarListener listener) {
        this.listener = listener;
    }

    public void setStartTime(float startTime) {
        this.startTime = startTime;
        updateThumbs();
    }

    /**
     * Same mapping as setProgress, but time is a float, so the time*100 step is done in float
     * arithmetic.
     */
    public void setTrackPosition(float time) {
        progressX = (int) (usableWidth * (time * 100 / duration) / 100) + thumbWidth;
        invalidate();
    }

}
