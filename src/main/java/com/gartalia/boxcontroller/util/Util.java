/*
 * Wraps system services reached through the application object returned by app(), so callers need
 * no Context except for dip2px, which takes one. Each helper looks up its service on every call
 * and keeps no state; vibrate alone reads a stored setting, through SharePrefence.
 */
package com.gartalia.boxcontroller.util;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Vibrator;
import android.view.WindowManager;
import android.widget.Toast;

import com.gartalia.common.util.SharePrefence;
import com.gartalia.common.util.modifiable.ApplicationProxy;
import com.gartalia.common.util.modifiable.SharePrefrenceKey;

/**
 * Static helpers on the whole program's context, ApplicationProxy.instace.
 */
public class Util {

	/**
	 * How long one vibration lasts, in milliseconds.
	 */
	static final long VibrateTime = 50;

	public static boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service is treated like having no active network, so the result
		// is false instead of a crash.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// An active network that is still connecting counts as unavailable.
		return info != null && info.isConnected();
	}

	public static void showToast(String text, int duration) {
		Toast.makeText(app(), text, duration).show();
	}

	/**
	 * The versionName of the installed package, e.g. "1.1.20"; empty if it can't be read.
	 */
	public static String getVersionName() {
		try {
			return app().getPackageManager().getPackageInfo(app().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * The version shown to the user and compared with the update service's answer: dotted numbers.
	 */
	public static String getFullVername() {
		// Passes versionName through unchanged, so the dotted form holds only as far as the
		// package's declared versionName has it; a failed lookup gives an empty string.
		return getVersionName();
	}

	/**
	 * Vibrates once, unless the user turned vibration off in MoreActivity (on by default).
	 */
	public static void vibrate() {
		// Returns before the vibrator service is touched when the stored Vibrator flag is false.
		if (!SharePrefence.getDefault().getBoolean(SharePrefrenceKey.Vibrator, true))
			return;
		Vibrator vibrator = (Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null)
			vibrator.vibrate(VibrateTime);
	}

	public static Point getScreenSize() {
		Point size = new Point();
		WindowManager wm = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
		// The size is in pixels, for the default display.
		wm.getDefaultDisplay().getSize(size);
		return size;
	}

	public static int dip2px(Context context, float dip) {
		// Adding 0.5 before the int cast rounds to the nearest pixel: 3 dip at density 1.5 is 4.5,
		// plus 0.5 gives 5, where a plain cast would give 4.
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Every helper goes through this, so ApplicationProxy.instace must be set before any of them
	 * runs.
	 */
	private static Application app() {
		return ApplicationProxy.instace;
	}
}
