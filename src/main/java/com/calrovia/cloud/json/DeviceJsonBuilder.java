/*
 * Turns a Device into JSON, one key per public instance field.
 */
package com.calrovia.cloud.json;

import com.calrovia.dp.bean.Device;

import org.json.JSONObject;

public class DeviceJsonBuilder {

	public JSONObject toJson(Device device) {
		return BeanJson.toJson(device);
	}
}
