/*
 * Builds a URL-encoded form body for each print-release operation and POSTs it to the configured
 * host. Identification, card learning and job listing each run on a worker thread that runThread
 * starts and joins at once, so the caller blocks until the thread's static result is set. Release,
 * logout and language requests post on the calling thread. setUrl must be called first, because
 * url starts empty.
 */
package webServiceInterface;

import dataStorage.LogonReturnValues;
import dataStorage.Session;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import utilityClasses.XmlParser;

/**
 * Client of the print-release server: each operation is an HTTP POST to http://url/Operation
 * with form parameters, answered with the XML that XmlParser reads.
 */
public class SoapClient {
	private String url = "";

	public void setUrl(String url) {
		this.url = url;
	}

	// type is "CardNumber", "PIN" or "UserNamePassword"
	public void identifyUser(String type, String value, String userName, String password) {
		runThread(new IdentifyUserThread(url, "type=" + encode(type) + "&value=" + encode(value)
				+ "&userName=" + encode(userName) + "&password=" + encode(password)));
	}

	public void autoLearnCard(String userName, String password, String cardNumber) {
		runThread(new AutoLearnCardThread(url, "userName=" + encode(userName) + "&password=" + encode(password)
				+ "&cardNumber=" + encode(cardNumber)));
	}

	public void getJobList(String userId) {
		runThread(new GetJobListThread(url, "userId=" + encode(userId)));
	}

	public void releaseJobList(String[] jobs, String option, boolean all) {
		// The user ID comes from the session, not from a parameter. When all is true, jobs is
		// never read; for example, jobs {"a","b"} with all false appends &jobId=a&jobId=b.
		String params = "userId=" + encode(Session.getInstance().masterUserId) + "&option=" + encode(option) + "&all=" + all;
		if (!all) {
			for (int i = 0; i < jobs.length; i++) {
				params += "&jobId=" + encode(jobs[i]);
			}
		}
		try {
			// The response body is not read; closing the stream ends the exchange.
			post(url, "ReleaseJobList", params).close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void logout(String userId) {
		try {
			post(url, "Logout", "userId=" + encode(userId)).close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void getLanguageStrings(String language) {
		try {
			InputStream isr = post(url, "GetLanguageStrings", "language=" + encode(language));
			Session.setStrings(XmlParser.parseLanguageStrings(isr));
			isr.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// Identification answer of an operation; a failure gives a result whose errorMsg says what failed
	static LogonReturnValues identify(String url, String operation, String params) {
		// An IOException, such as a timeout, becomes a result whose errorMsg reads like
		// "IdentifyUser failed: java.net.SocketTimeoutException…", so network errors never
		// propagate.
		try {
			InputStream isr = post(url, operation, params);
			LogonReturnValues result = XmlParser.parseUserIdentificationResult(isr);
			isr.close();
			return result;
		} catch (IOException e) {
			LogonReturnValues result = new LogonReturnValues();
			result.setErrorMsg(operation + " failed: " + e);
			return result;
		}
	}

	static InputStream post(String url, String operation, String params) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://" + url + "/" + operation).openConnection();
		// Connecting may wait up to 10 seconds and each read up to 30 seconds before an
		// IOException is thrown.
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(30000);
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream out = connection.getOutputStream();
		out.write(params.getBytes("UTF-8"));
		out.close();
		return connection.getInputStream();
	}

	private static String encode(String value) {
		try {
			// A null value is sent as an empty parameter rather than the text "null".
			return value == null ? "" : URLEncoder.encode(value, "UTF-8");
		} catch (IOException e) {
			return "";
		}
	}

	// every caller reads the thread's result right after the call
	private void runThread(Thread thread) {
		thread.start();
		try {
			// join makes each call synchronous. If the wait is interrupted, the static result may
			// still hold an earlier call's answer.
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
