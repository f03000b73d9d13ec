/*
 * Sends print-release server messages through BundleFixture.push to the NotificationListener port.
 * Because the listener parses the body before it answers 200, each push has taken effect when it
 * returns. The tests then check the "OneStopPrintRelease" bundle configuration, the static Session
 * and the recorded panel events.
 */
package webServiceInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import dataStorage.Session;
import net.xoaframework.configuration.BundleConfiguration;
import net.xoaframework.configuration.Configuration;
import zenreza.BundleFixture;

// The messages the print-release server pushes, POSTed to the listener of the loaded bundle context.
public class NotificationListenerTest extends BundleFixture {

	private BundleConfiguration configuration() {
		// The configuration service creates an empty entry on first use, so get returns null for
		// keys that were never set.
		return bundle.getBean(Configuration.class).getBundleConfiguration("OneStopPrintRelease");
	}

	@Test
	public void discoverPointsClientAtServer() throws Exception {
		push("Discover", "<SERVER url=\"http://127.0.0.1/\"/>");
		// The URL is stored as host:port without scheme or path; a URL with no port gets ":80".
		assertEquals("127.0.0.1:80", configuration().get("url"));
		// Points the client at port 1 first, so the next Discover must overwrite the stored URL.
		// The PIN login afterwards succeeds only if the client then reaches the test server.
		page("/networkSetup.xoa", "{\"txtUrl\":\"127.0.0.1:1\"}");
		push("Discover", "<SERVER url=\"http://127.0.0.1:" + server.getPort() + "/\"/>");
		assertEquals("127.0.0.1:" + server.getPort(), configuration().get("url"));
		// Taken from the deviceid attribute that push puts on every envelope.
		assertEquals("MFP-1", configuration().get("deviceID"));
		page("/pinEntry.xoa", "{\"txtPassword\":\"1234\"}");
		assertEquals("1001", Session.getInstance().masterUserId);
	}

	@Test
	public void licenseActivatedOnlyWhenOk() throws Exception {
		push("ActivateConfigAndLicense", "<LICENSE>Expired</LICENSE><CONFIG><ENABLE>CardLogin</ENABLE></CONFIG>");
		// A LICENSE other than Ok leaves both the Session capabilities and the stored value
		// untouched, even though CONFIG enables CardLogin.
		assertEquals(0, Session.getCapabilities().size());
		assertNull(configuration().get("capabilities"));
		push("ActivateConfigAndLicense", "<LICENSE>Ok</LICENSE><CONFIG><ENABLE>CardLogin</ENABLE><ENABLE>AutoLearnCard</ENABLE><SERVER url=\"http://127.0.0.1/\"/></CONFIG>");
		assertEquals("127.0.0.1:80", configuration().get("url"));
		assertEquals(Arrays.asList("CardLogin", "AutoLearnCard"), Session.getCapabilities());
		// Stored as each capability followed by ":", so two capabilities give
		// "CardLogin:AutoLearnCard:".
		assertEquals("CardLogin:AutoLearnCard:", configuration().get("capabilities"));
		// poll() does not wait, which works because the reload event was queued before push
		// returned.
		assertEquals("listener/reload ", panel.poll());
		push("DeactivateConfigAndLicense", "<LICENSE>Revoked</LICENSE>");
		assertEquals(0, Session.getCapabilities().size());
		// After a revoke the stored value is "", not null as before the first activation.
		assertEquals("", configuration().get("capabilities"));
	}

	@Test
	public void userIdentifiedByServer() throws Exception {
		Session.setCapabilities(new ArrayList<String>(Arrays.asList("CardLogin")));
		push("UserIdentified", "<USER id=\"1002\"><NAME>Bob Jones</NAME></USER><RESULT>OK</RESULT>");
		// The data part is empty here, unlike a swipe, which carries the card number.
		assertEquals("card/cardValid ", panel.poll());
		assertEquals("1002", Session.getInstance().masterUserId);
		push("UserIdentified", "<RESULT>The user is not known</RESULT>");
		assertEquals("card/cardInvalid ", panel.poll());
	}

	@Test
	public void forceLogoutOnlyOfLoggedInUser() throws Exception {
		page("/pinEntry.xoa", "{\"txtPassword\":\"1234\"}");
		push("ForceLogout", "<USER id=\"1002\"/>");
		// A ForceLogout for user 1002, while 1001 is logged in, queues nothing.
		assertNull(panel.poll());
		push("ForceLogout", "<USER id=\"1001\"/>");
		assertEquals("card/logout ", panel.poll());
	}
}
