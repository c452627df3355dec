/*
 * Walks the network interfaces to report an IPv4 address for the device.
 */
package id.co.raltatec.android.common;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public final class NNetUtils {

	private NNetUtils() {
	}

	/** The device's first non-loopback IPv4 address, or null when there is none. */
	public static String GetIpAddress() {
		try {
			// The first match across all interfaces wins, so the result follows the order in which
			// the platform lists them.
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(nif.getInetAddresses())) {
					if (!addr.isLoopbackAddress() && addr instanceof Inet4Address)
						return addr.getHostAddress();
				}
			}
		} catch (SocketException | NullPointerException e) {
			// Failures are logged only at debug level and fall through to the null result.
			NLog.d("NNetUtils", "GetIpAddress failed: " + e);
		}
		return null;
	}
}
