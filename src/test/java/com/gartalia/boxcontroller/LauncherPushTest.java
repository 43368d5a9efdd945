/*
 * Sends launcher-state pushes from the box to a connected control screen and checks each reaction.
 * Screen-off shows and hides a dialog, and panorama switches gyroscope forwarding and
 * keep-screen-on. The pet app turns accelerometer shakes into a soft key, and a game package opens
 * the game screen. Sensor events go in through Robolectric's SensorManager shadow, to the managers
 * StartApp.sensors returns for the application and for the control activity. The last part checks
 * that shakes stop once the control screen is destroyed.
 */
package com.gartalia.boxcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;

/** J17: the box's launcher state: screen off, the remote gyroscope, the pet app's shake and a game. */
@RunWith(RobolectricTestRunner.class)
public class LauncherPushTest {

	/**
	 * Builds one event for the manager's default sensor of that type, stamped with the current
	 * time, and delivers it only to listeners on that manager.
	 */
	private static void send(SensorManager sm, int type, float... values) {
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sm.getDefaultSensor(type), values)
				.setTimestamp(System.nanoTime()).build());
	}

	/**
	 * Tests the keep-screen-on bit in the window's flags.
	 */
	private static boolean keepsScreenOn(ControlActivity control) {
		return (control.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	@Test
	public void launcherStateDrivesDialogSensorsAndGames() throws Exception {
		Drive drive = new Drive();
		SensorManager phone = StartApp.sensors(drive.app);
		ControlActivity control = drive.connect("{\"ota\": {\"new\": \"Sv1.0.3\"}}");
		SensorManager activitySensors = StartApp.sensors(control);

		Drive.box("launcher", "{\"isScreenOn\": 0}");
		assertTrue(drive.until(() -> drive.findText("The box's screen is off") != null, 3000));
		Drive.box("launcher", "{\"isScreenOn\": 1}");
		assertTrue(drive.until(() -> drive.findText("The box's screen is off") == null, 3000));

		Drive.box("launcher", "{\"panorama\": 1}");
		assertTrue(drive.until(() -> Drive.boxLog().endsWith("GYROSCOPE_ENABLED\n"), 3000));
		assertTrue(keepsScreenOn(control));
		// lying flat, turned 90 degrees: azimuth -pi/2
		send(phone, Sensor.TYPE_ROTATION_VECTOR, 0f, 0f, (float) Math.sin(Math.PI / 4), (float) Math.cos(Math.PI / 4));
		assertTrue(drive.until(() -> Drive.boxLog().contains("SENSOR type=11 -1.571 "), 3000));
		Drive.box("launcher", "{\"panorama\": 0}");
		assertTrue(drive.until(() -> Drive.boxLog().endsWith("GYROSCOPE_DISABLED\n"), 3000));
		assertTrue(!keepsScreenOn(control));

		int shakes = Drive.boxCount("SOFTKEY key=105");
		Drive.box("launcher", "{\"cuApp\": \"com.gartalia.pet\"}");
		drive.pump(1000);
		send(activitySensors, Sensor.TYPE_ACCELEROMETER, 5f, 0f, 9.8f);
		// A small reading then a large jump on x; exactly one shake soft key is expected from the
		// pair.
		send(activitySensors, Sensor.TYPE_ACCELEROMETER, 25f, 0f, 9.8f);
		assertTrue(drive.until(() -> Drive.boxCount("SOFTKEY key=105") == shakes + 1, 3000));

		Drive.box("launcher", "{\"cuApp\": \"com.example.racer\", \"appType\": 2}");
		assertTrue(drive.until(() -> drive.top() instanceof GameControlActivity, 3000));
		assertEquals("com.example.racer", drive.top().getIntent().getStringExtra("GamePackageName"));
		// A push without a control path gives the game screen no ControlPath extra.
		assertNull(drive.top().getIntent().getStringExtra("ControlPath"));

		// the control screen closed while the pet app is in front hears no more shakes
		Drive.box("launcher", "{\"cuApp\": \"com.gartalia.pet\", \"appType\": 0}");
		drive.pump(1000);
		control.finish();
		drive.pump(300);
		assertTrue(control.isDestroyed());
		int closed = Drive.boxCount("SOFTKEY key=105");
		send(activitySensors, Sensor.TYPE_ACCELEROMETER, 25f, 0f, 9.8f);
		drive.pump(500);
		// An unchanged count shows the destroyed screen no longer turns shakes into soft keys.
		assertEquals(closed, Drive.boxCount("SOFTKEY key=105"));
	}
}
