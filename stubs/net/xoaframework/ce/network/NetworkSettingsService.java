// Stand-in for the XOA platform's network settings service: "MacAddress" is this machine's MAC address.
package net.xoaframework.ce.network;

import java.net.NetworkInterface;
import java.util.Collections;

public class NetworkSettingsService {

	public String getProperty(String name) {
		if (!"MacAddress".equals(name)) {
			return null;
		}
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] mac = networkInterface.getHardwareAddress();
				if (networkInterface.isUp() && !networkInterface.isLoopback() && mac != null && mac.length == 6) {
					String address = "";
					for (byte b : mac) {
						address += (address.length() == 0 ? "" : ":") + String.format("%02X", b);
					}
					return address;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
}
