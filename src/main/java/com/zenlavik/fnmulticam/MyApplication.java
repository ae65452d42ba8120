/*
 * Runs once per process before any screen. It loads the build configuration, starts discovery,
 * creates the media, editing, output and font folders and publishes their paths in static fields,
 * records the screen size, and copies the fonts. It also offers static helpers for code without a
 * context: the application context, running work on the main thread, and toasts from any thread.
 */
package com.zenlavik.fnmulticam;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.alrivel.fnmulticam.AppConfig;
import com.zenlavik.discovery.DiscoveryFacade;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The application: sets up the build configuration, the camera connection layer and the folders
 * the screens read.
 */
public class MyApplication extends Application {

    /**
     * Set at the start of onCreate and read by showToast and getAppContext.
     */
    private static Context appContext;
    private static Handler mainHandler;

    /** The fonts the editor loads from fontDir, shipped in assets/fonts/ (DejaVu fonts under these names). */
    private static final String[] FONTS = {"orange.ttf", "Helveticamazing.ttf"};

    /**
     * The app's media folder, the phone's public media folder, the SD card folder (null without a
     * card), the editor's folder, its fonts (ends with a separator), its export folder, the cache.
     */
    public static String localFolderPath;
    public static String phoneFolder;
    public static String sdFolderPath;
    public static String editingFolderPath;
    public static String fontDir;
    public static String outputDir;
    public static String cachePath;

    /** The size of the video being edited (the editor sets it), and the screen's size in pixels. */
    public static int videoWidth = 1280;
    public static int videoHeight = 720;
    public static int screenWidth;
    public static int screenHeight;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        AppConfig.initConfig();
        DiscoveryFacade.initialize(this);

        // getExternalFilesDir returns null when external storage is not available, and the
        // internal files folder is used instead.
        File media = getExternalFilesDir(null);
        if (media == null)
            media = getFilesDir();
        localFolderPath = folder(media, "Media");
        editingFolderPath = folder(media, "Editing");
        // Only outputDir and fontDir end with a separator, so file names can be appended to them
        // directly; the other paths need one added.
        outputDir = folder(media, "Output") + File.separator;
        // Fonts always go to internal storage, whichever media folder was chosen.
        fontDir = folder(getFilesDir(), "fonts") + File.separator;
        cachePath = getCacheDir().getAbsolutePath();
        File publicMedia = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // phoneFolder stays null when DCIM is missing and cannot be created.
        if (publicMedia != null && (publicMedia.isDirectory() || publicMedia.mkdirs()))
            phoneFolder = publicMedia.getAbsolutePath();
        File[] volumes = getExternalFilesDirs(null);
        // The first entry is primary storage; a second non-null entry is the removable card, and
        // it is null while the card is not mounted.
        if (volumes != null && volumes.length > 1 && volumes[1] != null)
            sdFolderPath = folder(volumes[1], "Media");

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Read once at start-up, so the values are those of the orientation at launch.
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        // Runs last because it needs fontDir.
        copyFonts();
    }

    private static String folder(File parent, String name) {
        File dir = new File(parent, name);
        // The result of mkdirs is not checked; the path is returned even if the folder could not
        // be created.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /** Copies the editor's fonts from the assets into fontDir, once. */
    private void copyFonts() {
        for (String name : FONTS) {
            File target = new File(fontDir, name);
            // A non-empty file counts as copied. A failed copy deletes its partial file, so the
            // next start tries again.
            if (target.length() > 0)
                continue;
            try (InputStream in = getAssets().open("fonts/" + name); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) > 0)
                    out.write(buffer, 0, n);
            } catch (IOException e) {
                target.delete();
                e.printStackTrace();
            }
        }
    }

    /**
     * Created on first use and bound to the main looper.
     */
    private static synchronized Handler mainHandler() {
        if (mainHandler == null)
            mainHandler = new Handler(Looper.getMainLooper());
        return mainHandler;
    }

    public static Context getAppContext() {
        return appContext;
    }

    /** Runs task on the main thread: at once when called there, else posted. */
    public static void runOnUiThread(Runnable task) {
        // Comparing loopers tells whether the caller is already on the main thread; if so, the
        // task runs before this method returns.
        if (Looper.myLooper() == Looper.getMainLooper())
            task.run();
        else
            mainHandler().post(task);
    }

    /** Shows a toast from any thread; duration 0 is short, 1 long, a larger one milliseconds. */
    public static void showToast(final String text, final int duration) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Toast.LENGTH_SHORT is 0 and LENGTH_LONG is 1, so 0 and 2 to 2000 give a short
                // toast, while 1, values above 2000 and negatives give a long one; e.g. 1500 is
                // short and 3500 is long.
                Toast.makeText(appContext, text, duration == Toast.LENGTH_SHORT || (duration > Toast.LENGTH_LONG && duration <= 2000)
                        ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
            }
        });
    }

    public static void showToast(int resId, int duration) {
        showToast(appContext.getString(resId), duration);
    }
}
