/*
 * Launches against a reset box, then feeds the device manager a duplicate of a found box and
 * checks the row count stays at three. Pulling the list down must log a new search. A silent reset
 * empties the results so the empty view shows, and tapping that view searches again and hides it.
 */
package com.gartalia.boxcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.gartalia.control.sdk.BoxInfo;
import com.gartalia.control.sdk.DeviceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J2: the search lists each box once; pull-to-refresh and the empty view search again. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	/**
	 * Drags down the middle of the list from 5 px to 400 px, ending on a repeated point at 400, as
	 * a pull-to-refresh gesture.
	 */
	private static void pull(Drive drive, ListView list) throws Exception {
		float x = list.getWidth() / 2f;
		drive.touch(list, new float[] { x, 5 }, new float[] { x, 100 }, new float[] { x, 250 },
				new float[] { x, 400 }, new float[] { x, 400 });
	}

	@Test
	public void listsEachBoxOnceAndSearchesAgain() throws Exception {
		Drive.box("reset", "{}");
		Drive drive = new Drive();
		drive.launch();
		assertTrue(drive.until(() -> drive.findText("LivingRoomBox") != null, 5000));
		ListView list = (ListView) drive.find("deviceList");
		// The list counts two rows besides the boxes: 3 with LivingRoomBox and 2 once a search
		// finds none. A new BoxInfo with the same address and name as position 2 must therefore
		// leave the count at 3.
		BoxInfo found = (BoxInfo) list.getItemAtPosition(2);
		DeviceManager.getInstance().onBoxFound(new BoxInfo(found.getHostAddress(), found.getBoxName()));
		drive.pump(300);
		assertEquals(3, list.getCount());

		// The 3.5 s pump separates each pull from the search before it; the pull must then raise
		// the count of SEARCH from lines.
		drive.pump(3500);
		int before = Drive.boxCount("SEARCH from");
		pull(drive, list);
		assertTrue(drive.until(() -> Drive.boxCount("SEARCH from") > before, 3000));
		assertTrue(drive.until(() -> drive.findText("LivingRoomBox") != null, 3000));

		drive.pump(3500);
		// The test expects a silent box not to answer, so within 6 s the empty view must show and
		// only the two non-box rows remain.
		Drive.box("reset", "{\"silent\": true}");
		pull(drive, list);
		View empty = drive.top().findViewById(R.id.rl_empty);
		assertTrue(drive.until(() -> empty.getVisibility() == View.VISIBLE, 6000));
		assertEquals(2, list.getCount());

		Drive.box("reset", "{}");
		drive.click("rl_empty");
		assertTrue(drive.until(() -> drive.findText("LivingRoomBox") != null, 5000));
		// After a box is found again, the empty view goes back to INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, empty.getVisibility());
	}
}
