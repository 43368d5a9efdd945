/*
 * Sets up the application process and ties its lifetime to the device search screen. On creation
 * it stores itself in a static field, registers activity lifecycle callbacks and initializes three
 * SDK manager singletons with the application context. The callbacks only log, except when a
 * DeviceSearchActivity is destroyed: that stops the HTTP server, tells the analytics library the
 * process is ending and then ends the process.
 */
package com.gartalia.boxcontroller;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.res.Configuration;
import android.os.Bundle;

import com.gartalia.boxcontroller.httpserver.ControlHttpServer;
import com.gartalia.boxcontroller.util.BoxLog;
import com.gartalia.control.sdk.BoxConnectionManager;
import com.gartalia.control.sdk.DeviceManager;
import com.gartalia.control.sdk.RemoteSensorManager;
import com.umeng.analytics.MobclickAgent;

public class ControlApplication extends Application {
	String TAG = ControlApplication.class.getSimpleName();
	public static ControlApplication instance;
	@Override
	public void onCreate() {
		super.onCreate();
		BoxLog.d(TAG, "onCreate");
		instance = this;
		// Registered before the SDK managers are initialized, so every activity created
		// afterwards, including any started during those init calls, reaches these callbacks.
		registerActivityLifecycleCallbacks(mCallBack);
		DeviceManager.getInstance().init(this);
		BoxConnectionManager.getInstance().init(this);
		RemoteSensorManager.getInstance().init(this);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		BoxLog.d(TAG, "onConfigurationChanged ");
	}
	
	ActivityLifecycleCallbacks mCallBack = new ActivityLifecycleCallbacks() {
		
		@Override
		public void onActivityStopped(Activity activity) {
			BoxLog.d(TAG, "onActivityStopped activity = " + activity);
		}
		
		@Override
		public void onActivityStarted(Activity activity) {
			BoxLog.d(TAG, "onActivityStarted activity = " + activity);
		}
		
		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			BoxLog.d(TAG, "onActivitySaveInstanceState activity = " + activity);
		}
		
		@Override
		public void onActivityResumed(Activity activity) {
			BoxLog.d(TAG, "onActivityResumed activity = " + activity);
			
		}
		
		@Override
		public void onActivityPaused(Activity activity) {
			BoxLog.d(TAG, "onActivityPaused activity = " + activity);
		}
		
		@Override
		public void onActivityDestroyed(Activity activity) {
			BoxLog.d(TAG, "onActivityDestroyed activity = " + activity);
			// Destroying DeviceSearchActivity shuts down the whole app, not just that screen.
			if(activity instanceof DeviceSearchActivity){
				// Cleanup goes first because nothing after killProcess runs: the server is stopped
				// and analytics is told to save its data while the process is still alive.
				ControlHttpServer.getInstance().stop();
				ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
				MobclickAgent.onKillProcess(getApplicationContext());
				am.killBackgroundProcesses(getPackageName());
				// Ends the current process at once; the remaining callbacks and onDestroy of other
				// activities do not run.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}
		
		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			BoxLog.d(TAG, "onActivityCreated activity = " + activity);
		}
	};
}
