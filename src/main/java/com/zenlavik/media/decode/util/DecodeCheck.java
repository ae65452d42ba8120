/*
 * Tells whether a file holds a decodable image by reading only its size from the header.
 */
package com.zenlavik.media.decode.util;

import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Checks on fetched media.
 */
public class DecodeCheck {

    /** Whether a fetched frame or thumbnail file decodes to a picture. */
    public static boolean isDecodable(File file) {
        // A missing path, a directory or an empty file fails without any decoding.
        if (file == null || !file.isFile() || file.length() == 0) {
            return false;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read, so no pixel memory is allocated even for large frames. A file
        // that cannot be decoded yields no positive size.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return options.outWidth > 0 && options.outHeight > 0;
    }
}
