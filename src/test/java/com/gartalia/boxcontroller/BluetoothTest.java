/*
 * Runs one scenario against a box with three devices: Gamepad available, Speaker bonded and
 * connected, and Keyboard not connectable. It pairs Gamepad, lets Keyboard's attempt run out,
 * cancels Speaker's bond and switches Bluetooth off. Each step is checked on screen through the
 * list contents and in the requests the box logged.
 */
package com.gartalia.boxcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.gartalia.boxcontroller.model.BTDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J12: the box's Bluetooth: scan, connect, its timeout, cancel and switching it off. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

	private static String names(Drive drive, String list) {
		// Finds the list by its resource name in the top activity and joins every item's name with
		// single spaces, e.g. "Gamepad Keyboard"; an empty list gives "".
		ListView view = (ListView) drive.top().findViewById(
				drive.app.getResources().getIdentifier(list, "id", drive.app.getPackageName()));
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < view.getCount(); i++)
			sb.append(((BTDevice) view.getItemAtPosition(i)).name).append(' ');
		return sb.toString().trim();
	}

	@Test
	public void scansConnectsCancelsAndSwitchesOff() throws Exception {
		Drive drive = new Drive();
		drive.connect("{\"ota\": {\"new\": \"Sv1.0.3\"}, \"bluetooth\": {\"devices\": ["
				+ "{\"name\": \"Gamepad\", \"mac\": \"00:1a:7d:da:71:01\"},"
				+ "{\"name\": \"Speaker\", \"mac\": \"00:1a:7d:da:71:02\", \"bonded\": true, \"connected\": true},"
				+ "{\"name\": \"Keyboard\", \"mac\": \"00:1a:7d:da:71:03\", \"connectable\": false}]}}");
		drive.click("fl_menu_settings");
		drive.click("Bluetooth");
		ToggleButton toggle = (ToggleButton) drive.find("togglBtn");
		// Speaker is left out here because it is bonded; it is checked in bondListView next.
		assertTrue(drive.until(() -> "Gamepad Keyboard".equals(names(drive, "availListView")), 3000));
		assertTrue(toggle.isChecked());
		assertEquals("Speaker", names(drive, "bondListView"));
		assertEquals(View.VISIBLE, drive.find("rlConnectedDevice").getVisibility());

		// Connecting Gamepad moves it from the available list into the bonded one.
		drive.click("Gamepad");
		assertTrue(drive.until(() -> "Gamepad Speaker".equals(names(drive, "bondListView")), 3000));
		assertEquals("Keyboard", names(drive, "availListView"));

		// Keyboard is marked not connectable, so once the 30000 ms skip has passed the attempt
		// ends in the failure toast.
		drive.click("Keyboard");
		drive.pump(500);
		drive.skip(30000);
		assertEquals("Could not connect to the device", ShadowToast.getTextOfLatestToast());

		// mark is the box log's length at this point, so boxSince(mark) returns only what is sent
		// from here on.
		int mark = Drive.boxLog().length();
		ListView bonded = (ListView) drive.find("bondListView");
		// Child 1 of the bonded list is Speaker; its cancel button takes it off the list at once,
		// before any reply.
		bonded.getChildAt(1).findViewById(R.id.tvCancelConnect).performClick();
		assertEquals("Gamepad", names(drive, "bondListView"));
		drive.pump(300);
		drive.skip(5000);
		drive.pump(500);
		String sent = Drive.boxSince(mark);
		int removed = sent.indexOf("GET /removeBond?mac=00:1a:7d:da:71:02");
		// The bond removal must come before a fresh bonded-device query, and Speaker must still be
		// absent after that refresh.
		assertTrue(sent, removed >= 0 && sent.indexOf("GET /getbtbondeddevices", removed) > removed);
		assertEquals("Gamepad", names(drive, "bondListView"));

		// Switching off through the toggle first shows the progress text, then tvEmpty, and the
		// box must log the close request.
		toggle.setChecked(false);
		drive.pump(300);
		assertTrue(drive.findText("Turning Bluetooth off…") != null);
		drive.skip(3000);
		assertEquals(View.VISIBLE, drive.find("tvEmpty").getVisibility());
		assertTrue(Drive.boxSince(mark).contains("GET /closebt"));
	}
}
