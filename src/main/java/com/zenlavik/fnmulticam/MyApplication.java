package com.zenlavik.fnmulticam;

import android.app.Application;
import android.content.Context;

import com.alrivel.fnmulticam.AppConfig;

import java.io.File;

/**
 * The application: sets up the build configuration and the folders the screens read.
 */
public class MyApplication extends Application {

    private static Context appContext;

    /** The app's media folder, the editor's folder, its fonts (ends with a separator), its export folder, the cache. */
    public static String localFolderPath;
    public static String editingFolderPath;
    public static String fontDir;
    public static String outputDir;
    public static String cachePath;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        AppConfig.initConfig();

        File media = getExternalFilesDir(null);
        if (media == null)
            media = getFilesDir();
        localFolderPath = folder(media, "Media");
        editingFolderPath = folder(media, "Editing");
        outputDir = folder(media, "Output") + File.separator;
        fontDir = folder(getFilesDir(), "fonts") + File.separator;
        cachePath = getCacheDir().getAbsolutePath();
    }

    private static String folder(File parent, String name) {
        File dir = new File(parent, name);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
