/*
 * Releases or deletes jobs picked on the status page. The raw selection is stored in
 * Session.printJobs so a later "PRINT_AGAIN" command can print the same jobs again and keep them.
 */
package zenreza.controller;

import com.springsource.json.writer.JSONObject;

import dataStorage.Session;

import java.util.HashMap;

import net.xoaframework.ui.local.definition.controller.PageDisplayController;

public class PrintStatusController extends PageDisplayController{

	public PrintStatusController() {
	}
	
	protected HashMap<Object, Object> prepareContentsData(JSONObject jsonCommand) {
		HashMap<Object, Object> dto= new HashMap<Object, Object>();
		
		try
		{
			if(jsonCommand.has("jobs_text") && jsonCommand.has("option"))
			{
				String value =(String)jsonCommand.get("jobs_text");
						
				
				String option =(String)jsonCommand.get("option");
				
				Session.getInstance().printJobs=value;
				
					// "*" is sent as a one-element array whose only entry is null, with
					// PrintAndDelete and a true flag, instead of a split job list.
					if(value.equalsIgnoreCase( "*"))
					{	
						String[] job=new String[1]; 
									
						Session.getInstance().client.releaseJobList(job, "PrintAndDelete", true);
								
					}
					else
					{
						
						// An option other than the three listed sends no request, but the
						// selection is still stored.
						if(option.equals("PrintAndKeep"))
						{
							beginPrinting(value,true,false);
						}
						else if(option.equals("PrintAndDelete"))
						{
							beginPrinting(value,true,true);
						}
						else if(option.equals("Delete"))
						{
							beginPrinting(value,false,true);
						}
					}
					System.out.println(option + "JOBS: " + Session.getInstance().printJobs);
				}
	
			if(jsonCommand.has("option"))
			{
			if(jsonCommand.get("option").equals("PRINT_AGAIN"))
			{
				String option =(String)jsonCommand.get("option");
				
				beginPrinting(Session.getInstance().printJobs,true,false);
				
				System.out.println(option + "JOBS: " + Session.getInstance().printJobs);
				
			}
			}
		
		}
		catch(Exception e)
		{
				
		}
		
		return dto;
	}
	/**
	 * print=false always deletes, whatever delete says. print with delete gives PrintAndDelete,
	 * and print without delete gives PrintAndKeep. The final argument is always false here.
	 */
	private void beginPrinting(String value, boolean print,boolean delete)
	{
		try
		{
			String jobs[] = value.split("##DSEP##");
			if(!print)
			{
				Session.getInstance().client.releaseJobList(jobs, "Delete", false);
			}
			else if(delete)
			{
				Session.getInstance().client.releaseJobList(jobs,"PrintAndDelete",false);
			}
			else
			{
				Session.getInstance().client.releaseJobList(jobs, "PrintAndKeep",false);	
			}
			
		}
		catch(Exception e){}
	}
}
