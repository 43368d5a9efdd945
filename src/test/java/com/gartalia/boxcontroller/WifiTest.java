/*
 * Connects with the Wi-Fi state read from stubs/box_state.json, after swapping Cafe's password for
 * one with a space, &, # and +. It walks the network list through a short password, a wrong one
 * and the right one, then forgets Cafe and HomeNet, connects Office and refreshes. rows renders
 * the list as ssid:operate pairs so each step is checked as one string. The network the box is on
 * shows operate 2 and is listed first.
 */
package com.gartalia.boxcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.gartalia.boxcontroller.model.WifiNode;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;

/** J11: the box's networks, and connecting, forgetting and configuring them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WifiTest {

	/**
	 * Position 0 is skipped, so the string holds only the WifiNode rows; a count of 5 means four
	 * networks plus that first row.
	 */
	private static String rows(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i < list.getCount(); i++) {
			WifiNode node = (WifiNode) list.getItemAtPosition(i);
			sb.append(node.ssid).append(':').append(node.operate).append(' ');
		}
		return sb.toString().trim();
	}

	/**
	 * Opens Cafe's dialog, enters the password and confirms, leaving callers to handle the result.
	 */
	private static void configure(Drive drive, String password) throws Exception {
		drive.click("Cafe");
		((TextView) drive.find("etvPassword")).setText(password);
		drive.click("btnOk");
	}

	@Test
	public void listsConnectsAndForgetsNetworks() throws Exception {
		Drive drive = new Drive();
		// Cafe's password holds characters that a query must encode
		String scan = new String(Files.readAllBytes(Paths.get("stubs/box_state.json")), "UTF-8").replace("latte123", "latte 1&2#+");
		drive.connect("{\"ota\": {\"new\": \"Sv1.0.3\"}, \"wifi\": " + new JSONObject(scan).getJSONObject("wifi") + "}");
		drive.click("fl_menu_settings");
		drive.click("tvWifiName");
		ListView list = (ListView) drive.find("listView");
		assertTrue(drive.until(() -> list.getCount() == 5, 3000));
		assertEquals("HomeNet:2 Office:1 Guest:0 Cafe:0", rows(list));
		assertNotNull(drive.findText("Connected"));
		assertNotNull(drive.findText("Saved"));

		int mark = Drive.boxLog().length();
		// abc is refused before any request: the toast names the 6-character minimum, and no
		// configwifi appears after the mark.
		configure(drive, "abc");
		assertEquals("The password needs at least 6 characters", ShadowToast.getTextOfLatestToast());
		drive.pump(300);
		assertFalse(Drive.boxSince(mark).contains("configwifi"));
		// Cancel closes the password dialog that the refusal left open.
		drive.click("btnCancel");

		configure(drive, "wrongpass");
		// The wrong password brings up an error dialog, and its OK is clicked before the list is
		// read again.
		assertTrue(drive.until(() -> drive.findText("Wrong password") != null, 3000));
		drive.click("btnOk");
		// the box left HomeNet to try Cafe
		assertEquals("Office:1 HomeNet:1 Guest:0 Cafe:0", rows(list));

		// Cafe must connect with this password and move to the top with operate 2, so its space,
		// &, # and + have to reach the box intact.
		configure(drive, "latte 1&2#+");
		assertTrue(drive.until(() -> rows(list).startsWith("Cafe:2"), 3000));
		assertEquals("Cafe:2 Office:1 HomeNet:1 Guest:0", rows(list));

		// Clicking the connected Cafe and confirming forgets it: it drops to the end with operate
		// 0, and the box logs forgetnetwork with its id 3.
		drive.click("Cafe");
		drive.click("btnOk");
		drive.pump(1000);
		assertEquals("Office:1 HomeNet:1 Guest:0 Cafe:0", rows(list));
		assertTrue(Drive.boxSince(mark).contains("GET /forgetnetwork?networkId=3"));

		// a saved network that is not the last is forgotten; Office keeps its id
		drive.click("HomeNet");
		// the dialog is wide enough for each label on one line
		for (String button : new String[] { "btnCancel", "btnIgnore", "btnOk" })
			assertEquals(button, 1, ((TextView) drive.find(button)).getLineCount());
		// btnIgnore is the button that forgets HomeNet here: its operate drops to 0, and the box
		// logs forgetnetwork with id 1.
		drive.click("btnIgnore");
		drive.pump(500);
		assertEquals("Office:1 HomeNet:0 Guest:0 Cafe:0", rows(list));
		assertTrue(Drive.boxSince(mark).contains("GET /forgetnetwork?networkId=1"));
		drive.click("Office");
		drive.click("btnOk");
		// Office is then connected through OK and must rise to operate 2, logged as connectnetwork
		// with id 2.
		assertTrue(drive.until(() -> rows(list).startsWith("Office:2"), 3000));
		assertTrue(Drive.boxSince(mark).contains("GET /connectnetwork?networkId=2"));

		// A fresh mark limits the check to the refresh's own scan request; the list must come back
		// in the same order.
		mark = Drive.boxLog().length();
		shadowOf(drive.top()).clickMenuItem(R.id.action_refresh);
		drive.pump(500);
		assertTrue(Drive.boxSince(mark).contains("GET /getscanwifilist"));
		assertEquals("Office:2 HomeNet:0 Guest:0 Cafe:0", rows(list));
	}
}
