/*
 * Sits between stored data and the optional DataListener. Record lists and settings are forwarded
 * to the listener, bindings are pruned in the database, and settings are grouped by owner id.
 * Database access goes through DatabaseManager with the Context given at construction.
 */
package com.calrovia.dp;

import android.content.Context;

import com.calrovia.dp.bean.DBSleepInfoDetail;
import com.calrovia.dp.bean.DeviceBinding;
import com.calrovia.dp.bean.DeviceSetting;
import com.calrovia.dp.bean.DietSetting;
import com.calrovia.dp.bean.UserSetting;
import com.calrovia.dp.db.DatabaseManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Function;

/** Hands stored and downloaded data on to the listener, which may be null. */
public class DataProcessor {
	public DataListener listener;
	public String accountId;

	private final Context context;

	public DataProcessor(Context context, DataListener listener) {
		this.context = context;
		this.listener = listener;
	}

	/**
	 * Both bounds are inclusive, e.g. from 1000 and to 2000 include a row at 2000; they are passed
	 * to the query as strings.
	 */
	public List<DBSleepInfoDetail> getSleepInfos(String memberId, long from, long to) {
		return DatabaseManager.getInstance(context).findAll(DBSleepInfoDetail.class,
				"memberId = ? and marTime >= ? and marTime <= ?",
				new String[] { memberId, Long.toString(from), Long.toString(to) });
	}

	public void dispatchRecords(List<?> records, boolean upload) {
		// Null or empty lists never reach the listener.
		if (listener != null && records != null && !records.isEmpty()) {
			listener.onRecordsReceived(records);
		}
	}

	public void dispatchEveryRecords(List<?> records, boolean upload) {
		dispatchRecords(records, upload);
	}

	public void dispatchTodayRecords(List<?> records) {
		dispatchRecords(records, false);
	}

	/** The device slot (deviceId, userNo) now belongs to b's member, so other bindings of it go. */
	public void applyBinding(DeviceBinding b) {
		// Only b's own id survives in its slot. For b with id b2 on device d, userNo 1, a binding
		// b1 on d, userNo 1 is deleted, while one on userNo 2 stays. b itself is not written here.
		DatabaseManager.getInstance(context).delete(DeviceBinding.class,
				"deviceId = ? and userNo = ? and id != ?",
				new String[] { b.deviceId, Integer.toString(b.userNo), b.id });
	}

	public void syncBinding(DeviceBinding b) {
		if (listener != null) {
			listener.onBindingChanged(b);
		}
	}

	public LinkedHashMap<String, List<DeviceSetting>> groupDeviceSettings(List<DeviceSetting> settings) {
		return group(settings, s -> s.deviceId);
	}

	public LinkedHashMap<String, List<DietSetting>> groupDietSettings(List<DietSetting> settings) {
		return group(settings, s -> s.memberId);
	}

	public LinkedHashMap<String, List<UserSetting>> groupUserSettings(List<UserSetting> settings) {
		return group(settings, s -> s.memberId);
	}

	/**
	 * None of the apply methods writes to the database; each only notifies the listener, if there
	 * is one.
	 */
	public void applyDeviceSettings(List<DeviceSetting> settings) {
		applySettings(settings);
	}

	public void applyDietSettings(List<DietSetting> settings) {
		applySettings(settings);
	}

	public void applyUserSettings(List<UserSetting> settings) {
		applySettings(settings);
	}

	private void applySettings(List<?> settings) {
		if (listener != null) {
			listener.onSettingsChanged(settings);
		}
	}

	/**
	 * LinkedHashMap keeps keys in first-seen order and items in input order, e.g. device ids a, b,
	 * a give {a: [1st, 3rd], b: [2nd]}; a null list throws.
	 */
	private static <T> LinkedHashMap<String, List<T>> group(List<T> items, Function<T, String> key) {
		LinkedHashMap<String, List<T>> groups = new LinkedHashMap<>();
		for (T item : items) {
			groups.computeIfAbsent(key.apply(item), k -> new ArrayList<>()).add(item);
		}
		return groups;
	}
}
