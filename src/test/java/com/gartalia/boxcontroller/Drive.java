/*
 * Plays the system's part for the tests. launch() hands the manifest's launcher to start(), and
 * every later pump(), skip(), until(), click(), touch() or pick() runs through step(). step()
 * turns the main looper 20 ms, starts the activities the app asked for and tears down finished
 * ones. The shared stack list is the back stack with the top last, and top(), windows(), find()
 * and screen() read only activities started through this class. Intents without a component are
 * held for pick() to answer. The static helpers post to the box over HTTP and read its log from
 * the file named by the box.log property.
 */
package com.gartalia.boxcontroller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test helper: plays Android's part around the app under Robolectric. It starts the launcher
 * named by the manifest, starts each activity the app asks for, closes finished ones, turns the
 * main looper while real time passes, and finds, touches and prints what the screen shows.
 */
public class Drive {

	/**
	 * The application Robolectric built for this test; its shadow records every activity the app
	 * starts, and step() drains that record.
	 */
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Controllers in start order, top last; start() appends, and step() removes finished ones,
	 * resuming the one below only when the removed one was on top.
	 */
	final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/** An ACTION_GET_CONTENT (picker) request: the caller answers it. */
	Intent pickerRequest;
	/**
	 * The activity on top when the picker request came; pick() delivers the result to this
	 * instance, not to whatever is on top later.
	 */
	Activity pickerCaller;

	/** Starts the launcher activity the manifest names, as Android would. */
	public Activity launch() throws Exception {
		// Resolved through the package manager, so the test follows whichever activity the
		// manifest marks as launcher.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		start(launch);
		// Gives the launcher half a second of real time to run its first posts before callers
		// inspect it.
		pump(500);
		return top();
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent) throws Exception {
		// An intent without a component, such as a content picker, is not started but kept for
		// pick(); a second one overwrites the first.
		if (intent.getComponent() == null) {
			pickerRequest = intent;
			pickerCaller = top();
			return;
		}
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// The old top is paused before the new activity is created and stopped only after the new
		// one is set up, the order of a real transition.
		if (!stack.isEmpty())
			stack.get(stack.size() - 1).pause();
		// Set before building so the new activity is created in the orientation its manifest entry
		// asks for.
		orient(cls);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
		if (!stack.isEmpty())
			stack.get(stack.size() - 1).stop();
		stack.add(controller);
	}

	/** Turns the screen as the manifest asks for the activity. */
	private void orient(Class<?> cls) throws Exception {
		// Any value other than landscape, including unspecified or sensor, falls back to the
		// portrait qualifier.
		int orientation = app.getPackageManager().getActivityInfo(new android.content.ComponentName(app, cls), 0).screenOrientation;
		RuntimeEnvironment.setQualifiers(orientation == android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? "+land" : "+port");
	}

	public Activity top() {
		// Null once every activity has finished, for example after the launcher exits.
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Turns the main looper for ms of real time, starting and closing activities on the way. */
	public void pump(long ms) throws Exception {
		// Wall-clock time, because the app's threads and the box run in real time; pump(100) gives
		// about five 20 ms steps, and do-while runs at least one even for 0.
		long end = System.currentTimeMillis() + ms;
		do {
			step();
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		// One more step after the deadline handles work posted during the last sleep.
		step();
	}

	/** Lets ms pass on the main looper's clock at once (delayed posts run), then pumps a little. */
	public void skip(long ms) throws Exception {
		// Advancing the looper clock runs every post due within ms at once, so skip(5000) fires a
		// 3 s timer without waiting for it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		pump(100);
	}

	/** Pumps until cond holds; false after timeoutMs. */
	public boolean until(BooleanSupplier cond, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			step();
			if (cond.getAsBoolean())
				return true;
			Thread.sleep(20);
		}
		// Checked once more after the deadline, so a condition that turned true during the final
		// sleep still counts.
		return cond.getAsBoolean();
	}

	private void step() throws Exception {
		// Each step moves the looper clock 20 ms, matching the callers' 20 ms sleeps, so looper
		// time roughly keeps pace with real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		Intent next;
		// Drained in a loop because setting up one activity can start another, which then shows up
		// on the next call.
		while ((next = shadowOf(app).getNextStartedActivity()) != null) {
			start(next);
		}
		// Walking down from the top keeps index removal from skipping the entries still to be
		// checked.
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = stack.get(i);
			// The isDestroyed test keeps an activity that already went through destroy from being
			// torn down twice.
			if (c.get().isFinishing() && !c.get().isDestroyed()) {
				// Taken before the removal, which changes what the last index is.
				boolean wasTop = i == stack.size() - 1;
				stack.remove(i);
				if (wasTop)
					c.pause();
				c.stop().destroy();
				if (wasTop && !stack.isEmpty()) {
					// The uncovered activity gets its own manifest orientation back before it is
					// started and resumed.
					orient(top().getClass());
					stack.get(stack.size() - 1).start().resume();
				}
			}
		}
	}

