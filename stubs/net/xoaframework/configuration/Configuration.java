// Stand-in for the XOA platform's configuration service: bundle configurations in memory, by name, nothing preset.
package net.xoaframework.configuration;

import java.util.HashMap;

public class Configuration {
	private HashMap<String, BundleConfiguration> bundles = new HashMap<String, BundleConfiguration>();

	public synchronized BundleConfiguration getBundleConfiguration(String name) {
		BundleConfiguration bundle = bundles.get(name);
		if (bundle == null) {
			bundle = new BundleConfiguration();
			bundles.put(name, bundle);
		}
		return bundle;
	}
}
