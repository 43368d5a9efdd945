/*
 * Settings screen with a vibration toggle stored under the Vibrator key of the default
 * SharePrefence store, up navigation that closes the screen, and an about entry that opens
 * ControllerUpdateActivity.
 */
package com.gartalia.boxcontroller;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.gartalia.common.util.SharePrefence;
import com.gartalia.common.util.modifiable.SharePrefrenceKey;

public class MoreActivity extends UmengActivity {
	ToggleButton toggleButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setTitle(R.string.more);
		setContentView(R.layout.activity_more);
		toggleButton = (ToggleButton) findViewById(R.id.toggleButton);
		final SharePrefence sp = SharePrefence.getDefault();
		// Defaults to on when the key was never written. The listener is attached only after this,
		// so setting the initial state does not write it back.
		toggleButton.setChecked(sp.getBoolean(SharePrefrenceKey.Vibrator, true));
		toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				sp.putBoolean(SharePrefrenceKey.Vibrator, isChecked);
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// The home (up) button closes this screen, and returning true marks the item as
			// handled.
			finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	public void onAboutClick(View v) {
		Intent intent = new Intent(MoreActivity.this, ControllerUpdateActivity.class);
		startActivity(intent);
	}

}
