// STAND-IN for the USB mass-storage library's file type (com.github.a.a.b.e, obfuscated name):
// no registry serves it. A file or folder of a stand-in device (see com.github.a.a.a_2), kept in a
// plain folder of this machine.
package com.github.a.a.b;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/** A file or folder on a USB device. */
public class e {

    private final File file;

    public e(File file) {
        this.file = file;
    }

    /** The path from the device's mount point, as this machine holds it. */
    public String getAbsolutePath() {
        return file.getAbsolutePath();
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    public long getLength() {
        return file.length();
    }

    public long lastModified() {
        return file.lastModified();
    }

    /** The folder's entries by name; none for a file. */
    public e[] listFiles() {
        File[] files = file.listFiles();
        if (files == null) {
            return new e[0];
        }
        Arrays.sort(files);
        e[] entries = new e[files.length];
        for (int i = 0; i < files.length; i++) {
            entries[i] = new e(files[i]);
        }
        return entries;
    }

    /** Removes the file (or empty folder) from the device. */
    public boolean delete() {
        return file.delete();
    }

    public InputStream open() throws IOException {
        return new FileInputStream(file);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof e && ((e) o).file.equals(file);
    }

    @Override
    public int hashCode() {
        return file.hashCode();
    }
}
