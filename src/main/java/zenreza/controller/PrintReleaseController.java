/*
 * Builds the job list page for the logged-in user and clears auto-learn mode on every request.
 * When a "Delete" option comes with "jobs_text", those jobs are deleted before the list is
 * fetched, so the returned list is requested after the deletion. The list is only fetched while
 * masterUserId is non-empty.
 */
package zenreza.controller;

import com.springsource.json.writer.JSONObject;

import dataStorage.Session;

import java.util.HashMap;

import net.xoaframework.ui.local.definition.controller.PageDisplayController;

import webServiceInterface.GetJobListThread;

public class PrintReleaseController extends PageDisplayController {

	
	public PrintReleaseController() {
	}

	protected HashMap<Object, Object> prepareContentsData(JSONObject jsonCommand){
		HashMap<Object, Object> dto = new HashMap<Object, Object>();
		
		try
		{
			Session.setAutoLearnCard(false);
			
			if(jsonCommand.has("jobs_text") && jsonCommand.has("option"))
			{

			if(jsonCommand.get("option").equals("Delete"))
			{

				String value =(String)jsonCommand.get("jobs_text"); 

						
				deleteJobs(value);
				}
			
			}
			if(!"".equals(Session.getInstance().masterUserId))
			{
					Session.getInstance().client.getJobList(Session.getInstance().masterUserId);
					dto.put("printJobs", GetJobListThread.getResult());
			}
			
			if(jsonCommand.has("release"))
			{
				String release= (String) jsonCommand.get("release");
				
				dto.put("release",release);
			}
			
		}
		catch(Exception e){}
		
		return dto;
	 
	}
	
	/**
	 * Job IDs arrive joined by "##DSEP##"; for example, "a##DSEP##b" becomes {"a", "b"}.
	 * Exceptions are swallowed, so the page still loads.
	 */
	private void deleteJobs(String value) {
		try{
			String jobs[] = value.split("##DSEP##");
            Session.getInstance().client.releaseJobList(jobs, "Delete", false);
		}
		catch(Exception e)
		{}
		
	}
}
