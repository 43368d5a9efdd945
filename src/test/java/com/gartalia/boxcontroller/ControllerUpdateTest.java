/*
 * Starts local update services through Drive.updateServer, each on its own port and answering with
 * a given version. The first test checks that the launch-time check stores the answer under
 * LastCheckedControlVersion and that a manual check replaces it. The badge on the about screen
 * shows only when the stored version is newer than the installed 1.1.20, compared part by part.
 */
package com.gartalia.boxcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import com.gartalia.common.util.SharePrefence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J7: the update service's answer, stored and shown as the "new" badge. */
@RunWith(RobolectricTestRunner.class)
public class ControllerUpdateTest {
	@Test
	public void controllerUpdateShowsNewBadgeFromTheUpdateService() throws Exception {
		// Destroyed inside the block once used, and again in finally so that a failed assertion
		// does not leave the process running.
		Process newer = Drive.updateServer(36681, "1.1.21");
		try {
			Drive drive = new Drive();
			drive.launch();
			assertTrue(drive.until(() -> "1.1.21".equals(SharePrefence.getDefault().getString("LastCheckedControlVersion", null)), 5000));
			shadowOf(drive.top()).clickMenuItem(R.id.action);
			drive.pump(200);
			drive.click("About the controller");
			assertTrue(drive.top() instanceof ControllerUpdateActivity);
			assertNotNull(drive.findText("Current version: 1.1.20"));
			assertEquals(View.VISIBLE, drive.top().findViewById(R.id.ivIconNew).getVisibility());

			newer.destroy();
			// A service on another port answering the installed version must clear the badge after
			// a manual check.
			Process same = Drive.updateServer(36682, "1.1.20");
			try {
				drive.click("check_update_btn");
				assertTrue(drive.until(() -> drive.top().findViewById(R.id.ivIconNew).getVisibility() == View.GONE, 5000));
				assertEquals("1.1.20", SharePrefence.getDefault().getString("LastCheckedControlVersion", null));
			} finally {
				same.destroy();
			}

			ConnectivityManager cm = (ConnectivityManager) drive.app.getSystemService(Context.CONNECTIVITY_SERVICE);
			// With no active network, a manual check gives the no-network toast.
			shadowOf(cm).setActiveNetworkInfo(null);
			drive.click("check_update_btn");
			assertEquals("No network available", ShadowToast.getTextOfLatestToast());
		} finally {
			newer.destroy();
		}
	}

	@Test
	public void newBadgeComparesVersionsPartByPart() throws Exception {
		// Each pair is a stored version and the badge's expected visibility: 1.2.0 and 1.1.100
		// beat 1.1.20 because parts compare as numbers (100 > 20), while 1.1.3, the two-part 1.1,
		// the non-numeric 1.1.x and 0.9.99 leave it hidden.
		String[][] cases = { { "1.2.0", "VISIBLE" }, { "1.1.100", "VISIBLE" }, { "1.1.3", "GONE" },
				{ "1.1", "GONE" }, { "1.1.x", "GONE" }, { "0.9.99", "GONE" } };
		for (String[] c : cases) {
			SharePrefence.getDefault().putString("LastCheckedControlVersion", c[0]);
			// A fresh activity for each case, since the badge is decided when the screen is set
			// up.
			Activity a = org.robolectric.Robolectric.buildActivity(ControllerUpdateActivity.class).setup().get();
			assertEquals(c[0], c[1].equals("VISIBLE") ? View.VISIBLE : View.GONE, a.findViewById(R.id.ivIconNew).getVisibility());
		}
	}
}
