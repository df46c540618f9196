/*
 * Tests the TCP and UDP clients against servers started on loopback within each test. Messages are
 * wrapped in start and end markers, and sendMessageAndWait returns the reply with its markers
 * removed. Server messages that isResponse rejects are dealt with without ending the wait. Bad
 * ports and host names that are not numeric are refused.
 */
package au.com.obbetix.util.Networking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ClientUtilTest {

	/**
	 * Treats any message that does not start with note: as the awaited response, which is how the
	 * server's notes are told apart from replies.
	 */
	static class Client extends TCPClientUtil {
		Client(String address, int port) {
			super(address, port);
		}

		/**
		 * Takes its own start and end markers; the two-argument constructor keeps the defaults,
		 * which the default delimiter test expects to be <start> and <end>.
		 */
		Client(String address, int port, byte[] start, byte[] end) {
			super(address, port, start, end, 5000);
		}

		@Override
		protected boolean isResponse(byte[] message) {
			return !new String(message).startsWith("note:");
		}
	}

	/**
	 * Answers each framed message that asks, on one connection, with "re:" and the payload, framed alike. "wait" is
	 * answered with "note:1", and "re:x" follows once "note:1" comes back. "burst" is answered with "re:burst" and
	 * "note:2" in one write.
	 */
	static ServerSocket echoServer(final String start, final String end, final BlockingQueue<String> received)
			throws Exception {
		// Port 0 on loopback picks a free port, and a backlog of 1 is enough for the single
		// client.
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread(() -> {
			try (Socket socket = server.accept()) {
				InputStream in = socket.getInputStream();
				OutputStream out = socket.getOutputStream();
				ByteArrayOutputStream pending = new ByteArrayOutputStream();
				int b;
				// Reads one byte at a time and checks for the end marker after each byte, so a
				// message split across reads or sent together with another is still cut at the
				// right place.
				while ((b = in.read()) != -1) {
					pending.write(b);
					String text = pending.toString("UTF-8");
					if (text.endsWith(end)) {
						// The payload is the text between the first start marker and the trailing
						// end marker.
						String payload = text.substring(text.indexOf(start) + start.length(), text.length() - end.length());
						received.add(payload);
						String reply = payload.startsWith("ask") ? "re:" + payload
								: payload.equals("wait") ? "note:1" : payload.equals("note:1") ? "re:x"
									: payload.equals("burst") ? "re:burst" + end + start + "note:2" : null;
						if (reply != null) {
							out.write((start + reply + end).getBytes(StandardCharsets.UTF_8));
							out.flush();
						}
						// Clears the buffer so the next message is scanned on its own.
						pending.reset();
					}
				}
			} catch (Exception e) {
				// the client went away
			}
		});
		// As a daemon, the thread does not keep the JVM alive if a test ends while it is still
		// blocked on the socket.
		thread.setDaemon(true);
		thread.start();
		return server;
	}

	@Test
	public void tcpClientFramesMessagesAndReadsReplies() throws Exception {
		BlockingQueue<String> received = new LinkedBlockingQueue<String>();
		try (ServerSocket server = echoServer("[[", "]]", received)) {
			Client client = new Client("127.0.0.1", server.getLocalPort(), "[[".getBytes(), "]]".getBytes());
			// A new client reports itself closed until connect is called.
			assertTrue(client.isClosed());
			client.connect();
			assertTrue(client.isConnected());
			client.sendMessage("tell".getBytes());
			assertEquals("tell", received.poll(5, TimeUnit.SECONDS));
			assertArrayEquals("re:ask1".getBytes(), client.sendMessageAndWait("ask1".getBytes()));
			// a server message that is not the response is handed back once, framed once, and the wait goes on
			assertArrayEquals("re:x".getBytes(), client.sendMessageAndWait("wait".getBytes()));
			// The server records messages in the order they arrive, so the queue shows note:1 came
			// back only after the wait request.
			assertEquals("ask1", received.poll(5, TimeUnit.SECONDS));
			assertEquals("wait", received.poll(5, TimeUnit.SECONDS));
			assertEquals("note:1", received.poll(5, TimeUnit.SECONDS));
			// a message that came in the same read as the reply is handled by the next wait
			assertArrayEquals("re:burst".getBytes(), client.sendMessageAndWait("burst".getBytes()));
			assertArrayEquals("re:ask3".getBytes(), client.sendMessageAndWait("ask3".getBytes()));
			assertEquals("burst", received.poll(5, TimeUnit.SECONDS));
			assertEquals("ask3", received.poll(5, TimeUnit.SECONDS));
			assertEquals("note:2", received.poll(5, TimeUnit.SECONDS));
			client.disconnect();
			assertTrue(client.isClosed());
			assertFalse(client.isConnected());
		}
	}

	@Test
	public void tcpClientUsesDefaultDelimiters() throws Exception {
		BlockingQueue<String> received = new LinkedBlockingQueue<String>();
		try (ServerSocket server = echoServer("<start>", "<end>", received)) {
			Client client = new Client("127.0.0.1", server.getLocalPort());
			client.connect();
			assertArrayEquals("re:ask2".getBytes(), client.sendMessageAndWait("ask2".getBytes()));
			client.disconnect();
		}
	}

	@Test
	public void tcpClientRefusesBadAddressesAndPorts() throws Exception {
		try {
			// localhost is a name, not a numeric IPv4 address, so connect refuses it with
			// UnknownHostException.
			new Client("localhost", 8080).connect();
			fail("connected to a name that is not an IPv4 address");
		} catch (UnknownHostException expected) {
		}
		try {
			// A port above 65535 is refused in the constructor, before any connection is tried.
			new Client("127.0.0.1", 70000);
			fail("accepted a port out of range");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void udpClientSendsFramedDatagramsAndReadsTheReply() throws Exception {
		final DatagramSocket server = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
		Thread thread = new Thread(() -> {
			try {
				while (true) {
					DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
					server.receive(packet);
					String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
					received.add(text);
					// Only datagrams starting with {ask are answered, with re: placed after the
					// opening brace, so the client gets back {re:ask}.
					if (text.startsWith("{ask")) {
						byte[] reply = text.replace("{", "{re:").getBytes(StandardCharsets.UTF_8);
						server.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
					}
				}
			} catch (Exception e) {
				// closed
			}
		});
		thread.setDaemon(true);
		thread.start();
		// Points the UDP client at loopback through udp.broadcast.address; the finally block
		// clears it so later tests start without it.
		System.setProperty("udp.broadcast.address", "127.0.0.1");
		try {
			UDPClientUtil client = new UDPClientUtil(server.getLocalPort(), "{".getBytes(), "}".getBytes(), 5000);
			client.sendMessage("tell".getBytes());
			// The datagram carries the braces around the payload, and sendMessageAndWait returns
			// the reply with them removed.
			assertEquals("{tell}", received.poll(5, TimeUnit.SECONDS));
			assertArrayEquals("re:ask".getBytes(), client.sendMessageAndWait("ask".getBytes()));
			client.disconnect();
			assertTrue(client.isClosed());
		} finally {
			System.clearProperty("udp.broadcast.address");
			server.close();
		}
	}
}
