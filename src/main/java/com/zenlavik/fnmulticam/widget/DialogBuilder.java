/*
 * Shows a custom-layout dialog whose fields the setters store on any thread and apply() copies
 * into the window on the UI thread. show() builds the Dialog once and reuses it, and refresh()
 * pushes later changes into an already built window. A static set of open builders, locked on
 * itself, backs isShowing(): show() adds to it at once, and close(), the dismiss listener or a
 * finishing activity removes the entry. runOnUi() runs work at once on the main thread and
 * otherwise posts it in call order.
 */
package com.zenlavik.fnmulticam.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenlavik.fnmulticam.R;

import java.util.HashSet;
import java.util.Set;

/**
 * The app's message dialog: a title, a message or a view of the caller's, and up to three buttons
 * (positive, negative, neutral). Every setter may be called from any thread and before or after
 * show(); the window itself is built and changed on the UI thread. A button's dismiss flag says
 * whether a tap also closes the dialog.
 */
public class DialogBuilder {

    public interface ButtonClickListener {
        void onClick(DialogBuilder dialog, int which);
    }

    /** The dialogs shown and not yet closed, so isShowing() can tell whether any is on screen. */
    private static final Set<DialogBuilder> open = new HashSet<>();
    private static final Handler main = new Handler(Looper.getMainLooper());

    private final Activity activity;
    private CharSequence title;
    private CharSequence message;
    private View view;
    private boolean dismissible = true;
    /**
     * Indexes 0, 1 and 2 are positive, negative and neutral; the setters and apply() rely on this
     * order.
     */
    private final Slot[] buttons = {new Slot(DialogInterface.BUTTON_POSITIVE),
            new Slot(DialogInterface.BUTTON_NEGATIVE), new Slot(DialogInterface.BUTTON_NEUTRAL)};
    /**
     * Built on the first show() and kept, so later show() calls reuse the same window and its
     * views.
     */
    private Dialog dialog;

    private class Slot {
        final int which;
        CharSequence text;
        ButtonClickListener listener;
        boolean dismiss;

        Slot(int which) {
            this.which = which;
        }
    }

    public DialogBuilder(Activity activity) {
        this.activity = activity;
    }

    /** True while any DialogBuilder dialog is shown. */
    public static boolean isShowing() {
        // Locked because show() and close() may run on any thread, while onDismiss removes entries
        // on the UI thread.
        synchronized (open) {
            return !open.isEmpty();
        }
    }

    public DialogBuilder setTitle(CharSequence title) {
        this.title = title;
        refresh();
        return this;
    }

    public DialogBuilder setTitle(int resId) {
        return setTitle(activity.getString(resId));
    }

    public DialogBuilder setMessage(CharSequence message) {
        this.message = message;
        refresh();
        return this;
    }

    public DialogBuilder setMessage(int resId) {
        return setMessage(activity.getString(resId));
    }

    public DialogBuilder setView(View view) {
        this.view = view;
        refresh();
        return this;
    }

    /** False keeps the dialog open on Back and outside taps, so only a button closes it. */
    public DialogBuilder setDismissible(boolean dismissible) {
        this.dismissible = dismissible;
        refresh();
        return this;
    }

    /** A null text hides the button. */
    public DialogBuilder setPositiveButton(CharSequence text, ButtonClickListener listener, boolean dismiss) {
        return setButton(buttons[0], text, listener, dismiss);
    }

    public DialogBuilder setNegativeButton(CharSequence text, ButtonClickListener listener, boolean dismiss) {
        return setButton(buttons[1], text, listener, dismiss);
    }

    public DialogBuilder setNeutralButton(CharSequence text, ButtonClickListener listener, boolean dismiss) {
        return setButton(buttons[2], text, listener, dismiss);
    }

    private DialogBuilder setButton(Slot button, CharSequence text, ButtonClickListener listener, boolean dismiss) {
        button.text = text;
        button.listener = listener;
        button.dismiss = dismiss;
        refresh();
        return this;
    }

    public void show() {
        synchronized (open) {
            // Added before the window exists, so isShowing() is true as soon as show() returns,
            // even when called from a background thread.
            open.add(this);
        }
        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    // A finishing activity can not show a window, so the entry added above is
                    // taken back.
                    forget();
                    return;
                }
                if (dialog == null) {
                    build();
                }
                apply();
                dialog.show();
            }
        });
    }

    public void close() {
        // Forgotten at once; onDismiss calls forget() again, which leaves the set unchanged.
        forget();
        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }

    private void forget() {
        synchronized (open) {
            open.remove(this);
        }
    }

    private void build() {
        dialog = new Dialog(activity);
        // Window features must be requested before content is set, so this line comes before
        // setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.screens_dialog);
        // Covers every way the window closes, including Back and outside taps when the dialog is
        // dismissible.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                forget();
            }
        });
    }

    /** Copies the current fields into the window; a no-op until show() built it. */
    private void refresh() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (dialog != null) {
                    apply();
                }
            }
        });
    }

    private void apply() {
        dialog.setCancelable(dismissible);
        dialog.setCanceledOnTouchOutside(dismissible);
        setText((TextView) dialog.findViewById(R.id.screens_dlg_title), title);
        setText((TextView) dialog.findViewById(R.id.screens_dlg_message), message);
        FrameLayout custom = (FrameLayout) dialog.findViewById(R.id.screens_dlg_custom);
        // A view can have at most one parent, so it is taken from its old parent before being
        // added, and left alone if it is already in place.
        if (view != null && view.getParent() != custom) {
            custom.removeAllViews();
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            custom.addView(view);
        } else if (view == null) {
            custom.removeAllViews();
        }
        custom.setVisibility(view != null ? View.VISIBLE : View.GONE);
        applyButton((TextView) dialog.findViewById(R.id.screens_dlg_positive), buttons[0]);
        applyButton((TextView) dialog.findViewById(R.id.screens_dlg_negative), buttons[1]);
        applyButton((TextView) dialog.findViewById(R.id.screens_dlg_neutral), buttons[2]);
    }

    private static void setText(TextView text, CharSequence value) {
        text.setText(value);
        // A null or empty text hides its view, which is how a button with no text disappears.
        text.setVisibility(value == null || value.length() == 0 ? View.GONE : View.VISIBLE);
    }

    private void applyButton(TextView view, final Slot button) {
        setText(view, button.text);
        // The listener is set again on each apply() and reads the slot's fields when tapped, so
        // later setButton changes take effect.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (button.dismiss) {
                    // On the UI thread close() dismisses at once, so the listener runs after the
                    // window is dismissed.
                    close();
                }
                if (button.listener != null) {
                    button.listener.onClick(DialogBuilder.this, button.which);
                }
            }
        });
    }

    private static void runOnUi(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // On the main thread the work runs before the call returns; from other threads it is
            // posted to the main looper in call order.
            task.run();
        } else {
            main.post(task);
        }
    }
}
