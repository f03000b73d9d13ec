/*
 * Holds the outcome of an identification or card-learning request: the user's ID, name and email
 * on success, or an error message when it fails.
 */
package dataStorage;

public class LogonReturnValues {
	/**
	 * Each field starts as an empty string, so a result that only had its error message set still
	 * returns empty strings from the other getters.
	 */
	private String userID = "";
	private String userName = "";
	private String email = "";
	private String errorMsg = "";

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}
}
