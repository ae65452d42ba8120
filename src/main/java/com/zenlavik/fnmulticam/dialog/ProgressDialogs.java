/*
 * Keeps a single static ProgressDialog and routes every show and dismiss through runOnUi, so all
 * changes to it happen on the main thread, in order.
 */
package com.zenlavik.fnmulticam.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

/**
 * The one "please wait" dialog of the app. show() replaces a dialog still open; both calls may
 * come from any thread.
 */
public class ProgressDialogs {

    private static final Handler main = new Handler(Looper.getMainLooper());
    private static ProgressDialog dialog;

    public static void show(final Activity activity, final String title, final String message) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                // The previous dialog is closed first, even when the new activity is gone, so a
                // stale dialog never stays on screen.
                close();
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                dialog = new ProgressDialog(activity);
                dialog.setTitle(title);
                dialog.setMessage(message);
                dialog.setIndeterminate(true);
                // Not cancelable, so only dismiss() or a later show() closes it.
                dialog.setCancelable(false);
                dialog.show();
            }
        });
    }

    public static void dismiss() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                close();
            }
        });
    }

    private static void close() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
    }

    private static void runOnUi(Runnable task) {
        // Runs at once when already on the main thread; otherwise it is queued on the main looper,
        // where queued calls keep their order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            main.post(task);
        }
    }
}
