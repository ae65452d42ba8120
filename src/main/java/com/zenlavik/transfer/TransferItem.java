/*
 * Describes one transfer job. Items count as the same transfer when source and target match,
 * whatever their type or progress.
 */
package com.zenlavik.transfer;

import java.io.File;

/**
 * One file to move between the camera and the phone: where it comes from, where it goes, its
 * size when known and how much of it is already here.
 */
public class TransferItem {

    public enum MediaType {
        MEDIA_TYPE_FILE,
        MEDIA_TYPE_THUMB
    }

    public final String source;
    public final File file;
    public final MediaType mediaType;
    /**
     * -1 marks a size not yet known; toString then prints partialSize/-1.
     */
    public long size = -1;
    public long partialSize;

    public TransferItem(String source, File file, MediaType mediaType) {
        this.source = source;
        this.file = file;
        this.mediaType = mediaType;
    }

    /** The same source into the same file. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TransferItem))
            return false;
        TransferItem item = (TransferItem) o;
        // mediaType and the sizes are left out, so a set of items holds one entry per source and
        // target. source and file must be non-null once an item is compared.
        return source.equals(item.source) && file.equals(item.file);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal items hash alike.
        return source.hashCode() * 31 + file.hashCode();
    }

    @Override
    public String toString() {
        return source + " -> " + file + " (" + mediaType + ", " + partialSize + "/" + size + ")";
    }
}
