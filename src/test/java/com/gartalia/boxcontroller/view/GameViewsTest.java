/*
 * Places game controls on a 470x320 mdpi screen (density 1, so dp equals px) and drives them with
 * synthetic touches. It checks where config-placed views land, which D-pad directions a drag
 * presses and releases, and the axis values a joystick reports. touch dispatches one-pointer
 * events straight to the view, so each test first sizes the view with layout().
 */
package com.gartalia.boxcontroller.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.gartalia.boxcontroller.model.GameConfigComponent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The game views' rules: placement from the 2208x1242 layout, the D-pad's regions, the sticks' axes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w470dp-h320dp-mdpi")
public class GameViewsTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	private static void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		v.dispatchTouchEvent(e);
		// Obtained events come from a pool, so each is recycled once dispatched.
		e.recycle();
	}

	private static String margins(View v) {
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) v.getLayoutParams();
		return p.width + "x" + p.height + "@" + p.leftMargin + "," + p.topMargin;
	}

	@Test
	public void configPlacesButtonsAndPadOnTheScreen() {
		GameConfigComponent button = new GameConfigComponent();
		button.centerX = 1104;
		button.centerY = 621;
		button.sizeW = 441.6f;
		button.sizeH = 0.5f;
		button.normollStr = "a_normal";
		button.HeightStr = "a_pressed";
		// 1104,621 is the middle of the 2208x1242 layout and 441.6 is 94 at the 470/2208 scale;
		// the expected margins put the 94x56 view's middle at 235,160, the screen's middle
		// (188+47, 132+28).
		assertEquals("94x56@188,132", margins(new GameTouchButton(activity, button, "file:///android_asset/GameConfigs/com.example.racer/")));
		// an asset image missing: the other one stands in for it
		button.HeightStr = "missing";
		assertNotNull(new GameTouchButton(activity, button, "file:///android_asset/GameConfigs/com.example.racer/").getDrawable());
		GameConfigComponent pad = new GameConfigComponent();
		pad.centerX = 0.5f;
		pad.centerY = 1.3f;
		// The expected middle is 117,208 (72+45, 153+55); no size is set in the config.
		assertEquals("90x110@72,153", margins(new GameJoystickView(activity, pad)));
	}

	@Test
	public void padReportsEachDirectionChangeOnce() {
		GamePadView pad = new GamePadView(activity);
		// 210x210 puts the centre at 105,105, so 60,104 lies left of it and 104,160 below it.
		pad.layout(0, 0, 210, 210);
		List<String> changes = new ArrayList<>();
		pad.setPadDirectionChangeListener((direction, down) -> changes.add(direction + (down ? " down" : " up")));
		touch(pad, MotionEvent.ACTION_DOWN, 60, 104);
		// A move within the same region reports nothing.
		touch(pad, MotionEvent.ACTION_MOVE, 62, 106);
		touch(pad, MotionEvent.ACTION_MOVE, 104, 160);
		touch(pad, MotionEvent.ACTION_MOVE, 80, 104);
		touch(pad, MotionEvent.ACTION_MOVE, 20, 20);
		touch(pad, MotionEvent.ACTION_MOVE, 160, 104);
		touch(pad, MotionEvent.ACTION_MOVE, 104, 40);
		touch(pad, MotionEvent.ACTION_UP, 104, 40);
		// Down stays held from 104,160 until Right is pressed, and Right down precedes Down up,
		// while leaving Left reports the release first.
		assertEquals("[Left down, Left up, Down down, Right down, Down up, Right up, Up down, Up up]", changes.toString());
		// a parent taking the gesture over releases the held direction too
		changes.clear();
		touch(pad, MotionEvent.ACTION_DOWN, 60, 104);
		touch(pad, MotionEvent.ACTION_CANCEL, 60, 104);
		assertEquals("[Left down, Left up]", changes.toString());
	}

	@Test
	public void stickMapsItsKnobToAxes() {
		JoystickView stick = new JoystickView(activity);
		// The centre is 134, so an axis is (touch - 134) / 134: x 0 gives -1, x 268 gives 1, and y
		// is negative upwards.
		stick.layout(0, 0, 268, 268);
		List<String> reports = new ArrayList<>();
		stick.setJoystickChangeListener((v, x, y) -> reports.add(x + "," + y));
		touch(stick, MotionEvent.ACTION_DOWN, 0, 134);
		touch(stick, MotionEvent.ACTION_MOVE, 268, 0);
		touch(stick, MotionEvent.ACTION_MOVE, 134, 134);
		touch(stick, MotionEvent.ACTION_UP, 200, 60);
		// The corner 268,0 gives 1,-1, so the pair is not scaled down to length 1; ACTION_UP gives
		// 0,0 wherever the finger lifts.
		assertEquals("[-1.0,0.0, 1.0,-1.0, 0.0,0.0, 0.0,0.0]", reports.toString());
		// sized again (a rotation, a relayout): the arrows keep their place in the pad
		stick.layout(0, 0, 536, 536);
		// The first child sits at the left middle and scales with the stick: at 536 it is 44 wide
		// with margins 16 and 268-22, and going back to 268 restores 22x22@8,123, so its place is
		// worked out afresh from each size.
		assertEquals("44x44@16,246", margins(stick.getChildAt(0)));
		stick.layout(0, 0, 268, 268);
		assertEquals("22x22@8,123", margins(stick.getChildAt(0)));
	}
}
