// Stand-in for the XOA platform's JSON command object: the command text read through org.json.
package com.springsource.json.writer;

public class JSONObject extends org.json.JSONObject {

	public JSONObject(String source) {
		super(source);
	}
}
