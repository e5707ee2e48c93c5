/*
 * Serialises an account by reflection through BeanJson and nests each device as DeviceJsonBuilder
 * builds it.
 */
package com.calrovia.cloud.json;

import com.calrovia.dp.bean.Account;
import com.calrovia.dp.bean.Device;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountJsonBuilder {

	/** The account's fields, and its devices under "devices" when the list is not null. */
	public JSONObject toJson(Account account, List<Device> devices) {
		JSONObject json = BeanJson.toJson(account);
		// An empty list still gives "devices": [], and the devices keep their list order.
		if (devices != null) {
			JSONArray array = new JSONArray();
			DeviceJsonBuilder builder = new DeviceJsonBuilder();
			for (Device device : devices) {
				array.put(builder.toJson(device));
			}
			try {
				json.put("devices", array);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return json;
	}
}
