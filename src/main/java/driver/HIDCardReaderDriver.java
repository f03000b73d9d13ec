/*
 * Reads card numbers from a USB HID reader that reports key presses, and posts them as OSGi
 * events. The constructor derives a port-path id, wraps the device in an HIDCardReaderReader and
 * registers it with the IdReaderManager. run blocks in a loop, so it needs its own thread: it
 * claims the interface, opens the interrupt IN pipe and reads one report at a time. getNumber
 * turns each report into a character code, and resolveEvent collects the codes in a static buffer
 * until the completion code arrives or the buffer fills; the finished string is posted as a
 * data-received event. configure with start=false posts a disconnect event and aborts the pending
 * read so the loop can end.
 */
package driver;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.usb.UsbClaimException;
import javax.usb.UsbConst;
import javax.usb.UsbDevice;
import javax.usb.UsbDisconnectedException;
import javax.usb.UsbEndpoint;
import javax.usb.UsbException;
import javax.usb.UsbHub;
import javax.usb.UsbInterface;
import javax.usb.UsbInterfacePolicy;
import javax.usb.UsbIrp;
import javax.usb.UsbNotActiveException;
import javax.usb.UsbPipe;
import javax.usb.UsbPort;

import net.xoaframework.idreader.IdReaderManager;
import net.xoaframework.idreader.device.IdReader;
import net.xoaframework.idreader.event.IdReaderEvent;

import org.apache.log4j.Logger;
import org.osgi.service.event.EventAdmin;

public class HIDCardReaderDriver implements Runnable {
	private UsbInterface usbInterface;
	private UsbDevice usbDevice;
	private UsbPipe usbPipe = null;
	private EventAdmin eventAdmin;
	private IdReaderManager idReaderManager;
	private HIDCardReaderReader rfidReader;
	/**
	 * Volatile, so a stop set by configure on another thread is seen by the run loop. It is null
	 * until run sets it true, and run overwrites any value configured before it starts.
	 */
	private volatile Boolean start = null;
	private Logger log = Logger.getLogger(getClass());
	/**
	 * Static, so every driver instance in the process shares one key buffer and one fill count;
	 * input stays null until init allocates it.
	 */
	private static byte[] input;
	private static int inputNum = 0;
	private static final int BUFFER_MAX = 256;
	private Boolean firstInsertStart = false;
	/**
	 * The value getNumber returns for an end-of-entry key; resolveEvent flushes the buffer when it
	 * sees it.
	 */
	private static final byte RFIDREADER_COMPLETE_CODE = 0x0D; // 0x0D는 엔터키

	public HIDCardReaderDriver(UsbInterface _usbInterFace, IdReaderManager _idReaderManager,
			EventAdmin _eventAdmin) {
		this.usbInterface = _usbInterFace;
		this.eventAdmin = _eventAdmin;
		this.idReaderManager = _idReaderManager;
		
		this.usbDevice = usbInterface.getUsbConfiguration().getUsbDevice();
		makeRfidReader(usbDevice);
		
		log.debug("Checking log4j - chainsaw");
	}
	
	public HIDCardReaderReader getRfidReader() {
		return rfidReader;
	}
	
	private void makeRfidReader(UsbDevice usbDevice) {
		String id = "usb/"+getUsbDeviceTopology(usbDevice);
		
		log.debug("[HIDCardReader] ID : "+id);
		rfidReader = new HIDCardReaderReader(this, id, IdReader.ConnectionType.USB,
				IdReader.DeviceState.Deactivated, getDeviceInfoMap(usbDevice),
				getDeviceOptionMap(usbDevice));
		idReaderManager.putIdReader(rfidReader);
	}
	
	/**
	 * Builds the port path from the root hub down by recursing through the parent hubs, since a
	 * hub is itself a UsbDevice. For example, a reader on port 3 of a hub plugged into root port 1
	 * gives "1/3", so the reader id becomes "usb/1/3".
	 */
	private String getUsbDeviceTopology(UsbDevice usbDevice) {
		UsbPort usbPort = usbDevice.getParentUsbPort();
		UsbHub usbHub = usbPort.getUsbHub();
		String devicePath = String.valueOf(usbPort.getPortNumber());
		
		if(!usbHub.isRootUsbHub()) {
			devicePath = getUsbDeviceTopology(usbHub) + "/" + devicePath;
		}
		return devicePath;
	}
	
