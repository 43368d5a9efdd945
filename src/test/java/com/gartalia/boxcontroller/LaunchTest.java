/*
 * Launches the app cold and checks the search screen: its title and views, the HTTP server
 * answering on the phone's port, and the box being found. The first back only shows a toast and
 * the second finishes the activity. Once it is destroyed, the server must refuse connections, and
 * a fresh search by the device manager must leave the closed activity's foundBoxes empty.
 */
package com.gartalia.boxcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.gartalia.control.sdk.DeviceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/** J1 and J4: the launcher opens, starts the phone's server, searches; two backs leave. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	/**
	 * Status and body of one request; an IOException when nothing listens is what the exit check
	 * relies on.
	 */
	private static String phoneServer() throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:36666/?x").openConnection();
		return c.getResponseCode() + " " + new String(c.getInputStream().readAllBytes(), "UTF-8");
	}

	@Test
	public void launchSearchesAndExitTakesTwoBacks() throws Exception {
		Drive drive = new Drive();
		// Counted before launching, because the box's log holds searches from earlier tests too.
		int searchesBefore = Drive.boxCount("SEARCH from");
		Activity launcher = drive.launch();
		assertTrue(launcher instanceof DeviceSearchActivity);
		assertEquals(launcher.getApplication(), ControlApplication.instance);
		assertEquals("Box Controller", drive.title());
		assertNotNull(drive.find("deviceList"));
		assertNotNull(drive.find("btnHelp"));
		assertEquals("200 ok", phoneServer());
		assertTrue(drive.until(() -> drive.findText("LivingRoomBox") != null, 5000));
		assertTrue(Drive.boxCount("SEARCH from") > searchesBefore);

		launcher.onBackPressed();
		assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
		assertFalse(launcher.isFinishing());
		launcher.onBackPressed();
		assertTrue(launcher.isFinishing());
		drive.pump(200);
		assertTrue(launcher.isDestroyed());
		try {
			phoneServer();
			throw new AssertionError("the phone's server still answers");
		} catch (IOException stopped) {
		}

		// the managers let the closed launcher go: a later search reaches it no more
		DeviceSearchActivity closed = (DeviceSearchActivity) launcher;
		drive.pump(3000);
		// Cleared after a 3 s pump so results of the earlier search do not count; the new search
		// must fill the manager's cache and leave this list empty.
		closed.foundBoxes.clear();
		DeviceManager.getInstance().startSearching(true);
		assertTrue(drive.until(() -> DeviceManager.getInstance().getDevicesCache().length > 0, 5000));
		drive.pump(300);
		assertTrue(closed.foundBoxes.isEmpty());
	}
}
