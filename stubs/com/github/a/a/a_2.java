// STAND-IN for the USB mass-storage library the app uses under obfuscated names (com.github.a.a.*):
// no registry serves it. A "device" here is a sub-folder of the folder the system property
// com.github.a.a.folder names (none when it is unset); its files are that folder's files.
package com.github.a.a;

import android.content.Context;

import com.github.a.a.b.e;

import java.io.File;
import java.util.Arrays;

/** An attached USB mass-storage device. */
public class a_2 {

    /** The system property naming the folder whose sub-folders are the attached devices. */
    public static final String FOLDER_PROPERTY = "com.github.a.a.folder";

    private final File folder;

    private a_2(File folder) {
        this.folder = folder;
    }

    /** The attached devices, by name. */
    public static a_2[] a(Context context) {
        String folder = System.getProperty(FOLDER_PROPERTY);
        File[] dirs = folder == null ? null : new File(folder).listFiles(File::isDirectory);
        if (dirs == null) {
            return new a_2[0];
        }
        Arrays.sort(dirs);
        a_2[] devices = new a_2[dirs.length];
        for (int i = 0; i < dirs.length; i++) {
            devices[i] = new a_2(dirs[i]);
        }
        return devices;
    }

    /** The device's name. */
    public String getName() {
        return folder.getName();
    }

    /** The device's root folder, null once the device is gone. */
    public e getRoot() {
        return folder.isDirectory() ? new e(folder) : null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof a_2 && ((a_2) o).folder.equals(folder);
    }

    @Override
    public int hashCode() {
        return folder.hashCode();
    }
}
