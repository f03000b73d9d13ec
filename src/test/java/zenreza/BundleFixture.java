/*
 * Base for tests that run the bundle as the host loads it. One Spring context is shared per test
 * class, with the panel's event manager replaced so that every event lands in a static queue.
 * Before each test, a fresh PrintReleaseServer on a free port is set as the client's URL through
 * the network setup page, any user is logged out and the queue is cleared. After each test, the
 * server stops and the capabilities are reset. push posts a server message and page shows a
 * touch-panel page.
 */
package zenreza;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

import dataStorage.Session;
import host.XoaHost;
import net.xoaframework.ui.local.definition.eventmanager.EventManager;
import net.xoaframework.ui.local.definition.eventmanager.EventProcessor;
import printserver.PrintReleaseServer;
import webServiceInterface.NotificationListener;

// The bundle context loaded as the host loads it, with the panel's events recorded, and a print-release server
// stand-in for each test that the client is pointed at through the network setup page; push() posts a server message.
public abstract class BundleFixture {
	/**
	 * Static because Spring creates RecordingEventManager and it has no reference to the fixture
	 * instance; tests clear it before they depend on it.
	 */
	public static final LinkedBlockingQueue<String> panel = new LinkedBlockingQueue<String>();
	protected static ClassPathXmlApplicationContext bundle;
	protected PrintReleaseServer server;

	public static class RecordingEventManager extends EventManager {
		public EventProcessor getEventProcessor() {
			return new EventProcessor() {
				public void processEvent(String target, String event, String data) {
					// For example, target "card", event "logout", data "0012345678" is queued as
					// "card/logout 0012345678".
					panel.add(target + "/" + event + " " + data);
				}
			};
		}
	}

	@BeforeClass
	public static void load() throws Exception {
		GenericApplicationContext services = XoaHost.services();
		// Registered under the same name that XoaHost.services used for the plain EventManager, so
		// it takes its place; this has to happen before load refreshes the contexts.
		services.registerBean("eventManager", RecordingEventManager.class);
		bundle = XoaHost.load(services);
	}

	@AfterClass
	public static void close() throws Exception {
		XoaHost.close(bundle);
	}

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the server pick a free port, which is then read back through getPort.
		server = new PrintReleaseServer(0, "stubs/printserver.data");
		page("/zenreza/networkSetup.xoa", "{\"txtUrl\":\"127.0.0.1:" + server.getPort() + "\"}");
		// Each test starts with no user logged in.
		page("/logout.xoa", "{}");
		panel.clear();
	}

	@After
	public void stopServer() {
		server.stop();
		// Session is static, so capabilities set by one test would otherwise carry into the next.
		Session.setCapabilities(new ArrayList<String>());
	}

	protected static void push(String message, String body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + NotificationListener.PORT + "/").openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		OutputStream out = connection.getOutputStream();
		// Wraps the body in a MOMEAI envelope with the message name and device id MFP-1, encoded
		// as UTF-8.
		out.write(("<MOMEAI message=\"" + message + "\" deviceid=\"MFP-1\">" + body + "</MOMEAI>").getBytes("UTF-8"));
		out.close();
		// getResponseCode blocks until the listener answers, and the listener answers only after
		// it has parsed the message.
		assertEquals(200, connection.getResponseCode());
	}

	protected static Map<Object, Object> page(String page, String command) {
		// The page name may carry the "/zenreza" prefix; XoaHost.show strips it before looking up
		// the controller bean.
		return XoaHost.show(bundle, page, command);
	}
}
