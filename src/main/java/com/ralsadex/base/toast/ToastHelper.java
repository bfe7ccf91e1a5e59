/*
 * Shows custom toasts with an optional icon and keeps one Toast instance that later calls reuse,
 * so a new message replaces the text of the toast on screen. showToastResId and showToastText
 * funnel into showToast. showToast drops the request when the global enabled flag is off or the
 * context is null; otherwise it moves the request to the main thread, where showToastNow builds or
 * updates the toast. BaseActivity toggles enabled on pause and resume, and showToastNow checks it
 * again because it can change between posting and running.
 */
package com.ralsadex.base.toast;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsadex.base.utils.VersionUtils;
import com.briteria.framework.util.DataRunnable;
import com.briteria.framework.util.DensityUtils;

import gotube.video.downloader.lite.R;

public final class ToastHelper {
    /**
     * Bundles the four arguments so that the posted runnable can make the same showToastNow call
     * on the main thread.
     */
    static class ToastRequest {
        public Context context;
        public int iconRes;
        public CharSequence message;
        public boolean longDuration;

        public ToastRequest(Context context, int iconRes,
                CharSequence message, boolean longDuration) {
            this.context = context;
            this.iconRes = iconRes;
            this.message = message;
            this.longDuration = longDuration;
        }
    }

    /**
     * Shared by all calls. It is reused while it still has a view and is replaced otherwise.
     */
    private static Toast currentToast = null;
    public static boolean enabled = true;

    public static void showToast(final Context context, final int iconRes,
            final CharSequence message, final boolean longDuration) {
        if (!enabled) {
            return;
        }
        if (context == null) {
            return;
        }

        if (VersionUtils.isMainThread()) {
            ToastHelper
            .showToastNow(context, iconRes, message, longDuration);
        } else {
            // An Activity context posts through runOnUiThread, and any other context posts through
            // a new main-looper Handler; both paths end in showToastNow.
            if (context instanceof Activity) {
                ((Activity) context).runOnUiThread(new DataRunnable<ToastRequest>(
                        new ToastRequest(context, iconRes, message,
                                longDuration)) {

                    @Override
                    protected void execute(ToastRequest d) {
                        showToastNow(d.context, d.iconRes, d.message,
                                d.longDuration);
                    }
                });
            } else {
                Handler h = new Handler(Looper.getMainLooper());
                h.post(new DataRunnable<ToastRequest>(
                        new ToastRequest(context, iconRes, message,
                                longDuration)) {

                    @Override
                    protected void execute(ToastRequest d) {
                        showToastNow(d.context, d.iconRes, d.message,
                                d.longDuration);
                    }
                });
            }
        }
    }

    public static void showToastResId(Context context, int msgRes,
            boolean longDuration) {
        if (context == null) {
            return;
        }
        // getText keeps any styled spans from the string resource, so the toast shows that
        // styling.
        CharSequence message = context.getResources()
                .getText(msgRes);
        showToastText(context, message, longDuration);
    }

    public static void showToastText(Context context, CharSequence msg,
            boolean longDuration) {
        // Icon 0 means no icon, which hides the icon view in showToastNow.
        showToast(context, 0, msg, longDuration);
    }

    @SuppressLint("InflateParams")
	private static void showToastNow(final Context context, int iconRes,
            CharSequence message, boolean longDuration) {
        if (!enabled) {
            return;
        }

        // Both branches place the toast at the bottom, raised by this 20 dp offset.
        int offsetY = DensityUtils.dpToPx(context, 20.0F);
        // Reuse the previous toast when its view is still available
        if (null != currentToast && null != currentToast.getView()) {
            // The reused view still has the icon state from the previous call, so its visibility
            // is set explicitly in both cases.
            TextView tView = (TextView) currentToast.getView().findViewById(
                    R.id.tv_toast_msg);
            tView.setText(message);
            ImageView imgIcon = (ImageView) currentToast.getView()
                    .findViewById(R.id.iv_toast_icon);
            if (iconRes != 0) {
                imgIcon.setVisibility(View.VISIBLE);
                imgIcon.setImageResource(iconRes);
            } else {
                imgIcon.setVisibility(View.GONE);
            }
            currentToast.setDuration(longDuration ? Toast.LENGTH_LONG
                    : Toast.LENGTH_SHORT);
            currentToast.setGravity(Gravity.BOTTOM, 0, offsetY);
            currentToast.show();
        } else {
            // This branch is reached on the first call or when the kept toast has no view. The old
            // reference is dropped before a new toast is built.
            currentToast = null;
            Toast toast = new Toast(context);
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null parent because a toast view has no parent. The layout must
            // contain tv_toast_msg and iv_toast_icon, since both are looked up and used without
            // null checks.
            View toastView = inflater.inflate(R.layout.common_toast, null);

            TextView tView = (TextView) toastView
                    .findViewById(R.id.tv_toast_msg);
            tView.setText(message);
            ImageView imgIcon = (ImageView) toastView
                    .findViewById(R.id.iv_toast_icon);
            if (iconRes != 0) {
                imgIcon.setVisibility(View.VISIBLE);
                imgIcon.setImageResource(iconRes);
            } else {
                imgIcon.setVisibility(View.GONE);
            }

            toast.setView(toastView);
            toast.setGravity(Gravity.BOTTOM, 0, offsetY);
            toast.setDuration(longDuration ? Toast.LENGTH_LONG
                    : Toast.LENGTH_SHORT);

            // Stored before show so that the next call reuses this instance and its inflated view.
            currentToast = toast;
            toast.show();
        }
    }
}
