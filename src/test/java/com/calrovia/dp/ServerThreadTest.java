/*
 * Runs a real ServerThread against a MockWebServer under Robolectric and checks what it does with
 * commands queued in CommandStore. Tests add commands, then poll with until() while idling the
 * main looper. They read back the requests the dispatcher recorded, the rows in DatabaseManager,
 * and the DataProcessor listener calls collected in thread-safe lists. Sync tests serve a download
 * answer whose fileUrl points at the same server, and upload tests store beans first so the
 * commands have data to send. tearDown stops the thread and restores the statics it changed.
 */
package com.calrovia.dp;

import static java.util.stream.Collectors.toList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.calrovia.cloud.ApiClient;
import com.calrovia.cloud.ServerConfig;
import com.calrovia.cloud.json.BeanJson;
import com.calrovia.dp.bean.*;
import com.calrovia.dp.callback.ServerThread;
import com.calrovia.dp.db.CommandStore;
import com.calrovia.dp.db.DatabaseManager;

import java.net.InetAddress;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerThreadTest {
	/**
	 * DL is the download path as the dispatcher sees it, with /hc/personal stripped. FAIL is sent
	 * with HTTP 200 but reports code 500 in its body.
	 */
	static final String DL = "/sync_record_service/download", FAIL = "{responseCode:500}", OK = "{responseCode:200}";
	/**
	 * DAY is local midnight of a fixed day, so it matches a day start computed in the default
	 * zone. T is 36,000,000 ms, that is 10 hours, later on the same day.
	 */
	static final long DAY = LocalDate.of(2024, 3, 5).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(),
			T = DAY + 36_000_000;
	/**
	 * Columns: command type, dataId, bean class to store first (or null), its JSON, expected
	 * endpoint, and a fragment the request body must hold. Some fragments come from other rows'
	 * beans: UPLOAD_RECORDS expects w1's weight, and CHANGE_PROFILE expects the weightUnit of
	 * account a1.
	 */
	static final Object[][] ROWS = {
			{ Command.SAVE_WEIGHT, "w1", WeightRecord.class, "{id:w1,weight:61.5,marTime:9}", "/weight_record_service/save", "\"weight\":61.5" },
			{ Command.DELETE_WEIGHT, "w9", null, null, "/weight_record_service/delete", "\"id\":\"w9\"" },
			{ Command.SAVE_BP, "b1", BPRecord.class, "{id:b1,systolic:121}", "/bp_record_service/save", "\"systolic\":121" },
			{ Command.SAVE_DEVICE, "d1", Device.class, "{id:d1,model:S1}", "/device_service/add_device", "\"model\":\"S1\"" },
			{ Command.BIND_MEMBER, "d1", DeviceBinding.class, "{id:g1,deviceId:d1,userNo:2}", "/device_service/bind_device", "\"userNo\":2" },
			{ Command.UNBIND_MEMBER, "g2", DeviceBinding.class, "{id:g2,deviceId:d2,memberId:m2}", "/device_service/unbind_device", "\"memberId\":\"m2\"" },
			{ Command.UPLOAD_RECORDS, null, Account.class, "{id:a1,weightUnit:lb}", "/sync_record_service/upload", "\"weight\":61.5" },
			{ Command.SAVE_MEMBER, "m1", Member.class, "{id:m1,name:Ann}", "/member_service/save", "\"name\":\"Ann\"" },
			{ Command.CHANGE_PROFILE, null, null, null, "/account_service/change_account_profile", "\"weightUnit\":\"lb\"" },
			{ Command.SAVE_PEDOMETER, "p1", PedometerRecord.class, "{id:p1,steps:4321}", "/pedometer_record_service/save", "\"steps\":4321" },
			{ Command.SAVE_HEIGHT, "h1", HeightRecord.class, "{id:h1,height:170.5}", "/height_record_service/save", "\"height\":170.5" } };

	/**
	 * Listener calls come from other threads and are read by the test thread, hence the
	 * copy-on-write lists.
	 */
	final List<Integer> sync = new CopyOnWriteArrayList<>(), data = new CopyOnWriteArrayList<>(),
			upload = new CopyOnWriteArrayList<>();
	final List<List<?>> recs = new CopyOnWriteArrayList<>();
	final List<String[]> calls = new CopyOnWriteArrayList<>();
	final Map<String, Queue<MockResponse>> answers = new ConcurrentHashMap<>();
	final MockWebServer server = new MockWebServer();
	String base, config;
	Application ctx;
	DatabaseManager db;
	CommandStore store;
	DataProcessor dp;
	ServerThread thread;

	@Before
	public void setUp() throws Exception {
		ApiClient.sessionId = "sess";
		ApiClient.authToken = "tok";
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest r) {
				// Stripping /hc/personal makes API paths match ROWS, while the file, served
				// outside that prefix, stays /file.json.
				String p = r.getRequestUrl().encodedPath().replace("/hc/personal", "");
				calls.add(new String[] { p, r.getBody().readUtf8() });
				Queue<MockResponse> q = answers.get(p);
				// A queue hands out its answers in order and then repeats the last one. So
				// answer(p, FAIL, OK) fails the first call and succeeds every later one, and paths
				// with no queue get 200 OK.
				return q == null ? resp(200, OK) : q.size() > 1 ? q.poll() : q.peek();
			}
		});
		// Port 0 lets the system choose a free port, and base is built from it for the fileUrl
		// answers.
		server.start(InetAddress.getByName("127.0.0.1"), 0);
		base = "http://127.0.0.1:" + server.getPort();
		// Saved so tearDown can put the earlier base URL back.
		config = ServerConfig.baseUrl;
		ServerConfig.baseUrl = base + "/hc";
		ctx = RuntimeEnvironment.getApplication();
		db = DatabaseManager.getInstance(ctx);
		store = new CommandStore(ctx);
		dp = new DataProcessor(ctx, new DataListener() {
			public void onSyncStateChanged(int state) {
				sync.add(state);
			}

			public void onDataReceived(int code) {
				data.add(code);
			}

			public void onUploadStateChanged(int state) {
				upload.add(state);
			}

			public void onRecordsReceived(List<?> records) {
				recs.add(records);
			}

			public void onBindingChanged(DeviceBinding binding) {
			}

			public void onSettingsChanged(List<?> settings) {
			}
		});
		// Commands added to store after this point are run by the thread without further calls
		// from the test.
		thread = new ServerThread(ctx, dp, store);
		thread.start();
	}

	@After
	public void tearDown() throws Exception {
		// Interrupt, then join for up to 2 s, so the thread has stopped before the server and
		// statics are torn down.
		thread.interrupt();
		thread.join(2000);
		server.shutdown();
		ApiClient.sessionId = "";
		ApiClient.authToken = "";
		ServerConfig.baseUrl = config;
	}

	static MockResponse resp(int code, String body) {
		return new MockResponse().setResponseCode(code).setBody(body);
	}

	/**
	 * Replaces any earlier answers for the path.
	 */
	void answer(String path, MockResponse... rs) {
		answers.put(path, new ConcurrentLinkedQueue<>(List.of(rs)));
	}

	/**
	 * store.add gives the command a random id and status 0. For SYNC, the tests use a ts of 0 for
	 * a first sync.
	 */
	Command add(int type, String dataId, long ts) {
		Command c = new Command();
		c.type = type;
		c.dataId = dataId;
		c.timestamp = ts;
		return store.add(c);
	}

	<B> B save(Class<B> type, String json) {
		try {
			B b = BeanJson.fromJson(new JSONObject(json), type);
			db.save(b);
			return b;
		} catch (JSONException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Reads ids through BeanJson, so any bean type works without a cast.
	 */
	static List<String> ids(List<?> beans) {
		return beans.stream().map(b -> BeanJson.toJson(b).optString("id")).collect(toList());
	}

	List<String> stored(Class<?> type) {
		return ids(db.findAll(type, null, null));
	}

	List<String> paths() {
		return calls.stream().map(c -> c[0]).collect(toList());
	}

	/**
	 * Polls every 10 ms for up to 10 s, idling the main looper each time so posted listener calls
	 * run, and fails with timed out.
	 */
	void until(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean(); Thread.sleep(10)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Two answers: the download reply naming base plus /file.json with nextTs 777, and the file
	 * itself.
	 */
	void serve(MockResponse file) {
		answer("/file.json", file);
		answer(DL, resp(200, "{responseCode:200,fileUrl:'" + base + "/file.json',nextTs:777}"));
	}

	void sync(long ts, String file) throws InterruptedException {
		serve(resp(200, file));
		int n = sync.size();
		add(Command.SYNC, null, ts);
		// Waits for a new sync state and for thread.state to return to 0, so the command has
		// finished before the test reads the database.
		until(() -> sync.size() > n && thread.state == 0);
	}

	/**
	 * A first sync (ts 0) with account and devices stores one row per section and reports sync
	 * state 2 once. It gives one data code per section, 16 for both goals and sleep times, stamps
	 * the account with nextTs 777, and sends 13 broadcasts.
	 */
	@Test
	public void firstSyncStoresEverySection() throws Exception {
		sync(0, "{account:{id:a1},weightRecords:[{id:w1}],devices:[{id:d1}],memberGoals:[{id:g1,memberId:m1}],"
				+ "sleepTimes:[{id:s1,memberId:m1}],diets:[{id:e1}],deviceBindings:[{id:b1,deviceId:d1}],"
				+ "deviceSettings:[{id:x1}],dietSettings:[{id:y1}],userSettings:[{id:u1}],mapInfos:[{id:i1}],"
				+ "pedometerRecords:[{id:p1}],dietCategories:[{id:c1}]}");
		assertEquals(List.of(2), sync);
		assertEquals(List.of(5, 12, 6, 16, 16, 13, 14, 7, 8, 9, 15, 11, 10), data);
		for (Class<?> t : List.of(Account.class, WeightRecord.class, Device.class, MemberGoal.class, SleepTime.class,
				Diet.class, DeviceBinding.class, DeviceSetting.class, DietSetting.class, UserSetting.class,
				MapInfo.class, PedometerRecord.class, DietCategory.class)) {
			assertEquals(t.getSimpleName(), 1, stored(t).size());
		}
		assertEquals(777, db.findFirst(Account.class, null, null).ts);
		List<Intent> sent = shadowOf(ctx).getBroadcastIntents();
		assertEquals(13, sent.size());
		Intent last = sent.get(12);
		// The action is the package name followed directly by resolveData, with no dot, and the
		// last broadcast carries progress 100.
		assertEquals(ctx.getPackageName() + "resolveData", last.getAction());
		assertEquals(100, last.getIntExtra("progress", -1));
	}

	@Test
	public void laterSyncNeedsNoAccount() throws Exception {
		// A sync with ts 100 stores weight records even though no account is sent.
		sync(100, "{weightRecords:[{id:w1}]}");
		assertEquals(List.of(2), sync);
		assertEquals(List.of(12), data);
		assertEquals(List.of("w1"), stored(WeightRecord.class));
	}

	@Test
	public void firstSyncWithoutAccountOrDevicesStoresNothing() throws Exception {
		// A first sync missing either the account or the devices reports state 3 and stores
		// nothing, not even the sections that are present.
		sync(0, "{devices:[{id:d1}],weightRecords:[{id:w1}]}");
		sync(0, "{account:{id:a1},weightRecords:[{id:w1}]}");
		assertEquals(List.of(3, 3), sync);
		assertEquals(List.of(), data);
		for (Class<?> t : List.of(Account.class, Device.class, WeightRecord.class)) {
			assertEquals(List.of(), stored(t));
		}
	}

	/**
	 * A 404 for the file reports state 3, and the thread still goes on to run the delete command
	 * added after it.
	 */
	@Test
	public void missingFileReportsThreeAndFreesThread() throws Exception {
		serve(resp(404, ""));
		add(Command.SYNC, null, 0);
		add(Command.DELETE_WEIGHT, "w9", 0);
		until(() -> paths().contains("/weight_record_service/delete") && thread.state == 0);
		assertEquals(List.of(3), sync);
		assertEquals(List.of(), stored(Account.class));
	}

	/**
	 * Stores each row's bean, queues one command per row, and checks the exact order of requests.
	 * With fail set, each endpoint fails once, upload by HTTP 500 and the rest by a FAIL body,
	 * then succeeds. So each path must appear twice in a row, meaning a failed command runs again
	 * before the next one. All commands end with status 2.
	 */
	void runTable(boolean fail) throws Exception {
		for (Object[] r : ROWS) {
			if (r[2] != null) {
				save((Class<?>) r[2], (String) r[3]);
			}
		}
		List<String> want = new ArrayList<>();
		List<Command> cmds = new ArrayList<>();
		for (Object[] r : ROWS) {
			if (fail) {
				answer((String) r[4], r[0].equals(Command.UPLOAD_RECORDS) ? resp(500, "") : resp(200, FAIL),
						resp(200, OK));
				want.add((String) r[4]);
			}
			want.add((String) r[4]);
			cmds.add(add((Integer) r[0], (String) r[1], 0));
		}
		until(() -> calls.size() == want.size() && thread.state == 0);
		// Waits 300 ms longer so that any extra request would show up in the exact comparison
		// below.
		long quiet = System.currentTimeMillis() + 300;
		until(() -> System.currentTimeMillis() > quiet);
		assertEquals(want, paths());
		for (int i = 0; i < want.size(); i++) {
			// In fail mode requests come in pairs, so i / 2 is the row, and both the failed and
			// the repeated body must hold the fragment.
			String part = (String) ROWS[fail ? i / 2 : i][5];
			assertTrue(want.get(i) + " lacks " + part, calls.get(i)[1].contains(part));
		}
		for (Command c : cmds) {
			assertEquals(2, db.findFirst(Command.class, "id = ?", new String[] { c.id }).status);
		}
		// Without failures the listener sees upload state 1 twice. With failures, a 2 comes before
		// each 1.
		assertEquals(fail ? List.of(2, 1, 2, 1) : List.of(1, 1), upload);
	}

	@Test
	public void uploadsSendStoredRecordsAndAreDone() throws Exception {
		runTable(false);
	}

	@Test
	public void failedUploadsRunAgainBeforeLaterCommands() throws Exception {
		runTable(true);
	}

	/**
	 * A downloaded goal with the same memberId, type, period and marTime as a stored one is saved
	 * under the stored id with the new value 9. n2 differs in period and keeps its own id. old
	 * stays first because its row is updated in place.
	 */
	@Test
	public void downloadedGoalTakesIdOfSameStoredGoal() throws Exception {
		save(MemberGoal.class, "{id:old,memberId:m1,type:1,period:2,marTime:5,value:1}");
		sync(100, "{memberGoals:[{id:new,memberId:m1,type:1,period:2,marTime:5,value:9},"
				+ "{id:n2,memberId:m1,type:1,period:3,marTime:5}]}");
		assertEquals(List.of("old", "n2"), stored(MemberGoal.class));
		assertEquals(9, db.findFirst(MemberGoal.class, "id = 'old'", null).value, 0);
	}

	/**
	 * A sleep time at T for m1 removes x1, the category-1 detail exactly at the day start. It
	 * keeps x2 (category 2 at the same instant), x3 (later that day) and x4 (the previous day),
	 * and the listener then receives that day's details, x2 and x3.
	 */
	@Test
	public void sleepDropsDayStartDetailAndReloadsDay() throws Exception {
		save(DBSleepInfoDetail.class, "{id:x1,memberId:m1,category:1,marTime:" + DAY + "}");
		save(DBSleepInfoDetail.class, "{id:x2,memberId:m1,category:2,marTime:" + DAY + "}");
		save(DBSleepInfoDetail.class, "{id:x3,memberId:m1,category:1,marTime:" + T + "}");
		save(DBSleepInfoDetail.class, "{id:x4,memberId:m1,category:1,marTime:" + (DAY - 1) + "}");
		sync(100, "{sleepTimes:[{id:s1,memberId:m1,marTime:" + T + "}]}");
		assertEquals(List.of("x2", "x3", "x4"), stored(DBSleepInfoDetail.class));
		assertEquals(List.of(List.of("x2", "x3")), recs.stream().map(ServerThreadTest::ids).collect(toList()));
	}

	/**
	 * Records with dataType 0 and 1 keep their ids. A dataType 2 record becomes a daily row whose
	 * marTime moves from T back to DAY and whose steps are kept. The listener gets each as a
	 * separate list.
	 */
	@Test
	public void pedometerRecordsSplitByDataType() throws Exception {
		sync(100, "{pedometerRecords:[{id:p0,memberId:m1,dataType:0,marTime:" + T + "},{id:p1,memberId:m1,dataType:1,marTime:"
				+ T + "},{id:p2,memberId:m1,dataType:2,steps:7,marTime:" + T + "}]}");
		// For m1 at T the daily id is m1_ followed by DAY's milliseconds.
		String day = "m1_" + DAY;
		assertEquals(List.of("p0", "p1", day), stored(PedometerRecord.class));
		PedometerRecord d = db.findFirst(PedometerRecord.class, "id = ?", new String[] { day });
		assertEquals(DAY, d.marTime);
		assertEquals(7, d.steps);
		assertEquals(List.of(List.of("p0"), List.of("p1"), List.of(day)),
				recs.stream().map(ServerThreadTest::ids).collect(toList()));
	}

	/**
	 * A device without an id is dropped along with its code 6, yet the weight records and map
	 * infos are stored and the sync still reports 2.
	 */
	@Test
	public void malformedSectionLeavesOthersStored() throws Exception {
		sync(100, "{devices:[{name:x}],weightRecords:[{id:w1}],mapInfos:[{id:i1}]}");
		assertEquals(List.of(2), sync);
		assertEquals(List.of(12, 15), data);
		assertEquals(List.of(), stored(Device.class));
		assertEquals(List.of("w1"), stored(WeightRecord.class));
	}

	/**
	 * Applying b4 for device d1, slot 1, deletes b1, which held that slot, and keeps b2 (another
	 * slot) and b3 (another device).
	 */
	@Test
	public void bindingTakesOverItsDeviceSlot() {
		save(DeviceBinding.class, "{id:b1,deviceId:d1,userNo:1,memberId:m1}");
		save(DeviceBinding.class, "{id:b2,deviceId:d1,userNo:2}");
		save(DeviceBinding.class, "{id:b3,deviceId:d2,userNo:1}");
		dp.applyBinding(save(DeviceBinding.class, "{id:b4,deviceId:d1,userNo:1,memberId:m2}"));
		assertEquals(List.of("b2", "b3", "b4"), stored(DeviceBinding.class));
	}
}
