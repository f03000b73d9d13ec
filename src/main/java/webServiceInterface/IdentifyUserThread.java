/*
 * Sends the IdentifyUser request on its own thread and stores the answer in a static field that is
 * read after the join.
 */
package webServiceInterface;

import dataStorage.LogonReturnValues;

public class IdentifyUserThread extends Thread {
	private static LogonReturnValues result;
	private String url;
	private String params;

	public IdentifyUserThread(String url, String params) {
		this.url = url;
		this.params = params;
	}

	public void run() {
		setResult(SoapClient.identify(url, "IdentifyUser", params));
	}

	public static LogonReturnValues getResult() {
		return result;
	}

	public static void setResult(LogonReturnValues result) {
		IdentifyUserThread.result = result;
	}
}
