/*
 * Asks the user what to do about a WebView SSL error. The positive button calls handler.proceed,
 * and any other button calls handler.cancel.
 */
package com.ralsadex.vshining.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.ralsadex.base.toast.DialogHelper;

import gotube.video.downloader.lite.R;

public class SslErrorDialog {

    public static void showSslErrorDialog(Context context, final WebView webView,
                                   final SslErrorHandler handler, SslError error) {
        try {
            // The dialog cannot be dismissed by an outside touch or by back, so the handler gets
            // its decision only from a button.
            Dialog dialog = DialogHelper
                    .showAlertDialog(context, null, context.getString(R.string.notification_error_ssl_cert_invalid),
                            context.getString(R.string.btn_continue), context.getString(R.string.btn_cancel),
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                handler.proceed();
                            } else {
                                handler.cancel();
                            }
                        }
                    });
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
        } catch (Exception e) {
            // If the dialog cannot be shown, the handler is cancelled so it still gets a decision.
            handler.cancel();
        }
    }

}
