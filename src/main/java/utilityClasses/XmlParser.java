/*
 * Parses XML replies from the print server, read from an InputStream with a kXML pull parser. Each
 * method steps through events until END_DOCUMENT and picks attributes or text from known elements
 * by case-insensitive name. Some methods return what they read; others write shared static state
 * in Session, and parseInputStream also stores device id, server address and capabilities in the
 * "OneStopPrintRelease" bundle configuration and raises events through the Session event manager.
 * Element text is read by calling next() once after a start tag, so the text must directly follow
 * the tag. Each method catches its own exceptions instead of throwing them.
 */
package utilityClasses;

import dataStorage.LogonReturnValues;
import dataStorage.PrintJob;
import dataStorage.Session;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import net.xoaframework.configuration.BundleConfiguration;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * Holds only static methods and no instance state, so each call uses its own new parser.
 */
public class XmlParser {

	// Result of the connection check
	public static String[] parseCheckConnectionResult(InputStream isr) {
		// Slot 0 holds the RESULT text or an exception message, slot 1 LOGINTYPE and slot 2
		// RELEASEALL; a slot whose element is missing from the reply stays null.
		String result[]=new String[3];
		try {
			KXmlParser parser = new KXmlParser();
			parser.setInput(isr, "UTF-8");
			// Seeding with START_TAG only makes the loop condition true on entry; the first real
			// event comes from next().
			int eventType = XmlPullParser.START_TAG;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				eventType = parser.next();
				if (eventType == XmlPullParser.START_TAG) {
					if (parser.getName().equalsIgnoreCase("MOMEAI")) {
						// Side effect on shared state: the MOMEAI deviceid attribute replaces
						// Session.deviceid, and becomes null if the attribute is absent.
						Session.deviceid = parser.getAttributeValue(null,"deviceid");

					} else if (parser.getName().equalsIgnoreCase("RESULT")) {
						// Moves one event on to the element's text, which getText() then returns.
						eventType = parser.next();
						result[0]=parser.getText();
					}else if(parser.getName().equalsIgnoreCase("LOGINTYPE")){
					   eventType = parser.next();
						result[1]=parser.getText();
						
					}else if(parser.getName().equalsIgnoreCase("RELEASEALL")){
					   eventType = parser.next();
					   result[2]=parser.getText();
					}
				}
			}
		} catch (Exception ex) {
			// A parse failure puts the message in slot 0, where callers expect the result text;
			// slots 1 and 2 keep whatever was read before the failure.
			result[0] = ex.getMessage();
		}
		return result;
	}

	// UserIdentification
	public static LogonReturnValues parseUserIdentificationResult(InputStream isr) {
		// Filled from the USER id attribute and the NAME, EMAIL and RESULT text; fields whose
		// elements are absent are left unset.
		LogonReturnValues data = new LogonReturnValues();

		try {
			KXmlParser parser = new KXmlParser();
			parser.setInput(isr, "UTF-8");
			int eventType = XmlPullParser.START_TAG;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				eventType = parser.next();
				if (eventType == XmlPullParser.START_TAG) {
					if (parser.getName().equalsIgnoreCase("USER")) {
						data.setUserID(parser.getAttributeValue(null, "id"));
					} else if (parser.getName().equalsIgnoreCase("NAME")) {
						eventType = parser.next();
						data.setUserName(parser.getText());
						// A NAME clears the logon error, but a RESULT read later sets it again, so
						// the final value depends on element order: NAME then RESULT keeps the
						// RESULT text.
						Session.logonError = "";
					} else if (parser.getName().equalsIgnoreCase("EMAIL")) {
						eventType = parser.next();
						data.setEmail(parser.getText());
					} else if (parser.getName().equalsIgnoreCase("RESULT")) {
						eventType = parser.next();
						data.setErrorMsg(parser.getText());
						Session.logonError = parser.getText();
					}
				}
			}
		} catch (Exception ex) {
			data.setErrorMsg(ex.getMessage());
		}
		return data;
	}

	// Language Strings
	public static HashMap<String, String> parseLanguageStrings(InputStream isr) {
		HashMap<String, String> data = new HashMap<String, String>();
		try {
			KXmlParser parser = new KXmlParser();
			parser.setInput(isr, "UTF-8");
			int eventType = XmlPullParser.START_TAG;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				eventType = parser.next();
				if (eventType == XmlPullParser.START_TAG) {
					if (parser.getName().equalsIgnoreCase("STRING")) {
						String code = "";
						String value = "";
						// The inner try limits a failed read to this one STRING entry, and the
						// outer loop goes on to the next element.
						try {
							code = parser.getAttributeValue(null, "code");
							eventType = parser.next();
							value = parser.getText();

						} catch (Exception e) {

						}

						if (code != "" && value != "")
							data.put(code, value);
					}
				}
			}
		} catch (Exception ex) {

			ex.getMessage();
		}
		// Holds every entry collected before any parse error.
		return data;
	}

	// Result of the GetJobList
	public static ArrayList<PrintJob> parseGetJobListResult(InputStream isr) {
		ArrayList<PrintJob> joblist = new ArrayList<PrintJob>();
		// Only a placeholder until the first PRINTJOB tag; USER, NAME, PAGES and SUBMITTED always
		// apply to the job most recently opened.
		PrintJob data = new PrintJob();

		try {
			KXmlParser parser = new KXmlParser();
			parser.setInput(isr, "UTF-8");
			int eventType = XmlPullParser.START_TAG;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				eventType = parser.next();
				if (eventType == XmlPullParser.START_TAG) {
					if (parser.getName().equalsIgnoreCase("PRINTJOBS")) {

					} else if (parser.getName().equalsIgnoreCase("PRINTJOB")) {
						data = new PrintJob();
						data.setJobId(parser.getAttributeValue(null, "id"));
					} else if (parser.getName().equalsIgnoreCase("USER")) {
						eventType = parser.next();
						data.setUserName(parser.getText());
					} else if (parser.getName().equalsIgnoreCase("NAME")) {
						eventType = parser.next();
						data.setDocument(parser.getText());
					} else if (parser.getName().equalsIgnoreCase("PAGES")) {
						eventType = parser.next();
						// Non-numeric PAGES text throws NumberFormatException, which the outer
						// catch swallows, so parsing stops and only jobs already closed are
						// returned.
						data.setTotalPages(Integer.parseInt(parser.getText()));
					}else if (parser.getName().equalsIgnoreCase("SUBMITTED")) {
						eventType = parser.next();
						data.setSubmittedDate(parser.getText());
					}
				}
				// Tested against the latest event, which may have been advanced inside a branch; a
				// job enters the list only when its closing PRINTJOB tag is seen.
				if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equalsIgnoreCase("PRINTJOB")) {
						joblist.add(data);
					}
				}
			}
		} catch (Exception ex) {
		}
		return joblist;
	}

	/**
	 * Handles a pushed notification: the MOMEAI message attribute chooses a branch, which then
	 * reads the rest of the document and updates Session, the persisted configuration and the
	 * event processor.
	 */
	public static void parseInputStream(InputStream isr) {
		String message = "";
		String serverURL = "";
		ArrayList<String> capabilities = new ArrayList<String>();
		LogonReturnValues data = new LogonReturnValues();
		try {
			KXmlParser parser = new KXmlParser();
			parser.setInput(isr, "UTF-8");
			int eventType = XmlPullParser.START_TAG;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				eventType = parser.next();
				if (eventType == XmlPullParser.START_TAG) {
					if (parser.getName().equalsIgnoreCase("MOMEAI")) {
						// The message is read once, and the branches below test it on every later
						// start tag, including the MOMEAI tag itself.
						message = parser.getAttributeValue(null, "message");
						System.out.println(message);
						//Get the device id
						try{

							// Its own try, so a failure while storing the device id is printed and
							// message handling still goes on.
							String deviceID = parser.getAttributeValue(null, "deviceid");
							Session.deviceid=deviceID;
							BundleConfiguration bun = Session.getConfigurationXOA().getBundleConfiguration("OneStopPrintRelease");
							bun.put("deviceID", deviceID);
							
						}catch(Exception e){
							e.printStackTrace();
						}
						/*
						Handled messages: Discover, ActivateConfigAndLicense,
						DeactivateConfigAndLicense, UserIdentified, ForceLogout
						*/
					}
					if (message.equalsIgnoreCase("Discover")) {
						if (parser.getName().equalsIgnoreCase("SERVER")) {
							serverURL = parser.getAttributeValue(null, "url");
							
							URL url= new URL(serverURL);
							String serverIP= url.getHost()+":"+(url.getPort() == -1 ? url.getDefaultPort() : url.getPort());						
	
							Session.getInstance().client.setUrl(serverIP);
							BundleConfiguration bun = Session.getConfigurationXOA().getBundleConfiguration("OneStopPrintRelease");
							// Persisted so that StartupScreenController can restore the address on
							// its next start.
							bun.put("url", serverIP);
							System.out.println("URL updated.: " +url.getHost());
							// Ends parsing at the first SERVER of a Discover message.
							return;
						}
					} else if (message.equalsIgnoreCase("ActivateConfigAndLicense")) {
						if (parser.getName().equalsIgnoreCase("LICENSE")) {
							eventType = parser.next();
							String license = parser.getText();
							// Only a LICENSE text of "Ok" (any case) makes the inner loop read the
							// rest of the document, collecting ENABLE texts and applying any
							// SERVER url.
							if (license.equalsIgnoreCase("Ok")) {
								while (eventType != XmlPullParser.END_DOCUMENT) {
									eventType = parser.next();
									if (eventType == XmlPullParser.START_TAG) {
										if (parser.getName().equalsIgnoreCase("CONFIG")) {
										} else if (parser.getName().equalsIgnoreCase("ENABLE")) {
											parser.next();
											capabilities.add(parser.getText());
										} else if (parser.getName().equalsIgnoreCase("SERVER")) {
											serverURL = parser.getAttributeValue(null, "url");
		
											URL url= new URL(serverURL);
											String serverIP= url.getHost()+":"+(url.getPort() == -1 ? url.getDefaultPort() : url.getPort());
		
											Session.getInstance().client.setUrl(serverIP);
											BundleConfiguration bun = Session.getConfigurationXOA().getBundleConfiguration("OneStopPrintRelease");
											bun.put("url", serverIP);
										}
									}
								}

								String capabilityList = "";
								int i = 0;
								for (i = 0; i < capabilities.size(); i++) {
									// Joined with a trailing colon, e.g. ["A","B"] gives "A:B:";
									// String.split drops the trailing empty part, so the startup
									// screen reads it back as [A, B].
									capabilityList += capabilities.get(i) + ":";
								}

								BundleConfiguration bun = Session.getConfigurationXOA().getBundleConfiguration("OneStopPrintRelease");
								bun.put("capabilities", capabilityList);
								Session.setCapabilities(capabilities);
								// The reload event is raised only while masterUserId is empty,
								// that is, while no user is identified.
								if(Session.getInstance().masterUserId.equalsIgnoreCase("")||Session.getInstance().masterUserId.equalsIgnoreCase(null))
								Session.getEventManager().getEventProcessor().processEvent("listener", "reload", "");
							}
						}
					} else if (message.equalsIgnoreCase("DeactivateConfigAndLicense")) {
						if (parser.getName().equalsIgnoreCase("LICENSE")) {
							eventType = parser.next();
							String license = parser.getText();
							// A "Revoked" license empties the capabilities both in the stored
							// configuration and in Session before raising reload.
							if (license.equalsIgnoreCase("Revoked")) {
								String capabilityList = "";
								BundleConfiguration bun = Session.getConfigurationXOA().getBundleConfiguration("OneStopPrintRelease");
								bun.put("capabilities", capabilityList);
								Session.setCapabilities(new ArrayList<String>());
								Session.getEventManager().getEventProcessor().processEvent("listener", "reload", "");
							}
						}

					} else if (message.equalsIgnoreCase("UserIdentified")) {
						// Reads the rest of the document with the same mapping as
						// parseUserIdentificationResult, and also records masterUserId and the
						// current user name in Session.
						while (eventType != XmlPullParser.END_DOCUMENT) {
							eventType = parser.next();
							if (eventType == XmlPullParser.START_TAG) {
								if (parser.getName().equalsIgnoreCase("USER")) {
									data.setUserID(parser.getAttributeValue(null,"id"));
									Session.getInstance().masterUserId = parser.getAttributeValue(null,"id");
									
								} else if (parser.getName().equalsIgnoreCase("NAME")) {
									eventType = parser.next();
									data.setUserName(parser.getText());
									Session.logonError = "";
									Session.setCurrentUserName( parser.getText());
								} else if (parser.getName().equalsIgnoreCase("EMAIL")) {
									eventType = parser.next();
									data.setEmail(parser.getText());
								} else if (parser.getName().equalsIgnoreCase("RESULT")) {
									eventType = parser.next();
									data.setErrorMsg(parser.getText());
									Session.logonError = parser.getText();
							
								}
							}
						}
						
						// Card events are raised only when some capability is enabled; those two
						// RESULT texts raise cardInvalid, and any other text raises cardValid.
						if(Session.getCapabilities().size()>0){
							if (data.getErrorMsg().equalsIgnoreCase("The user is not known")|| data.getErrorMsg().equalsIgnoreCase("Card Unknown")) {
								Session.getEventManager().getEventProcessor().processEvent("card", "cardInvalid", "");
							}else {
								Session.getEventManager().getEventProcessor().processEvent("card", "cardValid", "");

							}
						}
					} else if (message.equalsIgnoreCase("ForceLogout")) {
						while (eventType != XmlPullParser.END_DOCUMENT) {
							eventType = parser.next();
							if(eventType == XmlPullParser.START_TAG){
								if(parser.getName().equalsIgnoreCase("USER")){
									String userID = parser.getAttributeValue(null,"id");
									// Logs out only when the USER id matches masterUserId,
									// ignoring case.
									if(Session.getInstance().masterUserId.equalsIgnoreCase(userID)){
										Session.getEventManager().getEventProcessor().processEvent("card", "logout", "");
									}
								}
							}
						}
					}
				}
			}
		}catch (Exception ex) {
			// Nothing is returned, so a failure is only printed and its effects stop at the step
			// that failed.
			ex.printStackTrace();
		}

	}
}
