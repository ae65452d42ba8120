/*
 * Turns download status updates into a horizontal progress dialog owned by one instance. Each
 * update is posted to the main thread, where the dialog is created on demand, refreshed with the
 * file name and percent, and dropped when a final status arrives. A later DOWNLOADING update then
 * opens a fresh dialog.
 */
package com.zenlavik.fnmulticam.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.zenlavik.discovery.MediaFile;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.camera.CameraBase;
import com.zenlavik.fnmulticam.media.CameraSettings;
import com.zenlavik.fnmulticam.MyApplication;

/**
 * Shows the progress of one download from a camera. It opens itself on the first update and
 * closes on the first status other than DOWNLOADING, telling the user how it ended. It may be made
 * and updated on any thread.
 */
public class TransferDialog {

    private static final Handler main = new Handler(Looper.getMainLooper());

    private final Activity activity;
    private ProgressDialog dialog;

    public TransferDialog(Activity activity) {
        this.activity = activity;
    }

    public void update(CameraBase source, final CameraSettings file, final MediaFile status,
                       final long sizeNow, final long sizeAll) {
        // Always posted, even from the main thread, so updates run in the order they were sent;
        // source is not used.
        main.post(new Runnable() {
            @Override
            public void run() {
                // Updates for a missing or finishing activity are ignored.
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                if (status == MediaFile.DOWNLOADING) {
                    if (dialog == null) {
                        dialog = new ProgressDialog(activity);
                        dialog.setTitle(activity.getString(R.string.screens_title_transfer));
                        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        dialog.setMax(100);
                        dialog.setCancelable(false);
                        dialog.show();
                    }
                    dialog.setMessage(file.name);
                    // Percent is sizeNow*100/sizeAll in long arithmetic; for example, 750 of 3000
                    // bytes gives 25, and a size of 0 or -1 shows 0.
                    dialog.setProgress(sizeAll > 0 ? (int) (sizeNow * 100 / sizeAll) : 0);
                } else {
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }
                    // Any status other than DOWNLOADED, such as DOWNLOAD_STOP, shows the failure
                    // message.
                    MyApplication.showToast(status == MediaFile.DOWNLOADED ? R.string.screens_msg_transfer_done
                            : R.string.screens_msg_transfer_failed, Toast.LENGTH_SHORT);
                }
            }
        });
    }
}
