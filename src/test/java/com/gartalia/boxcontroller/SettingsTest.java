/*
 * Connects with a default box state, presses back on the control screen and opens settings. It
 * checks the shown Wi-Fi name, volume 40, brightness 65, the update mark and the unchecked
 * eye-track toggle. Next it drags the volume bar and flips eye tracking, checking the requests
 * logged since a mark. Finally it opens each settings row to see which fragment lands on
 * control.fragmentStack, and that back returns to SettingFragment.
 */
package com.gartalia.boxcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J10: the settings screen shows the box's state, sends changes and opens J11–J16. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void settingsShowAndChangeTheBox() throws Exception {
		Drive drive = new Drive();
		ControlActivity control = drive.connect("{}");
		control.onBackPressed();
		drive.pump(200);
		drive.click("fl_menu_settings");
		assertEquals("Settings", drive.title());
		assertEquals("HomeNet", ((TextView) drive.find("tvWifiName")).getText().toString());
		SeekBar volume = (SeekBar) drive.find("seekBarVolume");
		assertEquals(40, volume.getProgress());
		assertEquals(65, ((SeekBar) drive.find("seekBarBrightness")).getProgress());
		assertEquals(View.VISIBLE, drive.find("ivNew").getVisibility());
		ToggleButton eyeTrack = (ToggleButton) drive.find("checkBoxEyeTrack");
		assertFalse(eyeTrack.isChecked());

		// The mark leaves out the requests made while the settings screen loaded.
		int mark = Drive.boxLog().length();
		// The drag runs along the bar's vertical middle from 40% to 80% of its width, ending on a
		// repeated point.
		float y = volume.getHeight() / 2f, w = volume.getWidth();
		drive.touch(volume, new float[] { w * 0.4f, y }, new float[] { w * 0.5f, y }, new float[] { w * 0.7f, y },
				new float[] { w * 0.8f, y }, new float[] { w * 0.8f, y });
		eyeTrack.performClick();
		drive.pump(500);
		String sent = Drive.boxSince(mark);
		// The request is matched against the bar's final progress, so any value the drag produces
		// passes as long as it exceeds 60.
		assertTrue(sent, sent.contains("GET /setVolumes?volumes=" + volume.getProgress()));
		assertTrue(volume.getProgress() > 60);
		assertTrue(sent, sent.contains("LAUNCHER eye track 1"));

		// Each row pairs a label or view id that drive.click resolves with the fragment class it
		// should push.
		Object[][] rows = { { "tvWifiName", WifiFragment.class }, { "Bluetooth", BluetoothFragment.class },
				{ "Box update", BoxUpdateFragment.class }, { "Video definition", DefinitionFragment.class },
				{ "About the box", AboutBoxFragment.class } };
		for (Object[] row : rows) {
			drive.click((String) row[0]);
			assertEquals(row[1], control.fragmentStack.peek().getClass());
			// Back pops the pushed fragment so the next row is clicked on the settings screen
			// again.
			control.onBackPressed();
			drive.pump(200);
			assertTrue(control.fragmentStack.peek() instanceof SettingFragment);
		}
		// Only the confirmation text is checked; the dialog is left open and nothing is confirmed.
		drive.click("Restore factory settings");
		assertNotNull(drive.findText("All the box's data will be erased."));
	}
}
