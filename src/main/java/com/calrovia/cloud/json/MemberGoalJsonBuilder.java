/*
 * Turns a MemberGoal into JSON through BeanJson, with keys named after its public fields.
 */
package com.calrovia.cloud.json;

import com.calrovia.dp.bean.MemberGoal;

import org.json.JSONObject;

public class MemberGoalJsonBuilder {

	public JSONObject toJson(MemberGoal memberGoal) {
		return BeanJson.toJson(memberGoal);
	}
}
