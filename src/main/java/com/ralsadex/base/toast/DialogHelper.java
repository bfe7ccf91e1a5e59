/*
 * Builds and immediately shows dialogs, returning the shown Dialog so callers can dismiss it. The
 * resource-id variants turn each id into text, treating 0 or negative ids as absent. They then
 * delegate to showStyledAlertDialog, which takes a theme from the caller, or to showAlertDialog,
 * which always uses DialogAlertTheme. showCancelableMessage delegates to ProgressDialogHelper, and
 * showViewDialog wraps any view in a themed Dialog.
 */
package com.ralsadex.base.toast;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;

import com.ralsadex.widget.ProgressDialogHelper;

import gotube.video.downloader.lite.R;

public final class DialogHelper {
    public static Dialog showResAlertDialog(Context context, int titleRes,
            int msgRes, int positiveRes, int negativeRes, int colorRes,
            DialogInterface.OnClickListener listener) {
        Resources res = context.getResources();
        // Example: titleRes 0 gives a null title, so no title is shown, and positiveRes 0 gives a
        // null label, so no positive button is added.
        CharSequence title = titleRes > 0 ? res.getText(titleRes) : null;
        CharSequence msg = msgRes > 0 ? res.getText(msgRes) : null;
        CharSequence ok = positiveRes > 0 ? res.getText(positiveRes) : null;
        CharSequence cancel = negativeRes > 0 ? res.getText(negativeRes) : null;
        // colorRes is passed on as the AlertDialog theme resource, not as a color; 0 selects the
        // context's default alert dialog theme.
        return showStyledAlertDialog(context, title, msg, ok, cancel, colorRes,
                listener);
    }

    public static Dialog showResAlertDialogTwoButtons(Context context,
            int titleRes, int msgRes, int positiveRes, int negativeRes,
            DialogInterface.OnClickListener listener) {
        Resources res = context.getResources();
        CharSequence title = titleRes > 0 ? res.getText(titleRes) : null;
        CharSequence msg = msgRes > 0 ? res.getText(msgRes) : null;
        CharSequence ok = positiveRes > 0 ? res.getText(positiveRes) : null;
        CharSequence cancel = negativeRes > 0 ? res.getText(negativeRes) : null;
        return showAlertDialog(context, title, msg, ok, cancel, listener);
    }

    public static Dialog showCancelableMessage(Context context, int msgRes,
            DialogInterface.OnCancelListener cancleListener) {
        // msgRes is looked up without the > 0 guard used above, so it must be a valid string id or
        // getText throws.
        return ProgressDialogHelper.show(context, null, context
                .getResources().getText(msgRes), true, true, cancleListener);
    }

    public static Dialog showViewDialog(Context context, View view) {
        Dialog d = new Dialog(context, R.style.Theme_App_Light_Dialog);
        d.setContentView(view);
        // Tapping outside closes the dialog, and the back key also cancels it because dialogs are
        // cancelable by default.
        d.setCanceledOnTouchOutside(true);
        d.show();
        return d;
    }

    public static Dialog showStyledAlertDialog(Context context,
            CharSequence title, CharSequence msg, CharSequence ok,
            CharSequence cancel, int colorRes, DialogInterface.OnClickListener listener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context,
                colorRes);
        builder.setTitle(title);
        builder.setMessage(msg);
        // A button whose label is null or empty is left out. Both buttons share one listener,
        // which tells them apart by its which argument (BUTTON_POSITIVE or BUTTON_NEGATIVE).
        if (!TextUtils.isEmpty(ok)) {
            builder.setPositiveButton(ok, listener);
        }
        if (!TextUtils.isEmpty(cancel)) {
            builder.setNegativeButton(cancel, listener);
        }

        // builder.show() both creates and shows the dialog, so this needs a context that can
        // display windows, such as an Activity, and must run on the UI thread.
        return builder.show();
    }

    public static Dialog showAlertDialog(Context context, CharSequence title,
            CharSequence msg, CharSequence ok, CharSequence cancel,
            DialogInterface.OnClickListener listener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogAlertTheme);
        builder.setTitle(title);
        builder.setMessage(msg);
        if (!TextUtils.isEmpty(ok)) {
            builder.setPositiveButton(ok, listener);
        }
        if (!TextUtils.isEmpty(cancel)) {
            builder.setNegativeButton(cancel, listener);
        }

        return builder.show();
    }
}
