/*
 * Turns a WeightRecord into JSON through BeanJson, with keys named after its public fields.
 */
package com.calrovia.cloud.json;

import com.calrovia.dp.bean.WeightRecord;

import org.json.JSONObject;

public class WeightRecordJsonBuilder {

	public JSONObject toJson(WeightRecord weightRecord) {
		return BeanJson.toJson(weightRecord);
	}
}
