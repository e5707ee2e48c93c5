/*
 * Turns a HeightRecord into JSON through BeanJson, with keys named after its public fields.
 */
package com.calrovia.cloud.json;

import com.calrovia.dp.bean.HeightRecord;

import org.json.JSONObject;

public class HeightRecordJsonBuilder {

	public JSONObject toJson(HeightRecord heightRecord) {
		return BeanJson.toJson(heightRecord);
	}
}
