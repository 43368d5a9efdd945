/*
 * Connects to the box with a Wi-Fi state whose connected field is null. It then plays touch
 * sequences on the gesture pad and calls the back and menu handlers, checking that every gesture
 * vibrates. The box log gathered after a mark must hold the matching SOFTKEY and TOUCHEVENT lines.
 * Taking the log length before any gesture lets boxSince return only the requests this test
 * caused.
 */
package com.gartalia.boxcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J8: the pad's tap, flings, drag and keys reach the box, each with a vibration. */
@RunWith(RobolectricTestRunner.class)
public class PadTest {

	@Test
	public void padSendsKeysAndTouches() throws Exception {
		Drive drive = new Drive();
		// the box's Wi-Fi is not connected: the settings action shows the red point
		ControlActivity control = drive.connect("{\"wifi\": {\"connected\": null}}");
		assertEquals(View.VISIBLE, drive.find("setting_redpoint").getVisibility());
		Vibrator vibrator = (Vibrator) drive.app.getSystemService(Context.VIBRATOR_SERVICE);
		View pad = drive.find("gestureView");
		// Every gesture starts from the pad's centre so each fling has room on both sides.
		float x = pad.getWidth() / 2f, y = pad.getHeight() / 2f;
		int mark = Drive.boxLog().length();

		drive.touch(pad, new float[] { x, y }, new float[] { x, y });
		assertTrue(shadowOf(vibrator).isVibrating());
		// Each row holds a unit direction and the key name used as the failure message for that
		// fling.
		String[][] flings = { { "-1", "0", "DPAD_LEFT" }, { "1", "0", "DPAD_RIGHT" }, { "0", "-1", "DPAD_UP" }, { "0", "1", "DPAD_DOWN" } };
		for (String[] f : flings) {
			drive.pump(100);
			// With 50 px steps, a left fling from the centre (x, y) runs through x, x-50, x-100
			// and x-150: four points in one gesture.
			float dx = 50 * Float.parseFloat(f[0]), dy = 50 * Float.parseFloat(f[1]);
			drive.touch(pad, new float[] { x, y }, new float[] { x + dx, y + dy }, new float[] { x + 2 * dx, y + 2 * dy },
					new float[] { x + 3 * dx, y + 3 * dy });
			assertTrue(f[2], shadowOf(vibrator).isVibrating());
		}
		// Builds 24 points 2 px apart, from (x/2, y/2) diagonally to (x/2+46, y/2+46), as a slow
		// drag. The test expects it to reach the box as a TOUCHEVENT with action=2, which is
		// MotionEvent.ACTION_MOVE.
		float[][] drag = new float[24][];
		for (int i = 0; i < drag.length; i++)
			drag[i] = new float[] { x / 2 + 2 * i, y / 2 + 2 * i };
		drive.touch(pad, drag);
		drive.pump(500);
		// The back and menu handlers are called directly with a null view rather than through a
		// click on a view.
		control.onControlBack(null);
		assertTrue(shadowOf(vibrator).isVibrating());
		drive.pump(100);
		control.onControlMenu(null);
		assertTrue(shadowOf(vibrator).isVibrating());
		drive.pump(300);

		// The centre tap is expected as DPAD_CENTER, code 23, and the four flings as the arrow
		// codes 21, 22, 19 and 20, in Android's key code numbering.
		String sent = Drive.boxSince(mark);
		for (String key : new String[] { "23 (DPAD_CENTER)", "21 (DPAD_LEFT)", "22 (DPAD_RIGHT)", "19 (DPAD_UP)",
				"20 (DPAD_DOWN)", "4 (BACK)", "82 (MENU)" })
			assertTrue(key + " in\n" + sent, sent.contains("SOFTKEY key=" + key));
		assertTrue(sent, sent.contains("TOUCHEVENT touch action=2"));

		drive.click("fl_menu_settings");
		assertTrue(control.fragmentStack.peek() instanceof SettingFragment);
	}
}
