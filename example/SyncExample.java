/*
 * Drives the SDK end to end inside a Robolectric test. It starts a CloudServer and points
 * ServerConfig at it, then signs up and logs in through CloudApi. It stores a weight record and
 * two commands, and lets a ServerThread work through them until the listener reports sync state 2.
 * Every asynchronous answer is awaited by idling the main looper, since results arrive only
 * through posted callbacks. Afterwards it prints four tables and stops the thread and the server.
 */
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.calrovia.cloud.ApiClient;
import com.calrovia.cloud.CloudApi;
import com.calrovia.cloud.ServerConfig;
import com.calrovia.cloud.callback.ResponseCallback;
import com.calrovia.cloud.json.BeanJson;
import com.calrovia.dp.DataListener;
import com.calrovia.dp.DataProcessor;
import com.calrovia.dp.bean.Account;
import com.calrovia.dp.bean.Command;
import com.calrovia.dp.bean.Device;
import com.calrovia.dp.bean.DeviceBinding;
import com.calrovia.dp.bean.Member;
import com.calrovia.dp.bean.WeightRecord;
import com.calrovia.dp.callback.ServerThread;
import com.calrovia.dp.db.CommandStore;
import com.calrovia.dp.db.DatabaseManager;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does a host app's part. Signs up and logs in against the stand-in server, queues a
 * weight upload and a sync, runs a ServerThread and prints what the listener hears and what is
 * stored. Run with: mvn -B test -Dtest=SyncExample
 */
@RunWith(RobolectricTestRunner.class)
public class SyncExample {

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// ApiClient.sessionId is static, so it is cleared first; ServerThread takes commands only
		// while it is non-empty.
		ApiClient.sessionId = "";
		CloudServer server = new CloudServer("1.0.0");
		server.start();
		ServerConfig.baseUrl = server.baseUrl();

		Account account = new Account();
		account.id = "acc1";
		account.loginName = "13800000000";
		account.password = "secret";
		account.weightUnit = "kg";
		Device device = new Device();
		device.id = "scale1";
		device.name = "Scale";
		device.model = "S1";
		Member member = new Member();
		member.id = "mem1";
		member.accountId = account.id;
		member.name = "Ann";
		JSONObject answer = call(cb -> CloudApi.signUp(context, account, List.of(device), List.of(member), cb, false));
		System.out.println("signUp: " + answer);
		answer = call(cb -> CloudApi.login(context, account.loginName, account.password, 1, "example", cb));
		System.out.println("login: " + answer);
		// getString throws JSONException when the login answer lacks either key, which ends the
		// test here.
		ApiClient.sessionId = answer.getString("sessionId");
		ApiClient.authToken = answer.getString("token");

		WeightRecord record = new WeightRecord();
		record.id = "w1";
		record.memberId = member.id;
		record.deviceId = device.id;
		record.weight = 61.5;
		record.marTime = System.currentTimeMillis();
		// The record is saved before its command is queued, because ServerThread looks it up by
		// dataId; finding none, it marks the command done without sending anything.
		DatabaseManager.getInstance(context).save(record);

		CommandStore store = new CommandStore(context);
		Command save = new Command();
		save.type = Command.SAVE_WEIGHT;
		save.dataId = record.id;
		store.add(save);
		Command sync = new Command();
		sync.type = Command.SYNC;
		store.add(sync);

		// Set from the listener and read by the wait condition below.
		AtomicReference<Integer> syncState = new AtomicReference<>();
		DataProcessor processor = new DataProcessor(context, new DataListener() {
			public void onSyncStateChanged(int state) {
				System.out.println("listener: sync state " + state);
				syncState.set(state);
			}
			public void onDataReceived(int code) {
				System.out.println("listener: data received, section code " + code);
			}
			public void onUploadStateChanged(int state) {
				System.out.println("listener: upload state " + state);
			}
			public void onRecordsReceived(List records) {
				System.out.println("listener: " + records.size() + " records");
			}
			public void onBindingChanged(DeviceBinding binding) {
				System.out.println("listener: binding " + BeanJson.toJson(binding));
			}
			public void onSettingsChanged(List settings) {
				System.out.println("listener: " + settings.size() + " settings");
			}
		});
		ServerThread thread = new ServerThread(context, processor, store);
		thread.start();
		// Only state 2 ends the wait; a failed sync reports 3, so the loop runs on until the 20 s
		// timeout throws.
		idleUntil(() -> Integer.valueOf(2).equals(syncState.get()));

		for (Class<?> type : List.of(Account.class, Device.class, WeightRecord.class, Command.class)) {
			for (Object row : DatabaseManager.getInstance(context).findAll(type, null, null)) {
				System.out.println("stored " + type.getSimpleName() + ": " + BeanJson.toJson(row));
			}
		}
		// The interrupt ends ServerThread's loop, either at its flag check or through the
		// InterruptedException raised in its 50 ms sleep.
		thread.interrupt();
		server.stop();
	}

	private static JSONObject call(Consumer<ResponseCallback> request) {
		// Holds a JSONObject on success or the error text from onError; the type of the value
		// tells them apart below.
		AtomicReference<Object> result = new AtomicReference<>();
		// onString is not overridden, so an answer delivered that way leaves result null until
		// idleUntil times out.
		request.accept(new ResponseCallback() {
			@Override
			public void onJson(int status, JSONObject json) {
				result.set(json);
			}

			@Override
			public void onError(Throwable e, String s) {
				result.set(s);
			}
		});
		idleUntil(() -> result.get() != null);
		// Any result that is not a JSONObject is an error text, and it is turned into an exception
		// naming it.
		if (!(result.get() instanceof JSONObject)) {
			throw new IllegalStateException("request failed: " + result.get());
		}
		return (JSONObject) result.get();
	}

	/** Runs what the SDK posted to the main thread until done holds, for 20 s at most. */
	private static void idleUntil(BooleanSupplier done) {
		// nanoTime is monotonic, so wall-clock changes do not shorten or stretch the limit.
		long end = System.nanoTime() + 20_000_000_000L;
		while (!done.getAsBoolean()) {
			if (System.nanoTime() > end) {
				throw new IllegalStateException("timed out");
			}
			// Runs the tasks queued on the main looper, where the SDK posts its callbacks. Between
			// rounds the 20 ms sleep gives background work time, so about 1000 rounds fit in the
			// 20 s limit.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
