/*
 * STAND-IN for the trial's purchase server, which can't be had. It reads each request line that
 * the game's onNotify sends ("BUY <state>") and always answers UNPAID, so the game stays a trial.
 * Start: java stubs/PurchaseServer.java [port]   (default 17001)
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

public class PurchaseServer {
	public static void main(String[] args) throws Exception {
		try (ServerSocket server = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 17001)) {
			System.out.println("purchase stand-in on port " + server.getLocalPort());
			for (;;) {
				try (Socket client = server.accept()) {
					String request = new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
					new PrintWriter(client.getOutputStream(), true).println("UNPAID");
					System.out.println(request + " -> UNPAID");
				}
			}
		}
	}
}
