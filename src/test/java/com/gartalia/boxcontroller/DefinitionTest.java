/*
 * Opens the video definition screen from settings and reads its four tick images. It checks both
 * what the ticks show and how many LAUNCHER definition requests the box logs. The second test has
 * a launcher that never answers and removes the 3000 cache, so the screen has no state to start
 * from.
 */
package com.gartalia.boxcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.ToggleButton;

import com.gartalia.boxcontroller.manager.ControlServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J14: play and download definitions from the launcher state; a change is sent once. */
@RunWith(RobolectricTestRunner.class)
public class DefinitionTest {

	/**
	 * Turns the four ticks into a string in the order play low, play high, download low, download
	 * high, with x for the checked drawable and - otherwise; "x--x" means play low and download
	 * high.
	 */
	private static String ticks(Drive drive) {
		StringBuilder sb = new StringBuilder();
		for (String id : new String[] { "iv_playLow", "iv_playHigh", "iv_downLow", "iv_downHigh" }) {
			ImageView v = (ImageView) drive.find(id);
			sb.append(shadowOf(v.getDrawable()).getCreatedFromResId() == R.drawable.button_checkbox_down ? 'x' : '-');
		}
		return sb.toString();
	}

	@Test
	public void showsAndChangesDefinitions() throws Exception {
		Drive drive = new Drive();
		drive.connect("{\"ota\": {\"new\": \"Sv1.0.3\"}}");
		drive.click("fl_menu_settings");
		drive.click("Video definition");
		assertEquals("Video definition", drive.title());
		assertEquals("x--x", ticks(drive));

		// Counted before the taps, so each check is relative to what opening sent.
		int before = Drive.boxCount("LAUNCHER definition");
		drive.click("btn_playHigh");
		drive.pump(500);
		assertEquals("-x-x", ticks(drive));
		// The request carries both choices, including the download setting that did not change.
		assertEquals(before + 1, Drive.boxCount("LAUNCHER definition play 1080P download 1080P"));
		// Tapping the choice that is already ticked sends nothing more.
		drive.click("btn_playHigh");
		drive.pump(500);
		assertEquals(before + 1, Drive.boxCount("LAUNCHER definition"));
		int low = Drive.boxCount("LAUNCHER definition play 1080P download 720P");
		drive.click("btn_downLow");
		drive.pump(500);
		assertEquals("-xx-", ticks(drive));
		assertEquals(low + 1, Drive.boxCount("LAUNCHER definition play 1080P download 720P"));
	}

	/** Taps before the launcher state has come (here a launcher that never answers). */
	@Test
	public void tapsWithoutTheLauncherState() throws Exception {
		Drive drive = new Drive();
		drive.connect("{\"ota\": {\"new\": \"Sv1.0.3\"}, \"launcher\": null}");
		ControlServiceManager.getInstance().removeCache(3000);
		drive.click("fl_menu_settings");
		// Eye tracking still toggles on the phone without launcher state.
		drive.click("checkBoxEyeTrack");
		assertTrue(((ToggleButton) drive.find("checkBoxEyeTrack")).isChecked());
		int before = Drive.boxCount("LAUNCHER definition");
		drive.click("Video definition");
		drive.click("btn_playHigh");
		drive.pump(500);
		// Without launcher state no tick shows, and a tap sends no request.
		assertEquals("----", ticks(drive));
		assertEquals(before, Drive.boxCount("LAUNCHER definition"));
	}
}
