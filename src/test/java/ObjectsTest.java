/*
 * Drives the one canvas in Host.canvas through room objects: each test places the player with
 * Host.room, presses keys and checks nextState along with the flagArray, gameVars, supplies and
 * containerItems entries the object changes. Keys 49 and 51 are the Canvas codes of the 1 and 3
 * number keys, and 56 is the 8 key. The negative codes are known here only by the states they lead
 * to. Host.until polls a field before the next key goes in, wherever a box has to settle first.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Items, objects, messages, monologues, the file reader, text pages and the save point. */
class ObjectsTest {
	final MainCanvas c = Host.canvas;

	@Test
	void fireTakesTheItemStoodOnAndSaysSo() {
		Host.room(1, 1, 3, 2);
		Host.keys(-5);
		assertEquals(35, c.nextState);
		assertEquals(1, c.flagArray[22]);
		Host.confirmThrough(35);
		assertEquals(4, c.nextState);
		// A second confirm on the same spot stays in state 4, so the item is given only once while
		// flagArray[22] stays set.
		Host.keys(-5);
		assertEquals(4, c.nextState);
	}

	@Test
	void timedBoxesCloseByThemselvesAndTheConfirmBoxWaits() {
		Host.room(1, 1, 2, 6);
		Host.keys(-5);
		assertEquals(20, c.nextState);
		// No key is sent after state 20, so reaching state 4 shows the box closes on its own;
		// state 33 below is checked the same way.
		Host.state(4);
		Host.room(1, 2, 8, 7);
		Host.keys(-5);
		Host.state(33);
		Host.state(4);
		Host.stand(7, 1);
		Host.keys(-5, -5);
		assertEquals(23, c.nextState);
		// The key is held back until gameVars[30] is negative; only then is a confirm expected to
		// return to state 4.
		Host.until(() -> c.gameVars[30] < 0);
		Host.keys(-5);
		assertEquals(4, c.nextState);
	}

	@Test
	void promptsAnswerYesAndNo() {
		Host.room(1, 3, 3, 1);
		// Key 51 declines and gives state 4, while key 49 accepts and gives state 29.
		Host.keys(-5, 51);
		assertEquals(4, c.nextState);
		Host.keys(-5, 49);
		assertEquals(29, c.nextState);
		Host.state(4);
		Host.stand(5, 1);
		Host.keys(-5, 49);
		assertEquals(1, c.flagArray[66]);
		assertEquals(26, c.nextState);
		Host.stand(4, 1);
		Host.keys(-5, 49);
		Host.state(4);
		// Answering yes at column 4 leaves gameVars[111] at 3 once the box has closed.
		assertEquals(3, c.gameVars[111]);
		Host.room(1, 3, 8, 1);
		Host.keys(-5, -5);
		Host.state(4);
		assertEquals(4, c.gameVars[91]);
	}

	@Test
	void aContainerGivesItsItemOnceThenIsEmpty() {
		Host.room(1, 3, 7, 1);
		Host.keys(-5);
		assertEquals(41, c.nextState);
		Host.keys(-5);
		assertEquals(35, c.nextState);
		assertEquals(1, c.supplies[3]);
		// Taking the item sets supplies[3] to 1 and records 5 in containerItems[0]; the next visit
		// then gives text 803 in state 23 instead.
		assertEquals(5, c.containerItems[0]);
		Host.confirmThrough(35);
		Host.keys(-5, -5);
		assertEquals(23, c.nextState);
		assertEquals(803, c.gameVars[44]);
	}

	@Test
	void monologuesPageTwoLinesAndRunTheirEndActions() {
		Host.room(1, 4, 5, 2);
		Host.keys(-5);
		Host.state(26);
		assertEquals(84, c.gameVars[44]);
		// Read before paging, so the last assertion can show there were more than two lines to
		// page through.
		int lines = c.gameVars[4];
		Host.until(() -> c.gameVars[30] <= 0);
		Host.keys(56);
		assertEquals(2, c.gameVars[45]);
		List<Integer> chain = new ArrayList<>();
		while (c.nextState == 26) {
			// A gameVars[44] value lasts over several pages, so only its first sighting is added
			// and the list keeps the chain in order.
			if (!chain.contains(c.gameVars[44])) {
				chain.add(c.gameVars[44]);
			}
			Host.until(() -> c.gameVars[30] <= 0);
			Host.keys(-5);
		}
		assertEquals(List.of(84, 143, 144), chain);
		assertEquals(4, c.nextState);
		assertTrue(lines > 2);
	}

	@Test
	void aMonologueWhileThePlayerWalksGivesAFileThatOpensTheReader() {
		Host.room(1, 4, 7, 2);
		Host.keys(-5);
		assertEquals(25, c.nextState);
		Host.confirmThrough(25);
		assertEquals(35, c.nextState);
		assertEquals(1, c.flagArray[75]);
		Host.confirmThrough(35);
		assertEquals(27, c.nextState);
		Host.keys(-5);
		// Confirming in the reader sets gameVars[69] to three past gameVars[35].
		assertEquals(c.gameVars[35] + 3, c.gameVars[69]);
		Host.keys(-5, -5, -1);
		assertEquals(1, c.gameVars[34]);
		Host.keys(-7);
		assertEquals(4, c.nextState);
	}

	@Test
	void textPagesRunFromFirstToLastWithTheirEnding() {
		Host.room(1, 4, 3, 1);
		Host.keys(-5);
		Host.state(26);
		Host.confirmThrough(26);
		assertEquals(43, c.nextState);
		// The pages run from 122 to 129 in gameVars[70] and then hand over to text 131 in state
		// 26.
		assertEquals(122, c.gameVars[70]);
		Host.confirmThrough(43);
		assertEquals(129, c.gameVars[70]);
		assertEquals(131, c.gameVars[44]);
		assertEquals(26, c.nextState);
	}

	@Test
	void theSavePointSavesAndAGameContinuesFromIt() {
		Host.room(1, 2, 2, 1);
		Host.keys(-5, 51);
		assertEquals(4, c.nextState);
		// Erasing the saves first means the later load can only find the save written here, and
		// that save must carry flagArray[71].
		Host.sync(() -> { c.eraseSaves(); c.flagArray[71] = 1; });
		Host.keys(-5, 49);
		assertEquals(22, c.nextState);
		Host.until(() -> c.gameVars[30] < 0);
		Host.keys(-5);
		Host.menu();
		Host.sync(c::loadState);
		Host.keys(-5);
		Host.state(4);
		assertEquals(2, c.gameVars[91]);
		assertEquals(1, c.flagArray[71]);
	}
}
