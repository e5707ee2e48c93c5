/*
 * Turns a PedometerRecord into JSON through BeanJson, with keys named after its public fields.
 */
package com.calrovia.cloud.json;

import com.calrovia.dp.bean.PedometerRecord;

import org.json.JSONObject;

public class PedometerRecordJsonBuilder {

	public JSONObject toJson(PedometerRecord pedometerRecord) {
		return BeanJson.toJson(pedometerRecord);
	}
}
