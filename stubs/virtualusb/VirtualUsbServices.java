// Stand-in for the printer's USB host and its card reader: a javax.usb implementation (named in stubs/javax.usb.properties)
// with a virtual root hub and a CODESYSTEM card reader on port 1, whose interrupt pipe delivers the HID keyboard
// reports of the swiped cards, and an ordinary USB keyboard on port 2. Only the members the driver calls answer; the parts
// are proxies of the javax.usb types.
package virtualusb;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import javax.usb.UsbConst;
import javax.usb.UsbDevice;
import javax.usb.UsbHub;
import javax.usb.UsbIrp;
import javax.usb.UsbServices;
import javax.usb.event.UsbServicesEvent;
import javax.usb.event.UsbServicesListener;
import javax.usb.util.DefaultUsbIrp;

public class VirtualUsbServices implements UsbServices {
	private List<UsbServicesListener> listeners = new CopyOnWriteArrayList<UsbServicesListener>();
	private CopyOnWriteArrayList<UsbDevice> attached = new CopyOnWriteArrayList<UsbDevice>();
	private LinkedBlockingQueue<byte[]> reports = new LinkedBlockingQueue<byte[]>();
	private volatile Thread submission;
	private volatile boolean claimed;
	private UsbHub rootHub;
	private UsbDevice reader;

	interface Answer {
		Object answer(Object[] args) throws Exception;
	}

	// a part of the given javax.usb type that gives the answers named after its methods
	private static class Part implements InvocationHandler {
		private HashMap<String, Object> answers = new HashMap<String, Object>();
		private Object proxy;

		Part(Class<?> type) {
			proxy = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, this);
		}

