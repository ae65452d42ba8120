/*
 * Builds confirm dialogs with either of two dialog classes, DialogBuilder or FNDialog, using the
 * same layout: a title, a padded message text and an OK button, plus Cancel only when its text is
 * given. The two full forms differ only in builder and listener types. The one-button form passes
 * null cancel text into the FNDialog form.
 */
package com.zenlavik.fnmulticam.dialog;

import android.app.Activity;
import android.widget.TextView;

import com.zenlavik.fnmulticam.widget.DialogBuilder;
import com.zenlavik.fnmulticam.widget.FNDialog;

/**
 * A question with an OK button and, when its text is given, a Cancel button; the message is laid
 * out with the given gravity. Both buttons close the dialog before their listener runs.
 */
public class ConfirmDialog {

    public static void show(Activity activity, String title, String message, int gravity,
                            String okText, DialogBuilder.ButtonClickListener okListener,
                            String cancelText, DialogBuilder.ButtonClickListener cancelListener) {
        DialogBuilder dialog = new DialogBuilder(activity);
        dialog.setTitle(title);
        dialog.setView(messageView(activity, message, gravity));
        dialog.setPositiveButton(okText, okListener, true);
        // A null cancel text drops the Cancel button, and the cancel listener is then never used.
        if (cancelText != null) {
            dialog.setNegativeButton(cancelText, cancelListener, true);
        }
        dialog.show();
    }

    public static void show(Activity activity, String title, String message, int gravity,
                            String okText, FNDialog.OnClickListener okListener,
                            String cancelText, FNDialog.OnClickListener cancelListener) {
        FNDialog dialog = new FNDialog(activity);
        dialog.setTitle(title);
        dialog.setView(messageView(activity, message, gravity));
        dialog.setPositiveButton(okText, okListener, true);
        if (cancelText != null) {
            dialog.setNegativeButton(cancelText, cancelListener, true);
        }
        dialog.show();
    }

    /** The one-button form: a message the user acknowledges. */
    public static void show(Activity activity, String title, String message, int gravity,
                            String okText, FNDialog.OnClickListener okListener) {
        show(activity, title, message, gravity, okText, okListener, null, null);
    }

    private static TextView messageView(Activity activity, String message, int gravity) {
        TextView text = new TextView(activity);
        // Padding is 16 dp at the sides and 8 dp at top and bottom, converted to pixels by screen
        // density; for example, density 2.0 gives 32 and 16 pixels.
        int pad = Math.round(16 * activity.getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad / 2, pad, pad / 2);
        text.setGravity(gravity);
        text.setText(message);
        return text;
    }
}
