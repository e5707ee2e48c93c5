/*
 * Wraps binding beans, each serialised by reflection through BeanJson, in one object under a
 * single array key.
 */
package com.calrovia.cloud.json;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceMemberJsonBuilder {

	/** bindings holds DeviceBinding beans; they go under "deviceBindings". */
	public JSONObject toJson(List bindings) {
		JSONObject json = new JSONObject();
		JSONArray array = new JSONArray();
		// A null list throws NullPointerException; an empty one gives an empty array.
		for (Object binding : bindings) {
			array.put(BeanJson.toJson(binding));
		}
		try {
			json.put("deviceBindings", array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
