/*
 * Starts on the update screen, which the default box brings up, then resets the box's state
 * several times and asks for OTA state through the screen's own handler after each reset. It
 * covers the version details, the newest-version view, the no-network link to WifiFragment, and a
 * stopped download that meets a lost network. It ends with a full download and install that closes
 * the control screen.
 */
package com.gartalia.boxcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Message;
import android.widget.TextView;

import com.gartalia.boxcontroller.manager.ControlServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J13: the box update screen in each of the box's states, and an update from download to install. */
@RunWith(RobolectricTestRunner.class)
public class BoxUpdateTest {

	/**
	 * Replaces the box's state with overrides, asks for OTA state with the reply going to the
	 * screen's handler, and pumps 500 ms so the reply is handled before the next assertion.
	 */
	private static void boxState(Drive drive, BaseFrament screen, String overrides) throws Exception {
		Drive.box("reset", overrides);
		ControlServiceManager.getInstance().OTAReqState(screen.mHandler);
		drive.pump(500);
	}

	@Test
	public void showsEachStateAndUpdatesTheBox() throws Exception {
		Drive drive = new Drive();
		ControlActivity control = drive.connect("{}");
		BaseFrament screen = control.fragmentStack.peek();
		assertTrue(screen instanceof BoxUpdateFragment);
		assertEquals("Box update", drive.title());
		assertNotNull(drive.findText("Current version: Sv1.0.3"));
		assertNotNull(drive.findText("New version: Sv1.0.4"));
		assertNotNull(drive.findText("What is new:\nFaster menus. Fixes the remote's lag."));
		assertNotNull(drive.findText("Update now"));

		// a failed state reply with none before it, then a good one: the details show again
		BoxUpdateFragment update = (BoxUpdateFragment) screen;
		// With no earlier state kept and a message carrying no object, the screen drops the
		// version details.
		update.otaState = null;
		update.handleMessage(Message.obtain(null, 2502));
		assertNull(drive.findText("New version: Sv1.0.4"));
		boxState(drive, screen, "{}");
		assertNotNull(drive.findText("New version: Sv1.0.4"));

		boxState(drive, screen, "{\"ota\": {\"new\": \"Sv1.0.3\"}}");
		assertNotNull(drive.findText("This is the newest version"));
		// The update button is gone altogether when nothing newer exists.
		assertNull(drive.find("btnUpdate"));

		boxState(drive, screen, "{\"wifi\": {\"connected\": null}}");
		TextView link = (TextView) drive.find("tvInfo2");
		assertEquals("The box is disconnected from the network. Connect it", link.getText().toString());
		link.performClick();
		drive.pump(300);
		assertTrue(control.fragmentStack.peek() instanceof WifiFragment);
		control.onBackPressed();
		drive.pump(300);

		boxState(drive, screen, "{\"ota\": {\"state\": \"Stopped\"}}");
		assertNotNull(drive.findText("Continue"));
		// The box loses its network after the screen has shown Continue, so pressing it brings the
		// download error toast.
		Drive.box("reset", "{\"wifi\": {\"connected\": null}}");
		drive.click("btnUpdate");
		assertTrue(drive.until(() -> "no update to download (Disconnect)".equals(ShadowToast.getTextOfLatestToast()), 2000));

		boxState(drive, screen, "{}");
		drive.click("Update now");
		// The button must reach a non-zero percentage such as "Downloading 37%" within 8 s; the
		// pattern rejects 0% and leading zeros.
		assertTrue(drive.until(() -> String.valueOf(((TextView) drive.find("btnUpdate")).getText()).matches("Downloading [1-9]\\d*%"), 8000));
		assertTrue(drive.until(() -> Drive.boxLog().contains("OTA installed Sv1.0.4"), 15000));
		assertTrue(drive.until(() -> control.isFinishing(), 3000));
		// the closed screen polls no more
		drive.pump(300);
		// Polls are counted once the screen has closed; another 3.5 s must add none.
		int polls = Drive.boxCount("OTA ReqState");
		drive.pump(3500);
		assertEquals(polls, Drive.boxCount("OTA ReqState"));
	}
}
