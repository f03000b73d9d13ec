/*
 * Checks the card-login path from a simulated USB card reader to the session and the touch panel.
 * The virtual USB services swipe cards and attach or detach the reader. Before each test,
 * CardLogin is enabled and the test waits until the IdReaderManager holds reader "usb/1" in state
 * Activated. Results are read from the panel queue that BundleFixture fills and from the static
 * Session, so every test starts from an empty queue.
 */
package driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

import javax.usb.UsbHostManager;
import javax.usb.UsbInterface;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;

import dataStorage.Session;
import host.XoaHost;
import idreader.hid.HIDCardReaderUser;
import net.xoaframework.idreader.IdReaderManager;
import net.xoaframework.idreader.device.IdReader;
import virtualusb.VirtualUsbServices;
import zenreza.BundleFixture;

// The watcher, the driver and the card user as the bundle context wires them, on the virtual card reader.
public class CardReaderTest extends BundleFixture {
	/**
	 * Set once per class; the cast throws ClassCastException if UsbHostManager is configured with
	 * any other UsbServices implementation.
	 */
	private static VirtualUsbServices usb;

	@BeforeClass
	public static void findUsb() throws Exception {
		usb = (VirtualUsbServices) UsbHostManager.getUsbServices();
	}

	@Before
	public void licenseAndReader() throws Exception {
		// Without this capability a swipe produces nothing (see
		// withoutCapabilitiesSwipeChangesNothing); BundleFixture.stopServer resets the list to
		// empty after each test.
		Session.setCapabilities(new ArrayList<String>(Arrays.asList("CardLogin")));
		awaitReader(IdReader.DeviceState.Activated);
		// JUnit runs BundleFixture.startServer first, which already cleared the queue; this second
		// clear drops events queued while waiting for the reader, so a test's first poll sees only
		// its own swipe.
		panel.clear();
	}

	private IdReader awaitReader(IdReader.DeviceState state) throws InterruptedException {
		IdReaderManager manager = bundle.getBean(IdReaderManager.class);
		// Polls at most 100 times, 50 ms apart, so the reader has about 5 seconds to appear and
		// reach the state; the loop stops early once it has.
		for (int i = 0; i < 100 && (manager.getIdReader("usb/1") == null || manager.getIdReader("usb/1").getState() != state); i++) {
			Thread.sleep(50);
		}
		// Fails the test if the state was not reached within the wait.
		assertEquals(state, manager.getIdReader("usb/1").getState());
		return manager.getIdReader("usb/1");
	}

	private String swipe(String card) throws InterruptedException {
		usb.swipe(card);
		// The first panel event after the swipe, or null if none arrives within 10 seconds; later
		// events stay queued for the caller to poll.
		return panel.poll(10, TimeUnit.SECONDS);
	}

	@Test
	public void readerFoundAndStarted() throws Exception {
		IdReader reader = awaitReader(IdReader.DeviceState.Activated);
		assertEquals("CODESYSTEM", reader.getDeviceInfo().get("Manufacturer"));
		assertEquals(true, reader.getConfiguration().get("start"));
		// A second virtual device, "usb/2", must not be registered as a reader.
		assertNull("the plain keyboard is no card reader", bundle.getBean(IdReaderManager.class).getIdReader("usb/2"));
	}

	@Test
	public void knownCardLogsInAndSameCardLogsOut() throws Exception {
		// Events are recorded as target/event followed by a space and the data: here target
		// "card", event "cardValid", data the card number.
		assertEquals("card/cardValid 0012345678", swipe("0012345678"));
		assertEquals("1001", Session.getInstance().masterUserId);
		assertEquals("Alice Smith", Session.getCurrentUserName());
		assertEquals("card/logout 0012345678", swipe("0012345678"));
		assertEquals("", Session.getCurrentCardNumber());
	}

	@Test
	public void otherCardLogsOutThenIdentifies() throws Exception {
		swipe("0012345678");
		// A different card while someone is logged in queues two events in order: first the logout
		// carrying the new number, then its cardValid, which the next line polls.
		assertEquals("card/logout 0087654321", swipe("0087654321"));
		assertEquals("card/cardValid 0087654321", panel.poll(10, TimeUnit.SECONDS));
		assertEquals("1002", Session.getInstance().masterUserId);
	}

	@Test
	public void startWithBundleContextKeepsOneSubscription() throws Exception {
		BundleContext context = XoaHost.felix.getBundleContext();
		HIDCardReaderUser user = bundle.getBean(HIDCardReaderUser.class);
		// The user is already started by the context, so this is a second start with the same
		// context; the test expects still one EventHandler registration and one event per swipe.
		user.start(context);
		// An unrelated service registered while the user runs; the finally block unregisters it
		// and stops the user even when an assertion fails.
		ServiceRegistration other = context.registerService(Runnable.class.getName(), (Runnable) () -> {}, null);
		try {
			assertEquals(1, context.getServiceReferences(EventHandler.class.getName(), null).length);
			assertEquals("card/cardValid 0012345678", swipe("0012345678"));
			// A second handler would queue a second event for the same swipe; none may arrive
			// within 2 seconds.
			assertNull(panel.poll(2, TimeUnit.SECONDS));
		} finally {
			other.unregister();
			user.stop(context);
		}
	}

