/*
 * Scans the device's network interfaces for one that is up and not loopback.
 */
package com.telnoria.sholawat_nissa_sabyan;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

final class NetworkUtils {
	private NetworkUtils() {
	}

	/**
	 * True when a network interface other than loopback is up.
	 */
	static boolean isNetworkConnected() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface ni = interfaces.nextElement();
				if (ni.isUp() && !ni.isLoopback())
					return true;
			}
		} catch (SocketException e) {
		}
		// Also reached when listing the interfaces fails or there are none, which counts as not
		// connected.
		return false;
	}
}