	/**
	 * All four reads happen before any put, so if one of them throws, the map holds only
	 * DeviceType. Null values are stored as empty strings.
	 */
	private Map<String, String> getDeviceInfoMap(UsbDevice usbDevice) {
		Map<String, String> deviceInfoMap = new HashMap<String, String>();
		deviceInfoMap.put("DeviceType","USB HID Rf Id reader");
		
		try {
			String manufacturer = usbDevice.getManufacturerString();
			String product = usbDevice.getProductString();
			String serialNumber = usbDevice.getSerialNumberString();
			Object speed = usbDevice.getSpeed();
			
			deviceInfoMap.put("Manufacturer", manufacturer==null?"":manufacturer);
			deviceInfoMap.put("Product", product==null?"":product);
			deviceInfoMap.put("SerialNumber", serialNumber==null?"":serialNumber);
			deviceInfoMap.put("Speed", speed==null?"":speed.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return deviceInfoMap;
	}
	
	
	/**
	 * Advertises the single option that configure acts on: "start", a primitive boolean.
	 */
	private Map<String, Class<?>> getDeviceOptionMap(UsbDevice usbDevice) {
		Map<String, Class<?>> option = new HashMap<String, Class<?>>();
		option.put("start", Boolean.TYPE);
		return option;
	}
	
	/**
	 * Claim failures are only printed and do not stop the method; only a failed pipe open returns
	 * false. If several endpoints are interrupt IN, each is opened and the last is kept in
	 * usbPipe. If none match, usbPipe stays null, init still returns true, and run's loop body
	 * never executes.
	 */
	private boolean init() {		
		log.debug("initializing hidCardReaderDriver");
		if (usbInterface == null) {
			return false;	
		}
		
		try {
			// claiming interface
			if (!usbInterface.isClaimed()) {
				usbInterface.claim();
				log.debug("did not need to forceclaim - normal claim()");
			} else {
				// Its forceClaim returns true, asking the implementation to take the interface
				// even though it is already claimed.
				UsbInterfacePolicy usbInterfacePolicy = new UsbInterfacePolicy() {
					@Override
					public boolean forceClaim(UsbInterface usbInterface) {
						return true;
					}
				};
				usbInterface.claim(usbInterfacePolicy);
				log.debug("forceClaimed HIDCardReaderDriver");
			}
		} catch (UsbClaimException e) {
			e.printStackTrace();
		} catch (UsbNotActiveException e) {
			e.printStackTrace();
		} catch (UsbDisconnectedException e) {
			e.printStackTrace();
		} catch (UsbException e) {
			e.printStackTrace();
		}
		
		log.debug("[HIDCardReader] isClaimed : "+usbInterface.isClaimed());
		
		@SuppressWarnings("rawtypes")
		List usbEndpoints = usbInterface.getUsbEndpoints();
		for (Object u : usbEndpoints) {
			UsbEndpoint usbEndpoint = (UsbEndpoint) u;
			if (UsbConst.ENDPOINT_TYPE_INTERRUPT == usbEndpoint.getType() && UsbConst.ENDPOINT_DIRECTION_IN == usbEndpoint.getDirection()) {
				usbPipe = usbEndpoint.getUsbPipe();
				try {
					usbPipe.open();
				} catch (UsbException uE) {
					return false;
				}
			}
		}
		// Replaces the shared buffer, dropping any partial entry collected so far; inputNum is
		// left as it is.
		input = new byte[BUFFER_MAX];
		return true;
	}
	
	public void run() {
		// Posted before init, so listeners see a connect event even when initialization then
		// fails.
		fireEvent(rfidReader, IdReaderEvent.IdReaderEventType.IdReaderConnectedEv, null, null, null);
		log.debug("[HIDCardReader] Rf Id reader is waiting for activation");
		// Set before init, so a start=false configured before run began is discarded.
		start = true;
		boolean isSuccess = init();
		if (isSuccess) {
			log.debug("[HIDCardReader] Rf Id reader is configured. Start listening.");
			// setState also posts a state-change event carrying Activated.
			rfidReader.setState(IdReader.DeviceState.Activated);
			int length = 0;
			while (start && (usbPipe != null)) {
				// Each pass allocates a fresh buffer of the endpoint's maximum packet size, so one
				// report is read per iteration.
				short wMaxPacketSize = usbPipe.getUsbEndpoint().getUsbEndpointDescriptor().wMaxPacketSize();
				byte[] buffer = new byte[wMaxPacketSize];
				UsbIrp irp = usbPipe.createUsbIrp();
				irp.setData(buffer);
				// Lets a report shorter than the buffer complete the request instead of being
				// treated as an error.
				irp.setAcceptShortPacket(true);
				try {
					usbPipe.asyncSubmit(irp);
				} catch (UsbException uE) {
					log.debug("[HIDCardReader] Unable to submit data buffer to HID device ("+this+"): "+uE.getMessage());
					break;
				}
				// Blocks until a report arrives or stopEventListener aborts the submission; the
				// start check below drops any data that completes after a stop.
				irp.waitUntilComplete();
				length = irp.getActualLength();
				if (start && (length > 0)) {
					String s = resolveEvent(buffer, length);
					fireEvent(s);
				}
				
				// A zero-length completion ends the loop even while start is still true.
				if(length==0) {
					start = false;
				}
			}
			// Failures while closing the pipe or releasing the interface are only logged.
			try {
				usbPipe.close();
				usbInterface.release();
			} catch (Exception e) {
				log.debug("[HIDCardReader] Interface release: "+e.getMessage());
			}
			
			log.debug("[HIDCardReader] Rf Id reader event listening is stopped.");
		} else {
			log.debug("[HIDCardReader] Rf Id reader initialization failed");
			// setState posts a state-change event carrying Disconnected.
			rfidReader.setState(IdReader.DeviceState.Disconnected);
		}
	}
	
	/**
	 * Skips null and empty strings, so pressing Enter with nothing collected posts no data event.
	 */
	private void fireEvent(String s) {
		if (s != null && s.length() != 0) {
			log.debug("[HIDCardReader] Data Received: "+s);
			fireEvent(this.rfidReader,IdReaderEvent.IdReaderEventType.IdReaderDataReceiveEv,
					IdReaderEvent.IdReaderDataType.String,"Rf Id received",s);
		}
	}
	
	/**
	 * Stores one code per report and returns null until a flush. A flush happens on the completion
	 * code, or when 255 codes are already stored, which leaves one slot free. In the full case the
	 * triggering report's own code is dropped. Codes of -1 are ignored. Example: two character
	 * reports followed by Enter store two bytes, and the Enter report returns their text. The
	 * method needs init to have allocated input first.
	 */
	public String resolveEvent(byte[] buffer, int length) {
		String s = null;
		int number = getNumber(buffer, length);
		
		if(number == RFIDREADER_COMPLETE_CODE || (inputNum +1 == BUFFER_MAX)) {
			s = getStringFromBuffer(); 
		} else if(number != -1) {
			log.debug("[HID][resolveEvent] input["+inputNum+"]: "+number);
			input[inputNum] = (byte) number;
			inputNum++;
		}
		
		return s;
	}
	
	/**
	 * Decodes all 256 bytes with the platform default charset. trim then strips the unused
	 * trailing zero bytes, because it removes characters up to U+0020 at both ends. The buffer and
	 * count are then reset for the next entry.
	 */
	private synchronized String getStringFromBuffer() {
		String str = new String(input).trim();
		firstInsertStart = false;
		input = new byte[BUFFER_MAX];
		inputNum = 0;
		return str;
	}
	
	private static final int DEFAULT_TIMEOUT_FOR_NO_RETURN = 3000;
	/**
	 * Treats byte 0 as the modifier byte and byte 2 as the key code. A modifier of 0x00 looks the
	 * key up in HID_KEYCODE_NORMAL, and the two values the code's comment marks as Shift use
	 * HID_KEYCODE_SHIFT. Any other modifier, and any rejected key, leaves -1.
	 */
	private int getNumber(byte[] buffer, int length) {
		int num = -1;
		try {
			// A key code above 0x7F is negative as a Java byte, so it passes this filter. Any
			// table lookup on it then throws, and the empty catch turns that into -1.
			if (buffer[2] == 0x00 || (buffer[2] >= 0x00 && buffer[2] <= 0x03) 
					|| (buffer[2] >= 0x29 && buffer[2] <= 0x2B) 
					|| (buffer[2] >= 0x39 && buffer[2] <= 0x53) || (buffer[2] >= 0x65)) {
				num = -1;
			} else if (buffer[0] == 0x28) // 엔터키
			{
				num = RFIDREADER_COMPLETE_CODE;
			} else if (buffer[0] == 0x00) {
				// Entry 0x28 of this table is 13, equal to RFIDREADER_COMPLETE_CODE, so an
				// unmodified 0x28 key code also completes the entry.
				num = HID_KEYCODE_NORMAL[buffer[2]];
			} else if (buffer[0] == 0x02 || buffer[0] == 0x20) {
				// 둘다 Shift키를 누른 경우임.
				num = HID_KEYCODE_SHIFT[buffer[2]];
			}
		} catch (ArrayIndexOutOfBoundsException ex) {
		}
		// An empty report, with key code 0, logs nothing; a rejected nonzero key code is logged as
		// unsupported.
		if(num != -1) {
			log.debug("Pressed Key : " + new String(new byte[] {(byte)num}) + " [" + buffer[0] + "]");
		} else if(buffer[2] != 0x00) {
			log.debug("Unsupported Key Pressed : " + buffer[2]);
		}
		return num;
	}
	
	/**
	 * Aborting the waiting request lets waitUntilComplete in run return, so the loop can observe
	 * start=false; errors are only logged.
	 */
	private void stopEventListener() {
		if(usbPipe != null) {
			try {
				usbPipe.abortAllSubmissions();
			} catch (Exception e) {
				log.debug("[HIDCardReader] Stop event listener: "+e.getMessage());
			}
		}
	}
	
	/**
	 * Only the "start" key, in any letter case, has an effect, and its value must be a Boolean.
	 * False posts a disconnect event and aborts the pending read. True only sets the flag and does
	 * not restart a loop that has already ended.
	 */
	public void configure(Map<String, Object> configuration) {
		for (Iterator<String> i = configuration.keySet().iterator(); i.hasNext();) {
			String key = i.next();
			Object value = configuration.get(key);
			
			if (key.equalsIgnoreCase("start")) {
				log.debug("[HIDCardReader] start = " + value);
				
				start = (Boolean) value;
				log.debug("[HIDCardReader] start = " + start);
				if (!start) {
					fireEvent(this.rfidReader, IdReaderEvent.IdReaderEventType.IdReaderDisconnectedEv,
							null, null, null);
					stopEventListener();
				}
			}
		}
	}
	
	/**
	 * The new event records the reader's id and current state, then goes to EventAdmin.postEvent
	 * for asynchronous delivery. A null reader throws, while posting failures are only logged.
	 */
	public void fireEvent(IdReader idReader, IdReaderEvent.IdReaderEventType idReaderEventType,
			IdReaderEvent.IdReaderDataType idReaderDataType, String dataDescription, String data) {
		if (idReader == null) {
			throw new NullPointerException("The device is not attached");
		}
		HIDCardReaderEvent rfidReaderEvent = new HIDCardReaderEvent(idReader,
				idReaderEventType, idReaderDataType, dataDescription, data);
		try {
			eventAdmin.postEvent(rfidReaderEvent.toEvent());
		} catch (Exception e) {
			log.debug("[HIDCardReader] Error posting event: "+e.getMessage());
		}
	}
	
	/**
	 * Indexed by the report's key code, with -1 for keys that give no character; getNumber's
	 * filter limits lookups to indices 0x04 through 0x64 outside its rejected ranges.
	 */
	private static int[] HID_KEYCODE_NORMAL = { -1, -1, -1, -1, // 00~03
			97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118,
			119, 120, 121, 122, // 04 ~ 1D(29)
			49, 50, 51, 52, 53, 54, 55, 56, 57, 48, // 1E~27
			13, // 28
			27, // 29 ESC
			8, // 2A BACKSPACE
			9, // 2B TAB
			32, // 2C SPACE
			45, // 2D -
			61, // 2E =
			91, // 2F [
			93, // 30 ]
			92, // 31 \
			35, // 32 Non-US #and~
			59, // 33 ;
			39, // 34 '
			96, // 35 `
			44, // 36 ,
			46, // 37 .
			47, // 38 /
			-1, // 39 CAPS Lock
			-1, // 3A F1
			-1, // 3B F2
			-1, // 3C F3
			-1, // 3D F4
			-1, // 3E F5
			-1, // 3F F6
			-1, // 40 F7
			-1, // 41 F8
			-1, // 42 F9
			-1, // F10
			-1, // F11
			-1, // F12
			-1, // PrintScreen
			-1, // SCROLL Lock
			-1, // Pause
			-1, // Insert
			-1, // 4A Home
			-1, // PageUp
			-1, // Delete Forward
			-1, // END
			-1, // PageDown
			-1, // RightArrow
			-1, // LEFTARROW
			-1, // DOWNARROW
			-1, // UPARROW
			-1, // NUM LOCK
			47, // KEYPAD /
			42, // KEYPAD *
			45, // KEYPAD -
			43, // KEYPAD +
			13, // KEYPAD ENTER
			49, // KEYPAD 1 and end
			50, // KEYPAD 2 and DOWN
			51, // KEYPAD 3 and PageDN
			52, // KEYPAD 4 and Left
			53, // KEYPAD 5
			54, // KEYPAD 6 and RIGHT
			55, // KEYPAD 7 and Home
			56, // KEYPAD 8 and UP
			57, // KEYPAD 9 and PAGEUP
			48, // KEYPAD 0 and INS
			46, // KEYPAD . and DEL
			92, // Non-US \ and |
			-1, // KEYBOARD Application
			-1 // KEYBOARD Power
	};
	
	/**
	 * Same layout as HID_KEYCODE_NORMAL, used when the modifier byte is one of the two Shift
	 * values.
	 */
	private static int[] HID_KEYCODE_SHIFT = { -1, -1, -1, -1, // 00~03
			65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, // 04 ~ 1D(29)
			33, 64, 35, 36, 37, 94, 38, 42, 40, 41, // 1E~27
			13, // 28
			27, // 29 ESC
			8, // 2A BACKSPACE
			9, // 2B TAB
			32, // 2C SPACE
			95, // 2D _
			43, // 2E +
			123, // 2F {
			125, // 30 }
			124, // 31 |
			126, // 32 Non-US #and~
			58, // 33 :
			34, // 34 "
			126, // 35 ~
			60, // 36 <
			62, // 37 >
			63, // 38 ?
			-1, // 39 CAPS Lock
			-1, // 3A F1
			-1, // 3B F2
			-1, // 3C F3
			-1, // 3D F4
			-1, // 3E F5
			-1, // 3F F6
			-1, // 40 F7
			-1, // 41 F8
			-1, // 42 F9
			-1, // F10
			-1, // F11
			-1, // F12
			-1, // PrintScreen
			-1, // SCROLL Lock
			-1, // Pause
			-1, // Insert
			-1, // 4A Home
			-1, // PageUp
			-1, // Delete Forward
			-1, // END
			-1, // PageDown
			-1, // RightArrow
			-1, // LEFTARROW
			-1, // DOWNARROW
			-1, // UPARROW
			-1, // NUM LOCK
			47, // KEYPAD /
			42, // KEYPAD *
			45, // KEYPAD -
			43, // KEYPAD +
			13, // KEYPAD ENTER
			49, // KEYPAD 1 and end
			50, // KEYPAD 2 and DOWN
			51, // KEYPAD 3 and PageDN
			52, // KEYPAD 4 and Left
			53, // KEYPAD 5
			54, // KEYPAD 6 and RIGHT
			55, // KEYPAD 7 and Home
			56, // KEYPAD 8 and UP
			57, // KEYPAD 9 and PAGEUP
			48, // KEYPAD 0 and INS
			46, // KEYPAD . and DEL
			124, // Non-US \ and |
			-1, // KEYBOARD Application
			-1 // KEYBOARD Power
	};
	

}
