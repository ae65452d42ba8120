/*
 * Fetches an app release by URL through TransferTask into the cache's update folder, then opens
 * the system installer on it on the UI thread through a FileProvider content URI. Any failure
 * shows the same toast.
 */
package com.zenlavik.fnmulticam.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.zenlavik.discovery.MediaFile;
import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.transfer.TransferItem;
import com.zenlavik.transfer.TransferTask;

import java.io.File;
import java.net.URL;

/**
 * Downloads an app release (over TransferTask's HTTP download) into the cache's "update" folder
 * and hands it to the system installer.
 */
public class AppDownloader {

    public static void download(final Activity activity, String url) {
        try {
            URL source = new URL(url);
            // The file is named after the URL path's last part, so a path "/rel/app.apk" gives
            // update/app.apk in the cache folder.
            File file = new File(new File(activity.getCacheDir(), "update"), new File(source.getPath()).getName());
            TransferItem item = new TransferItem(url, file, TransferItem.MediaType.MEDIA_TYPE_FILE);
            new TransferTask(activity, 0, new TransferTask.TaskCallback() {
                @Override
                public void onStatus(TransferTask task, TransferItem item, long current, long total, MediaFile status) {
                    if (status == MediaFile.DOWNLOADED) {
                        install(activity, item.file);
                    } else if (status != MediaFile.DOWNLOADING) {
                        MyApplication.showToast(R.string.fn_msg_app_download_fail, Toast.LENGTH_SHORT);
                    }
                }
            }, null).configureHttpDownload(item, source, 1, false, 10000).run();
        } catch (Exception ex) {
            // Also reached for a malformed url, which new URL rejects.
            MyApplication.showToast(R.string.fn_msg_app_download_fail, Toast.LENGTH_SHORT);
        }
    }

    private static void install(final Activity activity, File file) {
        // The authority, the package name plus ".files", must match the app's FileProvider
        // declaration; the read grant lets the installer open the file.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", file);
        final Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        MyApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.startActivity(intent);
            }
        });
    }
}
