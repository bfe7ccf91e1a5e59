/*
 * Passes every argument straight to ProgressDialog.show and returns the dialog, already showing,
 * typed as a plain Dialog.
 */
package com.ralsadex.widget;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Shows the platform progress dialog.
 */
public class ProgressDialogHelper {
    public static Dialog show(Context context, CharSequence title, CharSequence message,
            boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        return ProgressDialog.show(context, title, message, indeterminate, cancelable, cancelListener);
    }
}
