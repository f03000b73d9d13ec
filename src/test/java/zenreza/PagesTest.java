/*
 * Shows the bundle's touch-panel pages through BundleFixture.page against the test print-release
 * server and checks the page data, the static Session and what the server prints. Most tests log
 * in by PIN first, because job and release pages act for the logged-in user. Output checks use
 * serverLog, which captures System.out only while one page is shown.
 */
package zenreza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import dataStorage.LogonReturnValues;
import dataStorage.PrintJob;
import dataStorage.Session;
import net.xoaframework.audit.SystemLog;
import net.xoaframework.configuration.Configuration;
import net.xoaframework.ui.local.plugin.LUI;
import net.xoaframework.ui.local.plugin.LUIStatusType;
import utilityClasses.XmlParser;
import webServiceInterface.IdentifyUserThread;

// The touch-panel pages, taken from the bundle context as the host loads it, against the print-release server stand-in.
public class PagesTest extends BundleFixture {

	// what the server stand-in logs while the page is shown
	private String serverLog(String page, String command) {
		// Restored in finally so that a throwing page does not leave System.out captured for later
		// tests.
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		try {
			page(page, command);
		} finally {
			System.setOut(out);
		}
		return log.toString();
	}

	private List<String> jobIds() {
		List<String> ids = new ArrayList<String>();
		// Reads the "printJobs" list of PrintJob objects that the release page returns for the
		// current user, in list order.
		for (Object job : (List<?>) page("/printRelease.xoa", "{}").get("printJobs")) {
			ids.add(((PrintJob) job).getJobId());
		}
		return ids;
	}

	@Test
	public void portalEntryOpensStartupScreen() {
		LUI lui = bundle.getBean(LUI.class);
		assertEquals("BITS Print Release", lui.getName());
		assertEquals("1.0.0.8", lui.getVersion());
		assertEquals(LUIStatusType.ENABLED, lui.getStatus());
		assertEquals("/zenreza/startupScreen.xoa", lui.getUrl());
		// Stripping "/zenreza" leaves a path resolved from the classpath root, so the portal image
		// must be packaged there.
		assertNotNull(getClass().getResource(lui.getNormalImage().replaceFirst("^/zenreza", "")));
	}

	@Test
	public void startupScreenReadsConfigurationAndLanguage() {
		Configuration configuration = bundle.getBean("configurationXOA", Configuration.class);
		configuration.getBundleConfiguration("OneStopPrintRelease").put("capabilities", "CardLogin:AutoLearn");
		configuration.getBundleConfiguration("OneStopPrintRelease").put("deviceID", "MFP-7");
		configuration.getBundleConfiguration("XOA_GeneralSetupLUI").put("language", "de");
		// Set so the test can check that the startup screen clears it.
		Session.setCurrentCardNumber("0012345678");
		Map<Object, Object> data = page("/startupScreen.xoa", "{\"interval\":\"30\"}");
		assertEquals("30", data.get("interval"));
		assertEquals("", Session.getCurrentCardNumber());
		// The stored string is split on ":", so "CardLogin:AutoLearn" gives two entries.
		assertEquals(Arrays.asList("CardLogin", "AutoLearn"), Session.getCapabilities());
		assertEquals("MFP-7", Session.deviceid);
		// Comes from the screen property that XoaHost.services registers with UI_TYPE_2.
		assertEquals("MidPageStyle", Session.uiType);
		// Accepts six upper-case hex pairs or the empty string, which the network settings service
		// returns when it finds no usable interface.
		assertTrue(Session.macAddress.matches("([0-9A-F]{2}:){5}[0-9A-F]{2}|"));
		assertEquals("Druckfreigabe", Session.getStrings().get("45001"));
		// Undoes this test's configuration and capabilities so that later tests start as before.
		configuration.getBundleConfiguration("OneStopPrintRelease").put("capabilities", null);
		Session.setCapabilities(new ArrayList<String>());
	}

