/*
 * Builds and immediately shows a confirm/cancel dialog whose body is a message plus a labelled
 * checkbox, inflated from a layout and placed into a DialogBuilder. The static factory is the only
 * entry point, and the constructor does all the work, so creating the object also displays the
 * dialog. Tapping anywhere on the checkbox row toggles the box, and each toggle reaches the
 * caller's checked-change listener.
 */
package com.zenlavik.fnmulticam.dialog;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.widget.DialogBuilder;

public class CheckboxDialog {

    /**
     * Row that holds the checkbox and its label; a click on it toggles the box.
     */
    private LinearLayout checkBoxLayout;
    private CheckBox checkBox;
    private TextView checkBoxText;
    private TextView messageView;
    
    /**
     * Sets the title and buttons first, then inflates and fills the body and attaches its
     * listeners, and only then sets the view and calls show(), so the body is complete before the
     * dialog appears.
     */
    private CheckboxDialog(Activity activity, CharSequence title, CharSequence message, CharSequence checkText,
            CharSequence btnConfirmText, CharSequence btnCancelText, DialogBuilder.ButtonClickListener confirmListener,
            DialogBuilder.ButtonClickListener cancelListener, CompoundButton.OnCheckedChangeListener checkedListener) {

        DialogBuilder dialog = new DialogBuilder(activity);
        dialog.setTitle(title);
        dialog.setPositiveButton(btnConfirmText, confirmListener, true);
        dialog.setNegativeButton(btnCancelText, cancelListener, true);

        final View chkView = LayoutInflater.from(activity).inflate(R.layout.dialog_chk_box, null);
        messageView = (TextView) chkView.findViewById(R.id.txt_msg);
        checkBox = (CheckBox) chkView.findViewById(R.id.chk_auto_connect);
        checkBoxLayout = (LinearLayout) chkView.findViewById(R.id.ll_checkbox);
        checkBoxText = (TextView) chkView.findViewById(R.id.txt_chk);

        messageView.setText(message);
        checkBoxText.setText(checkText);

        checkBoxLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Changing the box from code fires the checked-change listener set below, just as
                // a direct tap would, so row clicks and box taps report through one path.
                checkBox.setChecked(!checkBox.isChecked());
            }
        });
        
        // The box's starting state is not reported, because setChecked is never called before this
        // listener is attached.
        checkBox.setOnCheckedChangeListener(checkedListener);
        
        dialog.setView(chkView);
        dialog.show();
    }

    /**
     * The returned instance has no public methods, and the dialog is already showing when this
     * returns.
     */
    public static CheckboxDialog create(Activity activity, CharSequence title, CharSequence message, CharSequence checkText,
            CharSequence btnConfirmText, CharSequence btnCancelText, DialogBuilder.ButtonClickListener confirmListener,
            DialogBuilder.ButtonClickListener cancelListener, CompoundButton.OnCheckedChangeListener checkedListener) {
        return new CheckboxDialog(activity, title, message, checkText, btnConfirmText, btnCancelText, confirmListener,
                cancelListener, checkedListener);
    }
}
