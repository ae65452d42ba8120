/*
 * Base timeline item holding start and end times. This toBitmap returns null, and each subclass
 * overrides it with its own rendering.
 */
package editor.library_fneditor;

import android.graphics.Bitmap;

public class EditorItem {

    protected int startTime = 0, endTime = 0;

    public Bitmap toBitmap() {
        return null;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    public int getStartTime() {
        return startTime;
    }

    public int getEndTime() {
        return endTime;
    }

}
