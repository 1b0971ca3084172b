/*
 * Checks the puzzle objects by standing the player at each one and typing with negative key codes
 * or the Canvas digit codes 48 to 57, which are the keys 0 to 9. Each test then reads the state,
 * the counters in gameVars and gameVars[91].
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Floor selection, the PIN, the digit pad, the switches and the watch. */
class PuzzleTest {
	final MainCanvas c = Host.canvas;

	@Test
	void theFloorListEntersTheChosenFloor() {
		Host.room(1, 2, 4, 1);
		Host.keys(-5);
		assertEquals(11, c.nextState);
		assertEquals(0, c.gameVars[22]);
		Host.keys(-2, -1, -1, -1);
		assertEquals(2, c.gameVars[22]);
		// One more -2 before confirming enters the chosen floor, which gameVars[111] shows as 3.
		Host.keys(-2, -5);
		assertEquals(4, c.nextState);
		assertEquals(3, c.gameVars[111]);
		assertEquals(2, c.gameVars[91]);
	}

	@Test
	void thePinOpensWith0958AndRefusesOtherNumbers() {
		Host.room(1, 1, 8, 4);
		Host.keys(-5, -5);
		assertEquals(12, c.nextState);
		Host.keys(-5);
		assertEquals(12, c.nextState);
		Host.keys(-4, -2, -4, -1, -1, -1, -1, -1, -4, -2, -2, -5);
		Host.state(4);
		assertEquals(2, c.gameVars[91]);
		// The same keys entered at room 10, 12 end in text 70 in state 26, with gameVars[49] at
		// 93, rather than in state 4.
		Host.room(10, 12, 8, 4);
		Host.keys(-5, -5, -4, -2, -4, -1, -1, -1, -1, -1, -4, -2, -2, -5);
		assertEquals(26, c.nextState);
		assertEquals(70, c.gameVars[44]);
		assertEquals(93, c.gameVars[49]);
	}

	@Test
	void thePadOpensWhenItReads4354983AndEmptiesOnAWrongNumber() {
		Host.room(1, 2, 8, 4);
		Host.keys(-5, -5);
		assertEquals(13, c.nextState);
		Host.keys(49, 50, 51, 52, 53, 54, 48, -5);
		// Digits 1 to 6 and then 0 are typed, and gameVars[51] reads 7, one for each digit.
		assertEquals(7, c.gameVars[51]);
		Host.keys(51, 56, 57, 52, 53, 51, 52);
		// After the digits 3 8 9 4 5 3 4 the count is back to 0, and confirming then returns to
		// state 4 with gameVars[91] at 3.
		assertEquals(0, c.gameVars[51]);
		Host.keys(-5);
		Host.state(4);
		assertEquals(3, c.gameVars[91]);
	}

	@Test
	void theSwitchesReadAsABinaryNumber() {
		Host.room(1, 3, 2, 1);
		Host.sync(() -> { c.flagArray[46] = 1; c.flagArray[48] = 1; });
		Host.keys(-5, -5, -4, -5, -4, -5);
		assertEquals(0, c.gameVars[25]);
		Host.keys(-4, -5, -2);
		assertEquals(16, c.nextState);
		Host.keys(-5);
		assertEquals(26, c.nextState);
		assertEquals(9, c.gameVars[44]);
		assertEquals(49, c.gameVars[49]);
		assertEquals(0, c.gameVars[24] + c.gameVars[26]);
		Host.confirmThrough(26);
		Host.confirmThrough(35);
		Host.stand(2, 1);
		Host.keys(-5, -2, -5);
		assertEquals(35, c.gameVars[44]);
	}

	@Test
	void theWatchOpensOnceLessThanAMinuteIsLeft() {
		Host.room(1, 3, 8, 4);
		Host.keys(-5);
		assertEquals(14, c.nextState);
		// While clockValues[7] is 1, a confirm keeps state 14. At 0 the next confirm sets
		// flagArray[6] and the watch closes.
		assertEquals(1, c.clockValues[7]);
		Host.keys(-5);
		assertEquals(14, c.nextState);
		Host.sync(() -> c.clockValues[7] = 0);
		Host.keys(-5);
		assertEquals(1, c.flagArray[6]);
		Host.state(4);
		assertEquals(4, c.gameVars[91]);
		Host.room(1, 3, 8, 4);
		// On a later visit, -7 leads straight back to state 4.
		Host.keys(-5, -7);
		Host.state(4);
	}
}
