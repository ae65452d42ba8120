/*
 * Turns a camera outcome into a toast. The three post overloads reduce an int code, a camera's
 * answer map or a CameraResult to one int, and getErrorMessage maps that int to a string resource.
 * Code 0 is the only value dropped, and -1 is used wherever no code can be read. The text is
 * looked up through the application context, so no screen needs to be on show.
 */
package com.zenlavik.fnmulticam.event;

import android.content.Context;

import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.camera.CameraResult;

import java.util.HashMap;

/**
 * Tells the user how a camera call ended: each code has a message, shown as a toast. Callable
 * from any thread. Positive codes are notices (1 setting changed, 2-4 the reset the change
 * needs, 5 free space read, 6 live stream stopped), 0 is a plain success and shows nothing,
 * negative codes are errors (-2 access refused, -3 not connected, -13 camera busy, -30 camera
 * recording, -100 setting failed, -101 live stream failed, -104 blocked by a live broadcast;
 * any other is the camera's own error).
 */
public class CameraEvent {

    /** Shows the message of code for duration (0 short, 1 long, or milliseconds). */
    public static void post(int code, int duration) {
        // Success is silent. An answer or result carrying 0 also stops here, because both other
        // overloads end in this one.
        if (code == 0) {
            return;
        }
        MyApplication.showToast(getErrorMessage(MyApplication.getAppContext(), code), duration);
    }

    /** Shows the message of a camera answer's errorCode; an answer without one counts as an error. */
    public static void post(HashMap response, int duration) {
        // A null answer, a missing key, or a value that is not an Integer (a String "-13", say)
        // all become -1. That code has no case of its own, so it shows the generic error text.
        Object code = response == null ? null : response.get("errorCode");
        post(code instanceof Integer ? (Integer) code : -1, duration);
    }

    /** Shows the message of a result: nothing on success, else its error code's message. */
    public static void post(CameraResult result, int duration) {
        // A success shows nothing, whatever its errorCode holds. A failure with no errorCode falls
        // back to -1 and the generic text.
        if (!result.success) {
            post(result.errorCode != null ? result.errorCode : -1, duration);
        }
    }

    /** The message for a code. */
    public static String getErrorMessage(Context context, int code) {
        // Example: -13 gives the camera-busy text, while -1, -5 or 7 reach default. Code 0 would
        // also reach default if called directly, though post never passes it on.
        switch (code) {
            case 1:
                return context.getString(R.string.camera_event_setting_done);
            case 2:
                return context.getString(R.string.camera_event_restart_camera);
            case 3:
                return context.getString(R.string.camera_event_restart_wifi);
            case 4:
                return context.getString(R.string.camera_event_reconnect);
            case 5:
                return context.getString(R.string.camera_event_free_space);
            case 6:
                return context.getString(R.string.camera_event_live_stopped);
            case -2:
                return context.getString(R.string.camera_event_access_refused);
            case -3:
                return context.getString(R.string.camera_event_not_connected);
            case -13:
                return context.getString(R.string.camera_event_camera_busy);
            case -30:
                return context.getString(R.string.camera_event_recording);
            case -100:
                return context.getString(R.string.camera_event_setting_failed);
            case -101:
                return context.getString(R.string.camera_event_live_failed);
            case -104:
                return context.getString(R.string.camera_event_live_blocked);
            default:
                return context.getString(R.string.camera_event_error);
        }
    }
}
