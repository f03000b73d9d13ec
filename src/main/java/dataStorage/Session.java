/*
 * Keeps application-wide login and device state: one shared Session, created when the class loads
 * and reached through getInstance, plus static fields with static accessors. Instance fields hold
 * the SOAP client, logon result and master user id of the current login. Every construction also
 * reassigns the static capabilities list, strings map and timer, so it replaces those shared
 * values. clearLoginValues resets only instance login fields; the static card, user and flag
 * fields keep their values.
 */
package dataStorage;

import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.Timer;

import net.xoaframework.configuration.Configuration;
import net.xoaframework.ui.local.definition.eventmanager.EventManager;

import webServiceInterface.SoapClient;

public class Session {
	/**
	 * Built during class initialization, before the later static initializers run. The constructor
	 * assigns capabilities, strings and timer, so those fields must keep having no initializers of
	 * their own, or an initializer would overwrite the constructor's value.
	 */
	private static Session session = new Session();
	
	public String masterUserId = "";
	public String printJobs = "";
	public SoapClient client;
	public LogonReturnValues logonResult = new LogonReturnValues();
	public static String deviceid = "";
	public static String macAddress = "";
	public static String uiType = "MidPageStyle";
	/**
	 * Has an empty body, so the call from resetAllValues does nothing.
	 */
	public void resetStageValues(){
	}
	
	
	/**
	 * Because this is public, other code can build more Sessions, and each one resets the shared
	 * static capabilities, strings and timer to fresh empty objects.
	 */
	public Session(){
		client = new SoapClient();
		client.setUrl("0.0.0.0:2505");
		capabilities = new ArrayList<String>();
		strings = new HashMap<String,String>();
		// A Swing timer with a 60000 ms (60 s) delay and no listener; it is created here but not
		// started.
		timer = new Timer(60000, null);
	}
	
	/**
	 * Returns the instance built at class load; no code in this class sets the field to null, so
	 * the rebuild branch does not run from here.
	 */
	public static Session getInstance(){
		if(session==null){
			session = new Session();
		}
		return session;
	}
	
	public void clearChosenValues(){
	}
	
	/**
	 * clearChosenValues and resetAllValues both end in empty bodies, so the effective reset is a
	 * fresh LogonReturnValues and an empty masterUserId. The static card number, user name and
	 * login flags are left untouched.
	 */
	public void clearLoginValues(){
		clearChosenValues();
		logonResult = new LogonReturnValues();
		masterUserId = "";
		resetAllValues();
	}
	
	public void resetAllValues(){
		resetStageValues();
	}
	


	public static String getDeviceid() {
		return deviceid;
	}



	public static void setDeviceid(String deviceid) {
		Session.deviceid = deviceid;
	}
	
	public static String logonError = "";
	private static String currentCardNumber = "";
	private static boolean logout = false;
	private static boolean cardLogin = true;
	private static boolean releaseAll = true;
	private static boolean autoLearnCard = false;
	private static String currentUserName = "";
	private static String autoLearnCardNumber = "";

	


	public static String getCurrentCardNumber() {
		return currentCardNumber;
	}



	public static void setCurrentCardNumber(String currentCardNumber) {
		Session.currentCardNumber = currentCardNumber;
	}



	public static boolean isLogout() {
		return logout;
	}



	public static void setLogout(boolean logout) {
		Session.logout = logout;
	}



	public static boolean isCardLogin() {
		return cardLogin;
	}



	public static void setCardLogin(boolean cardLogin) {
		Session.cardLogin = cardLogin;
	}



	public static boolean isReleaseAll() {
		return releaseAll;
	}



	public static void setReleaseAll(boolean releaseAll) {
		Session.releaseAll = releaseAll;
	}



	public static boolean isAutoLearnCard() {
		return autoLearnCard;
	}



	public static void setAutoLearnCard(boolean autoLearnCard) {
		Session.autoLearnCard = autoLearnCard;
	}



	public static String getCurrentUserName() {
		return currentUserName;
	}



	public static void setCurrentUserName(String currentUserName) {
		Session.currentUserName = currentUserName;
	}



	public static String getAutoLearnCardNumber() {
		return autoLearnCardNumber;
	}



	public static void setAutoLearnCardNumber(String autoLearnCardNumber) {
		Session.autoLearnCardNumber = autoLearnCardNumber;
	}
	
	private static ArrayList<String> capabilities;
	private static HashMap<String, String> strings;
	/**
	 * Null until setEventManager and setConfigurationXOA are called; nothing in this class assigns
	 * them otherwise.
	 */
	private static EventManager eventManager;
	private static Configuration configurationXOA;
	private static Timer timer;
	

	/**
	 * Returns the shared list itself, so changes made by a caller are seen everywhere.
	 */
	public static ArrayList<String> getCapabilities() {
		return capabilities;
	}



	public static void setCapabilities(ArrayList<String> capabilities) {
		Session.capabilities = capabilities;
	}



	public static HashMap<String, String> getStrings() {
		return strings;
	}



	public static void setStrings(HashMap<String, String> strings) {
		Session.strings = strings;
	}



	public static EventManager getEventManager() {
		return eventManager;
	}



	public static void setEventManager(EventManager eventManager) {
		Session.eventManager = eventManager;
	}





	public static Configuration getConfigurationXOA() {
		return configurationXOA;
	}



	public static void setConfigurationXOA(Configuration configurationXOA) {
		Session.configurationXOA = configurationXOA;
	}



	/**
	 * Returns the timer currently stored; a later new Session() replaces it, so a reference taken
	 * earlier may no longer be the stored one.
	 */
	public static Timer getTimer() {
		return timer;
	}



	public static void setTimer(Timer timer) {
		Session.timer = timer;
	}
}
