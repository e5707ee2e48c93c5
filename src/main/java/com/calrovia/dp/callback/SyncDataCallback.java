/*
 * Applies a download-sync reply for a ServerThread. On a 200 each section of downloadFile is
 * parsed by its own resolve call, then each usable list is saved through DatabaseManager. Some
 * lists are also fed to dataProcessor, and the listener is told of each section by a numeric code.
 * Progress goes out as broadcasts under the package name plus "resolveData". A 200 ends with sync
 * state 2 and nextTs written to the first stored Account. A non-200 status, a string reply, or a
 * missing account or devices when the command's timestamp is 0 report state 3 instead.
 */
package com.calrovia.dp.callback;

import android.content.Intent;
import android.util.Log;

import com.calrovia.cloud.ResultCallback;
import com.calrovia.dp.bean.Account;
import com.calrovia.dp.bean.DBSleepInfoDetail;
import com.calrovia.dp.bean.DeviceBinding;
import com.calrovia.dp.bean.MemberGoal;
import com.calrovia.dp.bean.PedometerRecord;
import com.calrovia.dp.bean.SleepTime;
import com.calrovia.dp.db.DatabaseManager;
import com.calrovia.log.CalroviaLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

class SyncDataCallback extends ResultCallback {
	/**
	 * The ServerThread whose command, commandStore, context, dataProcessor and state both handlers
	 * read or write.
	 */
	final ServerThread outer;

	SyncDataCallback(ServerThread thread) {
		outer = thread;
	}

	/**
	 * A reply delivered as a plain string resets state and reports sync state 3. This method saves
	 * nothing.
	 */
	@Override
	public void onString(int statusCode, String message) {
		super.onString(statusCode, message);
		outer.state = 0;
		outer.dataProcessor.listener.onSyncStateChanged(3);
	}

