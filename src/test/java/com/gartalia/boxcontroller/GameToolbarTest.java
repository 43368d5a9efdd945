/*
 * Exercises the game screen's toolbar against the box. Back sends a soft key, and settings opens a
 * dialog whose icons and bars follow the box's reported state. The Wi-Fi and Bluetooth icons open
 * the matching fragment on the control screen, and back returns to the very same game activity.
 * Screen reports raise and drop a dialog, and close asks the box to exit the game. The game
 * activity is kept in a local so later checks compare instances rather than types.
 */
package com.gartalia.boxcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J23: the game screen's back, settings (state, volume, Wi-Fi and Bluetooth) and close. */
@RunWith(RobolectricTestRunner.class)
public class GameToolbarTest {

	/**
	 * The resource the ImageView's drawable was made from, read through its Robolectric shadow, so
	 * icons compare as resource ids.
	 */
	private static int image(Drive drive, String id) {
		return shadowOf(((ImageView) drive.find(id)).getDrawable()).getCreatedFromResId();
	}

	/** Whether a dialog of the game screen's own shows text (the control screen below has its own dialogs). */
	private static boolean gameDialogShows(Drive drive, Activity game, String text) {
		// Only dialogs whose context wraps the game activity count, since shown dialogs of the
		// control screen below are also in the list.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && ((ContextWrapper) d.getContext()).getBaseContext() == game && drive.search(d.getWindow().getDecorView(),
					v -> v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()))) != null)
				return true;
		return false;
	}

	@Test
	public void toolbarBacksSetsAndCloses() throws Exception {
		Drive drive = new Drive();
		drive.connect("{}");
		Drive.box("launcher", "{\"cuApp\": \"com.example.racer\", \"appType\": 2}");
		assertTrue(drive.until(() -> drive.top() instanceof GameControlActivity, 3000));
		Activity game = drive.top();
		drive.pump(500);
		int mark = Drive.boxLog().length();
		drive.click("gm_back");
		drive.pump(300);
		assertTrue(Drive.boxSince(mark).contains("SOFTKEY key=4 (BACK)"));

		drive.click("gm_setting");
		assertEquals(R.drawable.gm_ic_wifi01, image(drive, "gm_wifi_state"));
		assertEquals(R.drawable.gm_ic_bt_down, image(drive, "gm_bt_state"));
		SeekBar volume = (SeekBar) drive.find("gm_dialog_vol_sb");
		assertEquals(40, volume.getProgress());
		assertEquals(65, ((SeekBar) drive.find("gm_dialog_light_sb")).getProgress());
		// Drags from 40 to 70 percent of the bar's width; the last point is repeated so UP lands
		// where the last move did.
		float y = volume.getHeight() / 2f, w = volume.getWidth();
		drive.touch(volume, new float[] { w * 0.4f, y }, new float[] { w * 0.6f, y }, new float[] { w * 0.7f, y },
				new float[] { w * 0.7f, y });
		drive.pump(500);
		// Compared with the progress after the drag, so the check does not depend on how the bar
		// maps x to progress.
		assertTrue(Drive.boxSince(mark).contains("GET /setVolumes?volumes=" + volume.getProgress()));

		drive.click("gm_wifi_state");
		// click() pumps, so the control screen is already on top by the time of this check.
		assertTrue(drive.top() instanceof ControlActivity);
		assertTrue(((ControlActivity) drive.top()).fragmentStack.peek() instanceof WifiFragment);
		assertTrue(drive.until(() -> drive.findText("HomeNet") != null, 3000));
		drive.top().onBackPressed();
		drive.pump(300);
		assertTrue(drive.top() == game);
		drive.click("gm_setting");
		drive.click("gm_bt_state");
		assertTrue(((ControlActivity) drive.top()).fragmentStack.peek() instanceof BluetoothFragment);
		drive.top().onBackPressed();
		drive.pump(300);
		assertTrue(drive.top() == game);

		// a first report says on, a later one off
		Drive.box("launcher", "{\"isScreenOn\": 1, \"appType\": 0}");
		drive.pump(1000);
		Drive.box("launcher", "{\"isScreenOn\": 0}");
		assertTrue(drive.until(() -> gameDialogShows(drive, game, "The box's screen is off"), 3000));
		Drive.box("launcher", "{\"isScreenOn\": 1}");
		assertTrue(drive.until(() -> drive.findText("The box's screen is off") == null, 3000));

		drive.click("gm_close");
		// Close finishes the game screen, and the box's log must show the exit request for its
		// package.
		assertTrue(drive.until(() -> game.isFinishing(), 3000));
		assertTrue(Drive.boxSince(mark).contains("LAUNCHER exit game com.example.racer"));
	}
}
