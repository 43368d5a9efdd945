/*
 * Exercises ControlServiceManager directly against the box, without any screen: file downloads,
 * OTA and Bluetooth queries, the event cache and GameConfigManager's JSON loaders. It also checks
 * WifiNode's ordering and signal levels. Replies arrive as Messages on a main-looper Handler and
 * are copied into replies; reply polls that list for a given what code. The cache test shows which
 * results are kept, replaced or cleared as calls succeed or fail.
 */
package com.gartalia.boxcontroller.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.gartalia.boxcontroller.Drive;
import com.gartalia.boxcontroller.model.BTDevice;
import com.gartalia.boxcontroller.model.LResponse;
import com.gartalia.boxcontroller.model.OTAPkgInfo;
import com.gartalia.boxcontroller.model.WifiNode;
import com.gartalia.boxcontroller.model.WifiState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** J25: the box API calls no screen uses, and the rules of the manager's event cache and Wi-Fi nodes. */
@RunWith(RobolectricTestRunner.class)
public class BoxApiTest {

	private final Drive drive = new Drive();
	/**
	 * Messages are copied with Message.obtain because the looper recycles the original once
	 * handleMessage returns.
	 */
	private final List<Message> replies = new ArrayList<>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			replies.add(Message.obtain(msg));
		}
	};

	/**
	 * Waits up to 3 s for a message with that what and returns the first match, or null if none
	 * came. An earlier reply with the same code would be returned before a later one.
	 */
	private Message reply(int what) throws Exception {
		drive.until(() -> replies.stream().anyMatch(m -> m.what == what), 3000);
		return replies.stream().filter(m -> m.what == what).findFirst().orElse(null);
	}

	@Test
	public void callsNoScreenUses() throws Exception {
		// The reset serves the box path /box/notes.json from box_state.json, so the download must
		// equal stubs/box_state.json byte for byte.
		Drive.box("reset", "{\"files\": {\"/box/notes.json\": \"box_state.json\"}}");
		ControlServiceManager manager = ControlServiceManager.getInstance();
		// The manager is pointed at the address held in the box.search.address system property.
		manager.setIp(System.getProperty("box.search.address"));

		AtomicReference<File> got = new AtomicReference<>();
		manager.asyncGetFile("/box/notes.json", got::set);
		assertTrue(drive.until(() -> got.get() != null, 3000));
		assertArrayEquals(Files.readAllBytes(new File("stubs/box_state.json").toPath()), Files.readAllBytes(got.get().toPath()));
		// The second download must not raise the FILE count, so a path fetched once is answered
		// without a new request.
		int fetched = Drive.boxCount("FILE /box/notes.json");
		got.set(null);
		manager.asyncGetFile("/box/notes.json", got::set);
		assertTrue(drive.until(() -> got.get() != null, 3000));
		assertEquals(fetched, Drive.boxCount("FILE /box/notes.json"));

		// Each call's result comes back as the obj of the message whose what equals that call's
		// EventCode.
		manager.OTAReqPkgInfo(handler);
		OTAPkgInfo info = (OTAPkgInfo) reply(EventCode.OTAReqPkgInfo).obj;
		assertEquals("Sv1.0.4", info.OtaPackageVersion);
		assertTrue(info.success());
		manager.getbtscandata(handler);
		@SuppressWarnings("unchecked")
		List<BTDevice> bonded = (List<BTDevice>) reply(EventCode.getbtscandata).obj;
		assertEquals("Speaker", bonded.get(0).name);

		GameConfigManager configs = GameConfigManager.getInstance();
		assertTrue(configs.loadJSONFromDefaultAsset().contains("\"packageName\": \"com.example.racer\""));
		assertTrue(configs.loadJSONFromFile(new File("stubs/box_files/com.example.kart/gameConfig.json")).contains("com.example.kart"));
		// A missing file yields null, not an exception.
		assertNull(configs.loadJSONFromFile(new File("stubs/none.json")));
	}

	@Test
	public void cacheKeepsLastNonNullResults() throws Exception {
		Drive.box("reset", "{}");
		ControlServiceManager manager = ControlServiceManager.getInstance();
		manager.setIp(System.getProperty("box.search.address"));
		// Clearing first means each cache check sees only what this test put there.
		manager.clearCache();
		manager.getwifistate(handler);
		assertNotNull(reply(EventCode.getwifistate));
		assertEquals("HomeNet", manager.getCurrentConnectAccessPoint().ssid);
		((WifiState) manager.getCacheEventObject(EventCode.getwifistate)).connectState = 0;
		assertNull(manager.getCurrentConnectAccessPoint());

		// setVolumes replies with a null obj but caches 12 as the getVolumes result, so a later
		// read sees the new volume without asking the box.
		manager.setVolumes(handler, 12);
		assertNull(reply(EventCode.setVolumes).obj);
		assertEquals(12, manager.getCacheEventObject(EventCode.getVolumes));
		// getbtstate with a null handler still fills the cache, and a successful closebt then
		// clears that entry.
		manager.getbtstate(null);
		drive.until(() -> manager.getCacheEventObject(EventCode.getbtstate) != null, 3000);
		manager.closebt(handler);
		assertEquals(true, reply(EventCode.closebt).obj);
		assertNull(manager.getCacheEventObject(EventCode.getbtstate));

		LResponse.LResLauncherState state = new LResponse.LResLauncherState();
		// setLauncherState(null) keeps the previous state as the same object, so only removeCache
		// clears it.
		manager.setLauncherState(state);
		assertTrue(manager.getCacheEventObject(EventCode.reqLauncherSate) == state);
		manager.setLauncherState(null);
		assertTrue(manager.getCacheEventObject(EventCode.reqLauncherSate) == state);
		manager.removeCache(EventCode.reqLauncherSate);
		assertNull(manager.getCacheEventObject(EventCode.reqLauncherSate));

		// a box that doesn't answer: the reply carries null and nothing is cached
		manager.setIp("127.0.0.1");
		manager.getBrightness(handler);
		assertNull(reply(EventCode.getBrightness).obj);
		assertNull(manager.getCacheEventObject(EventCode.getBrightness));
	}

	@Test
	public void wifiNodesSortAndRateTheirSignal() {
		// After sort and reverse, the expected order puts higher operate first and, for the two
		// with operate 0, b before a. The result therefore depends on compareTo ordering equal
		// operates by ssid.
		String[] ssids = { "b", "a", "c", "d" };
		int[] operates = { 0, 0, 1, 2 };
		List<WifiNode> nodes = new ArrayList<>();
		for (int i = 0; i < ssids.length; i++) {
			WifiNode n = new WifiNode();
			n.ssid = ssids[i];
			n.operate = operates[i];
			nodes.add(n);
		}
		Collections.sort(nodes);
		Collections.reverse(nodes);
		assertEquals("[WifiNode [ssid=d, networkId=null], WifiNode [ssid=c, networkId=null], "
				+ "WifiNode [ssid=b, networkId=null], WifiNode [ssid=a, networkId=null]]", nodes.toString());
		// Each pair is an rssi and its expected level: -86 and below give 0, -85 gives 1, -70
		// gives 2, and -55 up to -20 give 3. The values sit near the edges between levels.
		int[][] levels = { { -120, 0 }, { -100, 0 }, { -86, 0 }, { -85, 1 }, { -70, 2 }, { -55, 3 }, { -20, 3 } };
		for (int[] l : levels) {
			WifiNode n = new WifiNode();
			n.rssi = l[0];
			assertEquals(String.valueOf(l[0]), l[1], n.getRssiLevel());
		}
	}
}
