/*
 * Drives the launcher into MoreActivity through its menu action and flips the vibration toggle
 * twice. After each flip it checks the saved preference and whether Util.vibrate starts the shadow
 * vibrator. It then backs out and opens the help screen, whose home button must return to
 * DeviceSearchActivity. Every navigation step is followed by drive.pump so the main looper runs
 * the pending activity change before the next assertion.
 */
package com.gartalia.boxcontroller;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import android.widget.ToggleButton;

import com.gartalia.boxcontroller.util.Util;
import com.gartalia.common.util.SharePrefence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J5 and J6: MoreActivity's vibration setting and the help screen, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class MoreAndHelpTest {
	@Test
	public void moreSavesVibrationAndHelpCloses() throws Exception {
		Drive drive = new Drive();
		drive.launch();
		shadowOf(drive.top()).clickMenuItem(R.id.action);
		drive.pump(200);
		assertTrue(drive.top() instanceof MoreActivity);
		ToggleButton toggle = (ToggleButton) drive.find("toggleButton");
		// The toggle starts checked, so the first click turns vibration off. The preference is
		// read with true as its default, so a missing key fails the assertion instead of passing
		// it.
		assertTrue(toggle.isChecked());
		Vibrator vibrator = (Vibrator) drive.app.getSystemService(Context.VIBRATOR_SERVICE);

		toggle.performClick();
		assertFalse(SharePrefence.getDefault().getBoolean("vibrator", true));
		Util.vibrate();
		// With the setting off, Util.vibrate must leave the vibrator idle; the second click turns
		// it back on and the next call must start it.
		assertFalse(shadowOf(vibrator).isVibrating());
		toggle.performClick();
		Util.vibrate();
		assertTrue(shadowOf(vibrator).isVibrating());

		drive.top().onBackPressed();
		drive.pump(200);
		drive.click("btnHelp");
		assertTrue(drive.top() instanceof HelpActivity);
		shadowOf(drive.top()).clickMenuItem(android.R.id.home);
		drive.pump(200);
		assertTrue(drive.top() instanceof DeviceSearchActivity);
	}
}
