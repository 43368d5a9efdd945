/*
 * Checks the image upload path end to end. A push from the box makes the app raise a content
 * picker, and Drive holds that request instead of starting an activity. pick() answers it with a
 * file, and the box's log must then show a count of one and a stored copy whose bytes equal the
 * file picked.
 */
package com.gartalia.boxcontroller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** J19: the box asks for an image; the one picked is posted to it. */
@RunWith(RobolectricTestRunner.class)
public class GalleryUploadTest {

	@Test
	public void pickedImageReachesTheBox() throws Exception {
		Drive drive = new Drive();
		drive.connect("{\"ota\": {\"new\": \"Sv1.0.3\"}}");
		// Taken after connect() so boxSince(mark) leaves out the lines from connecting.
		int mark = Drive.boxLog().length();
		Drive.box("push", "{\"id\": \"com.gartalia.gallery\", \"action\": \"UploadImage\"}");
		assertTrue(drive.until(() -> drive.pickerRequest != null, 3000));
		assertEquals(Intent.ACTION_GET_CONTENT, drive.pickerRequest.getAction());
		assertEquals("image/*", drive.pickerRequest.getType());

		File image = new File("src/main/res/drawable/ic_launcher.png");
		drive.pick(image);
		assertTrue(drive.until(() -> Drive.boxSince(mark).contains("GALLERY image"), 5000));
		String log = Drive.boxSince(mark);
		assertTrue(log, log.contains("GALLERY postCount {\"count\" : 1}"));
		// The box's log names the path it saved the upload under.
		Matcher stored = Pattern.compile("stored at (\\S+)").matcher(log);
		assertTrue(stored.find());
		// Comparing the whole byte arrays shows the image arrived unaltered.
		assertArrayEquals(Files.readAllBytes(image.toPath()), Files.readAllBytes(new File(stored.group(1)).toPath()));
	}
}
