/*
 * Fetches a user's print jobs on a separate thread, parses the XML reply into a list, and keeps it
 * in a static field for the caller to read after joining.
 */
package webServiceInterface;

import dataStorage.PrintJob;

import java.io.InputStream;
import java.util.ArrayList;

import utilityClasses.XmlParser;

public class GetJobListThread extends Thread {
	private static ArrayList<PrintJob> result;
	private String url;
	private String params;

	public GetJobListThread(String url, String params) {
		this.url = url;
		this.params = params;
	}

	public void run() {
		try {
			InputStream isr = SoapClient.post(url, "GetJobList", params);
			setResult(XmlParser.parseGetJobListResult(isr));
			isr.close();
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including a parse error, leaves an empty list rather than null, so
			// readers see no jobs instead of crashing.
			setResult(new ArrayList<PrintJob>());
		}
	}

	public static ArrayList<PrintJob> getResult() {
		return result;
	}

	public static void setResult(ArrayList<PrintJob> result) {
		GetJobListThread.result = result;
	}
}
