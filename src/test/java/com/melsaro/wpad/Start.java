/*
 * Hosts MainActivity for interactive use: each stdin line becomes a click, and whatever newly
 * appears is printed to stdout. A reader thread feeds a queue, and the main loop alternates
 * between applying queued lines, advancing the main looper by 100 ms and reporting new log lines,
 * a newly shown dialog, a new toast, started intents and finishing. drawn() is shared with
 * MainActivityTest, which reads the log the same way.
 */
package com.melsaro.wpad;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's host for the README's start: Robolectric runs MainActivity, and this clicks what is
 * typed on stdin and prints what appears. The start script runs it with JUnit; no test does.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	/**
	 * Names the paint colours the log uses; any other colour is printed as eight hex digits, alpha
	 * first.
	 */
	private static Map<Integer, String> colors = Map.of(Color.CYAN, "cyan", Color.GREEN, "green",
			Color.YELLOW, "yellow", 0xFFFF8C00, "orange", Color.RED, "red", Color.WHITE, "white");

	/**
	 * The lines that the LogView draws, each as "[colour] text".
	 */
	public static List<String> drawn(MainActivity a) {
		List<String> lines = new ArrayList<String>();
		((LogView) a.findViewById(R.id.LogView)).onDraw(new Canvas() {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				String bold = paint.isFakeBoldText() ? " bold" : "";
				lines.add("[" + colors.getOrDefault(paint.getColor(),
						String.format("#%08X", paint.getColor())) + bold + "] " + text);
			}
		});
		return lines;
	}

	@Test
	public void run() throws Exception {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		LinkedBlockingQueue<String> typed = new LinkedBlockingQueue<String>();
		new Thread(() -> {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
				for (String l; (l = in.readLine()) != null;) {
					typed.add(l.trim());
				}
			} catch (Exception e) {
			}
			// End of input or a read error queues "Exit", so the loop then clicks Exit and returns
			// once the activity is finishing.
			typed.add("Exit");
		}).start();
		List<String> log = new ArrayList<String>();
		Dialog shown = null;
		Toast toast = null;
		while (true) {
			for (String l; (l = typed.poll()) != null;) {
				Dialog d = ShadowDialog.getLatestDialog();
				// A single digit 0 to 3 picks an item in the latest dialog, Yes and No press its
				// positive or negative button, and any other non-empty line is looked up as an
				// R.id field name such as "Connect"; an unknown name throws and ends the run.
				if (l.matches("[0-3]")) {
					shadowOf((AlertDialog) d).clickOnItem(Integer.parseInt(l));
				} else if (l.equals("Yes") || l.equals("No")) {
					((AlertDialog) d).getButton(l.equals("Yes") ? Dialog.BUTTON_POSITIVE
							: Dialog.BUTTON_NEGATIVE).performClick();
				} else if (!l.isEmpty()) {
					a.findViewById(R.id.class.getField(l).getInt(null)).performClick();
				}
			}
			// idleFor also moves the looper clock forward, so delayed main-thread work runs.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			List<String> now = drawn(a);
			int d = 0;
			// d counts old lines scrolled off the front: the smallest d where the old log from d
			// lines up with the start of the new one. E.g. 512 old lines and two pushes at the cap
			// give d = 2, so the last two new lines are printed. At d equal to the old size both
			// sides are empty, so the loop always ends.
			while (!log.subList(d, log.size()).equals(now.subList(0, Math.min(now.size(), log.size() - d)))) {
				d++;
			}
			now.subList(log.size() - d, now.size()).forEach(System.out::println);
			log = now;
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing() && dialog != shown) {
				ShadowAlertDialog s = shadowOf((AlertDialog) dialog);
				System.out.println("dialog: " + s.getTitle() + "\n" + (!TextUtils.isEmpty(s.getMessage()) ? s.getMessage()
						: "items: " + String.join(", ", s.getItems())));
			}
			// Remembering the dialog shown on the last pass prints each dialog only once while it
			// stays open.
			shown = dialog != null && dialog.isShowing() ? dialog : null;
			// Toasts are compared by identity, so a new toast with the same text is printed again.
			if (ShadowToast.getLatestToast() != toast) {
				toast = ShadowToast.getLatestToast();
				System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			}
			// Drains every intent started since the last pass.
			for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null;) {
				System.out.println("intent: " + i.getAction() + " " + i.getData());
			}
			if (a.isFinishing()) {
				System.out.println("activity finished");
				return;
			}
			Thread.sleep(100);
		}
	}
}
