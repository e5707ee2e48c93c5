/*
 * Polls a CommandStore every 50 ms and turns each command into a single CloudApi call, after
 * looking up the row named by the command's dataId. The switch in prepare pairs each command type
 * with its call and with a callback that is handed this thread. The public resolve methods read
 * sections of a downloaded JSON object into bean lists through BeanJson.
 */
package com.calrovia.dp.callback;

import android.content.Context;

import com.calrovia.cloud.ApiClient;
import com.calrovia.cloud.CloudApi;
import com.calrovia.cloud.json.BeanJson;
import com.calrovia.dp.DataProcessor;
import com.calrovia.dp.bean.Account;
import com.calrovia.dp.bean.BPRecord;
import com.calrovia.dp.bean.Command;
import com.calrovia.dp.bean.Device;
import com.calrovia.dp.bean.DeviceBinding;
import com.calrovia.dp.bean.DeviceSetting;
import com.calrovia.dp.bean.Diet;
import com.calrovia.dp.bean.DietCategory;
import com.calrovia.dp.bean.DietSetting;
import com.calrovia.dp.bean.HeightRecord;
import com.calrovia.dp.bean.MapInfo;
import com.calrovia.dp.bean.Member;
import com.calrovia.dp.bean.MemberGoal;
import com.calrovia.dp.bean.PedometerRecord;
import com.calrovia.dp.bean.SleepTime;
import com.calrovia.dp.bean.UserSetting;
import com.calrovia.dp.bean.WeightRecord;
import com.calrovia.dp.db.CommandStore;
import com.calrovia.dp.db.DatabaseManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the stored commands one at a time while a session is set. state is 1 while a command's
 * cloud call is under way, and its callback sets it back to 0. A command is stored as done (2)
 * when its call is handed off; a failing callback sets it back to 0, so it is taken again.
 */
public class ServerThread extends Thread {
	public final Context context;
	public final DataProcessor dataProcessor;
	public final CommandStore commandStore;
	public Command command;
	public volatile int state;

	public ServerThread(Context context, DataProcessor dataProcessor, CommandStore commandStore) {
		this.context = context;
		this.dataProcessor = dataProcessor;
		this.commandStore = commandStore;
	}

