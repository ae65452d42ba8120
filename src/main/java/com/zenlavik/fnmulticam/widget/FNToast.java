/*
 * Shows a platform Toast and cancels it from the main thread after the requested number of
 * milliseconds.
 */
package com.zenlavik.fnmulticam.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * A toast that stays for the given number of milliseconds rather than Android's short or long.
 */
public class FNToast {

    private static final Handler main = new Handler(Looper.getMainLooper());

    private final Toast toast;
    private final int durationMs;

    private FNToast(Context context, String text, int durationMs) {
        this.durationMs = durationMs;
        // The platform length is chosen so the toast's own time is not much shorter than asked.
        // Example: 1500 ms uses SHORT and is cancelled at 1500; 3000 ms uses LONG and is cancelled
        // at 3000.
        toast = Toast.makeText(context, text, durationMs > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
    }

    public static FNToast makeText(Context context, String text, int durationMs) {
        return new FNToast(context, text, durationMs);
    }

    /** Shows the text and takes it away after the duration. */
    public void show() {
        toast.show();
        // The cancel runs on the main looper whatever thread show was called from.
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                toast.cancel();
            }
        }, durationMs);
    }
}
