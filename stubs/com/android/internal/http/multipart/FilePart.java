// Stands in for Android's com.android.internal.http.multipart.FilePart (gone from the SDK): a
// file field, sent as application/octet-stream under its file name.
package com.android.internal.http.multipart;

import java.io.File;

/**
 * Abstract, lacking sendData; the library's FilePart sends the file.
 */
public abstract class FilePart extends Part {

    private final String fileName;
    private final File file;

    public FilePart(String name, String fileName, File file) {
        super(name);
        this.fileName = fileName;
        this.file = file;
    }

    @Override
    String extraHeaders() {
        return "; filename=\"" + fileName + "\"\r\nContent-Type: application/octet-stream";
    }

    @Override
    long dataLength() {
        return file.length();
    }
}
