/*
 * Checks ping against loopback and against an unresolvable .invalid host, and checks connectToHttp
 * against a live local HTTP server and against a port that was just freed.
 */
package au.com.obbetix.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.Test;

public class ConnectivityTest {

	@Test
	public void pingsThisMachineButNotAnUnknownHost() {
		assertTrue(Connectivity.ping("127.0.0.1", 10000));
		assertFalse(Connectivity.ping("no-such-host.invalid", 1000));
	}

	@Test
	public void connectsToHttpOnlyWhereAServerListens() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The server replies 404 with no body, yet connectToHttp still returns true, so any
			// HTTP reply counts as connected.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		int closedPort;
		// Opening and closing a socket on port 0 leaves a port number with no listener behind it.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			closedPort = socket.getLocalPort();
		}
		try {
			assertTrue(Connectivity.connectToHttp("127.0.0.1:" + server.getAddress().getPort(), 2000));
			assertFalse(Connectivity.connectToHttp("127.0.0.1:" + closedPort, 2000));
		} finally {
			server.stop(0);
		}
	}
}
