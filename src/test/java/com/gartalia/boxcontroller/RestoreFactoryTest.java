/*
 * Opens settings on a connected box and first cancels the factory-restore dialog, checking that no
 * FACTORY RESTORE request was logged. It then confirms the dialog and checks for one request, the
 * progress text and the control screen closing. The skips of 5000 and 1100 ms bracket the close:
 * still open after 5 s, finishing by 6.1 s.
 */
package com.gartalia.boxcontroller;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J15: a confirmed factory restore asks the box, waits 6 s and closes the control screen. */
@RunWith(RobolectricTestRunner.class)
public class RestoreFactoryTest {

	@Test
	public void restoreAsksTheBoxAndCloses() throws Exception {
		Drive drive = new Drive();
		ControlActivity control = drive.connect("{\"ota\": {\"new\": \"Sv1.0.3\"}}");
		drive.click("fl_menu_settings");
		// Counting before any click lets the checks compare against the log as it stood, without
		// assuming it is empty.
		int before = Drive.boxCount("FACTORY RESTORE");
		drive.click("Restore factory settings");
		drive.click("btnCancel");
		drive.pump(500);
		assertTrue(Drive.boxCount("FACTORY RESTORE") == before);

		drive.click("Restore factory settings");
		drive.click("btnOk");
		assertTrue(drive.until(() -> drive.findText("Restoring factory settings…") != null, 3000));
		assertTrue(Drive.boxCount("FACTORY RESTORE") == before + 1);
		drive.skip(5000);
		assertFalse(control.isFinishing());
		drive.skip(1100);
		assertTrue(control.isFinishing());
		// Another activity must still be on top once the control screen finishes.
		assertNotNull(drive.top());
	}
}
