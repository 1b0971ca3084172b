/*
 * Starts the game once per JVM with MicroEmulator's headless runner, finds its MainCanvas, and
 * gives the tests helpers that press keys and read or set canvas fields. sync and until run their
 * code while holding the canvas's monitor, so values set or checked together stay together. A
 * daemon thread reads nextState without the lock and appends each change to seen, and it copies
 * the title screen into title. The static initialiser returns once state 77 has been logged, or
 * after 20 seconds.
 */
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game as MicroEmulator's headless runner starts it (Midlet, then its MainCanvas and thread),
 * once a test JVM; Surefire gives each test class its own. Keys go to the canvas as the host sends
 * them; checks wait for the game's own thread.
 */
final class Host {
	static final MainCanvas canvas;
	// each state the canvas was in, in order, from its start
	static final List<Integer> seen = new ArrayList<>();
	// the title's screen once it has been drawn
	static final int[] title = new int[176 * 208];

	static {
		Headless.main(new String[] { "--appclassloader", "system", "Midlet" });
		MainCanvas found = null;
		// Polls for up to 20 seconds; if no canvas appears, canvas stays null and every test fails
		// on first use.
		for (long end = System.currentTimeMillis() + 20000; found == null && System.currentTimeMillis() < end;) {
			if (MIDletBridge.getCurrentMIDlet() instanceof Midlet && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof MainCanvas) {
				found = (MainCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
			}
			Thread.yield();
		}
		canvas = found;
		// an inner class with its own references: code of Host would wait for this initialiser
		final MainCanvas watched = found;
		final List<Integer> log = seen;
		final int[] shot = title;
		Thread sampler = new Thread() {
			public void run() {
				for (;;) {
					int state = watched.nextState;
					synchronized (log) {
						// Only changes are appended, so repeated samples of one state add a single
						// entry; the list keeps growing for the life of the JVM.
						if (log.isEmpty() || log.get(log.size() - 1) != state) {
							log.add(state);
						}
						if (state == 76 && watched.gameVars[31] == 1) {
							// Copies the 176 by 208 back buffer on every pass while state 76 shows
							// with gameVars[31] at 1, so title holds the last such frame.
							watched.backBuffer.getRGB(shot, 0, 176, 0, 0, 176, 208);
						}
					}
					Thread.onSpinWait();
				}
			}
		};
		sampler.setDaemon(true);
		sampler.start();
		for (long end = System.currentTimeMillis() + 20000; !seen.contains(77) && System.currentTimeMillis() < end;) {
			Thread.yield();
		}
	}

	static void sync(Runnable r) {
		synchronized (canvas) {
			r.run();
		}
	}

	static void keys(int... codes) {
		for (int code : codes) {
			canvas.keyPressed(code);
		}
	}

	static void until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			synchronized (canvas) {
				if (condition.getAsBoolean()) {
					return;
				}
			}
			Thread.yield();
		}
		// After 15 seconds the test fails, reporting the state the canvas was left in.
		assertTrue(false, "waited in vain, state " + canvas.nextState);
	}

	static void state(int state) {
		until(() -> canvas.nextState == state);
	}

	// the main menu, as after the title
	static void menu() {
		sync(canvas::openMainMenu);
	}

	// from the main menu a new game in this room, no enemies, the player at the cell (col, row)
	static void room(int floor, int number, int col, int row) {
		sync(() -> {
			canvas.openMainMenu();
			canvas.initNewGame();
			canvas.gameVars[111] = floor;
			canvas.gameVars[91] = number;
			canvas.enterRoom();
			// Slots 1 to 7 are cleared; slot 0 is the player, whom stand then moves.
			for (int i = 1; i < 8; i++) {
				canvas.actorFlags[i] = 0;
			}
		});
		stand(col, row);
	}

	// the player put at the cell (col, row), once play has seen him there
	static void stand(int col, int row) {
		sync(() -> {
			canvas.nextState = 4;
			// Cells are 15 pixels wide: x is the cell's middle and y lies near its bottom, so (2,
			// 4) gives 37 and 74.
			canvas.actorX[0] = col * 15 + 7;
			canvas.actorY[0] = row * 15 + 14;
			canvas.actorActions[0] = 0;
			canvas.actionDelay[0] = 0;
			// Reset to -1 so the wait below ends only once the game writes the cell as row * 10 +
			// col, which is 42 for (2, 4).
			canvas.gameVars[94] = -1;
		});
		until(() -> canvas.gameVars[94] == row * 10 + col);
	}

	// confirm, each time the screen takes it, until it leaves state
	static void confirmThrough(int state) {
		// nextState is read without the lock; before each confirm the loop waits until the screen
		// has left the state or its counter is at most 0.
		while (canvas.nextState == state) {
			until(() -> canvas.nextState != state || canvas.gameVars[30] <= 0);
			keys(-5);
		}
	}
}
