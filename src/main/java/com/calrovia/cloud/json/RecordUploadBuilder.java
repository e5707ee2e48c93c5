/*
 * Assembles one upload body holding an account and up to ten record lists, each under a fixed key.
 * Four typed lists run through their builders; the rest are wrapped as they are.
 */
package com.calrovia.cloud.json;

import com.calrovia.dp.bean.Account;
import com.calrovia.dp.bean.BPRecord;
import com.calrovia.dp.bean.HeightRecord;
import com.calrovia.dp.bean.PedometerRecord;
import com.calrovia.dp.bean.WeightRecord;

import java.util.List;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordUploadBuilder {

	/**
	 * Typed lists go through their builders, raw lists (of JSONObjects) are put as given, and a
	 * null list leaves its key out.
	 */
	public JSONObject toJson(Account account, List<HeightRecord> heightRecords,
			List<WeightRecord> wrs, List<BPRecord> bprs, List<PedometerRecord> prs,
			List heartRecords, List schedules, List sleeps, List sports, List wears,
			List otherRecords) {
		JSONObject json = new JSONObject();
		try {
			if (account != null) {
				// The account goes without devices, since null is passed for them.
				json.put("account", new AccountJsonBuilder().toJson(account, null));
			}
			// org.json's put removes the key when the value is null, which is how a null list ends
			// up absent.
			json.put("heightRecords", array(heightRecords, new HeightRecordJsonBuilder()::toJson));
			json.put("weightRecords", array(wrs, new WeightRecordJsonBuilder()::toJson));
			json.put("bpRecords", array(bprs, new BPRecordJsonBuilder()::toJson));
			json.put("pedometerRecords", array(prs, new PedometerRecordJsonBuilder()::toJson));
			json.put("heartRecords", raw(heartRecords));
			json.put("schedules", raw(schedules));
			json.put("sleeps", raw(sleeps));
			json.put("sports", raw(sports));
			json.put("wears", raw(wears));
			json.put("otherRecords", raw(otherRecords));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Keeps list order; an empty list gives an empty array rather than leaving the key out.
	 */
	private static <T> JSONArray array(List<T> records, Function<T, JSONObject> builder) {
		if (records == null) {
			return null;
		}
		JSONArray array = new JSONArray();
		for (T record : records) {
			array.put(builder.apply(record));
		}
		return array;
	}

	private static JSONArray raw(List records) {
		return records == null ? null : new JSONArray(records);
	}
}
