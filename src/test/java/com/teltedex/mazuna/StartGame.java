package com.teltedex.mazuna;

import android.view.KeyEvent;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the game under Robolectric and replays an input script (-Dscript=path), printing what
 * a player would see after each line. Lines: tap X Y, down X Y, up X Y, drag X0 Y0 X1 Y1 [STEPS], button ID (tap
 * the middle of the button shown with that id), key NAME (press and release), press NAME,
 * release NAME, wait FRAMES, restart (close and start the app again); NAME is a KeyEvent name
 * without KEYCODE_, e.g. BUTTON_START.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {

	@Test
	public void run() throws Exception {
		Host h = Host.start();
		h.print(System.out, "start");
		for (String line : Files.readAllLines(Paths.get(System.getProperty("script", "samples/start.txt")))) {
			String[] w = line.trim().split("\\s+");
			if (w[0].isEmpty() || w[0].startsWith("#")) continue;
			switch (w[0]) {
				case "tap": h.tap(f(w[1]), f(w[2])); break;
				case "down": h.down(f(w[1]), f(w[2])); h.frame(); break;
				case "up": h.up(f(w[1]), f(w[2])); h.frames(5); break;
				case "drag": h.drag(f(w[1]), f(w[2]), f(w[3]), f(w[4]), w.length > 5 ? Integer.parseInt(w[5]) : 10); break;
				case "button": h.tapID(Integer.parseInt(w[1])); break;
				case "key": h.key(code(w[1])); break;
				case "press": h.keyDown(code(w[1])); h.frames(5); break;
				case "release": h.keyUp(code(w[1])); h.frames(30); break;
				case "wait": h.frames(Integer.parseInt(w[1])); break;
				case "restart": h = h.restart(); break;
				default: throw new IllegalArgumentException("unknown line: " + line);
			}
			h.print(System.out, line.trim());
		}
	}

	private static float f(String s) {
		return Float.parseFloat(s);
	}

	private static int code(String name) {
		return KeyEvent.keyCodeFromString("KEYCODE_" + name);
	}
}
