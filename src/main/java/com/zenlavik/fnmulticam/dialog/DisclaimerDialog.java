/*
 * Builds a plain alert dialog from string resources for the disclaimer title and text; the close
 * button has no listener, so tapping it only dismisses the dialog.
 */
package com.zenlavik.fnmulticam.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.zenlavik.fnmulticam.R;

/**
 * The app's disclaimer, read from the settings list; OK closes it.
 */
public class DisclaimerDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.screens_title_disclaimer)
                .setMessage(R.string.screens_msg_disclaimer)
                .setPositiveButton(R.string.screens_btn_close, null)
                .create();
    }
}