		Part with(String method, Object answer) {
			answers.put(method, answer);
			return this;
		}

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			Object answer = answers.get(method.getName());
			if (answer instanceof Answer) {
				return ((Answer) answer).answer(args);
			} else if (answer != null) {
				return answer;
			} else if (method.getName().equals("equals")) {
				return proxy == args[0];
			} else if (method.getName().equals("hashCode")) {
				return System.identityHashCode(proxy);
			} else if (method.getName().equals("toString")) {
				return method.getDeclaringClass().getSimpleName();
			}
			// Any method that has no answer throws UnsupportedOperationException, so these devices
			// answer only part of the javax.usb interfaces that a real implementation would answer
			// in full.
			throw new UnsupportedOperationException(method.getName());
		}
	}

	public VirtualUsbServices() {
		Part hub = new Part(UsbHub.class), port = new Part(javax.usb.UsbPort.class), device = new Part(UsbDevice.class);
		Part configuration = new Part(javax.usb.UsbConfiguration.class), usbInterface = new Part(javax.usb.UsbInterface.class);
		Part endpoint = new Part(javax.usb.UsbEndpoint.class), pipe = new Part(javax.usb.UsbPipe.class);
		Answer none = args -> null;
		Object keyboardProtocol = new Part(javax.usb.UsbInterfaceDescriptor.class).with("bInterfaceClass", (byte) 0x03)
				.with("bInterfaceSubClass", (byte) 0x01).with("bInterfaceProtocol", (byte) 0x01).proxy;
		rootHub = (UsbHub) hub.with("isUsbHub", true).with("isRootUsbHub", true).with("isConfigured", false)
				.with("getAttachedUsbDevices", attached).proxy;
		port.with("getUsbHub", rootHub).with("getPortNumber", (byte) 1);
		reader = (UsbDevice) device.with("isUsbHub", false).with("isConfigured", true).with("getParentUsbPort", port.proxy)
				.with("getActiveUsbConfiguration", configuration.proxy).with("getManufacturerString", "CODESYSTEM")
				.with("getProductString", "USB rf device CCR-USB2").with("getSerialNumberString", "0001").with("getSpeed", UsbConst.DEVICE_SPEED_FULL)
				.with("getUsbDeviceDescriptor", new Part(javax.usb.UsbDeviceDescriptor.class).with("idVendor", (short) 0xC0DE)
						.with("idProduct", (short) 0x0003).proxy).proxy;
		configuration.with("getUsbDevice", reader).with("getUsbInterfaces", Arrays.asList(usbInterface.proxy));
		// Claiming here always succeeds and only sets the flag, even when the interface is already
		// claimed, whereas javax.usb throws UsbClaimException for an interface that is already
		// claimed.
		usbInterface.with("getUsbConfiguration", configuration.proxy).with("getUsbEndpoints", Arrays.asList(endpoint.proxy))
				.with("getUsbInterfaceDescriptor", keyboardProtocol)
				.with("isClaimed", (Answer) args -> claimed).with("claim", (Answer) args -> claimed = true)
				.with("release", (Answer) args -> claimed = false);
		endpoint.with("getType", UsbConst.ENDPOINT_TYPE_INTERRUPT).with("getDirection", UsbConst.ENDPOINT_DIRECTION_IN)
				.with("getUsbPipe", pipe.proxy).with("getUsbEndpointDescriptor",
						new Part(javax.usb.UsbEndpointDescriptor.class).with("wMaxPacketSize", (short) 8).proxy);
		// Opening and closing the pipe do nothing here, whereas javax.usb's open throws
		// UsbNotClaimedException when the pipe's interface is not claimed.
		pipe.with("getUsbEndpoint", endpoint.proxy).with("open", none).with("close", none)
				.with("createUsbIrp", (Answer) args -> new DefaultUsbIrp()).with("asyncSubmit", (Answer) args -> submit((UsbIrp) args[0]))
				.with("abortAllSubmissions", (Answer) args -> {
					// Aborting only interrupts the waiting thread, so the irp completes with
					// length 0 and no exception set, unlike javax.usb, where an aborted submission
					// completes with a UsbAbortException.
					if (submission != null) {
						submission.interrupt();
					}
					return null;
				});
		attached.add(reader);
		Part keyboard = new Part(UsbDevice.class), keyboardConfiguration = new Part(javax.usb.UsbConfiguration.class);
		keyboardConfiguration.with("getUsbDevice", keyboard.proxy).with("getUsbInterfaces", Arrays.asList(new Part(javax.usb.UsbInterface.class)
				.with("getUsbConfiguration", keyboardConfiguration.proxy).with("getUsbInterfaceDescriptor", keyboardProtocol).proxy));
		attached.add((UsbDevice) keyboard.with("isUsbHub", false).with("isConfigured", true).with("getActiveUsbConfiguration", keyboardConfiguration.proxy)
				.with("getManufacturerString", "Logitech").with("getProductString", "USB Keyboard").with("getSerialNumberString", "")
				.with("getUsbDeviceDescriptor", new Part(javax.usb.UsbDeviceDescriptor.class)
						.with("idVendor", (short) 0x046D).with("idProduct", (short) 0xC31C).proxy).proxy);
	}

	// the irp gets the next report; an aborted one completes with length 0
	private Object submit(final UsbIrp irp) {
		submission = new Thread() {
			public void run() {
				int length = 0;
				try {
					byte[] report = reports.take();
					System.arraycopy(report, 0, irp.getData(), irp.getOffset(), report.length);
					length = report.length;
				} catch (InterruptedException e) {
				}
				irp.setActualLength(length);
				irp.complete();
			}
		};
		submission.start();
		return null;
	}

	// the key reports of a card: each character's key, then an all-zero release; Enter at the end; lost while detached
	public void swipe(String cardNumber) {
		if (!attached.contains(reader)) {
			return;
		}
		for (char c : (cardNumber + "\n").toCharArray()) {
			char key = Character.toLowerCase(c);
			int code = c == '\n' ? 0x28 : key == '0' ? 0x27 : Character.isDigit(key) ? 0x1E + key - '1' : 0x04 + key - 'a';
			reports.add(new byte[] {(byte) (Character.isUpperCase(c) ? 0x02 : 0), 0, (byte) code, 0, 0, 0, 0, 0});
			reports.add(new byte[8]);
		}
	}

	public void detach() {
		if (attached.remove(reader)) {
			for (UsbServicesListener listener : listeners) {
				listener.usbDeviceDetached(new UsbServicesEvent(this, reader));
			}
		}
	}

	public void attach() {
		if (attached.addIfAbsent(reader)) {
			for (UsbServicesListener listener : listeners) {
				listener.usbDeviceAttached(new UsbServicesEvent(this, reader));
			}
		}
	}

	public UsbHub getRootUsbHub() {
		return rootHub;
	}

	public void addUsbServicesListener(UsbServicesListener listener) {
		listeners.add(listener);
	}

	public void removeUsbServicesListener(UsbServicesListener listener) {
		listeners.remove(listener);
	}

	public String getApiVersion() {
		return "1.0.2";
	}

	public String getImpVersion() {
		return "1.0";
	}

	public String getImpDescription() {
		return "Virtual card reader";
	}
}
