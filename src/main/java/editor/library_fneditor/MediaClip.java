/*
 * A media file on the timeline whose trim window, startTime to endTime in milliseconds, starts out
 * as its full length. load reads the duration and a thumbnail for a path, and FNEditor reads
 * getPath and getTrimDuration when it trims and joins the clip.
 */
package editor.library_fneditor;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import jk.library_fneditor.thumbnail.VideoThumbnailHelper;

public class MediaClip extends EditorItem {
    private String path;
    private Bitmap thumbnail;
    private int originalDuration;
    private int trimDuration;

    /**
     * Returns null for a null path and this otherwise; parseInt throws if the file reports no
     * duration.
     */
    public MediaClip load(String path) {
        if(path != null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(path);
            this.path = path;
            this.thumbnail = VideoThumbnailHelper.getVideoThumbnail(this.path);
            this.startTime = 0;
            this.endTime = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            this.originalDuration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            this.trimDuration = this.endTime - this.startTime;
            // release is declared to throw IOException here, so a failure is only logged.
            try { retriever.release(); } catch (java.io.IOException ex) { ex.printStackTrace(); }
        } else {
            return null;
        }
        return this;
    }

    @Override
    public Bitmap toBitmap() {
        return this.thumbnail;
    }

    public int getOriginalDuration() {
        return this.originalDuration;
    }

    /**
     * Computed from the current window on each call, while the trimDuration field is fixed at load
     * and only shown by toString.
     */
    public int getTrimDuration() {
        return this.endTime - this.startTime;
    }

    public String getPath() {
        return this.path;
    }

    @Override
    public String toString() {
        return  "input : " + this.path + "\n" +
            "startTime : " + String.valueOf(this.startTime) + "\n" +
            "endTime : " + String.valueOf(this.endTime) + "\n" +
            "originalDuration : " + String.valueOf(this.originalDuration) + "\n" +
            "trimDuration : " + String.valueOf(this.trimDuration);
    }
}
