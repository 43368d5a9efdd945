/*
 * Checks how a package's game config is found and how a served config zip is unpacked, both
 * through the GameConfigManager and GameFileManager singletons. A config is looked for first in
 * the downloaded config folder, then in the bundled assets. Unzipping writes only inside that
 * folder.
 */
package com.gartalia.boxcontroller.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The game config's rules: the lookup order, and a served zip's entries kept inside the config folder. */
@RunWith(RobolectricTestRunner.class)
public class GameFilesTest {

	/**
	 * Returns the package and path on success or "none" otherwise; get(0) throws unless
	 * fetchGameConfig has called back before returning, so the helper relies on a synchronous
	 * callback.
	 */
	private static String fetch(String pkg) {
		List<String> result = new ArrayList<>();
		GameConfigManager.getInstance().fetchGameConfig(pkg, null,
				(success, info, path) -> result.add(success ? info.packageName + " " + path : "none"));
		return result.get(0);
	}

	@Test
	public void downloadedFolderComesBeforeTheAsset() throws Exception {
		String root = GameFileManager.getInstance().getDefaultGameConfigDirectory();
		assertEquals("com.example.racer file:///android_asset/GameConfigs/com.example.racer/", fetch("com.example.racer"));
		assertEquals("none", fetch("com.example.none"));
		File local = new File(root, "com.example.racer");
		local.mkdirs();
		Files.write(new File(local, "gameConfig.json").toPath(),
				"{\"config\": [{\"packageName\": \"com.example.racer\", \"infoConfig\": {}}]}".getBytes("UTF-8"));
		// The path is root plus the folder name with no separator added, so this holds only if
		// getDefaultGameConfigDirectory ends in a slash; the file just written wins over the asset
		// of the same package.
		assertEquals("com.example.racer " + root + "com.example.racer/", fetch("com.example.racer"));
	}

	@Test
	public void zipEntriesStayInsideTheConfigFolder() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			// "../outside.txt" and "com.example.zip/../../outside2.txt" both resolve from the
			// config folder to its parent, which the last two asserts check; the last entry has no
			// directory entries before it.
			String[] names = { "com.example.zip/", "com.example.zip/gameConfig.json", "../outside.txt",
					"com.example.zip/../../outside2.txt", "com.example.nodirs/images/a.png" };
			for (String name : names) {
				out.putNextEntry(new ZipEntry(name));
				if (!name.endsWith("/"))
					out.write(name.getBytes("UTF-8"));
				out.closeEntry();
			}
		}
		GameFileManager files = GameFileManager.getInstance();
		// True is expected although two entries are kept out, so skipping them does not fail the
		// unzip; the nodirs entry is written though the package named is com.example.zip.
		assertTrue(files.unzipAndSaveGameConfigByPackage("com.example.zip", new ByteArrayInputStream(zip.toByteArray())));
		File root = new File(files.getDefaultGameConfigDirectory());
		assertTrue(new File(files.readGameConfigForPackage("com.example.zip"), "gameConfig.json").isFile());
		// an archive with no entries for its folders
		assertTrue(new File(files.readGameConfigForPackage("com.example.nodirs"), "images/a.png").isFile());
		assertFalse(new File(root.getParentFile(), "outside.txt").exists());
		assertFalse(new File(root.getParentFile(), "outside2.txt").exists());
	}
}
