/*
 * Handles the login page: it records auto-learn requests and echoes the username. When both a name
 * and a password are given, it either links the pending auto-learn card to that account or
 * identifies the user by name and password. The resulting user, and any "not known" error, go into
 * the page data, and the session's user ID and name are updated.
 */
package zenreza.controller;

import com.springsource.json.writer.JSONObject;

import dataStorage.Session;

import java.util.HashMap;

import net.xoaframework.configuration.Configuration;
import net.xoaframework.ui.local.definition.controller.PageDisplayController;
import net.xoaframework.ui.local.definition.templatemanager.screenproperty.ScreenProperty;

import webServiceInterface.AutoLearnCardThread;
import webServiceInterface.IdentifyUserThread;

public class LoginController extends PageDisplayController {
	private Configuration configurationXOA;
	private ScreenProperty screenProperty;

	public LoginController() {
	}

	protected HashMap<Object, Object> prepareContentsData(JSONObject jsonCommand) {
		HashMap<Object, Object> dto = new HashMap<Object, Object>();

		try{
		 if(jsonCommand.has("option"))
		 {
			 String option =(String)jsonCommand.get("option");
			 // Only the option "AutoLearnCard" (case ignored) is acted on; it turns on auto-learn
			 // mode for the next credential submission.
			 if(option.equalsIgnoreCase("AutoLearnCard"))
			 {
				 
				dto.put("option",option);
				 
				 Session.setAutoLearnCard(true);
				 
			 }
		 }
		 
		 if(jsonCommand.has("txtName"))
		 {
			
			 dto.put("username", jsonCommand.get("txtName").toString());
			 
		 }

		if(jsonCommand.has("txtName") && jsonCommand.has("txtPassword"))
			{
			// Credentials typed on screen mark the session as a non-card login, so card reads are
			// then handled as the "logged in without card" case.
			Session.setCardLogin(false);
			
			String username= jsonCommand.get("txtName").toString();
			String password= jsonCommand.get("txtPassword").toString();
			
			String error;
			
			if(Session.isAutoLearnCard())
			{
				// Uses the card number saved by the card reader when the card was not recognised,
				// so the typed account is linked to that card.
				Session.getInstance().client.autoLearnCard(username, password, Session.getAutoLearnCardNumber());
				dto.put("user", AutoLearnCardThread.getResult());
				
				error = AutoLearnCardThread.getResult().getErrorMsg();              

				Session.getInstance().masterUserId=AutoLearnCardThread.getResult().getUserID();
				Session.setCurrentUserName(AutoLearnCardThread.getResult().getUserName());
				
				// On an unknown user, auto-learn stays on and the option is echoed again, so the
				// page can stay in auto-learn mode for another try.
				if(error.equalsIgnoreCase("The user is not known"))
				{
					
					
					dto.put("mes", error);
	                AutoLearnCardThread.setResult(null);
	                
	                dto.put("option","AutoLearnCard");
	                
	                Session.setAutoLearnCard(true);
				}

			}
			else
			{
				Session.getInstance().client.identifyUser("UserNamePassword", null, username, password);
				dto.put("user", IdentifyUserThread.getResult());
				
				error = IdentifyUserThread.getResult().getErrorMsg();              

				Session.getInstance().masterUserId=IdentifyUserThread.getResult().getUserID();
				Session.setCurrentUserName(IdentifyUserThread.getResult().getUserName());
				
				// For example, a wrong name or password yields the "not known" error; the result
				// is cleared and card login is restored.
				if(error.equalsIgnoreCase("The user is not known"))
				{
				
				
				dto.put("mes", error);
                IdentifyUserThread.setResult(null);
                Session.logonError = "";
                Session.setCardLogin(true);
			 }
			}
		}
		}

		catch(Exception e)
		{}


		return dto;
	}

	public Configuration getConfigurationXOA() {
		return configurationXOA;
	}

	public void setConfigurationXOA(Configuration configurationXOA) {
		this.configurationXOA = configurationXOA;
	}

	public ScreenProperty getScreenProperty() {
		return screenProperty;
	}

	public void setScreenProperty(ScreenProperty screenProperty) {
		this.screenProperty = screenProperty;
	}

}
