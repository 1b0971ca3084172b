/*
 * Plays through the shared canvas: a new game from the menu, walking, switching and firing
 * weapons, blows, an enemy's attack and the player's death, and the pause menu. Tests set the
 * player in a room with Host.room, send key codes and poll fields with Host.until. Slot 0 of the
 * actor arrays is the player. The enemy helper fills slot 1 directly under Host.sync.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** New game, walking, weapons, enemies and the pause menu. */
class PlayTest {
	final MainCanvas c = Host.canvas;

	// an enemy of type 127 at (x, y), standing (61) or walking at the player (1)
	void enemy(int x, int y, int type) {
		// Sets bit 0 of actorFlags, 30 health and no action delay. The blow test later waits for
		// that bit to clear when the enemy dies.
		Host.sync(() -> { c.actorFlags[1] = 1; c.actorX[1] = x; c.actorY[1] = y; c.health[1] = 30; c.actorActions[1] = type; c.actionDelay[1] = 0; });
	}

	@Test
	void newGameOpensWithThePrologueThenPlays() {
		Host.menu();
		Host.sync(c::eraseSaves);
		Host.keys(-5);
		assertEquals(42, c.nextState);
		while (c.nextState == 42) {
			Host.keys(-5);
		}
		Host.state(4);
		assertTrue(Host.seen.contains(6));
		assertEquals(0, c.gameVars[9]);
		assertEquals(100, c.health[0]);
		int[] hud = new int[1];
		Host.sync(() -> c.backBuffer.getRGB(hud, 0, 1, 5, 5, 1, 1));
		// getRGB reads only the pixel at (5, 5) of the back buffer, and the mask drops its alpha
		// byte before the comparison with green 0x00c000.
		assertEquals(0x00c000, hud[0] & 0xffffff);
	}

	@Test
	void arrowsWalkRunStopAtWallsAndDoorsLeadOn() {
		Host.room(1, 2, 3, 4);
		Host.keys(-4);
		assertEquals(4, c.actorActions[0]);
		Host.keys(-4);
		assertEquals(5, c.actorActions[0]);
		Host.until(() -> c.actorActions[0] == 0);
		// 3 * 15 + 7 is 52, so the run has carried the player past its starting column 3.
		assertTrue(c.actorX[0] > 3 * 15 + 7);
		Host.keys(-4, -4, -4, -4, -4, -4);
		Host.until(() -> c.actorActions[0] == 0);
		// Six more presses still leave the player short of x 135, where the run stops.
		assertTrue(c.actorX[0] < 135);
		Host.stand(2, 4);
		Host.keys(-3);
		Host.state(7);
		Host.state(4);
		assertTrue(Host.seen.contains(8) && Host.seen.contains(9));
		assertEquals(1, c.gameVars[91]);
	}

	@Test
	void starStepsThroughOwnedWeaponsAndFirearmsSpendAndReload() {
		Host.room(1, 1, 2, 4);
		Host.sync(() -> { c.flagArray[69] = 1; c.flagArray[72] = 1; c.supplies[0] = 20; });
		// Key 42 is the Canvas star key.
		Host.keys(42);
		assertEquals(0, c.gameVars[114]);
		Host.keys(42);
		assertEquals(3, c.gameVars[114]);
		// The second press picks weapon 3 and loads it: 12 rounds go into gameVars[102], and
		// supplies[0] drops from 20 to 8.
		assertEquals(12, c.gameVars[102]);
		assertEquals(8, c.supplies[0]);
		enemy(80, 74, 61);
		Host.keys(-5);
		Host.until(() -> c.actorActions[0] == 6 && c.actionDelay[0] == 0);
		Host.keys(-5);
		// One shot spends a round, 12 to 11, and takes 15 of the enemy's 30 health.
		assertEquals(11, c.gameVars[102]);
		assertEquals(15, c.health[1]);
		Host.sync(() -> c.gameVars[102] = 0);
		Host.until(() -> c.actorActions[0] == 6);
		Host.keys(-5);
		// With the rounds emptied by hand, the next fire loads the 8 left in supplies[0], leaving
		// 0 there.
		assertEquals(8, c.gameVars[102]);
		assertEquals(0, c.supplies[0]);
	}

	@Test
	void aBlowLandsAtTheEndOfItsSwingAndKills() {
		Host.room(1, 1, 2, 4);
		Host.sync(() -> { c.flagArray[70] = 1; c.gameVars[114] = 1; });
		enemy(50, 74, 61);
		Host.sync(() -> c.health[1] = 15);
		Host.keys(-5);
		// The blow starts as action 18. The enemy at 15 health then reaching action 12 and losing
		// bit 0 of actorFlags shows the blow killed it.
		assertEquals(18, c.actorActions[0]);
		Host.until(() -> c.actorActions[1] == 12);
		Host.until(() -> (c.actorFlags[1] & 1) == 0);
	}

	@Test
	void zombiesWalkUpStrikeKnockDownAndKill() {
		Host.room(1, 1, 2, 4);
		enemy(100, 74, 1);
		Host.until(() -> c.health[0] < 100);
		assertTrue(c.actorX[1] < 100);
		assertTrue(c.actorActions[1] == 1 && c.actionDelay[1] > 15);
		// Actions and delays are set by hand, so the player reaches action 27 without a long wait.
		// A key there gives action 24 with a delay of 9.
		Host.sync(() -> { c.actorActions[0] = 15; c.actionDelay[0] = 6; c.actorActions[1] = 2; c.actionDelay[1] = 1; });
		Host.until(() -> c.actorActions[0] == 27);
		Host.keys(-4);
		assertEquals(24, c.actorActions[0]);
		assertEquals(9, c.actionDelay[0]);
		Host.sync(() -> c.health[0] = 5);
		Host.until(() -> c.health[0] < 0);
		// The third argument is a tolerance, so any value from 29 to 31 passes.
		assertEquals(30, c.gameVars[89], 1);
		Host.state(74);
		Host.state(77);
	}

	@Test
	void thePauseMenuResumesTogglesSoundAndQuits() {
		Host.room(1, 1, 2, 4);
		Host.keys(-6);
		assertEquals(18, c.nextState);
		Host.keys(-5);
		assertEquals(4, c.nextState);
		// hideNotify, which MIDP calls when the canvas leaves the screen, moves a running game
		// into pause state 18.
		Host.sync(c::hideNotify);
		assertEquals(18, c.nextState);
		// Kept so the toggle can be checked as 1 - sound, which holds whichever way the setting
		// started, as long as it was 0 or 1.
		int sound = c.gameVars[88];
		Host.keys(-2, -5);
		assertEquals(1 - sound, c.gameVars[88]);
		Host.keys(-2, -5);
		assertEquals(77, c.nextState);
	}
}
