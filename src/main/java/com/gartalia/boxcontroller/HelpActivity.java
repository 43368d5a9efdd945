/*
 * Inflates the help layout on creation and closes the screen when the action bar's home item is
 * tapped.
 */
package com.gartalia.boxcontroller;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

/**
 * Shows how to use the controller. Back or the action bar's home closes it.
 */
public class HelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the home item is consumed here; every other item falls through to the default
		// handling.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
