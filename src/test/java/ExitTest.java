/*
 * Sets two options, presses a key sequence ending in the exit confirm, then checks in a fresh
 * MainCanvas that loadState gives gameVars[88] as 0.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Exit ends the MIDlet, so it has a host of its own. */
class ExitTest {
	final MainCanvas c = Host.canvas;

	@Test
	void optionsLastBeyondExit() throws Exception {
		Host.menu();
		Host.sync(() -> { c.gameVars[88] = 1; c.gameVars[14] = 1; });
		Host.keys(-5, -5, -7, -2, -2, -2);
		// The final confirm runs on its own thread; the test then waits for the current MIDlet to
		// stop being a Midlet.
		new Thread(() -> c.keyPressed(-5)).start();
		Host.until(() -> !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof Midlet));
		MainCanvas again = new MainCanvas(null);
		again.loadState();
		assertEquals(0, again.gameVars[88]);
	}
}
