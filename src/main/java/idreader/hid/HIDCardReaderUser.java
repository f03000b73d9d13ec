/*
 * Turns HID card reader events into login and logout actions on the shared Session. subscribe
 * registers this object as an event handler for every idreader topic, and it re-registers when
 * started or when an EventAdmin service appears. handleEvent switches a newly connected or waiting
 * USB reader on, then compares each card read with the session's current card. Depending on the
 * result it logs a user in through the web service client, logs the current user out, or switches
 * to auto-learn, and it reports each outcome to the event manager.
 */
package idreader.hid;

import dataStorage.Session;

import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import net.xoaframework.idreader.IdReaderManager;
import net.xoaframework.idreader.device.IdReader;
import net.xoaframework.idreader.event.IdReaderEvent;
import net.xoaframework.idreader.exception.InvalidValueException;
import net.xoaframework.ui.local.definition.eventmanager.EventManager;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.springframework.osgi.context.BundleContextAware;

import webServiceInterface.IdentifyUserThread;

public class HIDCardReaderUser implements EventHandler, BundleContextAware, ServiceListener {
	private BundleContext bundleContext;
	private ServiceRegistration serviceRegistration;
	private IdReaderManager idReaderManager;
	/**
	 * Holds the last handled card read as " data: " plus the card text, set only for reads handled
	 * while the session has capabilities. Static, so it is shared by every instance.
	 */
	private static String result="";
	private EventManager eventManager;


	/**
	 * Switches the reader manager to its default HID driver before subscribing, so reader events
	 * can arrive as soon as the handler is registered.
	 */
	public void start() {
		activateBuiltInCardReaderDriver();
		subscribe();
	}

	private void activateBuiltInCardReaderDriver() {
		idReaderManager.setUseDefaultHIDCardReader(true);
	}

	public void stop() {
		serviceRegistration.unregister();
	}

	/**
	 * Any earlier registration is removed first, so repeated calls from start,
	 * start(BundleContext) and serviceChanged leave a single active handler registration. The
	 * topic ends in a wildcard, so every IdReaderEvent subtype reaches handleEvent.
	 */
	private void subscribe() {
		String[] topics = {"system/idreader/IdReaderEvent/*"};
		Dictionary<Object, Object> d =new Hashtable<Object, Object>();
		d.put(EventConstants.EVENT_TOPIC, topics);
		if (serviceRegistration != null) {
			serviceRegistration.unregister();
		}
		serviceRegistration = bundleContext.registerService(EventHandler.class.getName(), this, d);
	}

