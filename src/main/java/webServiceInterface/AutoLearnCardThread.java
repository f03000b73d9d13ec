/*
 * Sends the AutoLearnCard request from its own thread and stores the parsed answer in a static
 * field that is read after the thread is joined.
 */
package webServiceInterface;

import dataStorage.LogonReturnValues;

public class AutoLearnCardThread extends Thread {
	/**
	 * Shared by all instances, so each finished run replaces the previous result.
	 */
	private static LogonReturnValues result;
	private String url;
	private String params;

	public AutoLearnCardThread(String url, String params) {
		this.url = url;
		this.params = params;
	}

	public void run() {
		setResult(SoapClient.identify(url, "AutoLearnCard", params));
	}

	public static LogonReturnValues getResult() {
		return result;
	}

	public static void setResult(LogonReturnValues result) {
		AutoLearnCardThread.result = result;
	}
}