	@Override
	public void onJson(int responseStatus, JSONObject response) {
		// optLong gives 0 when "nextTs" is absent. On a 200 this value becomes the account ts both
		// in the save below and in the final update.
		long nextTs = response.optLong("nextTs");
		// optJSONObject gives null when the key is missing or not an object. That null is passed
		// unchanged to every resolve call below.
		JSONObject downloadFile = response.optJSONObject("downloadFile");
		// A 500, like any other status but 200, reports state 3 and returns, leaving the account ts.
		if (responseStatus == 500) {
			outer.state = 0;
			outer.dataProcessor.listener.onSyncStateChanged(3);
			return;
		}

		// Everything from here to the final onSyncStateChanged(2) runs only for a 200.
		if (responseStatus == 200) {

			// 新建一个可以添加属性的Intent对象
			Intent intent = new Intent();
			// 为Intent设置Action属性
			intent.setAction(outer.context.getPackageName() + "resolveData");
			// One Intent is reused, and each putExtra overwrites "progress" before the next
			// broadcast. A full run sends 0, 10, 20, 30, 35, 45, 55, 65 and 75, then 80, 90 and 95
			// only when pedometer records parsed, then 100.
			intent.putExtra("progress", 0);
			outer.context.sendBroadcast(intent);
			// Each list starts null and stays null if its parse throws, which later skips that
			// section's save block.
			Account account = null;
			List bodyWeightList = null;
			List deviceList = null;
			List<MemberGoal> memberGoals = null;
			List<SleepTime> sleepTimes = null;
			List diets = null;
			List<DeviceBinding> bindingList = null;
			List deviceSettingList = null;
			List dietSettings = null;
			List userSettings = null;
			List mapInfos = null;
			List<PedometerRecord> pedometerRecords = null;
			List dietCategories = null;

			// Every resolve call sits in its own try. A JSONException in one section leaves only
			// that variable null, and the rest still parse.
			try {
				account = outer.resolveAccount(downloadFile);
			} catch (JSONException e) {
				e.printStackTrace();
				CalroviaLog.log(Log.DEBUG,
						"JSONException:" + e.getMessage());
			}
			// When the command's timestamp is 0 a null account, or later a null or empty device
			// list, ends the sync with state 3. This happens before anything is saved, so
			// receivers see progress 0 and no later value.
			if (outer.command.timestamp == 0l) {
				if (account == null) {
					outer.state = 0;
					outer.dataProcessor.listener.onSyncStateChanged(3);
					return;
				}
			}
			try {
				bodyWeightList = outer.resolveBodyWeights(downloadFile);
			} catch (JSONException e) {
				e.printStackTrace();
				CalroviaLog.log(Log.DEBUG,
						"JSONException:" + e.getMessage());
			}
			try {
				deviceList = outer.resolveDevices(downloadFile);
			} catch (JSONException e) {
				e.printStackTrace();
				CalroviaLog.log(Log.DEBUG,
						"JSONException:" + e.getMessage());
			}
			// With a non-zero timestamp an empty or null device list is allowed and only skips the
			// device save.
			if (outer.command.timestamp == 0l) {
				if (deviceList == null || deviceList.size() == 0) {
					outer.state = 0;
					outer.dataProcessor.listener.onSyncStateChanged(3);
					return;
				}
			}
			try {
				memberGoals = outer.resolveMemberGoals(downloadFile);
			} catch (JSONException e) {
				e.printStackTrace();
				CalroviaLog.log(Log.DEBUG,
						"JSONException:" + e.getMessage());
			}
			// 解析数据
			try {
				// Sleep and diet parse errors are only printed, not written to CalroviaLog.
				sleepTimes = outer.resolveSleepTimes(downloadFile);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			intent.putExtra("progress", 10);
			outer.context.sendBroadcast(intent);
			try {
				diets = outer.resolveDiets(downloadFile);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			try {
				bindingList = outer.resolveBindings(downloadFile);
			} catch (JSONException e) {
				e.printStackTrace();
				CalroviaLog.log(Log.DEBUG,
						"JSONException:" + e.getMessage());
			}
			try {
				deviceSettingList = outer.resolveDeviceSettings(downloadFile);
			} catch (JSONException e) {
				e.printStackTrace();
				CalroviaLog.log(Log.DEBUG,
						"JSONException:" + e.getMessage());
			}
			try {
				dietSettings = outer.resolveDietSettings(downloadFile);
			} catch (JSONException e) {
				e.printStackTrace();
				CalroviaLog.log(Log.DEBUG,
						"JSONException:" + e.getMessage());
			}

			intent.putExtra("progress", 20);
			outer.context.sendBroadcast(intent);
			try {
				userSettings = outer.resolveUserSettings(downloadFile);
			} catch (JSONException e) {
				e.printStackTrace();
				CalroviaLog.log(Log.DEBUG,
						"JSONException:" + e.getMessage());
			}
			try {
				mapInfos = outer.resolveMapInfos(downloadFile);
			} catch (JSONException e) {
				e.printStackTrace();
				CalroviaLog.log(Log.DEBUG,
						"JSONException:" + e.getMessage());
			}
			try {
				pedometerRecords = outer.resolvePedometerRecords(downloadFile);
			} catch (JSONException e) {
				e.printStackTrace();
				CalroviaLog.log(Log.DEBUG,
						"JSONException:" + e.getMessage());
			}
			try {
				dietCategories = outer.resolveDietCategories(downloadFile);
			} catch (JSONException e) {
				e.printStackTrace();
				CalroviaLog.log(Log.DEBUG,
						"JSONException:" + e.getMessage());
			}
			intent.putExtra("progress", 30);
			outer.context.sendBroadcast(intent);
			
			
			if (account != null) {
				// A failure saving the account is only printed, not written to CalroviaLog, and
				// the later sections still run.
				try {
					if (outer.dataProcessor.accountId == null
							|| outer.dataProcessor.accountId.equals("")) {
						// accountId is taken from the downloaded account only when it is null or
						// empty, so an id already set is kept.
						outer.dataProcessor.accountId = account.id;
					}
					account.ts = nextTs;
					DatabaseManager.getInstance(outer.context)
							.save(account);
					if (outer.dataProcessor.listener != null) {
						outer.dataProcessor.listener.onDataReceived(5);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// 体重
			if (bodyWeightList != null && bodyWeightList.size() != 0) {
				// This block and the device, diet and binding blocks run only for a non-null,
				// non-empty list. Each saves the whole list with one saveAll, then sends its
				// onDataReceived code (12 here, 6 devices, 13 diets, 14 bindings). An exception
				// skips that code and moves on.
				try {
					DatabaseManager.getInstance(
							outer.context).saveAll(bodyWeightList);
					if (outer.dataProcessor.listener != null) {
						outer.dataProcessor.listener.onDataReceived(12);
					}
				} catch (Exception e) {
					e.printStackTrace();
					CalroviaLog.log(Log.DEBUG,
							"JSONException:" + e.getMessage());
				}
			}
			if (deviceList != null && deviceList.size() != 0) {
				try {
					DatabaseManager.getInstance(outer.context)
							.saveAll(deviceList);
					if (outer.dataProcessor.listener != null) {
						outer.dataProcessor.listener.onDataReceived(6);
					}
				} catch (Exception e) {
					e.printStackTrace();
					CalroviaLog.log(Log.DEBUG,
							"JSONException:" + e.getMessage());
				}
			}
			intent.putExtra("progress", 35);
			outer.context.sendBroadcast(intent);
			// 成员目标：已存在同一条目标时沿用其id
			if (memberGoals != null && memberGoals.size() != 0) {
				try {
					// A stored goal that matches on memberId, type, period and marTime lends its
					// id to the incoming goal before save. The numbers are passed as strings
					// because the selection arguments are a String array.
					for (MemberGoal goal : memberGoals) {
						MemberGoal existingGoal = DatabaseManager.getInstance(
								outer.context).findFirst(
								MemberGoal.class,
								" memberId = ? and type = ? and  period = ? and marTime = ? ",
								new String[] {
										goal.memberId,
										String.valueOf(goal.type),
										String.valueOf(goal.period),
										String.valueOf(goal.marTime) });
						if (existingGoal != null) {
							goal.id = existingGoal.id;
						}
						DatabaseManager.getInstance(
								outer.context).save(goal);
					}
				} catch (Exception e) {
					e.printStackTrace();
					CalroviaLog.log(Log.DEBUG,
							"JSONException:" + e.getMessage());
				}
				// This code 16 sits outside the try, so it fires even when the loop threw part-way
				// and left later goals unsaved.
				if (outer.dataProcessor.listener != null) {
					outer.dataProcessor.listener.onDataReceived(16);
				}
			}
			// 睡眠
			if (sleepTimes != null && sleepTimes.size() != 0) {
				try {
					// For each sleep time, the record is saved first. Then DBSleepInfoDetail rows
					// are deleted for that member with category "1" and marTime equal to the day
					// start. After that the infos between day start and day end are loaded and
					// passed to dispatchRecords.
					for (SleepTime sleepTime : sleepTimes) {
						DatabaseManager.getInstance(
								outer.context).save(sleepTime);
						DatabaseManager.getInstance(
								outer.context).delete(
								DBSleepInfoDetail.class,
								" memberId = ? and marTime = ? and category = ?",
								new String[] {
										sleepTime.memberId,
										Long.toString(TimeUtils
												.getDayStart(sleepTime.marTime)),
										"1" });
						List sleepInfos = outer.dataProcessor
								.getSleepInfos(sleepTime.memberId,
										TimeUtils.getDayStart(sleepTime.marTime),
										TimeUtils.getDayEnd(sleepTime.marTime));
						outer.dataProcessor.dispatchRecords(sleepInfos, false);
					}
				} catch (Exception e) {
					e.printStackTrace();
					CalroviaLog.log(Log.DEBUG,
							"JSONException:" + e.getMessage());
				}
				// Sleep also reports code 16, the same value as member goals, and it too fires
				// even if the loop threw.
				if (outer.dataProcessor.listener != null) {
					outer.dataProcessor.listener.onDataReceived(16);
				}
			}

			intent.putExtra("progress", 45);
			outer.context.sendBroadcast(intent);
			if (diets != null && diets.size() != 0) {
				try {
					DatabaseManager.getInstance(outer.context)
							.saveAll(diets);
					if (outer.dataProcessor.listener != null) {
						outer.dataProcessor.listener.onDataReceived(13);
					}
				} catch (Exception e) {
					e.printStackTrace();
					CalroviaLog.log(Log.DEBUG,
							"JSONException:" + e.getMessage());
				}
			}
			// 绑定数据
			if (bindingList != null && bindingList.size() != 0) {
				try {
					DatabaseManager.getInstance(outer.context).saveAll(bindingList);
					// Bindings are saved as a batch first, then each one goes through applyBinding
					// and then syncBinding, in list order.
					for (DeviceBinding binding : bindingList) {
						outer.dataProcessor.applyBinding(binding);
						outer.dataProcessor.syncBinding(binding);
					}
					if (outer.dataProcessor.listener != null) {
						outer.dataProcessor.listener.onDataReceived(14);
					}
				} catch (Exception e) {
					e.printStackTrace();
					CalroviaLog.log(Log.DEBUG,
							"JSONException:" + e.getMessage());
				}
			}
			intent.putExtra("progress", 55);
			outer.context.sendBroadcast(intent);
			if (deviceSettingList != null && deviceSettingList.size() != 0) {
				try {
					// Settings are saved as received, then groupDeviceSettings splits them into a
					// map. Each entry's list goes separately to applyDeviceSettings before code 7
					// is sent.
					DatabaseManager.getInstance(outer.context).saveAll(deviceSettingList);
					Map dataMap = outer.dataProcessor
							.groupDeviceSettings(deviceSettingList);
					Set set = dataMap.entrySet();
					Iterator it = set.iterator();
					while (it.hasNext()) {
						Map.Entry entry = (Map.Entry) it.next();
						outer.dataProcessor.applyDeviceSettings((List) entry
								.getValue());
					}
					if (outer.dataProcessor.listener != null) {
						outer.dataProcessor.listener.onDataReceived(7);
					}
				} catch (Exception e) {
					e.printStackTrace();
					CalroviaLog.log(Log.DEBUG,
							"JSONException:" + e.getMessage());
				}
			}
			intent.putExtra("progress", 65);
			outer.context.sendBroadcast(intent);
			// From here the blocks test only for null, so an empty list still goes through saveAll
			// and still fires its code (8 here, 9, 15 and 11 below).
			if (dietSettings != null) {
				try {
					DatabaseManager.getInstance(outer.context).saveAll(dietSettings);
					// Diet settings follow the same group-then-apply pattern as device settings,
					// through groupDietSettings and applyDietSettings.
					Map dataMap = outer.dataProcessor.groupDietSettings(dietSettings);
					Set set = dataMap.entrySet();
					Iterator it = set.iterator();
					while (it.hasNext()) {
						Map.Entry entry = (Map.Entry) it.next();
						outer.dataProcessor.applyDietSettings((List) entry
								.getValue());
					}
					if (outer.dataProcessor.listener != null) {
						outer.dataProcessor.listener.onDataReceived(8);
					}
				} catch (Exception e) {
					e.printStackTrace();
					CalroviaLog.log(Log.DEBUG,
							"JSONException:" + e.getMessage());
				}

			}
			if (userSettings != null) {
				try {
					DatabaseManager.getInstance(outer.context).saveAll(userSettings);
					// User settings are grouped by groupUserSettings, and each group is passed to
					// applyUserSettings before code 9.
					Map dataMap = outer.dataProcessor.groupUserSettings(userSettings);
					Set set = dataMap.entrySet();
					Iterator it = set.iterator();
					while (it.hasNext()) {
						Map.Entry entry = (Map.Entry) it.next();
						outer.dataProcessor.applyUserSettings((List) entry
								.getValue());
					}
					if (outer.dataProcessor.listener != null) {
						outer.dataProcessor.listener.onDataReceived(9);
					}
				} catch (Exception e) {
					e.printStackTrace();
					CalroviaLog.log(Log.DEBUG,
							"JSONException:" + e.getMessage());
				}
			}
			if (mapInfos != null) {
				try {
					DatabaseManager.getInstance(outer.context).saveAll(mapInfos);
					if (outer.dataProcessor.listener != null) {
						outer.dataProcessor.listener.onDataReceived(15);
					}
				} catch (Exception e) {
					e.printStackTrace();
					CalroviaLog.log(Log.DEBUG,
							"JSONException:" + e.getMessage());
				}
			}
			if (dietCategories != null) {
				try {
					DatabaseManager.getInstance(outer.context)
							.saveAll(dietCategories);
					if (outer.dataProcessor.listener != null) {
						outer.dataProcessor.listener.onDataReceived(11);
					}
				} catch (Exception e) {
					e.printStackTrace();
					CalroviaLog.log(Log.DEBUG,
							"JSONException:" + e.getMessage());
				}
			}
			intent.putExtra("progress", 75);
			outer.context.sendBroadcast(intent);
			// 按dataType拆分计步记录
			if (pedometerRecords != null) {
				// Records are split by dataType. 0 goes to secondData and 1 to everyData, and any
				// other value is converted through RecordConverter into todayData. For example,
				// dataTypes 0, 1 and 2 give one record in each list.
				List todayData = new ArrayList<>();
				List<PedometerRecord> secondData = new ArrayList<>();
				List<PedometerRecord> everyData = new ArrayList<>();
				try {
					for (PedometerRecord record : pedometerRecords) {
						if (record.dataType == 0) {
							secondData.add(record);
						} else if (record.dataType == 1) {
							everyData.add(record);
						} else {
							todayData.add(RecordConverter.convert(record));
						}
					}
					// The three lists are saved in this order. An exception stops the later saves,
					// but the dispatch calls below sit outside the try and still run with whatever
					// was collected.
					DatabaseManager.getInstance(outer.context).saveAll(secondData);
					DatabaseManager.getInstance(outer.context).saveAll(everyData);
					DatabaseManager.getInstance(outer.context).saveAll(
							todayData);
				} catch (Exception e) {
					e.printStackTrace();
					CalroviaLog.log(Log.DEBUG,
							"JSONException:" + e.getMessage());
				}
				intent.putExtra("progress", 80);
				outer.context.sendBroadcast(intent);

				// Second-level records use the same dispatchRecords(..., false) call as the sleep
				// infos above.
				outer.dataProcessor.dispatchRecords(secondData, false);
				intent.putExtra("progress", 90);
				outer.context.sendBroadcast(intent);

				outer.dataProcessor.dispatchEveryRecords(everyData, false);
				intent.putExtra("progress", 95);
				outer.context.sendBroadcast(intent);

				outer.dataProcessor.dispatchTodayRecords(todayData);

				if (outer.dataProcessor.listener != null) {
					outer.dataProcessor.listener.onDataReceived(10);
				}
			}
			intent.putExtra("progress", 100);
			outer.context.sendBroadcast(intent);
		} else {
			outer.state = 0;
			outer.dataProcessor.listener.onSyncStateChanged(3);
			return;
		}
		// State 2 is reported on every path that reaches here, after a 200 only.
		outer.dataProcessor.listener.onSyncStateChanged(2);
		// 同步完成后更新账户时间戳
		try {
			// findFirst with null selection and arguments takes the first stored Account. Any
			// exception from the lookup or the save is logged, and the method still resets state
			// below.
			Account account = DatabaseManager
					.getInstance(outer.context).findFirst(Account.class, null,
							null);
			account.ts = nextTs;
			DatabaseManager.getInstance(outer.context)
					.save(account);
		} catch (Exception e) {
			CalroviaLog.log(Log.DEBUG,
					"JSONException:" + e.getMessage());
		}
		// On the 200 path state resets only after every save, dispatch and the ts update. The
		// early returns reset it before reporting 3.
		outer.state = 0;
	}
}