	public void handleEvent(Event event) {
		try {
			System.out.println("[HIDCardReader] IdReaderEvent Received : " + event.getTopic());
			// Topics are the subscribed prefix followed by an IdReaderEventType constant.
			// Connected and waiting events both go through the same device setup.
			if (event.getTopic().equals("system/idreader/IdReaderEvent/" + IdReaderEvent.IdReaderEventType.IdReaderConnectedEv) ||
					event.getTopic().equals("system/idreader/IdReaderEvent/" + IdReaderEvent.IdReaderEventType.IdReaderWatingEv)) {
				String id = (String)event.getProperty("idReaderDeviceId");
				IdReader idReader = idReaderManager.getIdReader(id);
				Map<String, String> deviceInfo = idReader.getDeviceInfo();
				Map<String, Class<?>> option = idReader.getOption();
				System.out.println("[HIDCardReader] id : " + id);
				System.out.println("[HIDCardReader] idReader : " + idReader);
				System.out.println("[HIDCardReader] deviceInfo : " + deviceInfo);
				System.out.println("[HIDCardReader] option : " + option);
				// Only a device whose DeviceType is "USB HID Rf Id reader" (case ignored) is
				// configured; other readers are logged and left as they are.
				if(deviceInfo.get("DeviceType").equalsIgnoreCase("USB HID Rf Id reader")){
					Map<String, Object> configuration = new HashMap<String, Object>();
					Iterator<String> it=option.keySet().iterator();
					while(it.hasNext()){
						String key=it.next();
						Class<?> type=option.get(key);
						// Only an option named "start" (case ignored) whose declared type is the
						// primitive boolean is set to true. If the device has no such option,
						// configure receives an empty map.
						if ( (key.equalsIgnoreCase("start")) && (type.equals(boolean.class))){
							System.out.println("[HIDCardReader] start key is found.");
							configuration.put(key, true);
						}
					}
					try {
						idReader.configure(configuration);
						System.out.println("[HIDCardReader] configuration is done.");
					} catch (InvalidValueException e) {
						e.printStackTrace();
					}
				}
			} else if (event.getTopic().equals("system/idreader/IdReaderEvent/" + IdReaderEvent.IdReaderEventType.IdReaderDataReceiveEv)) {
				IdReaderEvent.IdReaderDataType idReaderDataType = (IdReaderEvent.IdReaderDataType) event.getProperty("idReaderDataType");
				String dataDescription = (String)event.getProperty("idReaderDataDescription");
				String data = (String)event.getProperty("idReaderData");
				
				// capabilities must be greater than 0
				if (Session.getCapabilities().size() > 0) {

					// Any non-String data type is also forwarded as an "eventManager" card event
					// before the login logic runs.
					if (!idReaderDataType.equals(IdReaderEvent.IdReaderDataType.String) && eventManager != null) {
						eventManager.getEventProcessor().processEvent("card", "eventManager",data);
					}
					// For example, current card "1234" and read "5678" takes this branch, while a
					// second read of "1234" goes to the logout branch below. An empty current card
					// always differs from a non-empty read.
					if(!data.equalsIgnoreCase(Session.getCurrentCardNumber())) { // if cards don't match
						if(Session.isCardLogin()) {// if card login
							// An empty current card means no card user is logged in, so the read
							// card is identified straight away. The user ID and name are then
							// taken from IdentifyUserThread's static result.
							if(Session.getCurrentCardNumber().equalsIgnoreCase("")) { // card login new user
								Session.getInstance().client.identifyUser("CardNumber", data, null, null);
								Session.setCurrentCardNumber(data);
								Session.setLogout(false);
					    
				    			Session.getInstance().masterUserId=IdentifyUserThread.getResult().getUserID();

				    			Session.setCurrentUserName(IdentifyUserThread.getResult().getUserName());
							    
				    			if(eventManager!=null) { // check for auto learn card
				    				 // The error text "The user is not known" (case ignored)
				    				 // starts auto-learn. The unknown card is saved as the
				    				 // auto-learn number before the current card is cleared,
				    				 // because the card is copied out of getCurrentCardNumber and
				    				 // would be lost after the clear. The listener then receives
				    				 // "cardInvalid" instead of "cardValid".
				    				 if(IdentifyUserThread.getResult().getErrorMsg().
												   equalsIgnoreCase("The user is not known")) 
												   {
				    				   
				    					 IdentifyUserThread.setResult(null);
													Session.setAutoLearnCardNumber(Session.getCurrentCardNumber());
													Session.setCurrentCardNumber("");
													Session.logonError = "";
													eventManager.getEventProcessor().processEvent("card","cardInvalid",data);
												} else {
													eventManager.getEventProcessor().processEvent("card","cardValid", data);
												}
									}	// end if eventmanager !=null 
							}	else { // Card login user Logout
								// A different card arrived while another card user was logged in.
								// That user is logged out first, and the new card is identified
								// two seconds after the logout event has been dispatched.
								Session.setLogout(true);
								Session.setCurrentCardNumber("");
								if(eventManager!=null) {
									eventManager.getEventProcessor().processEvent("card", "logout",data);
								}
										try {
											Thread.sleep(2000);
											Session.getInstance().client.identifyUser("CardNumber", data, null, null);
											
											Session.setCurrentCardNumber(data);

								    		Session.setLogout(false);
									    
									    	Session.getInstance().masterUserId=IdentifyUserThread.getResult().getUserID();

									    	Session.setCurrentUserName(IdentifyUserThread.getResult().getUserName());
									    
									    	if(eventManager!=null) { // check for autolearnCard
											   if(IdentifyUserThread.getResult().getErrorMsg().
													   equalsIgnoreCase("The user is not known")) {
												   
												   IdentifyUserThread.setResult(null);
													Session.setAutoLearnCardNumber(Session.getCurrentCardNumber());
													Session.setCurrentCardNumber("");
													Session.logonError = "";
												   
												   eventManager.getEventProcessor().processEvent("card", "cardInvalid",data);
											   } else {
												   
												   eventManager.getEventProcessor().processEvent("card", "cardValid",data);
											   }// end if user unknown
									    }	//end if eventManager != null
										} catch (Exception e) {
											e.printStackTrace();
									}
							}
						}	else {// logged in without card and then inputs card
							// The ID is captured before logout so it can be compared with the user
							// the card identifies.
							String currentUserID = Session.getInstance().masterUserId;
							Session.setLogout(true);
			    			Session.setCurrentCardNumber("");
			    			if(eventManager!=null) {
			    				eventManager.getEventProcessor().processEvent("card","logout",data);
			    			}
			    				try {
			    					Thread.sleep(2000);
			    					Session.getInstance().client.identifyUser("CardNumber", data, null, null); 
			    					// A card that belongs to a different user logs that user in;
			    					// the same login and auto-learn handling as above is used. If
			    					// the card belongs to the user who is already logged in, only
			    					// the shared result is cleared, and the session stays marked
			    					// as logged out with no current card.
			    					if(!(currentUserID.equalsIgnoreCase(IdentifyUserThread.getResult().getUserID()))) {
										Session.setCurrentCardNumber(data);
										Session.setLogout(false);
									    
									    Session.getInstance().masterUserId=IdentifyUserThread.getResult().getUserID();

									    Session.setCurrentUserName(IdentifyUserThread.getResult().getUserName()); 

									    if(eventManager!=null) { 
									    	if(IdentifyUserThread.getResult().getErrorMsg().
									    			equalsIgnoreCase("The user is not known")) {
									    		IdentifyUserThread.setResult(null);
												Session.setAutoLearnCardNumber(Session.getCurrentCardNumber());
												Session.setCurrentCardNumber("");
												Session.logonError = "";
												eventManager.getEventProcessor().processEvent("card","cardInvalid",data);
									    	} else {
									    		eventManager.getEventProcessor().processEvent("card","cardValid",data);
									    	}
										
									    }	
			    				 	} else {
						    			IdentifyUserThread.setResult(null);
			    				 	} 
			    				} catch (Exception e) { 
			    					e.printStackTrace();
			    				}
						}	// end if cardlogin
					} else { // Card is same as previous
						// Reading the same card again acts as a logout toggle.
						Session.setLogout(true);
		    			Session.setCurrentCardNumber("");
		    			if(eventManager!=null) {
		    				eventManager.getEventProcessor().processEvent("card", "logout",data);
		    			}
					} // end if cards match
					result=" data: " + data;
					System.out.println(dataDescription + " : " + data);
				}// end if capabilities > 0
			}
		} catch ( Exception e) {e.printStackTrace();};
	}

