/*
 * Builds member JSON either from a Member bean through BeanJson or from a key-value map, whose
 * entries become the keys directly.
 */
package com.calrovia.cloud.json;

import com.calrovia.dp.bean.Member;

import java.util.Map;

import org.json.JSONObject;

public class MemberJsonBuilder {

	public JSONObject toJson(Member member) {
		return BeanJson.toJson(member);
	}

	public JSONObject toJson(Map<String, Object> member) {
		return new JSONObject(member);
	}
}
