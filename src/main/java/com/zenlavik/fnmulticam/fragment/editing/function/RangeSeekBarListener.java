/*
 * Callbacks for scrub release and for thumb or scrub progress in percent.
 */
package com.zenlavik.fnmulticam.fragment.editing.function;

public interface RangeSeekBarListener {
    void onTouchUp();

    void onProgressChanged(FNRangeSeekBar rangeSeekbar, int thumb, float progress);
}
