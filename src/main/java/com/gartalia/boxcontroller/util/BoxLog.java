/*
 * Wraps android.util.Log at each level, appending "_BOXLOG" to the tag and logging only while the
 * static printLog flag is true; for example tag "Main" logs under "Main_BOXLOG".
 */
package com.gartalia.boxcontroller.util;

import android.util.Log;

public class BoxLog {

	public static boolean printLog = true;

	public static void d(String TAG, String msg){
		if (printLog) {
			Log.d(TAG+"_BOXLOG", msg);
		}
	}
	public static void e(String TAG, String msg){
		if (printLog) {
			Log.e(TAG+"_BOXLOG", msg);
		}
	}
	public static void w(String TAG, String msg){
		if (printLog) {
			Log.w(TAG+"_BOXLOG", msg);
		}
	}
	public static void i(String TAG, String msg){
		if (printLog) {
			Log.i(TAG+"_BOXLOG", msg);
		}
	}
	public static void v(String TAG, String msg){
		if (printLog) {
			Log.v(TAG+"_BOXLOG", msg);
		}
	}
}
