/*
 * Checks start-up, the title, the main menu, settings, the loaded tables, sound timing and the
 * save store. Start-up is seen through Host.seen, the list of states recorded, and Host.title, a
 * captured screen 176 pixels wide whose pixel (x, y) sits at y * 176 + x. The other tests drive
 * the menus with keys or call canvas methods directly through Host.sync.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.IntStream;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

/** Start, title, main menu, settings and what they rest on. */
class StartTest {
	final MainCanvas c = Host.canvas;

	@Test
	void startLoadsThenShowsTheTitleThenTheMainMenu() {
		// the sampler adds to the list under its lock
		synchronized (Host.seen) {
			// The two states after the first 2 must be 76 and then 77, in that order.
			assertEquals(List.of(2, 76, 77), Host.seen.subList(Host.seen.indexOf(2), Host.seen.indexOf(2) + 3));
		}
		// blue above the panel, the panel black, the first image of imgCom2us.dat in it
		assertEquals(0x004080, Host.title[2 * 176 + 2] & 0xffffff);
		// Column 40 is scanned over rows 60 to 99, and column 140 over rows 110 to 149, so neither
		// check rests on one exact row.
		assertTrue(IntStream.range(0, 40).anyMatch(i -> (Host.title[(60 + i) * 176 + 40] & 0xffffff) == 0));
		assertTrue(IntStream.range(0, 40).anyMatch(i -> (Host.title[(110 + i) * 176 + 140] & 0xffffff) == 0xe0e0e0));
	}

	@Test
	void titleConfirmGoesToTheMenuAndBackToTheInfoScreen() {
		// nextState and gameVars[31] are set directly, so each check starts on the title without
		// waiting for start-up.
		Host.sync(() -> { c.nextState = 76; c.gameVars[31] = 0; });
		Host.keys(-5);
		assertEquals(77, c.nextState);
		Host.sync(() -> { c.nextState = 76; c.gameVars[31] = 0; });
		Host.keys(-7);
		assertEquals(79, c.nextState);
		Host.keys(-7);
		assertEquals(77, c.nextState);
	}

	@Test
	void mainMenuOpensEachEntry() {
		Host.menu();
		Host.keys(-1, -1);
		// Two presses of -1 bring gameVars[14] to 3.
		assertEquals(3, c.gameVars[14]);
		Host.keys(-5);
		assertEquals(78, c.nextState);
		Host.keys(-5, -7, -1, -5);
		assertEquals(62, c.nextState);
		Host.keys(-7, -1, -5);
		assertEquals(61, c.nextState);
	}

	@Test
	void settingsToggleSoundChangeTheLayoutAndEraseTheStore() throws Exception {
		Host.menu();
		// Sound is switched on before settings open, so the first confirm can be seen turning it
		// off.
		Host.sync(() -> { c.gameVars[88] = 1; c.saveGame(); c.enterSettings(); });
		Host.keys(-5);
		assertEquals(0, c.gameVars[88]);
		Host.sync(() -> c.playSound(2));
		// With sound off, playSound leaves gameVars[106] at 0.
		assertEquals(0, c.gameVars[106]);
		int panel = c.panelX;
		Host.keys(-2, -5);
		assertNotEquals(panel, c.panelX);
		Host.keys(-2, -5);
		assertEquals(44, c.nextState);
		Host.keys(49);
		assertEquals(45, c.nextState);
		// Key 49 moves to state 45 and sets gameVars[108] to 99, the value loadState also gives
		// when no save is left.
		assertEquals(99, c.gameVars[108]);
		Host.keys(-5);
		assertEquals(77, c.nextState);
		Host.keys(-2, -5, -7);
		assertEquals(77, c.nextState);
		assertNotNull(RecordStore.openRecordStore("save", false).getRecord(1));
	}

	@Test
	void loadTablesScalesTestDatByOneAndAHalf() {
		assertEquals(45, c.splashWidths[0]);
		assertEquals(15, c.tileWidths[125]);
		assertEquals(-6, c.objectOffsets[0][0]);
		assertEquals(21, GameCanvas.doctorHeights[26]);
		assertEquals(-4, c.itemOffsets[0][0]);
		// 12 * 21 is 252 pixels.
		assertEquals(12 * 21, c.doctorPixels[0].length);
	}

	@Test
	void soundsArmTheEventTimerOnceAndLoopsAgain() {
		Host.menu();
		Host.sync(() -> { c.gameVars[88] = 1; c.playSound(2); });
		// playSound(2) with sound on sets eventInterval to 200.
		assertEquals(200, c.eventInterval);
		Host.until(() -> c.gameVars[106] == 0);
		Host.sync(() -> c.playSound(3));
		// eventStartTime is read only after needEventStart has cleared.
		Host.until(() -> !MainCanvas.needEventStart);
		long first = c.eventStartTime;
		// eventStartTime moves on by 2000 or more while gameVars[106] stays 3, so the timer
		// restarts for the same sound.
		Host.until(() -> c.eventStartTime >= first + 2000);
		assertEquals(3, c.gameVars[106]);
		Host.sync(c::stopMusic);
		// stopMusic leaves gameVars[105] at 0.
		assertEquals(0, c.gameVars[105]);
	}

	@Test
	void aSavedGameIsReadBack() {
		Host.menu();
		// A second initNewGame runs between saveGame and loadState, so the values below are
		// checked after the load.
		Host.sync(() -> { c.initNewGame(); c.gameVars[91] = 2; c.flagArray[72] = 1; c.supplies[0] = 7; c.health[0] = 55; c.saveGame(); c.initNewGame(); c.loadState(); });
		assertEquals(1, c.flagArray[72]);
		assertEquals(7, c.supplies[0]);
		assertEquals(55, c.health[0]);
		assertEquals(2, c.gameVars[91]);
		// gameVars[108] is 0 when a save was found.
		assertEquals(0, c.gameVars[108]);
		Host.sync(c::eraseSaves);
		Host.sync(c::loadState);
		// With the saves erased, loadState sets gameVars[108] to 99.
		assertEquals(99, c.gameVars[108]);
	}
}