	/** Answers the pending picker request with the given file. */
	public void pick(File file) throws Exception {
		// The file becomes a file URI in the result data, and receiveResult pairs it with the
		// stored request so the caller's result handler gets RESULT_OK.
		Intent data = new Intent().setData(android.net.Uri.fromFile(file));
		shadowOf(pickerCaller).receiveResult(pickerRequest, Activity.RESULT_OK, data);
		// Cleared so a later wait on pickerRequest sees only a new request.
		pickerRequest = null;
		pump(100);
	}

	/** The windows on screen, front first: showing dialogs, then the top activity. */
	List<View> windows() {
		List<View> roots = new ArrayList<>();
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// Walked backwards so the dialog shown last comes first; dismissed dialogs fail isShowing
		// and are left out.
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			if (dialogs.get(i).isShowing())
				roots.add(dialogs.get(i).getWindow().getDecorView());
		}
		if (top() != null)
			roots.add(top().getWindow().getDecorView());
		return roots;
	}

	public View find(String idName) {
		// home is mapped to the platform id because getIdentifier only searches the app's package;
		// an unknown name gives 0.
		int id = idName.equals("home") ? android.R.id.home
				: app.getResources().getIdentifier(idName, "id", app.getPackageName());
		return search(v -> v.getId() == id);
	}

	/** The shown view whose text is text (a row of a list counts as its row). */
	public View findText(String text) {
		// String.valueOf turns null text into a string, so equals never throws.
		return search(v -> v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText())));
	}

	/** The first shown view that matches, front window first. */
	private View search(java.util.function.Predicate<View> match) {
		for (View root : windows()) {
			View v = search(root, match);
			if (v != null)
				return v;
		}
		return null;
	}

	/** The first shown view under v that matches. */
	View search(View v, java.util.function.Predicate<View> match) {
		// A view that is not VISIBLE cuts off its whole subtree, so hidden children never match
		// even when they are VISIBLE themselves.
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (match.test(v))
			return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = search(((ViewGroup) v).getChildAt(i), match);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** Clicks a view by id name, or by its text; a list row is clicked as an item. */
	public void click(String idOrText) throws Exception {
		// The id name is tried first, so a text that is also an id name resolves to the view with
		// that id.
		View v = find(idOrText);
		if (v == null)
			v = findText(idOrText);
		if (v == null)
			throw new AssertionError("nothing shown as " + idOrText + "\n" + screen());
		View row = v;
		// Climbs to the ancestor sitting directly in an AdapterView, that is the list row, or to
		// the root when there is none.
		while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView))
			row = (View) row.getParent();
		// A non-clickable view inside a row goes through performItemClick, so the list's item
		// listener fires as for a real tap on the row.
		if (row.getParent() instanceof AdapterView && !v.isClickable()) {
			AdapterView<?> list = (AdapterView<?>) row.getParent();
			int position = list.getPositionForView(row);
			list.performItemClick(row, position, list.getItemIdAtPosition(position));
		} else {
			// Otherwise the click goes to the nearest clickable ancestor, or to the root when none
			// is clickable.
			while (!v.isClickable() && v.getParent() instanceof View)
				v = (View) v.getParent();
			v.performClick();
		}
		pump(100);
	}

	/** A touch gesture on a view: points are {x, y} in the view, about 20 ms apart. */
	public void touch(View v, float[]... points) throws Exception {
		// One down time shared by the gesture; with three points the events are DOWN at +0, MOVE
		// at +20 and UP at +40 ms.
		long down = SystemClock.uptimeMillis();
		for (int i = 0; i < points.length; i++) {
			// A single point sends only DOWN, so a tap needs the same point passed twice.
			int action = i == 0 ? MotionEvent.ACTION_DOWN
					: i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent e = MotionEvent.obtain(down, down + 20L * i, action, points[i][0], points[i][1], 0);
			v.dispatchTouchEvent(e);
			e.recycle();
			// A short pump between events lets posts caused by each event run before the next one.
			pump(15);
		}
	}

	/** What the screen shows, as text: each window's shown texts, then the latest toast. */
	public String screen() {
		StringBuilder sb = new StringBuilder();
		for (View root : windows()) {
			// Only the top activity's decor gets its class and title as a heading; every other
			// root is labelled as a dialog.
			sb.append(root == (top() == null ? null : top().getWindow().getDecorView())
					? "[" + top().getClass().getSimpleName() + "] " + title() + "\n" : "[dialog]\n");
			texts(root, sb, "  ");
		}
		// The latest toast stays recorded after it would have hidden, so the text can be from an
		// earlier action.
		if (ShadowToast.getTextOfLatestToast() != null)
			sb.append("[toast] ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		return sb.toString();
	}

	/** The top activity's action bar title, or its own title without one. */
	public String title() {
		return String.valueOf(top().getActionBar() != null ? top().getActionBar().getTitle() : top().getTitle());
	}

	/** Starts the update-server stand-in, answering version for the app's client id. */
	public static Process updateServer(int port, String version) throws Exception {
		// Error output is merged into standard output so one stream carries both.
		Process p = new ProcessBuilder("python3", "stubs/update_server.py", "--port", String.valueOf(port), "37=" + version)
				.redirectErrorStream(true).start();
		// Polls the port up to 50 times at 100 ms, about 5 s, and goes on even if it never
		// accepts.
		for (int i = 0; i < 50; i++) {
			try (java.net.Socket socket = new java.net.Socket("127.0.0.1", port)) {
				break;
			} catch (java.io.IOException e) {
				Thread.sleep(100);
			}
		}
		// Publishes the server's base URL under the update.server system property.
		System.setProperty("update.server", "http://127.0.0.1:" + port + "/");
		return p;
	}

	/** A control request to the box stand-in (reset, launcher, push); returns its HTTP status. */
	public static int box(String path, String json) throws Exception {
		// The host comes from the box.search.address property; the path picks the control action.
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://"
				+ System.getProperty("box.search.address") + ":36663/_standin/" + path).openConnection();
		// Enabling output makes the connection a POST carrying the JSON body.
		c.setDoOutput(true);
		try (java.io.OutputStream out = c.getOutputStream()) {
			out.write(json.getBytes("UTF-8"));
		}
		// Reading the status sends the request and waits for the answer; the status is returned
		// unchecked.
		return c.getResponseCode();
	}

	/**
	 * Resets the box stand-in (with overrides as JSON), launches the app, taps the box and waits
	 * for its control screen to finish loading the box's state.
	 */
	public ControlActivity connect(String overrides) throws Exception {
		// Resetting first makes each test start from the box's defaults plus the given overrides.
		box("reset", overrides);
		launch();
		if (!until(() -> findText("LivingRoomBox") != null, 5000))
			throw new AssertionError("box not found\n" + screen());
		click("LivingRoomBox");
		// Waits for hasInit as well as the activity type, so callers get a screen that has the
		// box's state.
		if (!until(() -> top() instanceof ControlActivity && ((ControlActivity) top()).hasInit(), 8000))
			throw new AssertionError("not connected\n" + screen());
		// A little more time for work posted right after initialisation.
		pump(300);
		return (ControlActivity) top();
	}

	/** Lines of the box stand-in's output that came after mark (a boxLog() length). */
	public static String boxSince(int mark) {
		// mark is a length taken from boxLog() before an action, so the substring holds only what
		// the box wrote after it.
		return boxLog().substring(mark);
	}

	/** The box stand-in's output so far. */
	public static String boxLog() {
		try {
			// Reads the whole file on every call, so each check sees everything written so far.
			return new String(java.nio.file.Files.readAllBytes(new File(System.getProperty("box.log")).toPath()), "UTF-8");
		} catch (java.io.IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}

	/** How often the box stand-in's output holds text so far. */
	public static int boxCount(String text) {
		// Limit -1 keeps trailing empty pieces, so a match at the end counts: "a,b," split on ","
		// gives three pieces, hence 2.
		return boxLog().split(java.util.regex.Pattern.quote(text), -1).length - 1;
	}

	/**
	 * Appends every shown non-empty text in tree order with the same indent, hiding subtrees by
	 * the same visibility rule as search.
	 */
	private void texts(View v, StringBuilder sb, String indent) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(indent).append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), sb, indent);
		}
	}

	/** Saves the top activity, with its dialogs over it, as target/NAME.png (needs NATIVE graphics). */
	public File shot(String name) throws Exception {
		View decor = top().getWindow().getDecorView();
		// At least 1 pixel each way, because a bitmap cannot be made with a zero size when the
		// decor was never laid out.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		decor.draw(canvas);
		List<View> roots = windows();
		// windows() lists dialogs front first with the activity last, so counting down from size-2
		// paints the backmost dialog first and the front one over it.
		for (int i = roots.size() - 2; i >= 0; i--) {
			View d = roots.get(i);
			canvas.save();
			// Each dialog is centred on the activity's decor.
			canvas.translate((decor.getWidth() - d.getWidth()) / 2f, (decor.getHeight() - d.getHeight()) / 2f);
			d.draw(canvas);
			canvas.restore();
		}
		// The target directory has to exist already or the stream fails to open.
		File file = new File("target", name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
