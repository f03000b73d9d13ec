/*
 * Gives the framework's IdReader view of one HID card reader, holding fixed identity data and
 * forwarding configuration to the owning HIDCardReaderDriver. The driver creates it and registers
 * it with the IdReaderManager. setState updates the state and has the driver post a state-change
 * event.
 */
package driver;

import java.util.HashMap;
import java.util.Map;

import net.xoaframework.idreader.device.IdReader;
import net.xoaframework.idreader.event.IdReaderEvent;

public class HIDCardReaderReader implements IdReader {
	private final String id;
	private final ConnectionType connectionType;
	private IdReader.DeviceState deviceState;
	private Map<String, String> deviceInfoMap;
	private Map<String, Class<?>> option;
	private HIDCardReaderDriver driver;
	private Map<String, Object> configuration;
	
	public HIDCardReaderReader(HIDCardReaderDriver _driver, String _id, 
			ConnectionType _connectionType, DeviceState _deviceState,
			Map<String, String> _deviceInfoMap, Map<String, Class<?>> _option) {
		
		// Every argument must be non-null, so the getters never return null for these fields.
		if (_driver == null || _id == null || _connectionType == null || _deviceState == null
				|| _deviceInfoMap == null || _option == null) {
			throw new NullPointerException("All the parameters of constructor should not be null.");
		}
		driver = _driver;
		id = _id;
		connectionType = _connectionType;
		deviceState = _deviceState;
		deviceInfoMap = _deviceInfoMap;
		option = _option;
		configuration = new HashMap<String, Object>();
	}
	
	@Override
	public void configure(Map<String, Object> configuration) {
		// A null or empty map is ignored. Otherwise it is merged into the stored configuration, so
		// later values for a key overwrite earlier ones, and the same map is passed to the driver,
		// which acts only on "start".
		if (configuration != null && configuration.size() != 0) {
			this.configuration.putAll(configuration);
			driver.configure(configuration);
		}
	}
	
	@Override
	public Map<String, Object> getConfiguration() {
		// Returns the stored map itself, so callers see and can change it.
		return configuration;
	}
	
	@Override
	public ConnectionType getConnectionType() {
		return connectionType;
	}
	
	@Override
	public Map<String, String> getDeviceInfo() {
		return deviceInfoMap;
	}
	
	@Override
	public String getId() {
		return id;
	}
	
	@Override
	public Map<String, Class<?>> getOption() {
		return option;
	}
	
	@Override
	public DeviceState getState() {
		return deviceState;
	}
	
	public void setState(DeviceState _deviceState) {
		// The state is assigned before the event fires because the event reads getState while it
		// is built, so it reports the new state.
		this.deviceState = _deviceState;
		driver.fireEvent(this, IdReaderEvent.IdReaderEventType.IdReaderStateChangeEv, null, null, null);
	}
	
}
