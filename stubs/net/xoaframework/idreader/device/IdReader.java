// Stand-in for the XOA platform's id reader device type.
package net.xoaframework.idreader.device;

import java.util.Map;

import net.xoaframework.idreader.exception.InvalidValueException;

public interface IdReader {
	enum ConnectionType {
		USB
	}

	enum DeviceState {
		Activated, Deactivated, Disconnected
	}

	void configure(Map<String, Object> configuration) throws InvalidValueException;

	Map<String, Object> getConfiguration();

	ConnectionType getConnectionType();

	Map<String, String> getDeviceInfo();

	String getId();

	Map<String, Class<?>> getOption();

	DeviceState getState();
}
