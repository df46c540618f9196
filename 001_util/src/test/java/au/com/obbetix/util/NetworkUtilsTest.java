/*
 * Checks that the loopback address is among the machine's own addresses, and that isLocalAddress
 * accepts localhost in any letter case and the loopback literal but rejects a foreign address.
 */
package au.com.obbetix.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;

import org.junit.Test;

public class NetworkUtilsTest {

	@Test
	public void localAddresses() throws Exception {
		assertTrue(NetworkUtils.getAllLocalAddresses().contains(InetAddress.getByName("127.0.0.1")));
		assertTrue(NetworkUtils.isLocalAddress("LOCALHOST"));
		assertTrue(NetworkUtils.isLocalAddress("127.0.0.1"));
		// a documentation address: compared only, never contacted
		assertFalse(NetworkUtils.isLocalAddress("192.0.2.1"));
	}
}