	@Override
	public void run() {
		// The loop ends when the interrupt flag is seen here, or when an interrupt lands during
		// the sleep, which returns at once.
		while (!isInterrupted()) {
			// While state is 1 a call is in flight and the loop only sleeps, so at most one
			// command runs at a time; a null or empty sessionId keeps the whole queue waiting.
			if (state == 0 && ApiClient.sessionId != null && !ApiClient.sessionId.isEmpty()) {
				try {
					takeNext();
				} catch (RuntimeException e) {
					e.printStackTrace();
					state = 0;
				}
			}
			try {
				// Up to 20 polls a second while idle.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private void takeNext() {
		Command next = commandStore.next();
		if (next == null) {
			return;
		}
		command = next;
		// Marked 1 while its call is being prepared.
		commandStore.updateStatus(next, 1);
		state = 1;
		try {
			Runnable call = prepare(next);
			// Set to 2 before the call runs. When prepare returns null, the command therefore
			// counts as done with nothing sent, e.g. a SAVE_WEIGHT whose record has been deleted.
			commandStore.updateStatus(next, 2);
			if (call == null) {
				// No call means no callback to reset state, so it is reset here.
				state = 0;
			} else {
				// The call runs on this thread, so any runtime failure it throws reaches the
				// handler below.
				call.run();
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			// Status 0 lets the command be taken again, so a failing lookup or call is retried on
			// a later poll.
			commandStore.updateStatus(next, 0);
			state = 0;
		}
	}

	/** The cloud call for c, or null when the data it sends is gone. */
	private Runnable prepare(Command c) {
		DatabaseManager db = DatabaseManager.getInstance(context);
		// Unknown types fall to default and yield null, so they are marked done and dropped.
		return switch (c.type) {
		// SYNC needs no stored row; its timestamp goes straight to the download.
		case Command.SYNC -> () -> CloudApi.downloadRecordsWithListener(context, c.timestamp,
				new SyncDataCallback(this), false);
		case Command.SAVE_WEIGHT -> {
			// byId also returns null for a null dataId, so such a command is marked done without
			// being sent.
			WeightRecord wr = byId(WeightRecord.class, c.dataId);
			yield wr == null ? null
					: () -> CloudApi.saveWeightRecord(context, wr, new BodyUploadCallback(this), false);
		}
		// No lookup is made: dataId is sent as is, even when no row with that id remains.
		case Command.DELETE_WEIGHT -> () -> CloudApi.deleteWeightRecord(context, c.dataId,
				new DeleteBodyCallback(this), false);
		case Command.SAVE_BP -> {
			BPRecord bpr = byId(BPRecord.class, c.dataId);
			yield bpr == null ? null
					: () -> CloudApi.saveBPRecord(context, bpr, new SaveBloodPressureCallback(this), false);
		}
		case Command.SAVE_DEVICE -> {
			Device device = byId(Device.class, c.dataId);
			yield device == null ? null
					: () -> CloudApi.addDevice(context, device, new SaveDeviceCallback(this), false);
		}
		case Command.BIND_MEMBER -> {
			// Here dataId is a deviceId, and every binding of that device goes in one call;
			// finding none gives null.
			List<DeviceBinding> bindings = c.dataId == null ? List.of()
					: db.findAll(DeviceBinding.class, "deviceId = ?", new String[] { c.dataId });
			yield bindings.isEmpty() ? null
					: () -> CloudApi.bindMember(context, bindings, new BindMemberCallback(this), false);
		}
		case Command.UNBIND_MEMBER -> {
			// The binding's device, slot and member are sent, not its id.
			DeviceBinding b = byId(DeviceBinding.class, c.dataId);
			yield b == null ? null
					: () -> CloudApi.unbindMember(context, b.deviceId, b.userNo, b.memberId,
							new BindMemberResultCallback(this), false);
		}
		case Command.UPLOAD_RECORDS -> {
			Account account = db.findFirst(Account.class, null, null);
			// timestamp is an exclusive lower bound, e.g. 1000 skips a record at marTime 1000 and
			// takes one at 1001. The four queries run only when the call runs.
			String[] after = { Long.toString(c.timestamp) };
			yield account == null ? null
					: () -> CloudApi.uploadRecords(context, account,
							db.findAll(HeightRecord.class, "marTime > ?", after),
							db.findAll(WeightRecord.class, "marTime > ?", after),
							db.findAll(BPRecord.class, "marTime > ?", after),
							db.findAll(PedometerRecord.class, "marTime > ?", after),
							null, null, null, null, null, null, new FailedRecordsCallback(this), false);
		}
		case Command.SAVE_MEMBER -> {
			Member member = byId(Member.class, c.dataId);
			yield member == null ? null
					: () -> CloudApi.saveMember(context, member, new ProfileUploadCallback(this), false);
		}
		case Command.CHANGE_PROFILE -> {
			// Only the four unit fields of the first stored account are sent.
			Account a = db.findFirst(Account.class, null, null);
			yield a == null ? null
					: () -> CloudApi.changeAccountProfile(context, a.bpUnit, a.heightUnit, a.weightUnit,
							a.distanceUnit, new ProfileSyncCallback(this), false);
		}
		case Command.SAVE_PEDOMETER -> {
			PedometerRecord pr = byId(PedometerRecord.class, c.dataId);
			yield pr == null ? null
					: () -> CloudApi.savePedometerRecord(context, pr, new DeviceStatusCallback(this), false);
		}
		case Command.SAVE_HEIGHT -> {
			HeightRecord hr = byId(HeightRecord.class, c.dataId);
			yield hr == null ? null
					: () -> CloudApi.saveHeightRecord(context, hr, new DeviceStatusJsonCallback(this), false);
		}
		default -> null;
		};
	}

	/**
	 * prepare reads a null result as data that is gone.
	 */
	private <T> T byId(Class<T> type, String id) {
		return id == null ? null
				: DatabaseManager.getInstance(context).findFirst(type, "id = ?", new String[] { id });
	}

	public Account resolveAccount(JSONObject downloadFile) throws JSONException {
		// A missing or JSON-null account section gives null; one without an id makes fromJson
		// throw.
		if (downloadFile == null || downloadFile.isNull("account")) {
			return null;
		}
		return BeanJson.fromJson(downloadFile.get("account"), Account.class);
	}

	/**
	 * The resolvers below differ only in section key and bean class; each key must match the
	 * download's name exactly.
	 */
	public List<WeightRecord> resolveBodyWeights(JSONObject downloadFile) throws JSONException {
		return resolveList(downloadFile, "weightRecords", WeightRecord.class);
	}

	public List<Device> resolveDevices(JSONObject downloadFile) throws JSONException {
		return resolveList(downloadFile, "devices", Device.class);
	}

	public List<MemberGoal> resolveMemberGoals(JSONObject downloadFile) throws JSONException {
		return resolveList(downloadFile, "memberGoals", MemberGoal.class);
	}

	public List<SleepTime> resolveSleepTimes(JSONObject downloadFile) throws JSONException {
		return resolveList(downloadFile, "sleepTimes", SleepTime.class);
	}

	public List<Diet> resolveDiets(JSONObject downloadFile) throws JSONException {
		return resolveList(downloadFile, "diets", Diet.class);
	}

	public List<DeviceBinding> resolveBindings(JSONObject downloadFile) throws JSONException {
		return resolveList(downloadFile, "deviceBindings", DeviceBinding.class);
	}

	public List<DeviceSetting> resolveDeviceSettings(JSONObject downloadFile) throws JSONException {
		return resolveList(downloadFile, "deviceSettings", DeviceSetting.class);
	}

	public List<DietSetting> resolveDietSettings(JSONObject downloadFile) throws JSONException {
		return resolveList(downloadFile, "dietSettings", DietSetting.class);
	}

	public List<UserSetting> resolveUserSettings(JSONObject downloadFile) throws JSONException {
		return resolveList(downloadFile, "userSettings", UserSetting.class);
	}

	public List<MapInfo> resolveMapInfos(JSONObject downloadFile) throws JSONException {
		return resolveList(downloadFile, "mapInfos", MapInfo.class);
	}

	public List<PedometerRecord> resolvePedometerRecords(JSONObject downloadFile) throws JSONException {
		return resolveList(downloadFile, "pedometerRecords", PedometerRecord.class);
	}

	public List<DietCategory> resolveDietCategories(JSONObject downloadFile) throws JSONException {
		return resolveList(downloadFile, "dietCategories", DietCategory.class);
	}

	private static <T> List<T> resolveList(JSONObject file, String key, Class<T> type)
			throws JSONException {
		// A missing or null section gives null, not an empty list, while an empty array gives an
		// empty list.
		if (file == null || file.isNull(key)) {
			return null;
		}
		JSONArray items = file.getJSONArray(key);
		List<T> beans = new ArrayList<>();
		for (int i = 0; i < items.length(); i++) {
			// One item without an id throws and loses the whole section, e.g.
			// [{"id":"d1"},{"name":"x"}] fails on its second item.
			beans.add(BeanJson.fromJson(items.get(i), type));
		}
		return beans;
	}
}
