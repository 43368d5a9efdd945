/*
 * Registers one Recorder on every push listener of ControlHttpServer, then has the box send each
 * kind of push and checks the text the matching callback recorded. Each callback goes through
 * hear, which prefixes OFF MAIN when it runs away from the main looper, so a delivery from another
 * thread makes the expected string mismatch. The shared heard list is also how push waits: it
 * polls until the list grows past its size before the push, then compares only the newest entry.
 */
package com.gartalia.boxcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.gartalia.boxcontroller.httpserver.ControlHttpServer;
import com.gartalia.boxcontroller.model.LResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** J20: each push the box sends, as JSON or as a form, reaches its listeners on the main thread. */
@RunWith(RobolectricTestRunner.class)
public class PushFormatsTest {

	/**
	 * Entries arrive in callback order. The final count of 11 relies on each push adding exactly
	 * one entry and the dropped push adding none.
	 */
	final List<String> heard = new ArrayList<>();

	private void hear(String what) {
		// Comparing the current looper with the main looper tags callbacks made off the main
		// thread; a thread with no looper gets null and is tagged too.
		heard.add((Looper.myLooper() == Looper.getMainLooper() ? "" : "OFF MAIN ") + what);
	}

	class Recorder implements ControlHttpServer.WifiConnectListener, ControlHttpServer.BluetoothConnectListener,
			ControlHttpServer.LauncherStateListener, ControlHttpServer.SoftInputListener, ControlHttpServer.GalleryEventListener {
		public void onWifiDisconnected() { hear("wifi disconnected"); }
		public void onWifiConnected(String ssid) { hear("wifi connected " + ssid); }
		public void onWifiConnectedFail(int reason, String ssid) { hear("wifi fail " + reason + " " + ssid); }
		public void onDeviceConnected(String name, String mac, boolean connecting) { hear("bt " + name + " " + mac + " " + connecting); }
		public void onLauncherBaseStateChanged(LResponse.LResLauncherState s) { hear("launcher " + s.cuApp + " screen " + s.isScreenOn); }
		public void onAppLaunched(LResponse.LResAppLaunched s) { hear("launched " + s.cuApp + " " + s.appType + " " + s.controlPath); }
		public void onShowSoftInput(String pkg, boolean hide, int type) { hear("soft " + pkg + " " + hide + " " + type); }
		public void onHideSoftInput() { hear("hide soft"); }
		public void onGalleryReqUploadImage() { hear("gallery"); }
	}

	/**
	 * Waits up to 3 s for any new entry, then checks only the latest one. A push that reached two
	 * callbacks would pass here but break the final count.
	 */
	private void push(Drive drive, String json, String expected) throws Exception {
		int before = heard.size();
		Drive.box("push", json);
		assertTrue(json + " gave " + heard, drive.until(() -> heard.size() > before, 3000));
		assertEquals(expected, heard.get(heard.size() - 1));
	}

	@Test
	public void pushesReachTheirListeners() throws Exception {
		// Resetting the box before launch gives the search a known box state in which
		// LivingRoomBox is found.
		Drive.box("reset", "{}");
		Drive drive = new Drive();
		drive.launch();
		drive.until(() -> drive.findText("LivingRoomBox") != null, 5000);
		// The listeners go on the shared instance from getInstance, after the launcher has found
		// the box.
		ControlHttpServer server = ControlHttpServer.getInstance();
		Recorder r = new Recorder();
		server.resigterWifiConnectListener(r);
		server.resigterBluetoothConnectListener(r);
		server.resigterLauncherStateListener(r);
		server.resigterSoftInputListener(r);
		server.resigterGalleryEventListener(r);
		drive.pump(100);

		// Each Wi-Fi push is sent once with form false and once with form true, so both encodings
		// reach the same callbacks; the loop adds four entries.
		for (String form : new String[] { "false", "true" }) {
			push(drive, "{\"form\": " + form + ", \"id\": \"wifi\", \"action\": \"disconnected\"}", "wifi disconnected");
			push(drive, "{\"form\": " + form + ", \"id\": \"wifi\", \"action\": \"connected\", \"userInfo\": {\"ssid\": \"HomeNet\"}}",
					"wifi connected HomeNet");
		}
		// a push missing a field is dropped, and the next is still heard
		Drive.box("push", "{\"id\": \"wifi\", \"action\": \"connected\", \"userInfo\": {}}");
		drive.pump(500);
		// Had the push without an ssid reached onWifiConnected, heard would end in a fifth Wi-Fi
		// entry and the count would reach 12, not 11.
		push(drive, "{\"id\": \"wifi\", \"action\": \"connectFail\", \"userInfo\": {\"reason\": 2, \"ssid\": \"Cafe\"}}", "wifi fail 2 Cafe");
		push(drive, "{\"id\": \"BT\", \"action\": \"Connected\", \"userInfo\": {\"name\": \"Pad\", \"mac\": \"00:01\", "
				+ "\"isProfileConnecting\": true}}", "bt Pad 00:01 true");
		// Both launcher pushes share an id and action. The test expects opId 11 to reach
		// onLauncherBaseStateChanged and opId 31 to reach onAppLaunched, the second sent as a
		// form.
		push(drive, "{\"id\": \"com.gartalia.boxlauncher\", \"action\": \"lauchermsg_launchersend\", \"userInfo\": "
				+ "{\"opId\": 11, \"cuApp\": \"com.example.tv\", \"isScreenOn\": 0}}", "launcher com.example.tv screen 0");
		push(drive, "{\"form\": true, \"id\": \"com.gartalia.boxlauncher\", \"action\": \"lauchermsg_launchersend\", \"userInfo\": "
				+ "{\"opId\": 31, \"cuApp\": \"com.example.kart\", \"appType\": 2, \"controlPath\": \"/data/k.zip\"}}",
				"launched com.example.kart 2 /data/k.zip");
		push(drive, "{\"id\": \"inputMethod\", \"action\": \"showSoft\", \"userInfo\": {\"packageName\": \"com.example.tv\", "
				+ "\"isHideSoft\": false, \"inputType\": 1}}", "soft com.example.tv false 1");
		push(drive, "{\"id\": \"inputMethod\", \"action\": \"hideSoft\"}", "hide soft");
		push(drive, "{\"id\": \"com.gartalia.gallery\", \"action\": \"UploadImage\"}", "gallery");
		// Four Wi-Fi pushes from the loop plus seven single pushes make 11.
		assertEquals(11, heard.size());
	}
}