	public void setBundleContext(BundleContext _bundleContext) {
		this.bundleContext = _bundleContext;
	}

	public void setIdReaderManager(IdReaderManager idReaderManager) {
		this.idReaderManager = idReaderManager;
	}

	public EventManager getEventManager() {
		return eventManager;
	}

	public void setEventManager(EventManager eventManager) {
		// The manager is also handed to Session, so code that reads it from Session sees the same
		// instance that this handler uses.
		Session.setEventManager(eventManager);
		this.eventManager = eventManager;
	}

	public void start(BundleContext context) throws Exception  {
		bundleContext = context;

		// The filter "(objectClass=<EventAdmin class name>)" restricts serviceChanged callbacks to
		// EventAdmin services.
		context.addServiceListener(this, "(" + Constants.OBJECTCLASS + "=" + EventAdmin.class.getName() + ")");
		subscribe();
	}

	public void stop(BundleContext context) throws Exception {
		bundleContext.removeServiceListener(this);
	}

	public void serviceChanged(ServiceEvent event) {
		// Only registrations trigger a new subscription; modified and unregistering events are
		// ignored.
		if (event.getType() == ServiceEvent.REGISTERED) {
			ServiceReference serviceRef = event.getServiceReference();

			Object eventService = bundleContext.getService(serviceRef);

			if( eventService != null ){
				subscribe();
			}
		}
	}
	public static String getResult() {
		return result;
	}



}
