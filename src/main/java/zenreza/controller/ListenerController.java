/*
 * A page controller that, when the command has a "lang" entry, asks the web service client for
 * that language's strings. It always returns an empty map, even when the lookup throws.
 */
package zenreza.controller;

import com.springsource.json.writer.JSONObject;

import dataStorage.Session;

import java.util.HashMap;

import net.xoaframework.ui.local.definition.controller.PageDisplayController;

public class ListenerController extends PageDisplayController {

	public ListenerController() {
	}

	protected HashMap<Object, Object> prepareContentsData(JSONObject jsonCommand) {
		HashMap<Object, Object> dto = new HashMap<Object, Object>();
		try{
			 if(jsonCommand.has("lang"))
			 {
				 String language =(String)jsonCommand.get("lang");
					System.out.println(language);
					
					// pass language name to webserver
					Session.getInstance().client.getLanguageStrings(language);
					
					
			 }
			 
			
		}
		catch (Exception e)
		{e.printStackTrace();}
		
		return dto;
	}

}
