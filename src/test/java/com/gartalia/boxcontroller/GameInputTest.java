/*
 * Checks that each input tab turns touches into the messages the box logs. With the racer game it
 * taps the mouse tab, switches tabs and taps the touch tab. With the kart game, whose config
 * brings a gamepad, it presses every button, the four hat directions and the edge of each stick,
 * then leaves by back. Each stage takes a log mark first and reads only what follows it.
 */
package com.gartalia.boxcontroller;

import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J22: the mouse, touch and gamepad tabs send the box touches, keys and axes. */
@RunWith(RobolectricTestRunner.class)
public class GameInputTest {

	/**
	 * The view of the fragment with that tag on the top activity.
	 */
	private static View tab(Drive drive, String tag) {
		return drive.top().getFragmentManager().findFragmentByTag(tag).getView();
	}

	/**
	 * The same point twice gives DOWN then UP; fractions scale by the view size, so 0.5, 0.5 on a
	 * 200 by 100 view taps at 100, 50.
	 */
	private static void press(Drive drive, View v, float fx, float fy) throws Exception {
		float[] p = { v.getWidth() * fx, v.getHeight() * fy };
		drive.touch(v, p, p);
	}

	@Test
	public void tabsSendTouchesKeysAndAxes() throws Exception {
		Drive drive = new Drive();
		drive.connect("{}");
		int mark = Drive.boxLog().length();
		Drive.box("launcher", "{\"cuApp\": \"com.example.racer\", \"appType\": 2}");
		assertTrue(drive.until(() -> drive.top() instanceof GameControlActivity, 3000));
		drive.pump(300);
		press(drive, tab(drive, "mouse"), 0.5f, 0.5f);
		// The controller tab label switches the screen to the touch tab.
		drive.click("gm_tv_controller");
		View touch = tab(drive, "touch");
		assertTrue(touch.isShown());
		press(drive, touch, 0.3f, 0.3f);
		drive.pump(300);
		String sent = Drive.boxSince(mark);
		assertTrue(sent, sent.contains("TOUCHEVENT mouse action=0"));
		assertTrue(sent, sent.contains("TOUCHEVENT touch action=1"));
		drive.click("gm_close");
		assertTrue(drive.until(() -> drive.top() instanceof ControlActivity, 4000));

		mark = Drive.boxLog().length();
		GameConfigTest.launched("com.example.kart", "/data/gamecontrols/com.example.kart.zip");
		assertTrue(drive.until(() -> drive.top() instanceof GameControlActivity, 3000));
		int kart = mark;
		assertTrue(drive.until(() -> Drive.boxSince(kart).contains("VIRTUAL JOYSTICK on"), 3000));
		drive.click("gm_tv_controller");
		for (String button : new String[] { "A", "B", "X", "Y", "L1", "L2", "R1", "R2", "Start", "Select" })
			press(drive, drive.find("joystick" + button), 0.5f, 0.5f);
		View pad = drive.find("gamePad");
		// Left, bottom, right and top of the pad; the checks below expect HAT_X -1, HAT_Y 1, HAT_X
		// 1 and HAT_Y -1 in turn, then zeros on release.
		press(drive, pad, 0.2f, 0.5f);
		press(drive, pad, 0.5f, 0.8f);
		press(drive, pad, 0.8f, 0.5f);
		press(drive, pad, 0.5f, 0.2f);
		View left = drive.find("leftJoystick"), right = drive.find("rightJoystick");
		// The left stick is touched at its top centre and the right stick at the middle of its
		// right edge, which should send full Y and full Z.
		drive.touch(left, new float[] { left.getWidth() / 2f, 0 }, new float[] { left.getWidth() / 2f, 0 });
		drive.touch(right, new float[] { right.getWidth(), right.getHeight() / 2f }, new float[] { right.getWidth(), right.getHeight() / 2f });
		drive.pump(300);
		sent = Drive.boxSince(mark);
		for (String key : new String[] { "BUTTON_A", "BUTTON_B", "BUTTON_X", "BUTTON_Y", "BUTTON_L1", "BUTTON_L2",
				"BUTTON_R1", "BUTTON_R2", "BUTTON_START", "BUTTON_SELECT" }) {
			// (?s) lets .* run across newlines, so the pattern can match anywhere in the log.
			assertTrue(key + "\n" + sent, sent.matches("(?s).*KEYEVENT action=DOWN key=\\d+ \\(" + key + "\\).*")
					&& sent.matches("(?s).*KEYEVENT action=UP key=\\d+ \\(" + key + "\\).*"));
		}
		for (String axis : new String[] { "HAT_X=-1.00", "HAT_Y=1.00", "HAT_X=1.00", "HAT_Y=-1.00", "HAT_X=0.00", "HAT_Y=0.00" })
			assertTrue(axis + "\n" + sent, sent.contains("MOTIONEVENT " + axis + "\n"));
		// Each stick must push its own axis to the full 1.00 while the other axes stay under 1 in
		// magnitude.
		assertTrue(sent, sent.matches("(?s).*MOTIONEVENT X=-?0\\.\\d\\d Y=-1\\.00 Z=-?0\\.\\d\\d RZ=-?0\\.\\d\\d\n.*"));
		assertTrue(sent, sent.matches("(?s).*MOTIONEVENT X=-?0\\.\\d\\d Y=-?0\\.\\d\\d Z=1\\.00 RZ=-?0\\.\\d\\d\n.*"));

		// Back rather than close; the box must then log the joystick as switched off.
		drive.top().onBackPressed();
		assertTrue(drive.until(() -> drive.top() instanceof ControlActivity, 4000));
		assertTrue(drive.until(() -> Drive.boxSince(kart).contains("VIRTUAL JOYSTICK off"), 2000));
	}
}
