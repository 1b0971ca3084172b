/*
 * Runs the purchase screens against a separate server process, which is started once before all
 * tests and stopped after them. Each test reaches a screen by standing at a column of floor 3 room
 * 2. It then checks the state codes, gameVars[85] and the request line the server logs.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The trial's purchase screens, against the stand-in server on a free local port. */
class PurchaseTest {
	final MainCanvas c = Host.canvas;
	static Process server;
	static BufferedReader log;

	@BeforeAll
	static void startTheStandIn() throws Exception {
		int port;
		// Binding port 0 lets the system pick a free port. The socket is closed so the server
		// process can bind the same number.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// Uses the java launcher of the running JVM, which can run a single source file directly.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		server = new ProcessBuilder(java, "stubs/PurchaseServer.java", "" + port).redirectErrorStream(true).start();
		log = new BufferedReader(new InputStreamReader(server.getInputStream()));
		// Blocks until the server prints its port line, so no test connects before it is
		// listening.
		log.readLine();
		System.setProperty("purchase.server", "127.0.0.1:" + port);
	}

	@AfterAll
	static void stopTheStandIn() {
		// The server loops forever, so this is the only place it ends.
		server.destroy();
	}

	// the purchase object at (col, 1) of floor 3 room 2
	void kiosk(int col) {
		Host.room(3, 2, col, 1);
		Host.keys(-5);
	}

	@Test
	void aPurchaseIsAskedAndTheServerRefusesIt() throws Exception {
		kiosk(3);
		assertEquals(64, c.nextState);
		Host.keys(-5);
		assertEquals(65, c.nextState);
		Host.keys(49);
		assertEquals(66, c.nextState);
		Host.until(() -> c.gameVars[85] == 5);
		// The server logs the line the game sent, followed by " -> UNPAID". Here that line names
		// state 66.
		assertEquals("BUY 66 -> UNPAID", log.readLine());
		Host.keys(-5);
		assertEquals(77, c.nextState);
	}

	@Test
	void backWhileWaitingCancels() {
		kiosk(5);
		assertEquals(69, c.nextState);
		Host.sync(() -> Host.keys(49, -7));
		// Cancelling while the answer is awaited leaves gameVars[85] at -1. The refused purchase
		// above ends at 5.
		assertEquals(-1, c.gameVars[85]);
		Host.keys(-7);
		assertEquals(77, c.nextState);
	}

	@Test
	void eachPageReturnsWhereTheCodeSays() {
		kiosk(4);
		assertEquals(67, c.nextState);
		Host.keys(-5);
		assertEquals(6, c.gameVars[85]);
		Host.keys(-5);
		assertEquals(7, c.gameVars[85]);
		Host.keys(-7, -7);
		assertEquals(77, c.nextState);
		kiosk(6);
		assertEquals(71, c.nextState);
		Host.keys(51);
		assertEquals(61, c.nextState);
		kiosk(7);
		assertEquals(80, c.nextState);
		Host.keys(-5, -7);
		assertEquals(77, c.nextState);
	}
}
