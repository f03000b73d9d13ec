package driver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.usb.UsbConfiguration;
import javax.usb.UsbDevice;
import javax.usb.UsbException;
import javax.usb.UsbHostManager;
import javax.usb.UsbHub;
import javax.usb.UsbInterface;
import javax.usb.UsbServices;
import javax.usb.event.UsbServicesEvent;
import javax.usb.event.UsbServicesListener;
import javax.usb.util.UsbUtil;

import net.xoaframework.idreader.IdReaderManager;
import net.xoaframework.idreader.device.IdReader;

import org.osgi.service.event.EventAdmin;

/**
 * USB watcher component.
 * <br />
 * It tries to discover all the HID devices, if a rfid reader device is found, it creates a new Id reader and registers it in the provided Id reader manager.
 * It starts a new thread in which it will read the data read by the rfid reader and will raise an event in the event admin service.
 * 
 */

public class HIDCardReaderWatcher {
	//Service to manage USB device detections
	private UsbServices services;
	/**
	 * The listener stays null until init registers it.
	 */
	private UsbServicesListener listener = null;
	//Event admin service
	private EventAdmin eventAdmin;
	//Id reader manager service
	private IdReaderManager idReaderManager;

	/**
	 * The field is static, so it holds the last status message of any instance. init, attach and
	 * detach each overwrite it.
	 */
	private static String result = "";
	
	public static final String readerManufacturer = "CODESYSTEM";
	public static final String readerProduct = "USB rf device CCR-USB2";
	

	/**
	 * Classes, subclasses & protocol definitions
	 */
	public static final byte HID_CLASS = 0x03;
	public static final byte HID_KEYBOARD_PROTOCOL = 0x01;
	public static final int CCR_VENDOR = 0xC0DE;
	public static final int CCR_PRODUCT = 0x0003;

	/**
	 * Start.
	 */

	@SuppressWarnings("unchecked")
	public void start() throws Exception {

		System.out.println("[HIDCardReader] HIDCardReaderWatcher start");
		//get USB service and initialize driver
		services = getUsbService();
		// init passes idReaderManager and eventAdmin to every driver it creates, so both setters
		// must be called before start.
		init();
	}

	/**
	 * Stop.
	 */

	public void stop() throws Exception {
		//remove UsbService listener
		services.removeUsbServicesListener(listener);
		//stop connected rfid reader
		Collection<IdReader> idReaders = new ArrayList();
		// Iterating over a copy lets removeIdReader change the manager's collection while this
		// loop runs.
		idReaders.addAll(idReaderManager.getIdReaderCollection());
		for (IdReader idReader : idReaders) {
			// Only readers whose device info matches both strings are stopped. Readers from other
			// drivers stay registered.
			if (idReader.getDeviceInfo().get("Manufacturer").equals(readerManufacturer) && idReader.getDeviceInfo().get("Product").equals(readerProduct)) {
				Map<String, Object> configuration = new HashMap<String, Object>();
				// Each reader is stopped with start=false before it is removed from the manager.
				configuration.put("start", false);
				idReader.configure(configuration);
				idReaderManager.removeIdReader(idReader.getId());
			}
		}
	}

	/**
	 * Get the USB service
	 * @return USB service
	 */

	private UsbServices getUsbService() {
		try {
			return UsbHostManager.getUsbServices();
		} catch (UsbException uE) {
			// The exception is rethrown unchecked with only its message, so start fails without
			// the original cause attached.
			throw new RuntimeException("Error : " + uE.getMessage());
		} catch (SecurityException sE) {
			throw new RuntimeException("Error : " + sE.getMessage());
		}
	}

	/**
	 * Get the USB virtual root hub
	 * @return Virtual root hub
	 */

	private UsbHub getVirtualRootUsbHub(UsbServices services) {
		try {
			return services.getRootUsbHub();
		} catch (UsbException uE) {
			throw new RuntimeException("Error : " + uE.getMessage());
		} catch (SecurityException sE) {
			throw new RuntimeException("Error : " + sE.getMessage());
		}
	}

	/**
	 * Process each HID interface device detected
	 * 
	 * @param uIf UsbInterface to process
	 */

	private void processHidInterface(UsbInterface uIf) {

		UsbConfiguration usbConf = uIf.getUsbConfiguration();
		UsbDevice usbDev = usbConf.getUsbDevice();

		// Reading the string descriptors can throw. The failure is only printed, so the matching
		// below still runs.
		try {
			System.out.println("[HIDCardReader] Found HID device ("
					+ UsbUtil.toHexString(
							usbDev.getUsbDeviceDescriptor().idVendor())
					+ ";"
					+ UsbUtil.toHexString(
							usbDev.getUsbDeviceDescriptor().idProduct())
					+ ";"
					+ UsbUtil.toHexString(uIf.getUsbInterfaceDescriptor()
							.bInterfaceSubClass()) + "): \nManufacturer: "
					+ usbDev.getManufacturerString() + "\nProduct: "
					+ usbDev.getProductString() + "\nSerial number:"
					+ usbDev.getSerialNumberString());
		} catch (Exception e) {
			e.printStackTrace();
		}

		// idVendor() returns a short, so 0xC0DE arrives as -16162. Masking with 0xffff turns it
		// back into 49374 so it can equal CCR_VENDOR. Without the mask this vendor would never
		// match.
		int idVendor = usbDev.getUsbDeviceDescriptor().idVendor() & 0xffff;
		int idProduct = usbDev.getUsbDeviceDescriptor().idProduct() & 0xffff;
		
		// The descriptor byte is masked to 0..255 so it compares as an unsigned value.
		int bInterfaceProtocol = uIf.getUsbInterfaceDescriptor().bInterfaceProtocol() & 0xff;

		// All three checks must pass. A device with several HID interfaces gets a driver only for
		// the interfaces that use the keyboard protocol.
		if (idVendor == CCR_VENDOR && idProduct == CCR_PRODUCT && bInterfaceProtocol == (HID_KEYBOARD_PROTOCOL & 0xff)) {
			//If the card reader's interface uses the keyboard protocol, we create the rfid reader and register it
			System.out.println("[HIDCardReader] Found target Rf Id reader");
			HIDCardReaderDriver driver = new HIDCardReaderDriver(uIf, idReaderManager, eventAdmin);
			Map<String, Object> configuration = new HashMap<String, Object>();
			//Pass the UsbDevice as a property of the rfid reader configuration to pair it.
			configuration.put("UsbDevice", usbDev);
			// The UsbDevice is stored before the thread starts, because usbDeviceDetached later
			// finds this reader by that stored object.
			driver.getRfidReader().configure(configuration);
			
			//Start the rfid reader (driver runnable) in a new thread
			(new Thread(driver)).start();
		}
	}

