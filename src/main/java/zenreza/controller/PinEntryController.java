/*
 * Handles PIN login: the submitted "txtPassword" is sent as a "PIN" identification, and the
 * resulting user, name and ID are stored. An unknown PIN sets "mes", clears the shared result and
 * restores card login. "interval" is echoed back. The full-page stylesheet is always added unless
 * an earlier step threw.
 */
package zenreza.controller;

import com.springsource.json.writer.JSONObject;

import dataStorage.Session;

import java.util.HashMap;

import net.xoaframework.ui.local.definition.controller.PageDisplayController;

import webServiceInterface.IdentifyUserThread;

public class PinEntryController extends PageDisplayController {

	public PinEntryController() {
	}

	protected HashMap<Object, Object> prepareContentsData(JSONObject jsonCommand) {
		HashMap<Object, Object> dto = new HashMap<Object, Object>();

		try {
			if(jsonCommand.has("txtPassword"))
				{
				// A PIN login counts as a non-card login, which changes how a later card read is
				// handled.
				Session.setCardLogin(false);
				
				String pin= jsonCommand.get("txtPassword").toString();
		
				Session.getInstance().client.identifyUser("PIN", pin, null, null); 
				dto.put("user", IdentifyUserThread.getResult());	

				String  error = IdentifyUserThread.getResult().getErrorMsg();              

				Session.getInstance().masterUserId=IdentifyUserThread.getResult().getUserID();
				Session.setCurrentUserName(IdentifyUserThread.getResult().getUserName());
			
				 if(error.equalsIgnoreCase("The user is not known"))
				 {
					 dto.put("mes", error);
					 IdentifyUserThread.setResult(null);
					 Session.logonError = "";
					 Session.setCardLogin(true);
				 }
				}
			
			if(jsonCommand.has("interval")) 
			{
				String interval =(String)jsonCommand.get("interval");
				
				dto.put("interval", interval);
				}		
			
			dto.put("style", "/jsp/FullPageStyle.css");
		}
		catch(Exception e){}
		
		return dto;
	}
}
