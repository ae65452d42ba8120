/*
 * Wraps Android's ThumbnailUtils to build a micro-sized thumbnail bitmap from the video at the
 * given file path.
 */
package jk.library_fneditor.thumbnail;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

public class VideoThumbnailHelper {

    public static Bitmap getVideoThumbnail(String videoPath) {
        return ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MICRO_KIND);
    }

}
