/*
 * Checks the in-game menu from a room on floor 1. openMenu sets flag 22 and presses 48, which must
 * give state 47; the first test shows that 48 does nothing while that flag is unset. Tests then
 * set the cursor in gameVars[0] and owned flags under the lock, press keys, and assert the
 * resulting state, list window, item or health values.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The in-game menu, its lists and texts, the map, and the help list of the main menu. */
class MenuTest {
	final MainCanvas c = Host.canvas;

	void openMenu() {
		Host.room(1, 2, 2, 4);
		Host.sync(() -> c.flagArray[22] = 1);
		Host.keys(48);
		assertEquals(47, c.nextState);
	}

	@Test
	void zeroOpensTheMenuOnceItsDeviceIsOwned() {
		Host.room(1, 2, 2, 4);
		Host.keys(48);
		assertEquals(4, c.nextState);
		openMenu();
		Host.keys(-1);
		assertEquals(4, c.gameVars[0]);
		Host.keys(-2, -7);
		assertEquals(4, c.nextState);
	}

	@Test
	void theStatusListWindowFollowsTheCursorAndShowsOwnedEntries() {
		openMenu();
		Host.sync(() -> { c.gameVars[0] = 0; c.gameVars[1] = 0; c.flagArray[23] = 1; });
		Host.keys(-5);
		assertEquals(49, c.nextState);
		// The last index shown, gameVars[7], starts at 22 + rows - 1; after rows presses of -2 it
		// becomes 22 + rows and the first becomes 23, so the window has shifted by one.
		int rows = c.gameVars[36];
		assertEquals(22 + rows - 1, c.gameVars[7]);
		for (int i = 0; i < rows; i++) {
			Host.keys(-2);
		}
		assertEquals(22 + rows, c.gameVars[7]);
		assertEquals(23, c.gameVars[6]);
		Host.keys(-5);
		assertEquals(49, c.nextState);
		Host.sync(() -> { c.gameVars[1] = 23; });
		Host.keys(-5);
		assertEquals(50, c.nextState);
		Host.keys(-7, -7);
		assertEquals(47, c.nextState);
	}

	@Test
	void aFoundFileCanBeRead() {
		openMenu();
		Host.sync(() -> { c.gameVars[0] = 2; c.flagArray[76] = 1; });
		Host.keys(-5, -2);
		assertEquals(51, c.nextState);
		assertEquals(76, c.gameVars[3]);
		Host.keys(-5);
		assertEquals(52, c.nextState);
		// gameVars[4] above 1 lets -2 move gameVars[34] to 1.
		assertTrue(c.gameVars[4] > 1);
		Host.keys(-2);
		assertEquals(1, c.gameVars[34]);
		Host.keys(-7);
		assertEquals(51, c.nextState);
	}

	@Test
	void weaponsSelectAnOwnedSlotAndAMedKitHealsUpToAFullBarAfterAWait() {
		openMenu();
		Host.sync(() -> { c.gameVars[0] = 3; c.flagArray[71] = 1; c.supplies[3] = 2; c.health[0] = 70; });
		Host.keys(-5, -2, -2, -5);
		assertEquals(2, c.gameVars[114]);
		Host.keys(-2, -2, -2, -2, -2, -5);
		// Health goes from 70 to 100 and stops there, and supplies[3] drops from 2 to 1.
		assertEquals(100, c.health[0]);
		assertEquals(1, c.supplies[3]);
		Host.sync(() -> c.health[0] = 10);
		// A second use during the wait leaves health at 10; once gameVars[30] reaches 0 the next
		// use adds 50, giving 60.
		Host.keys(-5);
		assertEquals(10, c.health[0]);
		Host.until(() -> c.gameVars[30] == 0);
		Host.keys(-5);
		assertEquals(60, c.health[0]);
	}

	@Test
	void theStateEntryLeavesToTheMainMenuOrReturns() {
		openMenu();
		Host.sync(() -> c.gameVars[0] = 4);
		Host.keys(-5);
		assertEquals(55, c.nextState);
		Host.keys(51);
		assertEquals(47, c.nextState);
		Host.keys(-5, 49);
		assertEquals(77, c.nextState);
	}

	@Test
	void theMapMarksThePlayersRoomAndShifts() {
		openMenu();
		Host.keys(-7, 35);
		assertEquals(48, c.nextState);
		assertEquals(4, c.tables[48].length);
		Host.until(() -> {
			int[] px = new int[1];
			// Samples the pixel at x 39 (0 + 10 + 24 + 5) and y areaTop + 29, and waits until it
			// turns red 0xc00000.
			c.backBuffer.getRGB(px, 0, 1, 0 + 10 + 24 + 5, c.areaTop + 24 + 5, 1, 1);
			return (px[0] & 0xffffff) == 0xc00000;
		});
		Host.keys(-3, -1);
		// After -3 and -1, gameVars[95] and gameVars[96] each read 30.
		assertEquals(30, c.gameVars[95]);
		assertEquals(30, c.gameVars[96]);
		Host.keys(-7);
		assertEquals(47, c.nextState);
	}

	@Test
	void theHelpListShowsItsEntries() {
		Host.menu();
		Host.keys(-2, -2, -5);
		assertEquals(62, c.nextState);
		// The help cursor starts at 111; five presses of -2 take it to 115, and confirm then opens
		// state 63.
		assertEquals(111, c.gameVars[1]);
		Host.keys(-2, -2, -2, -2, -2, -5);
		assertEquals(115, c.gameVars[1]);
		assertEquals(63, c.nextState);
		Host.keys(-7);
		assertEquals(62, c.nextState);
		Host.keys(-7);
		assertEquals(77, c.nextState);
	}
}
