/*
 * Routes a request for a live-broadcast screen by whether a broadcast is already stored under one
 * fixed repository tag. A stored broadcast goes straight to its preview or to the camera's RTMP
 * setting dialog; otherwise a dialog offers the services the camera has a setting for. Picking one
 * calls LiveStream.create, whose callbacks show a progress dialog, then either store the new
 * broadcast and open the setting dialog, or show the error. The static opened flag spans that
 * creation.
 */
package com.zenlavik.fnmulticam.fragment.livestream;

import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.camera.CameraBase;
import com.zenlavik.fnmulticam.dialog.ProgressDialogs;
import com.zenlavik.fnmulticam.dialog.SettingDialog;
import com.zenlavik.fnmulticam.livestream.LiveStream;
import com.zenlavik.fnmulticam.livestream.LiveStreamRepository;
import com.zenlavik.fnmulticam.widget.DialogBuilder;

/**
 * Leads through the live-broadcast screens; opened while one of them is shown.
 * SETTING_LIVE: the camera's RTMP setting row for the stored broadcast; with none stored, the user
 * picks YouTube or Facebook (those the camera can stream to), the broadcast is set up on the live
 * service and stored, then the row opens. PREVIEW: the stored broadcast's preview, or with none
 * stored, SETTING_LIVE.
 */
public class LiveStreamNavigator {

    public enum LiveStreamScreen {
        SETTING_LIVE, PREVIEW
    }

    /** True while a broadcast is being set up (from the pick to its setting row). */
    public static boolean opened;

    /**
     * The one repository key the stored broadcast is read from and written to, so navigate and
     * create agree on which broadcast is current.
     */
    private static final String STREAM_TAG = "liveStreamTag";

    public static void navigate(LiveStreamScreen screen, final CameraBase camera, boolean isPush) {
        final MainActivity activity = MainActivity.instance;
        LiveStream stream = LiveStreamRepository.getInstance(activity).get(STREAM_TAG);
        // Only PREVIEW with a stored broadcast goes to the preview; SETTING_LIVE with one goes to
        // its setting row, and either screen without one goes to the service picker.
        if (stream != null && screen == LiveStreamScreen.PREVIEW) {
            LiveStreamPreviewFragment.show(camera, isPush);
        } else if (stream != null) {
            openSetting(camera, stream.getType());
        } else {
            // The first service sits on the positive button and the second on the negative one,
            // while cancel passes no listener and so starts nothing.
            new DialogBuilder(activity).setTitle(R.string.fn_live_stream_dialog_title).setMessage(R.string.live_stream_pick_service)
                    .setPositiveButton(label(camera, LiveStream.LiveStreamType.YOUTUBE_LIVE, R.string.live_stream_youtube),
                            creating(camera, LiveStream.LiveStreamType.YOUTUBE_LIVE), true)
                    .setNegativeButton(label(camera, LiveStream.LiveStreamType.FACEBOOK_LIVE, R.string.live_stream_facebook),
                            creating(camera, LiveStream.LiveStreamType.FACEBOOK_LIVE), true)
                    .setNeutralButton(activity.getString(R.string.fn_btn_cancel), null, true).show();
        }
    }

    /** A service's button label when the camera can stream to it; none (no button) when not. */
    private static String label(CameraBase camera, LiveStream.LiveStreamType type, int text) {
        // Looks up the same settings key that openSetting later uses, so a service is offered only
        // when the camera reported the setting row it will open.
        return camera.info.settings.get(settingOf(type)) != null ? MainActivity.instance.getString(text) : null;
    }

    private static DialogBuilder.ButtonClickListener creating(final CameraBase camera, final LiveStream.LiveStreamType type) {
        return new DialogBuilder.ButtonClickListener() {
            @Override
            public void onClick(DialogBuilder dialog, int which) {
                // The click only starts creation; the broadcast exists only once its onCreated
                // callback has run.
                create(camera, type);
            }
        };
    }

    private static void create(final CameraBase camera, LiveStream.LiveStreamType type) {
        final MainActivity activity = MainActivity.instance;
        // Set before the request starts and cleared in both onCreated and onError, so it stays
        // true while the progress dialog is up.
        opened = true;
        LiveStream.create(type, new LiveStream.LiveStreamCallback() {
            @Override
            public void onStart(LiveStream stream) {
                // Runs on the calling thread before the request thread starts, so the progress
                // dialog is visible before any answer can dismiss it.
                ProgressDialogs.show(activity, activity.getString(R.string.fn_live_stream_dialog_title),
                        activity.getString(R.string.fn_live_stream_dialog_message_process));
            }

            @Override
            public void onCreated(LiveStream stream) {
                ProgressDialogs.dismiss();
                // Storing before the dialog opens means the next navigate finds this broadcast and
                // skips the picker.
                LiveStreamRepository.getInstance(activity).put(STREAM_TAG, stream);
                opened = false;
                openSetting(camera, stream.getType());
            }

            @Override
            public void onWarning(LiveStream stream, String message) {
            }

            @Override
            public void onError(LiveStream stream, String message) {
                ProgressDialogs.dismiss();
                opened = false;
                // The service's error message is shown as is in a one-button dialog.
                new DialogBuilder(activity).setTitle(R.string.fn_live_stream_dialog_title).setMessage(message)
                        .setNeutralButton(activity.getString(R.string.fn_live_stream_dialog_ok), null, true).show();
            }

            @Override
            public void onStopped(LiveStream stream) {
            }

            @Override
            public void onDeleted(LiveStream stream, String message) {
            }
        });
    }

    /** The camera's setting that takes the RTMP URL of a broadcast of type. */
    private static String settingOf(LiveStream.LiveStreamType type) {
        return type == LiveStream.LiveStreamType.YOUTUBE_LIVE ? "rtmp_stream_id" : "rtmp_stream_id_facebook";
    }

    private static void openSetting(CameraBase camera, LiveStream.LiveStreamType type) {
        // Opens the same SettingDialog a row of the camera's settings list opens, for the RTMP key
        // of the broadcast's service.
        new SettingDialog(MainActivity.instance, camera.info.settings.get(settingOf(type)), camera).show();
    }
}
