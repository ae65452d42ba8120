/*
 * Collects every setting in plain fields and maps, and builds an AlertDialog from them only when
 * build runs on the UI thread, so the setters may be called from any thread before show. build
 * picks one body (multiple choice, single choice or message) and one content view (date picker,
 * time picker or the given view), adds the buttons, and shows the window. It then takes over each
 * button's click so a button can leave the dialog open. getButton and build are synchronized on
 * the instance, which keeps the enabled state moving from a pending view to the real button
 * without a race.
 */
package com.zenlavik.fnmulticam.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.HashMap;

/**
 * The settings dialog: a title with a message, a view, a date or time picker, or a single or
 * multiple choice list, and up to three buttons. It may be filled on any thread; nothing of the
 * window exists before show(), which builds it on the UI thread. getButton works before show():
 * the enabled state set there is carried over to the real button.
 */
public class FNDialog {

    public interface OnClickListener {
        void onClick(FNDialog dialog, int which);
    }

    public interface OnMultiChoiceClickListener {
        void onClick(FNDialog dialog, int which, boolean isChecked);
    }

    public interface OnDateSetListener {
        void onDateSet(FNDialog dialog, int year, int monthOfYear, int dayOfMonth);
    }

    public interface OnTimeSetListener {
        void onTimeSet(FNDialog dialog, int hour, int minute);
    }

    /**
     * One handler on the main looper, shared by all dialogs, so show can move build onto the UI
     * thread.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());

    private final Activity activity;
    private CharSequence title;
    private String message;
    private View view;
    private boolean cancelable = true;

    /**
     * Holds {year, month, day}; time holds {hour, minute}. Null means no picker of that kind.
     */
    private int[] date;
    private OnDateSetListener dateListener;
    private int[] time;
    private OnTimeSetListener timeListener;

    private CharSequence[] items;
    private int checkedItem = -1;
    /**
     * A non-null array puts build in multiple-choice mode; setSingleChoiceItems clears it to
     * choose single choice.
     */
    private boolean[] checkedItems;
    private OnClickListener singleListener;
    private OnMultiChoiceClickListener multiListener;
    private boolean dismissOnChoice;

    /**
     * The three maps are keyed by AlertDialog's BUTTON_ constants; setting a button again replaces
     * all three entries.
     */
    private final HashMap<Integer, CharSequence> buttonTexts = new HashMap<>();
    private final HashMap<Integer, OnClickListener> buttonListeners = new HashMap<>();
    private final HashMap<Integer, Boolean> buttonDismiss = new HashMap<>();
    /** Stand-ins for the buttons until the window exists; they only keep the enabled state. */
    private final HashMap<Integer, View> pendingButtons = new HashMap<>();

    /**
     * Null until build has run on the UI thread.
     */
    private AlertDialog dialog;

    public FNDialog(Activity activity) {
        this.activity = activity;
    }

    public FNDialog setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    public FNDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    public FNDialog setView(View view) {
        this.view = view;
        return this;
    }

    public FNDialog setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    /** The listener hears every change of the picked date; month counts from 0. */
    public FNDialog setDatePicker(int year, int month, int day, OnDateSetListener listener) {
        date = new int[]{year, month, day};
        dateListener = listener;
        return this;
    }

    public FNDialog setTimePicker(int hour, int minute, OnTimeSetListener listener) {
        time = new int[]{hour, minute};
        timeListener = listener;
        return this;
    }

    /** checkedItem -1 checks none; with dismiss a pick also closes the dialog. */
    public FNDialog setSingleChoiceItems(CharSequence[] items, int checkedItem, OnClickListener listener, boolean dismiss) {
        this.items = items;
        this.checkedItem = checkedItem;
        this.singleListener = listener;
        this.checkedItems = null;
        this.dismissOnChoice = dismiss;
        return this;
    }

