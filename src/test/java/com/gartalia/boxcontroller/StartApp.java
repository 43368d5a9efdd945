/*
 * Starts the app the way the launcher would and pumps the main looper for start.seconds, 5 by
 * default. It prints the screen, saves a start screenshot, then runs each action from the actions
 * property in order. run splits an action at its first colon into a name and an argument, and maps
 * it onto Drive calls, shadow menu clicks or sensor events. After every action the loop pumps 300
 * ms and prints the screen, so the output shows each step's effect. sensors adds the two sensors
 * once per sensor manager; it runs before launch and again for the sensor actions.
 */
package com.gartalia.boxcontroller;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;

/**
 * The app's start: launches it under Robolectric as Android would (the application and the
 * launcher activity from the manifest), keeps the main looper turning, prints what the screen
 * shows and saves target/start.png. Run by name (see the README), not with the tests.
 *
 * -Dactions="a;b;..." then plays a person's steps, each printed with the screen after it:
 * wait:SECONDS, click:ID-or-TEXT, type:ID=TEXT, back, menu:ID, tap:ID, swipe:ID:left|right|up|down,
 * drag:ID, touch:ID:X,Y X,Y... (fractions of the view), pick:FILE, sensor:X,Y,Z (rotation vector),
 * shake, box:PATH JSON (a stand-in control request), screen, shot:NAME.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Drive drive = new Drive();
		// a phone with an accelerometer and a rotation-vector sensor
		sensors(drive.app);
		drive.launch();
		// start.seconds accepts fractions: 2.5 pumps 2500 ms, and the cast drops anything below a
		// millisecond.
		drive.pump((long) (1000 * Double.parseDouble(System.getProperty("start.seconds", "5"))));
		System.out.println("=== screen after start\n" + drive.screen());
		System.out.println("screenshot: " + drive.shot("start"));
		String actions = System.getProperty("actions", "");
		// An empty actions property splits into a single empty string, which is skipped, so by
		// default only the start screen is shown.
		for (String action : actions.split(";")) {
			if (action.trim().isEmpty())
				continue;
			run(drive, action.trim());
			drive.pump(300);
			System.out.println("=== after " + action.trim() + "\n" + drive.screen());
		}
	}

	private void run(Drive drive, String action) throws Exception {
		// Splitting with a limit of 2 keeps later colons in the argument, so touch:ID:X,Y passes
		// ID:X,Y on whole.
		String[] parts = action.split(":", 2);
		String arg = parts.length > 1 ? parts[1] : "";
		switch (parts[0]) {
		case "wait":
			drive.pump((long) (1000 * Double.parseDouble(arg)));
			break;
		case "click":
			drive.click(arg);
			break;
		case "type": {
			// Only the first = separates the id from the text, so the text itself may contain =.
			String[] kv = arg.split("=", 2);
			((TextView) drive.find(kv[0])).setText(kv[1]);
			break;
		}
		case "back":
			drive.top().onBackPressed();
			drive.pump(200);
			break;
		case "menu":
			// home maps to the action bar's home item. Any other name is looked up as an id
			// resource in the app's package, and getIdentifier returns 0 for an unknown name.
			shadowOf(drive.top()).clickMenuItem(arg.equals("home") ? android.R.id.home
					: drive.app.getResources().getIdentifier(arg, "id", drive.app.getPackageName()));
			drive.pump(200);
			break;
		case "tap": {
			View v = view(drive, arg);
			// A tap is two points at the same centre, giving a touch that starts and ends without
			// moving.
			drive.touch(v, new float[] { v.getWidth() / 2f, v.getHeight() / 2f }, new float[] { v.getWidth() / 2f, v.getHeight() / 2f });
			break;
		}
		case "swipe": {
			String[] p = arg.split(":");
			View v = view(drive, p[0]);
			float cx = v.getWidth() / 2f, cy = v.getHeight() / 2f;
			// Five points 60 px apart leave the centre. On a view 200 wide, a left swipe runs x
			// from 100 down to -140, past the view's edge.
			float dx = p[1].equals("left") ? -1 : p[1].equals("right") ? 1 : 0;
			float dy = p[1].equals("up") ? -1 : p[1].equals("down") ? 1 : 0;
			float[][] points = new float[5][];
			for (int i = 0; i < 5; i++)
				points[i] = new float[] { cx + dx * 60 * i, cy + dy * 60 * i };
			drive.touch(v, points);
			break;
		}
		case "drag": {
			View v = view(drive, arg);
			float[][] points = new float[24][];
			// Builds 24 points 2 px apart, diagonally from a quarter of the view's size, then
			// pumps 400 ms more before the loop's own pump.
			for (int i = 0; i < 24; i++)
				points[i] = new float[] { v.getWidth() / 4f + 2 * i, v.getHeight() / 4f + 2 * i };
			drive.touch(v, points);
			drive.pump(400);
			break;
		}
		case "touch": {
			String[] p = arg.split(":", 2);
			View v = view(drive, p[0]);
			// Points are space-separated fractions of the view, so 0.5,0.5 on a 300 by 200 view
			// becomes (150, 100).
			String[] xy = p[1].trim().split("\\s+");
			float[][] points = new float[xy.length][];
			for (int i = 0; i < xy.length; i++) {
				String[] c = xy[i].split(",");
				points[i] = new float[] { v.getWidth() * Float.parseFloat(c[0]), v.getHeight() * Float.parseFloat(c[1]) };
			}
			drive.touch(v, points);
			break;
		}
		case "pick":
			drive.pick(new File(arg));
			break;
		case "sensor":
		case "shake": {
			// the remote gyroscope listens on the application's sensors, the shake on the activity's
			SensorManager sm = sensors(parts[0].equals("shake") ? drive.top() : drive.app);
			// shake sends a fixed accelerometer reading with 25 on x and 9.8 on z; sensor sends
			// its own comma-separated values as a rotation vector.
			int type = parts[0].equals("shake") ? Sensor.TYPE_ACCELEROMETER : Sensor.TYPE_ROTATION_VECTOR;
			String[] v = parts[0].equals("shake") ? new String[] { "25", "0", "9.8" } : arg.split(",");
			float[] values = new float[v.length];
			for (int i = 0; i < v.length; i++)
				values[i] = Float.parseFloat(v[i]);
			Sensor sensor = sm.getDefaultSensor(type);
			// The event is delivered straight to the listeners registered on that manager, stamped
			// with System.nanoTime.
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).setTimestamp(System.nanoTime()).build());
			drive.pump(200);
			break;
		}
		case "box": {
			String[] p = arg.split(" ", 2);
			// The argument splits at its first space into a path and a JSON body, with {} when no
			// body follows; the box's answer is printed.
			System.out.println("stand-in answered " + Drive.box(p[0], p.length > 1 ? p[1] : "{}"));
			drive.pump(500);
			break;
		}
		case "screen":
			break;
		case "shot":
			System.out.println("screenshot: " + drive.shot(arg));
			break;
		default:
			// An unknown name stops the whole run instead of being skipped.
			throw new IllegalArgumentException("unknown action " + action);
		}
	}

	/** A context's sensor manager, with an accelerometer and a rotation-vector sensor. */
	static SensorManager sensors(Context context) {
		// Checking for the accelerometer first means repeated calls on the same manager add the
		// two sensors only once.
		SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		if (sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
			shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
			shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
		}
		return sm;
	}

	private View view(Drive drive, String id) {
		// A missing view fails with the current screen printed, so the output shows what was there
		// instead.
		View v = drive.find(id);
		if (v == null)
			throw new AssertionError("no view " + id + "\n" + drive.screen());
		return v;
	}
}