	/**
	 * Start the searching (initial search and listening to new device attaches)
	 */

	@SuppressWarnings("unchecked")
	public void init() {
		//Get the root usb hub
		UsbHub virtualRootUsbHub = getVirtualRootUsbHub(services);
		//Iterate over all the connected devices, and create the rfid reader for matching interfaces.
		List<UsbInterface> hidInterfaces = getUsbInterfacesWithInterfaceClass(
				virtualRootUsbHub, HID_CLASS);
		System.out.println("[HIDCardReader] Found " + hidInterfaces.size()
				+ " USB HID interfaces.");
		result = "[HIDCardReader] Found " + hidInterfaces.size();
		for (UsbInterface uIf : hidInterfaces) {
			processHidInterface(uIf);
		}
		//Start listening to new device attaches
		listener = addUsbServiceListener(services);
		System.out.println("[HIDCardReader] USB services listener started.\n");
	}

	/**
	 * Browse all usb interfaces
	 * @param usbDevice
	 * @param interfaceClass
	 * @return list of interfaces
	 */

	@SuppressWarnings("unchecked")
	private static List<UsbInterface> getUsbInterfacesWithInterfaceClass(
			UsbDevice usbDevice, byte interfaceClass) {

		List<UsbInterface> list = new ArrayList<UsbInterface>();

		// Only a configured device has an active configuration to read interfaces from. Hubs are
		// still searched even when they are unconfigured.
		if (usbDevice.isConfigured()) {
			List<UsbInterface> ifaces = usbDevice
					.getActiveUsbConfiguration().getUsbInterfaces();
			for (int i = 0; i < ifaces.size(); ++i) {
				UsbInterface usbInterface = ifaces.get(i);
				if (interfaceClass == usbInterface.getUsbInterfaceDescriptor()
						.bInterfaceClass()) {
					list.add(usbInterface);
				}
			}
		}
		// Recursing through hubs lets a search from the root hub cover attached devices at every
		// depth.
		if (usbDevice.isUsbHub()) {
			List<UsbDevice> devices = ((UsbHub) usbDevice)
					.getAttachedUsbDevices();
			for (int i = 0; i < devices.size(); ++i) {
				list.addAll(getUsbInterfacesWithInterfaceClass(
						devices.get(i), interfaceClass));
			}
			return list;
		}
		return list;
	}

	/**
	 * Listener to the attache / detach service to create new reader with given usb device as properties.
	 * @param services
	 * @return Usb service listener
	 */

	private UsbServicesListener addUsbServiceListener(UsbServices services) {
		UsbServicesListener listener = new UsbServicesListener() {
			@SuppressWarnings("unchecked")
			public void usbDeviceAttached(UsbServicesEvent event) {
				UsbDevice usbDevice = event.getUsbDevice();
				System.out.println("[HIDCardReader] [Device attached]");
				result = "[HIDCardReader] [Device attached]";
				// Only the newly attached device is searched, plus its children if it is a hub.
				List<UsbInterface> hidInterfaces = getUsbInterfacesWithInterfaceClass(
						usbDevice, HID_CLASS);
				System.out.println("[HIDCardReader] Found "
						+ hidInterfaces.size() + " USB HID interfaces.");
				for (UsbInterface uIf : hidInterfaces) {
					processHidInterface(uIf);
				}
			}

			@SuppressWarnings("unchecked")
			public void usbDeviceDetached(UsbServicesEvent event) {
				//Stop and remove the rfid reader with the detached USB device as property
				Collection<IdReader> idReaders = idReaderManager.getIdReaderCollection();
				for (IdReader idReader : idReaders) {
					// The exact class is checked, so subclasses of HIDCardReaderReader are
					// skipped.
					if (idReader.getClass() == HIDCardReaderReader.class) {
						HIDCardReaderReader rfidReader = (HIDCardReaderReader) idReader;
						// This is a reference comparison. It matches only when the event carries
						// the same UsbDevice object that processHidInterface stored.
						if (rfidReader.getConfiguration().get("UsbDevice") == event.getUsbDevice()) {
							Map<String, Object> configuration = new HashMap<String, Object>();
							configuration.put("start", false);
							rfidReader.configure(configuration);
							idReaderManager.removeIdReader(rfidReader.getId());
							// The manager's collection is iterated directly here, so the loop ends
							// right after the one removal. At most one reader is removed per
							// detach event.
							break;
						}
					}
				}
				System.out.println("[HIDCardReader] [Device detached]");
				result = "[HIDCardReader] [Device detached]";
			}
		};

		services.addUsbServicesListener(listener);
		return listener;
	}

	public void setEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	public void setIdReaderManager(IdReaderManager idReaderManager) {
		this.idReaderManager = idReaderManager;
	}
	
	public static String getResult()
	{
		return result;
	}
}
