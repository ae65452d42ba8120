// Stands in for Android's com.android.internal.http.multipart.FilePartSource (gone from the
// SDK): the file behind a FilePart.
package com.android.internal.http.multipart;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FilePartSource {

    private final File file;

    /**
     * fileName is dropped here; the library keeps it.
     */
    public FilePartSource(String fileName, File file) {
        this.file = file;
    }

    public InputStream createInputStream() throws IOException {
        return new FileInputStream(file);
    }
}
