/*
 * A member's sleep and wake times as text; toJsonObject yields the same reflective shape BeanJson
 * gives every bean.
 */
package com.calrovia.dp.bean;

import com.calrovia.cloud.json.BeanJson;

import org.json.JSONObject;

public class SleepTime {
	public String id;
	public String memberId;
	public long marTime;
	public String sleepTime, wakeTime;

	public JSONObject toJsonObject() {
		return BeanJson.toJson(this);
	}
}
