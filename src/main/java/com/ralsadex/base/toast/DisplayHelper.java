/*
 * Display helpers: getting a Handler for an activity, forcing the font scale to 1.0, and measuring
 * the status bar and action bar heights in pixels. The methods share no state; each one reads only
 * from the context's resources, theme or window that it is given.
 */
package com.ralsadex.base.toast;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;

import com.briteria.common.reflect.ReflectUtils;
import com.briteria.framework.log.AppLogger;

public class DisplayHelper {
	public static Handler getHandler(Activity activity) {
		Handler handler = null;
		// Reads Activity's private mHandler field by reflection. If that lookup throws, the
		// exception is logged and a new main-looper handler is returned instead.
		try {
			handler = (Handler) ReflectUtils.getFieldValue(activity,
					Activity.class, "mHandler");
		} catch (Exception e) {
			AppLogger.logException(e);
			handler = new Handler(Looper.getMainLooper());
		}
		return handler;
	}

	public static void resetFontScale(Context ctx) {
		Resources res = ctx.getResources();
		Configuration config = res.getConfiguration();
		// Compares bit patterns rather than using float equality, so any scale that is not exactly
		// 1.0, such as 1.15 from the system settings, is reset. The shared Configuration is
		// changed in place and pushed back, so text sized in sp no longer follows the user's font
		// setting.
		if (Float.floatToIntBits(config.fontScale) != Float
				.floatToIntBits(1.0F)) {
			config.fontScale = 1.0F;
			res.updateConfiguration(config, res.getDisplayMetrics());
		}
	}

	public static int getStatusBarHeight(Context context) {
		Resources res = context.getResources();
		int resId = res.getIdentifier("status_bar_height", "dimen", "android");
		// Returns -1 when the platform defines no status_bar_height dimension.
		return resId > 0 ? res.getDimensionPixelSize(resId) : -1;
	}

	public static int getActionBarHeight(Context context) {
		int heightPixels = -1;
		// The AppCompatActivity branch is tested before plain Activity, so its bar is read first.
		if (context instanceof AppCompatActivity) {
			AppCompatActivity compatActivity = (AppCompatActivity) context;
			if (compatActivity.getSupportActionBar() != null) {
				heightPixels = compatActivity.getSupportActionBar().getHeight();
			}
		} else if (context instanceof Activity) {
			Activity activity = (Activity) context;
			if (activity.getActionBar() != null) {
				heightPixels = activity.getActionBar().getHeight();
			}
		}
		// Fall back to the theme's action bar size
		if (heightPixels <= 0) {
			TypedValue tv = new TypedValue();
			Resources.Theme theme = context.getTheme();
			// If the bar existed but had not been laid out, getHeight returned 0. When this theme
			// lookup is skipped (below Honeycomb) or fails, the result therefore stays -1, or 0 in
			// that unlaid-out case.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				if (theme.resolveAttribute(android.R.attr.actionBarSize, tv,
						true)) {
					heightPixels = TypedValue.complexToDimensionPixelSize(
							tv.data, context.getResources().getDisplayMetrics());
				}
			}
		}
		return heightPixels;
	}
}
