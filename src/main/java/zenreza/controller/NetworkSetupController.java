/*
 * Handles the network setup page. A submitted "txtUrl" becomes the web service client's URL and is
 * also stored as "url" in the "OneStopPrintRelease" bundle configuration. The log column string is
 * added last, so it is missing if an earlier step throws.
 */
package zenreza.controller;

import com.springsource.json.writer.JSONObject;

import dataStorage.Session;

import java.util.HashMap;

import net.xoaframework.audit.SystemLog;
import net.xoaframework.configuration.BundleConfiguration;
import net.xoaframework.configuration.Configuration;
import net.xoaframework.ui.local.definition.controller.PageDisplayController;

public class NetworkSetupController extends PageDisplayController {
	private Configuration configurationXOA;

	public NetworkSetupController(){
	}


	protected HashMap<Object, Object> prepareContentsData(JSONObject jsonCommand){
		HashMap<Object, Object> dto = new HashMap<Object, Object>();

		// network setup screen
		try{
			
			if(jsonCommand.has("txtUrl"))
			{
				String url=jsonCommand.get("txtUrl").toString();
				
				// Set the WebServer URL
								
				Session.getInstance().client.setUrl(url);
								
				// Set XOA Configuration
				
				BundleConfiguration bun=configurationXOA.getBundleConfiguration("OneStopPrintRelease");
					
				bun.put("url", url);
			
			}
				
			dto.put("column", SystemLog.columnString());
			
		} catch(Exception e) {}		

		return dto;
	}

	public Configuration getConfigurationXOA() {
		return configurationXOA;
	}

	public void setConfigurationXOA(Configuration configurationXOA) {
		this.configurationXOA = configurationXOA;
	}

}