	@Test
	public void failedReaderEventIsReported() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Redirected because the expected report goes to System.err; restored in finally before
		// the assertion, so a failure's output goes to the real stream.
		System.setErr(new PrintStream(log, true));
		try {
			Hashtable<String, Object> properties = new Hashtable<String, Object>();
			properties.put("idReaderDeviceId", "usb/9");
			// Names reader "usb/9", which the manager does not hold. sendEvent delivers
			// synchronously, so anything the handler printed is in the captured log before
			// System.err is restored.
			bundle.getBean(EventAdmin.class).sendEvent(new Event("system/idreader/IdReaderEvent/IdReaderConnectedEv", properties));
		} finally {
			System.setErr(err);
		}
		assertTrue(log.toString().contains("NullPointerException"));
	}

	@Test
	public void unknownCardIsKeptForAutoLearn() throws Exception {
		assertEquals("card/cardInvalid 4711Ab", swipe("4711Ab"));
		// The unknown number is kept for auto-learn, while no current card is set.
		assertEquals("4711Ab", Session.getAutoLearnCardNumber());
		assertEquals("", Session.getCurrentCardNumber());
	}

	@Test
	public void withoutCapabilitiesSwipeChangesNothing() throws Exception {
		// Clears the capability that licenseAndReader set just before.
		Session.setCapabilities(new ArrayList<String>());
		usb.swipe("0012345678");
		assertNull(panel.poll(2, TimeUnit.SECONDS));
		assertEquals("", Session.getInstance().masterUserId);
	}

	@Test
	public void revokedLicenceStaysOffAfterStartupScreen() throws Exception {
		// Pushes queue panel events and set the stored capabilities; the startup screen reads its
		// capabilities from the configuration, which after the revoke holds "" (see
		// NotificationListenerTest). The test checks that the page does not turn card login back
		// on.
		push("ActivateConfigAndLicense", "<LICENSE>Ok</LICENSE><CONFIG><ENABLE>CardLogin</ENABLE></CONFIG>");
		push("DeactivateConfigAndLicense", "<LICENSE>Revoked</LICENSE>");
		page("/zenreza/startupScreen.xoa", "{\"interval\":\"30\"}");
		panel.clear();
		usb.swipe("0012345678");
		assertNull(panel.poll(2, TimeUnit.SECONDS));
		assertEquals("", Session.getInstance().masterUserId);
	}

	@Test
	public void detachStopsAndRemovesReader() throws Exception {
		IdReader reader = awaitReader(IdReader.DeviceState.Activated);
		usb.detach();
		// Asserted with no wait, so detach must remove the reader before it returns.
		assertNull(bundle.getBean(IdReaderManager.class).getIdReader("usb/1"));
		// The removed reader object remains usable and reports start as false.
		assertEquals(false, reader.getConfiguration().get("start"));
		usb.attach();
		// Leaves the reader active again at the end of the test.
		awaitReader(IdReader.DeviceState.Activated);
	}

	@Test
	public void keyReportsBecomeCardNumber() throws Exception {
		// Takes the first interface of the active USB configuration of the device stored under
		// "UsbDevice". The driver built here has a fresh IdReaderManager, so reports reach
		// resolveEvent directly and not through the registered driver.
		UsbInterface usbInterface = (UsbInterface) ((javax.usb.UsbDevice) awaitReader(IdReader.DeviceState.Activated).getConfiguration().get("UsbDevice")).getActiveUsbConfiguration().getUsbInterfaces().get(0);
		HIDCardReaderDriver driver = new HIDCardReaderDriver(usbInterface, new IdReaderManager(), null);
		byte[][] reports = {{0x02, 0, 0x04}, {0, 0, 0}, {0x20, 0, 0x1F}, {0, 0, 0x3A}, {0, 0, 0x29}, {0, 0, 0x27}, {0x01, 0, 0x05}, {0, 0, 0x2D}};
		for (byte[] report : reports) {
			// Arrays.copyOf pads each 3-byte report with zeros to 8 bytes. Every report before the
			// last must return null while the characters collect.
			assertNull(driver.resolveEvent(Arrays.copyOf(report, 8), 8));
		}
		// Only this final report returns the collected text for the reports above.
		assertEquals("A@0-", driver.resolveEvent(new byte[] {0, 0, 0x28, 0, 0, 0, 0, 0}, 8));
	}
}
