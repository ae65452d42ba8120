/*
 * Supplies the shared tile grid with music tracks. The picture is usually the speaker placeholder,
 * because toBitmap tends to return null for audio. The caption joins the file name with the
 * trimmed length.
 */
package com.zenlavik.fnmulticam.fragment.editing.adapter;

import android.app.Activity;
import android.graphics.Bitmap;

import java.io.File;
import java.util.ArrayList;

import editor.library_fneditor.MediaClip;

/**
 * Tiles of the project's music tracks: file name and trimmed length.
 */
public class MusicListAdapter extends EditingListAdapter<MediaClip> {

    public MusicListAdapter(Activity activity, ArrayList<MediaClip> items) {
        super(activity, items);
    }

    @Override
    protected Bitmap thumbnailOf(MediaClip item) {
        // Audio files have no thumbnail, so this is usually null.
        return item.toBitmap();
    }

    @Override
    protected String labelOf(MediaClip item) {
        // Only the last path segment is kept, so "music/track.mp3" with 3500 ms gives "track.mp3 "
        // followed by formatDuration(3500).
        return new File(item.getPath()).getName() + " " + formatDuration(item.getTrimDuration());
    }

    @Override
    protected int placeholderIcon() {
        return android.R.drawable.ic_lock_silent_mode_off;
    }
}