	@Test
	public void networkSetupPointsClientAndConfigurationAtServer() {
		assertEquals("127.0.0.1:" + server.getPort(),
				bundle.getBean(Configuration.class).getBundleConfiguration("OneStopPrintRelease").get("url"));
		// The page passes through the system log's column names.
		assertEquals(SystemLog.columnString(), page("/networkSetup.xoa", "{}").get("column"));
		// The login works only if the client really uses the URL set through the network setup
		// page.
		page("/pinEntry.xoa", "{\"txtPassword\":\"1234\"}");
		assertEquals("1001", Session.getInstance().masterUserId);
	}

	@Test
	public void loginByNameAndPassword() {
		Map<Object, Object> data = page("/login.xoa", "{\"txtName\":\"alice\",\"txtPassword\":\"secret\"}");
		assertEquals("Alice Smith", ((LogonReturnValues) data.get("user")).getUserName());
		assertEquals("1001", Session.getInstance().masterUserId);
		// A successful login returns no "mes" entry.
		assertFalse(data.containsKey("mes"));
	}

	@Test
	public void unknownUserGivesMessage() {
		Map<Object, Object> data = page("/login.xoa", "{\"txtName\":\"alice\",\"txtPassword\":\"wrong\"}");
		assertEquals("The user is not known", data.get("mes"));
		assertEquals("", Session.getInstance().masterUserId);
		// A failed login leaves no user but keeps isCardLogin true.
		assertTrue(Session.isCardLogin());
	}

	@Test
	public void autoLearnBindsCardToUser() {
		Session.setAutoLearnCardNumber("0099887766");
		// A failed attempt returns the error and hands the option back to the page.
		Map<Object, Object> data = page("/login.xoa", "{\"option\":\"AutoLearnCard\",\"txtName\":\"bob\",\"txtPassword\":\"wrong\"}");
		assertEquals("The user is not known", data.get("mes"));
		assertEquals("AutoLearnCard", data.get("option"));
		// The next, successful login (without the option) is expected to bind the stored card
		// number to user 1002, which the identifyUser call below checks through
		// IdentifyUserThread.getResult.
		page("/login.xoa", "{\"txtName\":\"bob\",\"txtPassword\":\"hunter2\"}");
		assertEquals("1002", Session.getInstance().masterUserId);
		Session.getInstance().client.identifyUser("CardNumber", "0099887766", null, null);
		assertEquals("1002", IdentifyUserThread.getResult().getUserID());
	}

	@Test
	public void pinLogin() {
		Map<Object, Object> data = page("/pinEntry.xoa", "{\"txtPassword\":\"5678\",\"interval\":\"10\"}");
		assertEquals("Bob Jones", ((LogonReturnValues) data.get("user")).getUserName());
		assertEquals("1002", Session.getInstance().masterUserId);
		// A PIN the server does not know returns the error message in "mes".
		assertEquals("The user is not known", page("/pinEntry.xoa", "{\"txtPassword\":\"0000\"}").get("mes"));
	}

	@Test
	public void jobListAndDelete() {
		page("/pinEntry.xoa", "{\"txtPassword\":\"1234\"}");
		assertEquals(Arrays.asList("1", "2"), jobIds());
		// Job ids in jobs_text are separated by "##DSEP##"; deleting must print nothing.
		String log = serverLog("/printRelease.xoa", "{\"option\":\"Delete\",\"jobs_text\":\"1##DSEP##2\"}");
		assertFalse(log.contains("printing"));
		assertEquals(0, jobIds().size());
	}

