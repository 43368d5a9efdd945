/*
 * Takes one game screen through each source of its controls. First comes a launcher push with no
 * control path, then a first download from the box that writes the game's folder. A second launch
 * must be served from that folder with no new download, a missing file must fall back to the plain
 * layout, and one screen is closed before its loading dialog appears. FILE lines in the box's log
 * tell downloads from cache hits. closeGame() returns to the control screen between cases, and the
 * test ends by racing two fetches on the config manager.
 */
package com.gartalia.boxcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gartalia.boxcontroller.manager.GameConfigManager;
import com.gartalia.boxcontroller.manager.GameFileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

/** J21: a game's controls come from the downloaded folder, the bundled asset or the box. */
@RunWith(RobolectricTestRunner.class)
public class GameConfigTest {

	/**
	 * Sends a launcher push that carries a control path, the way a game with its own controls
	 * arrives; GameInputTest uses it too.
	 */
	static void launched(String pkg, String controlPath) throws Exception {
		Drive.box("push", "{\"id\": \"com.gartalia.boxlauncher\", \"action\": \"lauchermsg_launchersend\", \"userInfo\": "
				+ "{\"opId\": 31, \"cuApp\": \"" + pkg + "\", \"appType\": 2, \"controlPath\": \"" + controlPath + "\"}}");
	}

	/**
	 * The view of the fragment tagged touch; its child count shows how many controls were laid
	 * out.
	 */
	static ViewGroup touchPad(Drive drive) {
		return (ViewGroup) drive.top().getFragmentManager().findFragmentByTag("touch").getView();
	}

	/**
	 * Both tab labels joined with a slash, such as Mouse/Gamepad once a config has loaded.
	 */
	static String tabs(Drive drive) {
		return ((TextView) drive.find("gm_tv_mouse")).getText() + "/" + ((TextView) drive.find("gm_tv_controller")).getText();
	}

	private static void closeGame(Drive drive) throws Exception {
		drive.click("gm_close");
		if (!drive.until(() -> drive.top() instanceof ControlActivity, 4000))
			throw new AssertionError(drive.screen());
	}

	@Test
	public void configComesFromFolderAssetOrBox() throws Exception {
		Drive drive = new Drive();
		// A file delay of 1.5 leaves time to see the loading text after the 800 ms pump, before
		// the download ends.
		drive.connect("{\"fileDelay\": 1.5}");

		Drive.box("launcher", "{\"cuApp\": \"com.example.racer\", \"appType\": 2}");
		assertTrue(drive.until(() -> drive.top() instanceof GameControlActivity, 3000));
		drive.pump(300);
		assertEquals("Mouse/Touch", tabs(drive));
		assertEquals(3, touchPad(drive).getChildCount());
		closeGame(drive);

		// Counted before the launch so the +1 below proves exactly one download of this file.
		int files = Drive.boxCount("FILE /data/gamecontrols/com.example.kart.zip");
		launched("com.example.kart", "/data/gamecontrols/com.example.kart.zip");
		assertTrue(drive.until(() -> drive.top() instanceof GameControlActivity, 3000));
		drive.pump(800);
		assertNotNull(drive.findText("Loading the game's controls…"));
		assertTrue(drive.until(() -> "Mouse/Gamepad".equals(tabs(drive)), 5000));
		assertTrue(drive.until(() -> drive.findText("Loading the game's controls…") == null, 1000));
		File folder = new File(GameFileManager.getInstance().getDefaultGameConfigDirectory(), "com.example.kart");
		assertTrue(new File(folder, "gameConfig.json").isFile());
		assertTrue(new File(folder, "x_normal.png").isFile());
		// The files written to the folder and this count show the download happened once and was
		// unpacked.
		assertEquals(files + 1, Drive.boxCount("FILE /data/gamecontrols/com.example.kart.zip"));
		closeGame(drive);

		launched("com.example.kart", "/data/gamecontrols/com.example.kart.zip");
		assertTrue(drive.until(() -> drive.top() instanceof GameControlActivity, 3000));
		drive.pump(300);
		assertEquals("Mouse/Gamepad", tabs(drive));
		// Still files + 1 after relaunching, so the controls came from the folder and the box was
		// not asked again.
		assertEquals(files + 1, Drive.boxCount("FILE /data/gamecontrols/com.example.kart.zip"));
		closeGame(drive);

		launched("com.example.none", "/data/gamecontrols/none.zip");
		assertTrue(drive.until(() -> drive.top() instanceof GameControlActivity, 3000));
		drive.pump(800);
		assertNotNull(drive.findText("Loading the game's controls…"));
		assertTrue(drive.until(() -> Drive.boxLog().contains("FILE /data/gamecontrols/none.zip missing"), 4000));
		assertTrue(drive.screen(), drive.until(() -> drive.findText("Loading the game's controls…") == null, 8000));
		assertEquals("Mouse/Touch", tabs(drive));
		// When the file is missing the tabs fall back to Mouse/Touch and the touch pad gets no
		// controls.
		assertEquals(0, touchPad(drive).getChildCount());
		closeGame(drive);

		// closed before its loading dialog is due and before the box answers
		launched("com.example.late", "/data/gamecontrols/late.zip");
		assertTrue(drive.until(() -> drive.top() instanceof GameControlActivity, 3000));
		Activity late = drive.top();
		// Finished right away; the 1000 ms pump runs past the time the dialog would appear, and
		// the later 1500 ms lets the slow answer arrive after the activity is gone.
		late.finish();
		drive.pump(1000);
		assertTrue(late.isDestroyed());
		assertNull(drive.screen(), drive.findText("Loading the game's controls…"));
		drive.pump(1500);

		// two fetches at once: only the later one is told, with its own answer
		try (Stream<Path> walk = Files.walk(folder.toPath())) {
			// Reverse order puts children before their parents, so files go before folders and the
			// kart has to download again.
			walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
		List<String> told = new CopyOnWriteArrayList<>();
		GameConfigManager configs = GameConfigManager.getInstance();
		configs.fetchGameConfig("com.example.kart", "/data/gamecontrols/com.example.kart.zip", (ok, info, path) -> told.add("first"));
		// The none.zip fetch starts while the kart download is still running.
		configs.fetchGameConfig("com.example.none", "/data/gamecontrols/none.zip", (ok, info, path) -> told.add("second " + ok));
		assertTrue(drive.until(() -> !told.isEmpty(), 5000));
		// Extra time lets the first fetch finish, so a late callback from it would show up in
		// told.
		drive.pump(2500);
		// Only the later fetch is told, and with false because its file is missing.
		assertEquals("[second false]", told.toString());
	}
}
