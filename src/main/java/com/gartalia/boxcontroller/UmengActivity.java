/*
 * Subclasses inherit the reporting, and each hook calls super first so the platform's own
 * lifecycle work is done before MobclickAgent is told.
 */
package com.gartalia.boxcontroller;

import android.app.Activity;

import com.umeng.analytics.MobclickAgent;

/**
 * Base of the screens whose use is counted: each resume and pause is reported to MobclickAgent.
 */
public class UmengActivity extends Activity {

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
