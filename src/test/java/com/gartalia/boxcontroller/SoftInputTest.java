/*
 * Has the box push a showSoft request with a numeric input type, fills the dialog's editText and
 * confirms. The text must then be the last line in the box log, and the dialog must be gone. A
 * second showSoft dialog is closed by a hideSoft push instead of by the user.
 */
package com.gartalia.boxcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J18: the box asks for text; the soft-input dialog sends it, and closes when the box says so. */
@RunWith(RobolectricTestRunner.class)
public class SoftInputTest {

	@Test
	public void softInputSendsTextToTheBox() throws Exception {
		Drive drive = new Drive();
		drive.connect("{\"ota\": {\"new\": \"Sv1.0.3\"}}");
		// InputType.TYPE_CLASS_NUMBER goes out as the push's inputType and must come back
		// unchanged from the EditText.
		int number = InputType.TYPE_CLASS_NUMBER;
		Drive.box("push", "{\"id\": \"inputMethod\", \"action\": \"showSoft\", \"userInfo\": "
				+ "{\"packageName\": \"com.example.tv\", \"isHideSoft\": false, \"inputType\": " + number + "}}");
		assertTrue(drive.until(() -> drive.find("editText") != null, 3000));
		EditText text = (EditText) drive.find("editText");
		assertEquals(number, text.getInputType());
		text.setText("4711");
		drive.click("btnOk");
		// endsWith requires TEXT '4711' to be the latest request logged, not merely one of them.
		assertTrue(drive.until(() -> Drive.boxLog().endsWith("TEXT '4711'\n"), 3000));
		assertTrue(drive.find("editText") == null);

		// inputType 1 here is InputType.TYPE_CLASS_TEXT.
		Drive.box("push", "{\"id\": \"inputMethod\", \"action\": \"showSoft\", \"userInfo\": "
				+ "{\"packageName\": \"com.example.tv\", \"isHideSoft\": false, \"inputType\": 1}}");
		assertTrue(drive.until(() -> drive.find("editText") != null, 3000));
		Drive.box("push", "{\"id\": \"inputMethod\", \"action\": \"hideSoft\"}");
		assertTrue(drive.until(() -> drive.find("editText") == null, 3000));
	}
}
