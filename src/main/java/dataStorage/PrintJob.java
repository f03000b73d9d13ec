/*
 * Holds one print job's identifier, document, user name, page count and submission date as plain
 * properties. Each setter stores its argument as given, with no validation or conversion, and each
 * getter returns the stored value.
 */
package dataStorage;

public class PrintJob {
	private String JobId;
	private String Document;
	private String UserName;
	/**
	 * Stays 0 until it is set, while the String properties stay null.
	 */
	private int TotalPages;
	private String SubmittedDate;

	
	public void setJobId( String jobid ) {
		JobId = jobid;
	}
	public String getJobId() {
		return JobId;
	}

	public void setDocument( String Document ) {
		this.Document = Document;
	}
	public String getDocument() {
		return Document;
	}
	

	public void setUserName( String UserName ) {
		this.UserName = UserName;
	}
	public String getUserName() {
		return UserName;
	}

	public void setTotalPages( int TotalPages ) {
		this.TotalPages = TotalPages;
	}
	public int getTotalPages() {
		return TotalPages;
	}
	

	public void setSubmittedDate( String SubmittedDate ) {
		this.SubmittedDate = SubmittedDate;
	}
	public String getSubmittedDate() {
		return SubmittedDate;
	}	
}