	@Test
	public void releaseOptions() {
		page("/pinEntry.xoa", "{\"txtPassword\":\"1234\"}");
		// The trailing space keeps "printing job 1 " from also matching "printing job 10".
		assertTrue(serverLog("/printStatus.xoa", "{\"option\":\"PrintAndKeep\",\"jobs_text\":\"1\"}").contains("printing job 1 "));
		// PrintAndKeep leaves both jobs in the list.
		assertEquals(Arrays.asList("1", "2"), jobIds());
		// No jobs_text here; job 1 is printed again from the previous release on this page.
		assertTrue(serverLog("/printStatus.xoa", "{\"option\":\"PRINT_AGAIN\"}").contains("printing job 1 "));
		String log = serverLog("/printStatus.xoa", "{\"option\":\"Delete\",\"jobs_text\":\"1\"}");
		assertFalse(log.contains("printing"));
		assertTrue(log.contains("deleted job 1"));
		assertTrue(serverLog("/printStatus.xoa", "{\"option\":\"PrintAndDelete\",\"jobs_text\":\"2\"}").contains("printing job 2 "));
		// PrintAndDelete removes job 2 after printing it, and job 1 was deleted above, so the list
		// ends empty.
		assertEquals(0, jobIds().size());
	}

	@Test
	public void releaseAllPrintsEveryJobOfTheUser() {
		page("/pinEntry.xoa", "{\"txtPassword\":\"1234\"}");
		// "*" stands for every job of the logged-in user.
		String log = serverLog("/printStatus.xoa", "{\"option\":\"PrintAndKeep\",\"jobs_text\":\"*\"}");
		// Jobs 1 and 2 must print, while job 3 must not appear in the log at all.
		assertTrue(log.contains("printing job 1 ") && log.contains("printing job 2 ") && !log.contains("job 3"));
		// The list is empty afterwards, even with PrintAndKeep.
		assertEquals(0, jobIds().size());
	}

	@Test
	public void logoutEndsSession() {
		page("/pinEntry.xoa", "{\"txtPassword\":\"1234\"}");
		assertTrue(serverLog("/logout.xoa", "{}").contains("user 1001 logged out"));
		assertEquals("", Session.getInstance().masterUserId);
		assertEquals("", Session.getCurrentUserName());
		// Logout also drops the cached identify result.
		assertEquals(null, IdentifyUserThread.getResult());
		page("/pinEntry.xoa", "{\"txtPassword\":\"1234\"}");
		// 70000 is above the highest TCP port (65535), so the server is unreachable. The logout
		// that follows must still clear the local user.
		page("/networkSetup.xoa", "{\"txtUrl\":\"127.0.0.1:70000\"}");
		page("/logout.xoa", "{}");
		assertEquals("", Session.getInstance().masterUserId);
	}

	@Test
	public void listenerLoadsLanguage() {
		page("/listener.xoa", "{\"lang\":\"en\"}");
		// The "en" strings replace whatever language was loaded before.
		assertEquals("Print Release", Session.getStrings().get("45001"));
	}

	@Test
	public void clientPageIsEmpty() {
		assertTrue(page("/client.xoa", "{}").isEmpty());
	}

	@Test
	public void serverUnreachableGivesError() {
		// Stopped before the login; BundleFixture.stopServer stops it again after the test.
		server.stop();
		Map<Object, Object> data = page("/login.xoa", "{\"txtName\":\"alice\",\"txtPassword\":\"secret\"}");
		// The page reports the failure in the returned user's error text, starting "IdentifyUser
		// failed", and logs no one in.
		assertTrue(((LogonReturnValues) data.get("user")).getErrorMsg().startsWith("IdentifyUser failed"));
		assertEquals("", Session.getInstance().masterUserId);
	}

	@Test
	public void connectionCheckAnswer() {
		String[] result = XmlParser.parseCheckConnectionResult(new java.io.ByteArrayInputStream(
				"<MOMEAI deviceid=\"MFP-9\"><RESULT>OK</RESULT><LOGINTYPE>Card</LOGINTYPE><RELEASEALL>true</RELEASEALL></MOMEAI>".getBytes()));
		// The three values come back in the order RESULT, LOGINTYPE, RELEASEALL.
		assertEquals(Arrays.asList("OK", "Card", "true"), Arrays.asList(result));
		// Parsing also sets the session's device id from the envelope's deviceid attribute.
		assertEquals("MFP-9", Session.deviceid);
	}
}
