// Stand-in for the XOA platform's page controller: the host shows a page through show(), which asks the page for its view data.
package net.xoaframework.ui.local.definition.controller;

import java.util.HashMap;

import com.springsource.json.writer.JSONObject;

public abstract class PageDisplayController {

	protected abstract HashMap<Object, Object> prepareContentsData(JSONObject jsonCommand);

	public HashMap<Object, Object> show(JSONObject jsonCommand) {
		return prepareContentsData(jsonCommand);
	}
}