    public FNDialog setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems, OnMultiChoiceClickListener listener, boolean dismiss) {
        this.items = items;
        this.checkedItems = checkedItems;
        this.multiListener = listener;
        // Clearing the single listener keeps a choice made earlier from reaching it.
        this.singleListener = null;
        this.dismissOnChoice = dismiss;
        return this;
    }

    public FNDialog setPositiveButton(String text, OnClickListener listener, boolean dismiss) {
        return setButton(AlertDialog.BUTTON_POSITIVE, text, listener, dismiss);
    }

    public FNDialog setNegativeButton(String text, OnClickListener listener, boolean dismiss) {
        return setButton(AlertDialog.BUTTON_NEGATIVE, text, listener, dismiss);
    }

    public FNDialog setNeutralButton(String text, OnClickListener listener, boolean dismiss) {
        return setButton(AlertDialog.BUTTON_NEUTRAL, text, listener, dismiss);
    }

    private FNDialog setButton(int which, String text, OnClickListener listener, boolean dismiss) {
        // A null text leaves the entry in the maps, but build skips that button.
        buttonTexts.put(which, text);
        buttonListeners.put(which, listener);
        buttonDismiss.put(which, dismiss);
        return this;
    }

    /**
     * The button of the shown window, or before show() a stand-in whose enabled state the button
     * takes over.
     */
    public synchronized View getButton(int which) {
        // Once built, the real button is returned; AlertDialog creates its buttons only when the
        // window is shown.
        if (dialog != null && dialog.getButton(which) != null) {
            return dialog.getButton(which);
        }
        View pending = pendingButtons.get(which);
        if (pending == null) {
            // A new View starts enabled, so the real button stays enabled unless the caller
            // disables this view.
            pending = new View(activity);
            pendingButtons.put(which, pending);
        }
        return pending;
    }

    public void show() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            build();
        } else {
            main.post(new Runnable() {
                @Override
                public void run() {
                    build();
                }
            });
        }
    }

    private synchronized void build() {
        // A finishing activity gets no window; dialog stays null and nothing is reported.
        if (activity.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setCancelable(cancelable);
        // Multiple choice wins over single choice, and either list drops the message.
        if (items != null && checkedItems != null) {
            builder.setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface d, int which, boolean isChecked) {
                    if (multiListener != null) {
                        multiListener.onClick(FNDialog.this, which, isChecked);
                    }
                    // The caller's listener runs before the dismiss, so it sees the dialog still
                    // open.
                    if (dismissOnChoice) {
                        d.dismiss();
                    }
                }
            });
        } else if (items != null) {
            builder.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    if (singleListener != null) {
                        singleListener.onClick(FNDialog.this, which);
                    }
                    if (dismissOnChoice) {
                        d.dismiss();
                    }
                }
            });
        } else if (message != null) {
            builder.setMessage(message);
        }
        // A date picker wins over a time picker, and either replaces any view given by setView.
        View content = view;
        if (date != null) {
            DatePicker picker = new DatePicker(activity);
            // Month counts from 0, and the listener hears each change at once, not only when a
            // button is pressed.
            picker.init(date[0], date[1], date[2], new DatePicker.OnDateChangedListener() {
                @Override
                public void onDateChanged(DatePicker v, int year, int month, int day) {
                    if (dateListener != null) {
                        dateListener.onDateSet(FNDialog.this, year, month, day);
                    }
                }
            });
            content = picker;
        } else if (time != null) {
            TimePicker picker = new TimePicker(activity);
            // The hour is read and shown in 0 to 23. setHour and setMinute need API level 23 or
            // higher.
            picker.setIs24HourView(true);
            picker.setHour(time[0]);
            picker.setMinute(time[1]);
            picker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                @Override
                public void onTimeChanged(TimePicker v, int hour, int minute) {
                    if (timeListener != null) {
                        timeListener.onTimeSet(FNDialog.this, hour, minute);
                    }
                }
            });
            content = picker;
        }
        if (content != null) {
            builder.setView(content);
        }
        for (final Integer which : buttonTexts.keySet()) {
            if (buttonTexts.get(which) == null) {
                continue;
            }
            // The click is handled below, once the window exists, so a button may stay open.
            if (which == AlertDialog.BUTTON_POSITIVE) {
                builder.setPositiveButton(buttonTexts.get(which), null);
            } else if (which == AlertDialog.BUTTON_NEGATIVE) {
                builder.setNegativeButton(buttonTexts.get(which), null);
            } else {
                builder.setNeutralButton(buttonTexts.get(which), null);
            }
        }
        dialog = builder.create();
        dialog.show();
        for (final Integer which : buttonTexts.keySet()) {
            View button = dialog.getButton(which);
            if (button == null || buttonTexts.get(which) == null) {
                continue;
            }
            // Removing the pending view copies its state once; from now on getButton returns the
            // real button.
            View pending = pendingButtons.remove(which);
            if (pending != null) {
                button.setEnabled(pending.isEnabled());
            }
            // Replacing the builder's click stops the dialog's own close on tap. Example:
            // setPositiveButton("Save", check, false) keeps the dialog open while check rejects
            // the input.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A missing flag counts as false. Dismissing before the listener lets the
                    // listener open another dialog in the same tap.
                    if (Boolean.TRUE.equals(buttonDismiss.get(which))) {
                        dialog.dismiss();
                    }
                    OnClickListener listener = buttonListeners.get(which);
                    if (listener != null) {
                        listener.onClick(FNDialog.this, which);
                    }
                }
            });
        }
    }
}
