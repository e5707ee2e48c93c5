/*
 * Turns a BPRecord into JSON, one key per public instance field.
 */
package com.calrovia.cloud.json;

import com.calrovia.dp.bean.BPRecord;

import org.json.JSONObject;

public class BPRecordJsonBuilder {

	public JSONObject toJson(BPRecord bpRecord) {
		return BeanJson.toJson(bpRecord);
	}
}
