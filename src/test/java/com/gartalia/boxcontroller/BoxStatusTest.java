/*
 * Connects to a default box and checks, in the box's request log, everything the control screen
 * asks for on opening, including a date that matches the phone's calendar. It then feeds the
 * control handler 2502 messages built by ota to see which installed version reopens the update
 * screen.
 */
package com.gartalia.boxcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.gartalia.boxcontroller.manager.ControlServiceManager;
import com.gartalia.boxcontroller.model.OTAState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/** J9: opening a box fetches its state, sends the phone's time, and an update opens the update screen. */
@RunWith(RobolectricTestRunner.class)
public class BoxStatusTest {

	/**
	 * A successful OTA state with the given installed version and state, in the form the handler
	 * receives with message 2502.
	 */
	private static OTAState ota(String installed, String state) {
		OTAState s = new OTAState();
		s.ota = "success";
		s.CurOtaPackageVersion = installed;
		s.state = state;
		return s;
	}

	@Test
	public void openingFetchesStateAndSendsTime() throws Exception {
		// Taken before the Drive is created, so the log slice covers the whole opening.
		int mark = Drive.boxLog().length();
		Drive drive = new Drive();
		ControlActivity control = drive.connect("{}");
		assertEquals("10.77.0.2", control.mBoxInfo.getIp());
		// the phone's time goes from a pool thread, maybe after the control screen is up
		assertTrue(drive.until(() -> Drive.boxSince(mark).contains("TIME"), 3000));
		String asked = Drive.boxSince(mark);
		for (String request : new String[] { "OTA ReqState", "LAUNCHER state", "GET /getwifistate", "GET /getVolumes",
				"GET /getBrightness", "GET /getbtstate" })
			assertTrue(request + " in\n" + asked, asked.contains(request));
		Calendar now = Calendar.getInstance();
		// Day and month are compared without leading zeros, and the month gets 1 added because
		// Calendar.MONTH counts from 0.
		assertTrue(asked, asked.contains("\"day\": \"" + now.get(Calendar.DAY_OF_MONTH) + "\"")
				&& asked.contains("\"month\": \"" + (now.get(Calendar.MONTH) + 1) + "\"")
				&& asked.contains("\"year\": \"" + now.get(Calendar.YEAR) + "\""));
		ControlServiceManager manager = ControlServiceManager.getInstance();
		// Every one of these codes must have a cached event once opening is done.
		for (int code : new int[] { 1001, 1500, 2000, 2002, 2502, 3000 })
			assertNotNull(String.valueOf(code), manager.getCacheEventObject(code));
		// the box reports "Update": the update screen opened over the pad
		assertTrue(control.fragmentStack.peek() instanceof BoxUpdateFragment);

		control.onBackPressed();
		drive.pump(200);
		assertTrue(control.fragmentStack.peek() instanceof ControlFragment);
		// With state NoUpdate, installed Sv1.0.3 leaves the pad in place, while Sv0.9.7 below
		// opens the update screen again.
		control.mHandler.obtainMessage(2502, ota("Sv1.0.3", "NoUpdate")).sendToTarget();
		drive.pump(100);
		assertTrue(control.fragmentStack.peek() instanceof ControlFragment);
		control.mHandler.obtainMessage(2502, ota("Sv0.9.7", "NoUpdate")).sendToTarget();
		drive.pump(100);
		assertTrue(control.fragmentStack.peek() instanceof BoxUpdateFragment);
	}
}
