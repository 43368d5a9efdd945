/*
 * Follows one box from the launcher: found by search, then set silent so the connection fails,
 * then really connected. It then goes back to the launcher while still connected, and finally sees
 * Wi-Fi switched off.
 */
package com.gartalia.boxcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.gartalia.control.sdk.BoxConnectionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J3: connecting with the heartbeat, its failure, the connected box, and a lost box. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

	@Test
	public void connectsFailsReopensAndLosesTheBox() throws Exception {
		Drive.box("reset", "{\"ota\": {\"new\": \"Sv1.0.3\"}}");
		Drive drive = new Drive();
		Activity launcher = drive.launch();
		assertTrue(drive.until(() -> drive.findText("LivingRoomBox") != null, 5000));

		// The box is set silent after it appeared in the list, so the tap starts a connection that
		// the test expects to fail within 20 s.
		Drive.box("reset", "{\"silent\": true}");
		drive.click("LivingRoomBox");
		drive.pump(1000);
		assertNotNull(drive.findText("Connecting to the box…"));
		assertTrue(drive.until(() -> "Could not connect to the box".equals(ShadowToast.getTextOfLatestToast()), 20000));
		// After the failure the progress dialog must be closed and the launcher still on top.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(drive.top() == launcher);

		Drive.box("reset", "{\"ota\": {\"new\": \"Sv1.0.3\"}}");
		drive.click("LivingRoomBox");
		assertTrue(drive.until(() -> drive.top() instanceof ControlActivity, 5000));
		assertEquals("LivingRoomBox", drive.title());
		assertEquals("LivingRoomBox", BoxConnectionManager.getInstance().getConnectedBox().getBoxName());

		drive.top().onBackPressed();
		drive.pump(300);
		assertTrue(drive.top() == launcher);
		// Back keeps the connection: the launcher marks the box Connected, and a tap reopens the
		// control screen within 300 ms.
		assertNotNull(drive.findText("Connected"));
		drive.click("LivingRoomBox");
		assertTrue(drive.until(() -> drive.top() instanceof ControlActivity, 300));

		int searches = Drive.boxCount("SEARCH from");
		// A Wi-Fi disabled broadcast must drop the connection, return to the launcher and start a
		// new search, counted by the box's SEARCH log lines.
		drive.app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
		assertTrue(drive.until(() -> drive.top() == launcher, 2000));
		assertFalse(BoxConnectionManager.getInstance().isConnected());
		assertTrue(drive.until(() -> Drive.boxCount("SEARCH from") > searches, 4000));
	}
}
