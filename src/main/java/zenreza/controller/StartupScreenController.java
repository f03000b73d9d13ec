/*
 * Prepares the startup screen's data and resets the session: it clears the card and identification
 * state, restores the server address, capabilities and device id stored in the
 * "OneStopPrintRelease" bundle configuration, records the UI style and MAC address, and asks the
 * client for language strings. prepareContentsData uses configurationXOA, screenProperty and
 * netService, so their setters must have been called first. setConfigurationXOA also hands the
 * configuration to Session, where XmlParser reads it.
 */
package zenreza.controller;

import com.springsource.json.writer.JSONObject;

import dataStorage.Session;

import java.util.ArrayList;
import java.util.HashMap;

import net.xoaframework.ce.network.NetworkSettingsService;
import net.xoaframework.configuration.BundleConfiguration;
import net.xoaframework.configuration.Configuration;
import net.xoaframework.ui.local.definition.controller.PageDisplayController;
import net.xoaframework.ui.local.definition.templatemanager.screenproperty.ScreenProperty;
import net.xoaframework.ui.local.definition.templatemanager.screenproperty.UIType;

import webServiceInterface.IdentifyUserThread;

public class StartupScreenController extends PageDisplayController {

	private Configuration configurationXOA;
	private NetworkSettingsService netService;	
	private ScreenProperty screenProperty;
	
	protected HashMap<Object, Object> prepareContentsData(JSONObject jsonCommand) {
		HashMap<Object, Object> data = new HashMap<Object, Object>();

		try{
			// Clears the result of the last identification and the card number, and restores the
			// release and card-learning defaults.
			IdentifyUserThread.setResult(null);
			Session.setCurrentCardNumber("");
			Session.setReleaseAll(true);
			Session.setAutoLearnCard(false);
			
			//get the ipaddress and port from XOA configuration 
			BundleConfiguration bundleConfig = configurationXOA.getBundleConfiguration("OneStopPrintRelease");

			//Loading server ip address from XOA configuration
			String url = bundleConfig.get("url");
			if(url==null){
				url = "0.0.0.0:2505";
				Session.getInstance().client.setUrl(url);
			}else{
				Session.getInstance().client.setUrl(url);
			}
			//Loading capabilities from XOA configuration
			try{
				ArrayList<String> capabilities = new ArrayList<String>();
				String capabilityList = bundleConfig.get("capabilities");
				// Reads the "A:B:" form written by XmlParser; an absent or empty value leaves the
				// Session capabilities unchanged.
				if(capabilityList!=null && !capabilityList.equals("")){
					String [] caps= capabilityList.split(":");
					for(int i=0;i<caps.length;i++){
						capabilities.add(caps[i]);	
					}
					Session.setCapabilities(capabilities);
				}
			
			}catch(Exception e){
				e.printStackTrace();
			}
			
			//deviceid
			try{
				String deviceID = bundleConfig.get("deviceID");
				if(deviceID!=null){
					Session.deviceid=deviceID;
				}
			}catch(Exception e){
				
			}
			
			/****load the UI type for this screen****/
			if(screenProperty.getUIType().equals(UIType.UI_TYPE_2)){
				Session.uiType = "MidPageStyle" ;
			}else{
				Session.uiType = "FullPageStyle";
			}
			
		
			//get the interval passed with the command
			if(jsonCommand.has("interval")){
				// A non-string interval throws ClassCastException, caught below, which also skips
				// reading the MAC address.
				String interval = (String)jsonCommand.get("interval");
				data.put("interval", interval);
			}
			
			String macAddress=netService.getProperty("MacAddress");			
			Session.macAddress=macAddress;

	}catch(Exception ex){
			ex.printStackTrace();
	}
		
		
		// GET THE LANGUAGE		
		try{
			
	           // In its own try block, so language strings are still requested when the block
	           // above failed.
	           BundleConfiguration bundleConfLang = configurationXOA.getBundleConfiguration("XOA_GeneralSetupLUI");
	           String language = bundleConfLang.get("language");
	           System.out.println("language: " + language);

	           // A missing or empty language setting falls back to "en".
	           if (language == null || "".equals(language)) 
			         language = "en";
			      
	           Session.getInstance().client.getLanguageStrings(language);

		}catch(Exception ex){	         
		         ex.printStackTrace();
		}
		return data;
	}

	public Configuration getConfigurationXOA() {
		return configurationXOA;
	}

	public void setConfigurationXOA(Configuration configurationXOA) {
		Session.setConfigurationXOA(configurationXOA);
		this.configurationXOA = configurationXOA;
	}

	public NetworkSettingsService getNetService() {
		return netService;
	}

	public void setNetService(NetworkSettingsService netService) {
		this.netService = netService;
	}

	public ScreenProperty getScreenProperty() {
		return screenProperty;
	}

	public void setScreenProperty(ScreenProperty screenProperty) {
		this.screenProperty = screenProperty;
	}
}
