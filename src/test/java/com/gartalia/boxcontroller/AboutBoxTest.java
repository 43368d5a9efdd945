/*
 * Drives the app under Robolectric against a box that reports Sv1.2.0 as installed, opens settings
 * and then the about screen, and allows three seconds for the version text to appear.
 */
package com.gartalia.boxcontroller;

import static org.junit.Assert.assertTrue;

import com.gartalia.boxcontroller.manager.ControlServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J16: the about screen shows the box's installed version, also when it comes after opening. */
@RunWith(RobolectricTestRunner.class)
public class AboutBoxTest {

	@Test
	public void showsTheInstalledVersion() throws Exception {
		Drive drive = new Drive();
		drive.connect("{\"ota\": {\"installed\": \"Sv1.2.0\", \"new\": \"Sv1.2.0\"}}");
		drive.click("fl_menu_settings");
		// Clears the cached 2502 entry just before the screen opens, so the version shown cannot
		// come from what the connect step cached.
		ControlServiceManager.getInstance().removeCache(2502);
		drive.click("About the box");
		assertTrue(drive.until(() -> drive.findText("Current version: Sv1.2.0") != null, 3000));
	}
}
