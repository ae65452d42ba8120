/*
 * Video element of the editor timeline. loadVideo fills path, duration, display size and thumbnail
 * from the file's metadata, and sets the trim range to the full length. startTime and endTime,
 * inherited and settable, mark the trim window in milliseconds. getTrimDuration derives its value
 * from them. toBitmap hands back the thumbnail taken at load.
 */
package editor.library_fneditor;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import jk.library_fneditor.thumbnail.VideoThumbnailHelper;

public class VideoItem extends EditorItem {
    private String videoPath;
    private int originalDuration, trimDuration;
    private int width, height;
    private boolean mute;

    private Bitmap thumbnail;

    public VideoItem() {

    }

    public String getVideoPath() {
        return videoPath;
    }

    /**
     * Returns this after loading, or null for a null path. A missing metadata value makes
     * Integer.parseInt throw NumberFormatException, and a bad path makes setDataSource throw.
     */
    public VideoItem loadVideo(String videoPath) {
        if (videoPath != null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(videoPath);

            this.videoPath = videoPath;
            thumbnail = VideoThumbnailHelper.getVideoThumbnail(this.videoPath);

            startTime = 0;
            // METADATA_KEY_DURATION is in milliseconds, so the default trim window covers the
            // whole clip.
            endTime = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            originalDuration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            // Stored once here. Later start or end changes reach getTrimDuration but not this
            // field, which toString prints.
            trimDuration = endTime - startTime;
            int videoRotation = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            // Swaps to displayed orientation. A 1920×1080 stream tagged 90 degrees becomes width
            // 1080, height 1920.
            if (videoRotation == 90 || videoRotation == 270) {
                width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            } else {
                width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            }
            Log.d("FNVideo","mWidth : " + String.valueOf(width));
            Log.d("FNVideo","mHeight : " + String.valueOf(height));
            mute = false;
            // release() is declared to throw IOException, so it is caught here and the item is
            // still returned.
            try { retriever.release(); } catch (java.io.IOException ex) { ex.printStackTrace(); }
            return this;
        }
        return null;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public int getOriginalDuration() {
        return originalDuration;
    }

    public int getTrimDuration() {
        return endTime - startTime;
    }

    public boolean isMute() {
        return mute;
    }

    @Override
    public Bitmap toBitmap() {
        // Null until loadVideo has run.
        return thumbnail;
    }

    @Override
    public String toString() {
        return "input : " + videoPath + "\nstartTime : " + String.valueOf(startTime) + "\nendTime : " + String.valueOf(endTime) + "\noriginalDuration : " + String.valueOf(originalDuration) + "\ntrimDuration : " + String.valueOf(trimDuration) + "\nwidth : " + String.valueOf(width) + "\nheight : " + String.valueOf(height) + "\nmute : " + String.valueOf(mute);
    }

}
