package au.com.obbetix.util;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

/**
 * Utility methods to retrieve information about the network, such as network addresses.
 *
 */
public class NetworkUtils {

	private final static Logger log = Logger.getLogger(NetworkUtils.class);

	public static List<InetAddress> getAllLocalAddresses() throws SocketException {
		List<InetAddress> addresses = new ArrayList<InetAddress>();
		Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();

		while (en.hasMoreElements()) {
			NetworkInterface iFace = en.nextElement();

			if (iFace.getInterfaceAddresses() != null) {
				for (InterfaceAddress address: iFace.getInterfaceAddresses()) {
					addresses.add(address.getAddress());
				}
			}
		}

		return addresses;
	}

	/**
	 * Finds out if the specified host address is a local address.
	 *
	 * @param address The address to check.
	 * @return True if a local address, false otherwise.
	 */
	public static boolean isLocalAddress(String address) {
		Validate.notEmpty(address);

		boolean isLocalAddress = address.equalsIgnoreCase("localhost");

		if (!isLocalAddress) {
			List<InetAddress> allLocalAddresses = null;

			try {
				allLocalAddresses = getAllLocalAddresses();
			} catch (SocketException e) {
				log.warn("Failed to get all local network address", e);
			}

			if (org.apache.commons.collections.CollectionUtils.isNotEmpty(allLocalAddresses)) {

				for (InetAddress inetAddress: allLocalAddresses) {

					String hostAddress = inetAddress.getHostAddress();

					if (address.equals(hostAddress)) {
						isLocalAddress = true;
						break;
					}
				}
			}
		}

		return isLocalAddress;
	}
}
