/*
 * Drives scripted scenes through the shared Host. Each test puts the player on a cell with
 * Host.room, presses keys, and checks nextState and the counters in gameVars as the game's own
 * thread moves them. Screens with a wait ignore confirm until gameVars[30] runs out, so tests wait
 * on that counter before pressing again.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The intro, the round start, the blood scene, the roll and ending, and the timed screens. */
class EndingTest {
	final MainCanvas c = Host.canvas;

	// the monologue object at (col, row) of floor 1 room 4, read to its end
	void monologue(int col, int row) {
		// Host.room returns only after play has registered the cell, so the confirm below reaches
		// the object standing there.
		Host.room(1, 4, col, row);
		Host.keys(-5);
		Host.state(26);
		Host.confirmThrough(26);
	}

	@Test
	void monologueSixEndsInTheIntroWhichTakesConfirmAfterItsWait() {
		monologue(7, 1);
		assertEquals(75, c.nextState);
		Host.keys(-5);
		// A confirm pressed before the wait counter reaches zero leaves the state unchanged.
		assertEquals(75, c.nextState);
		Host.until(() -> c.gameVars[30] == 0);
		Host.keys(-5);
		assertEquals(4, c.nextState);
	}

	@Test
	void monologue97StartsARoundThatGoesOnByItself() {
		monologue(4, 2);
		assertEquals(58, c.nextState);
		Host.state(4);
	}

	@Test
	void monologue32BleedsFor15TicksAndWithItem64BringsAVisitor() {
		monologue(6, 2);
		assertEquals(19, c.nextState);
		Host.state(4);
		assertEquals(15, c.gameVars[71]);
		// Same object a second time, now with flag 64 set, which leads to actor 1 being placed as
		// type 137 at x 82.
		Host.room(1, 4, 6, 2);
		Host.sync(() -> c.flagArray[64] = 1);
		Host.keys(-5);
		Host.state(26);
		Host.confirmThrough(26);
		Host.state(4);
		assertEquals(137, c.actorTypes[1]);
		assertEquals(82, c.actorX[1]);
	}

	@Test
	void theRollCountsDownToTheEndingWhichReturnsToTheMainMenu() {
		Host.room(3, 2, 3, 7);
		Host.keys(-5);
		assertEquals(46, c.nextState);
		for (int i = 0; i < 9 + 20; i++) {
			Host.keys(-5);
		}
		assertEquals(59, c.nextState);
		// digitBuffer[5] starts at 5 and then follows clockValues[8] as it counts down; both are
		// read under the canvas lock, so they come from the same tick.
		assertEquals(5, GameCanvas.digitBuffer[5]);
		Host.until(() -> c.clockValues[8] < 5);
		Host.sync(() -> assertEquals(c.clockValues[8], GameCanvas.digitBuffer[5]));
		Host.state(57);
		assertEquals(30, c.sleepTime);
		Host.keys(-5);
		assertEquals(57, c.nextState);
		Host.until(() -> c.gameVars[30] == 0);
		Host.keys(-5);
		assertEquals(77, c.nextState);
	}

	@Test
	void toBeContinuedAndTheClockScreenReturnToTheMainMenu() {
		Host.room(3, 2, 4, 7);
		Host.keys(-5);
		assertEquals(60, c.nextState);
		// This screen takes its key once its counter is at -1 rather than 0.
		Host.until(() -> c.gameVars[30] == -1);
		Host.keys(-2);
		assertEquals(77, c.nextState);
		Host.room(3, 2, 5, 7);
		Host.sync(() -> { c.clockValues[1] = 12; });
		Host.keys(-5);
		assertEquals(73, c.nextState);
		// State 73 is checked in the sampler's log of seen states, not only in nextState.
		Host.until(() -> Host.seen.contains(73));
		Host.keys(-2);
		assertEquals(77, c.nextState);
		assertTrue(Host.seen.contains(73));
	}
}
