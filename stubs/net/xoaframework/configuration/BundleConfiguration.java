// Stand-in for the XOA platform's configuration of one bundle: string values by key, in memory.
package net.xoaframework.configuration;

import java.util.HashMap;

public class BundleConfiguration {
	private HashMap<String, String> values = new HashMap<String, String>();

	public synchronized String get(String key) {
		return values.get(key);
	}

	public synchronized void put(String key, String value) {
		values.put(key, value);
	}
}
