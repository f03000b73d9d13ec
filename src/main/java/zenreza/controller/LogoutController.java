/*
 * Logs the current user out of the web service and then resets the session to its card-login
 * starting state, with no user, no card and auto-learn off. The two steps are in separate try
 * blocks, so the local reset still runs if the remote logout throws.
 */
package zenreza.controller;

import com.springsource.json.writer.JSONObject;

import dataStorage.Session;

import java.util.HashMap;

import net.xoaframework.ui.local.definition.controller.PageDisplayController;

import webServiceInterface.IdentifyUserThread;

public class LogoutController extends PageDisplayController {

	public LogoutController() {
	}

	protected HashMap<Object, Object> prepareContentsData(JSONObject jsonCommand) {
		HashMap<Object, Object> dto = new HashMap<Object, Object>();

		try{
		
			Session.getInstance().client.logout(Session.getInstance().masterUserId);
		}catch(Exception e) {e.printStackTrace();}
		try{
			
			IdentifyUserThread.setResult(null);
			
			Session.getInstance().masterUserId="";
			Session.setCurrentUserName("");
			Session.setCurrentCardNumber("");
			
			Session.setLogout(false);
			Session.setCardLogin(true);
			
			Session.setAutoLearnCard(false);

		}catch(Exception e) {e.printStackTrace();}

		return dto;
	}

}
