/*
 * A page controller with no page data: its prepareContentsData always returns an empty map.
 */
package zenreza.controller;

import com.springsource.json.writer.JSONObject;

import java.util.HashMap;

import net.xoaframework.ui.local.definition.controller.PageDisplayController;

public class ClientController extends PageDisplayController {

	public ClientController() {

	}

	protected HashMap<Object, Object> prepareContentsData(JSONObject jsonCommand) {
		HashMap<Object, Object> dto = new HashMap<Object, Object>();

		return dto;
	}

}
