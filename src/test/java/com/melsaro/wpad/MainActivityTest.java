/*
 * Exercises MainActivity under Robolectric, one test per feature, with a python3 process running
 * stubs/wiimote.py as the controllers. Commands go to that process's stdin through tell(), and its
 * stdout lines collect in the heard queue, which hear() and heardInOrder() consume. The drawn log
 * is read through Start.drawn and consumed by see(), whose seen index only moves forward. Tests
 * call wiimotes(n) before connect(n), and connect before target or any LED or rumble click that
 * should reach a controller.
 */
package com.melsaro.wpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Looper;
import android.widget.Button;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * One test a job of the app, through MainActivity with the stand-in adapter and controllers.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Log colours of slots one to four, in order; connect() expects the i-th connection to be
	 * logged in COLORS[i].
	 */
	private static final String[] COLORS = {"cyan", "green", "yellow", "orange"};
	private MainActivity a;
	private Process wiimotes;
	private OutputStream tell;
	/**
	 * Every line the controller process prints, queued by the reader thread from wiimotes();
	 * hear(), heardInOrder() and connect() remove lines as they look at them, so no line is
	 * matched twice.
	 */
	private LinkedBlockingQueue<String> heard = new LinkedBlockingQueue<String>();
	/**
	 * Log index where see() starts looking; it only grows, so a line already matched is never
	 * matched again and the first eight drawn lines are never searched.
	 */
	private int seen = 8;

	@Before
	public void start() {
		a = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@After
	public void stop() throws Exception {
		// The process is only closed and waited on when the test started one; closing its stdin
		// ends the input it reads before waitFor() blocks on its exit.
		DeviceManager.shutdown();
		if (wiimotes != null) {
			tell.close();
			wiimotes.waitFor();
		}
	}

	private void wiimotes(int n) throws Exception {
		// The arguments are the BT_STANDIN environment value and the controller count; stdout is
		// read on its own thread so the pipe keeps draining while the test waits with timeouts.
		wiimotes = new ProcessBuilder("python3", "stubs/wiimote.py", System.getenv("BT_STANDIN"), "" + n).start();
		tell = wiimotes.getOutputStream();
		new Thread(() -> new BufferedReader(new InputStreamReader(wiimotes.getInputStream())).lines()
				.forEach(heard::add)).start();
		// Blocks until the process reports all n controllers waiting, so the test does not go on
		// before the process is ready.
		hear(n + " waiting");
	}

	private void tell(String line) throws Exception {
		// Each command is one newline-terminated line, flushed at once instead of staying in the
		// stream's buffer.
		tell.write((line + "\n").getBytes());
		tell.flush();
	}

	/** Waits for the stand-ins to print line, passing over the lines before it. */
	private void hear(String line) throws Exception {
		// Each poll waits up to 10 seconds; a null from a timeout fails the assertion, while any
		// other non-matching line is dropped.
		for (String l; !line.equals(l = heard.poll(10, TimeUnit.SECONDS));) {
			assertNotNull("not heard: " + line, l);
		}
	}

	/** The stand-ins print these lines next, in this order. */
	private void heardInOrder(String... lines) throws Exception {
		for (String l : lines) {
			// Unlike hear(), nothing may come between: the next line must match exactly, and a
			// timeout yields null, which fails.
			assertEquals(l, heard.poll(10, TimeUnit.SECONDS));
		}
	}

	/** Waits for the log to show line after the last line seen. */
	private void see(String line) throws Exception {
		for (int i = 0; i < 200; i++) {
			// Runs work queued on the main thread so the view shows the latest log before it is
			// read.
			shadowOf(Looper.getMainLooper()).idle();
			List<String> log = Start.drawn(a);
			int at = log.subList(seen, log.size()).indexOf(line);
			if (at >= 0) {
				// seen moves past the match, e.g. seen 8 and a match at sublist index 2 (log index
				// 10) makes seen 11.
				seen += at + 1;
				return;
			}
			// 200 tries of 50 ms give about ten seconds before failing.
			Thread.sleep(50);
		}
		fail("not logged: " + line);
	}

	private void click(int id) {
		a.findViewById(id).performClick();
	}

	private void connect(int n) throws Exception {
		click(R.id.Connect);
		List<String> leds = new ArrayList<String>();
		for (int i = 0; i < n; i++) {
			// Slots fill in order, and each connected controller should then print its slot's LED
			// line, e.g. "2 leds 2" for the second.
			see("[" + COLORS[i] + "] Successfully connected to controller.");
			leds.add((i + 1) + " leds " + (i + 1));
		}
		see("[white] Stopped searching for devices.");
		// LED lines can arrive in any order, so each heard line is struck from the list; unrelated
		// lines remove nothing, and a timeout fails.
		while (!leds.isEmpty()) {
			String l = heard.poll(10, TimeUnit.SECONDS);
			assertNotNull("not heard: " + leds, l);
			leds.remove(l);
		}
	}

	private void target(int slot) {
		click(R.id.Target);
		// Item indexes are zero-based, so item 0 targets controller 1.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(slot);
	}

	@Test
	public void startShowsIntroButtonsAndFirstRunDialogOnce() throws Exception {
		assertEquals("[white] Wii Controller Demo v3.0", Start.drawn(a).get(0));
		assertEquals("[white] 3. Press [connect]", Start.drawn(a).get(6));
		for (String b : "LED1 LED2 LED3 LED4 Rumble Target Connect Exit Donate".split(" ")) {
			assertEquals(b, ((Button) a.findViewById(R.id.class.getField(b).getInt(null))).getText());
		}
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Important!", shadowOf(d).getTitle());
		// Dismissing with the negative button must close the dialog without starting any activity.
		d.getButton(Dialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(d.isShowing());
		assertNull(shadowOf(a).getNextStartedActivity());

		// Clearing the preferences makes the next activity show the first-run dialog again; its
		// positive button opens a market search.
		a.getSharedPreferences("preferences", 0).edit().clear().commit();
		a = Robolectric.buildActivity(MainActivity.class).setup().get();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("market://search?q=pub:\"Alex Moreno\"", shadowOf(a).getNextStartedActivity().getDataString());

		// After that positive click a fresh activity shows no dialog; reset clears earlier dialogs
		// so getLatestDialog reports only new ones.
		ShadowDialog.reset();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void connectFillsTheLowestFreeSlotsAndIgnoresAFifth() throws Exception {
		wiimotes(5);
		// This first click starts a scan; the click inside connect(4) arrives while it runs and
		// must be refused.
		click(R.id.Connect);
		connect(4); // clicks Connect again while the scan runs
		List<String> log = Start.drawn(a);
		assertTrue(log.contains("[red bold] Error: Scanning already in progress!"));
		// The warning about the fifth device is logged just before the final "Stopped searching"
		// line.
		assertEquals("[red bold] Ignoring extra devices! (Max is 4)", log.get(log.size() - 2));
	}

	@Test
	public void disconnectFreesTheSlotForTheNextScan() throws Exception {
		wiimotes(2);
		connect(2);
		target(0);
		// Controller 1 goes away and the process waits for it again; the next scan puts it back in
		// the freed first slot, logged in cyan and given LED 1, while controller 2 keeps its slot.
		tell("1 off");
		see("[cyan] Device disconnected.");
		hear("1 waiting");
		click(R.id.LED1);
		click(R.id.Connect);
		see("[white] Stopped searching for devices.");
		List<String> log = Start.drawn(a);
		assertEquals(Arrays.asList("[white] Searching for devices...", "[cyan] Successfully connected to controller.",
				"[white] Stopped searching for devices."), log.subList(log.size() - 3, log.size()));
		hear("1 leds 1");
	}

	@Test
	public void buttonsAndNunchuckAreLogged() throws Exception {
		wiimotes(2);
		connect(2);
		for (String b : "a b home plus minus one two up down left right".split(" ")) {
			tell("2 press " + b);
			see("[green] Button " + b + " pressed");
			tell("2 release " + b);
			see("[green] Button " + b + " released");
		}
		// The c and z buttons and the stick are only checked once the nunchuck is plugged in.
		tell("2 plug nunchuck");
		see("[green] Nunchuck extension connected");
		tell("2 press c");
		see("[green] Button c pressed");
		tell("2 press z");
		see("[green] Button z pressed");
		tell("2 stick 30 200");
		see("[green] Nunchuck joystick x: 30 y: 200");
	}

	@Test
	public void extensionsAreLoggedWhenPluggedAndPulledOut() throws Exception {
		wiimotes(1);
		connect(1);
		String[][] kinds = {{"nunchuck", "Nunchuck"}, {"classic", "Classic controller"}, {"guitar", "Guitar"},
				{"drums", "Drums"}};
		// Each extension is pulled out before the next is plugged, so every plug starts from a
		// bare controller.
		for (String[] e : kinds) {
			tell("1 plug " + e[0]);
			see("[cyan] " + e[1] + " extension connected");
			tell("1 unplug");
			see("[cyan] Extension disconnected.");
		}
	}

	@Test
	public void targetRefusesAnEmptySlot() throws Exception {
		wiimotes(1);
		connect(1);
		click(R.id.Target);
		assertEquals("Select a controller...", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
		// Item 1 is the second slot, empty with one controller, so a toast refuses it.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		assertEquals("Error! This device isn't connected!", ShadowToast.getTextOfLatestToast());
		// With no controller targeted yet, LED3 changes nothing: after targeting slot 0, LED2
		// leaves controller 1 with exactly LEDs 1 and 2.
		click(R.id.LED3);
		target(0);
		click(R.id.LED2);
		hear("1 leds 1 2");
	}

	@Test
	public void ledButtonsToggleTheTargetsLeds() throws Exception {
		wiimotes(2);
		connect(2);
		target(1);
		click(R.id.LED2);
		click(R.id.LED4);
		click(R.id.LED1);
		// Controller 2 starts with LED 2 lit, so LED2 clears it to an empty list, then LED4 and
		// LED1 add to it.
		heardInOrder("2 leds", "2 leds 4", "2 leds 1 4");
	}

	@Test
	public void rumbleTogglesAndKeepsTheLeds() throws Exception {
		wiimotes(1);
		connect(1);
		target(0);
		click(R.id.Rumble);
		click(R.id.LED3);
		click(R.id.Rumble);
		// The LED change between the rumble toggles keeps LED 1 and adds 3, so rumble leaves the
		// LEDs as they were.
		heardInOrder("1 rumble on", "1 leds 1 3", "1 rumble off");
	}

	@Test
	public void donateOpensTheMarketPage() {
		click(R.id.Donate);
		assertEquals("market://details?id=com.melsaro.wpad2", shadowOf(a).getNextStartedActivity().getDataString());
	}

	@Test
	public void exitLetsTheControllersGoAndFinishes() throws Exception {
		wiimotes(1);
		connect(1);
		click(R.id.Exit);
		see("[white] Shutting down...");
		// The process must report controller 1 released, not just the log show the shutdown.
		hear("1 disconnected");
		assertTrue(a.isFinishing());
	}

	@Test
	public void logKeepsTheNewest512LinesAndDrawsErrorsRedBold() {
		for (int i = 0; i < 600; i++) {
			a.push("line " + i, Color.GREEN);
		}
		a.push("failed", -7);
		shadowOf(Looper.getMainLooper()).idle();
		List<String> log = Start.drawn(a);
		assertEquals(512, log.size());
		assertEquals("[green] line 89", log.get(0));
		assertEquals("[red bold] failed", log.get(511));
	}
}
