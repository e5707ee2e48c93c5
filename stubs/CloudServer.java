// Stand-in for the health cloud server (with its sign-in, SMS captcha, device picture and avatar
// hosts), run in-process on 127.0.0.1 so the example can drive CloudApi and the sync engine end to
// end without the real cloud. Not project code: data lives in memory, answers are computed from
// what it is sent and what it stores, and it never contacts any other address.

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Clock;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Routes each request, one at a time, by path: avatar and picture paths return a one-row PGM image
 * of the query text, /files/ serves a stored sync download, and /personal/ operations answer in
 * JSON whose responseCode carries the outcome while the HTTP status stays 200. Account, captcha,
 * version and picture-name calls need no signature; other operations need a login sessionId and a
 * SHA-1 signature keyed by the account's token, while login itself is keyed by the password. Items
 * are stored per kind with owner and change time, so saves refuse another account's id and
 * download packs the caller's items changed since ts, returning nextTs.
 */
public class CloudServer {

	private static final String BASE = "/healthcenter-personal";
	private static final String JSON = "application/json; charset=utf-8", PGM = "image/x-portable-graymap";
	/** Record services whose save/delete store into / remove from the kind named here. */
	private static final Map<String, String> SERVICE_KINDS = Map.of(
			"weight_record_service", "weightRecords", "bp_record_service", "bpRecords",
			"height_record_service", "heightRecords", "pedometer_record_service", "pedometerRecords",
			"member_service", "members");
	/** Sections of the sync download file; kinds the server never stores stay empty arrays. */
	private static final String[] SECTIONS = { "weightRecords", "devices", "memberGoals",
			"sleepTimes", "diets", "deviceBindings", "deviceSettings", "dietSettings",
			"userSettings", "mapInfos", "pedometerRecords", "dietCategories" };
	/** Typed record lists of a sync upload that are stored. */
	private static final String[] UPLOAD_KINDS = { "heightRecords", "weightRecords", "bpRecords",
			"pedometerRecords" };

	/** A stored object, its owning account id and its change time (server clock ms). */
	private record Item(String owner, long ts, JSONObject body) {
	}

	private final String latestVersion;
	private final HttpServer server;
	private final SecureRandom random = new SecureRandom();
	// All state below is guarded by this (handle is synchronized).
	/** kind -> id -> item; kind "accounts" holds the accounts, password included. */
	private final Map<String, Map<String, Item>> store = new HashMap<>();
	private final Map<String, String> sessions = new HashMap<>(); // sessionId -> accountId
	private final Map<String, String> tokens = new HashMap<>(); // accountId -> token
	private final Map<String, String> captchas = new HashMap<>(); // mobile -> code
	private final Map<String, byte[]> files = new HashMap<>(); // sync download files by name

	public CloudServer(String latestVersion) throws IOException {
		this.latestVersion = latestVersion;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/", this::handle);
	}

	public void start() { server.start(); }

	public void stop() { server.stop(0); }

	public int port() { return server.getAddress().getPort(); }

	/** "http://127.0.0.1:PORT/healthcenter-personal", the value for ServerConfig.baseUrl. */
	public String baseUrl() { return "http://127.0.0.1:" + port() + BASE; }

	// ---- HTTP ----

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			// As an HTTP proxy the request target is absolute; getPath() is still only the path.
			String path = ex.getRequestURI().getPath();
			Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
			if (path.equals("/avatar/getAvatar.do")) {
				send(ex, 200, PGM, image("avatar:" + query.get("userNick")));
			} else if (path.equals(BASE + "/picture")) {
				send(ex, 200, PGM, image("picture:" + query.get("name")));
			} else if (path.startsWith(BASE + "/files/")) {
				byte[] file = files.get(path.substring(BASE.length() + 7));
				send(ex, file == null ? 404 : 200, JSON, file == null ? new byte[0] : file);
			} else {
				String text = new String(ex.getRequestBody().readAllBytes(), UTF_8);
				JSONObject answer;
				try {
					JSONObject body = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
					answer = path.startsWith(BASE + "/personal/")
							? answer(path.substring(BASE.length() + 10), query, body)
							: result(404, "no such endpoint: " + path);
				} catch (JSONException e) {
					answer = result(400, "bad request: " + e.getMessage());
				}
				send(ex, 200, JSON, answer.toString().getBytes(UTF_8));
			}
		} catch (RuntimeException e) {
			send(ex, 200, JSON, result(500, "server error: " + e).toString().getBytes(UTF_8));
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Map<String, String> parseQuery(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				if (!pair.isEmpty()) {
					q.put(URLDecoder.decode(kv[0], UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], UTF_8));
				}
			}
		}
		return q;
	}

	// ---- endpoints ----

	private JSONObject answer(String op, Map<String, String> q, JSONObject body) throws JSONException {
		switch (op) {
		case "account_service/create_new_account":
			return createAccount(body.getJSONObject("account"), body.optJSONArray("member"));
		case "account_service/is_loginname_available": {
			boolean free = byLoginName(body.optString("loginname")) == null;
			return result(free ? 200 : 409, free ? "login name available" : "login name taken")
					.put("available", free);
		}
		case "account_service/login": {
			JSONObject account = byLoginName(body.optString("loginname"));
			if (account == null || !signed(account.optString("password"), q)) {
				return result(401, "wrong login name or password");
			}
			String id = account.getString("id");
			String token = tokens.computeIfAbsent(id, k -> newId());
			String sessionId = newId();
			sessions.put(sessionId, id);
			return ok("signed in").put("sessionId", sessionId).put("token", token).put("accountId", id);
		}
		case "account_service/logout":
			return sessions.remove(q.get("sessionId")) != null ? ok("signed out") : result(401, "unknown session");
		case "sms_service/send_captcha": {
			String mobile = body.optString("mobile");
			String code = String.format("%06d", random.nextInt(1000000));
			captchas.put(mobile, code);
			System.out.println("[SMS to " + mobile + "] Your captcha is " + code);
			return ok("captcha sent");
		}
		case "account_service/reset_password_by_mobile": {
			String mobile = body.optString("mobile");
			JSONObject account = byLoginName(mobile);
			if (captchas.get(mobile) == null || !captchas.get(mobile).equals(body.optString("captcha"))) {
				return result(403, "wrong captcha");
			} else if (account == null || body.optString("password").isEmpty()) {
				return result(404, "no account for that mobile, or no password");
			}
			captchas.remove(mobile);
			account.put("password", body.getString("password"));
			return ok("password reset");
		}
		case "account_service/forget_password":
			return byLoginName(body.optString("loginname")) != null ? ok("reset instructions sent")
					: result(404, "unknown login name");
		case "common_service/get_latest_version":
			return ok("latest version").put("version", latestVersion);
		case "device_service/get_picture": {
			String name = body.optString("picture");
			return name.isEmpty() ? result(400, "picture name missing")
					: ok("picture found").put("pictureUrl", baseUrl() + "/picture?name="
							+ URLEncoder.encode(name, UTF_8));
		}
		default:
			String accountId = sessions.get(q.get("sessionId"));
			if (accountId == null || !signed(tokens.get(accountId), q)) {
				return result(401, "unknown session or bad signature");
			}
			return sessionCall(op, accountId, body);
		}
	}

	private JSONObject sessionCall(String op, String accountId, JSONObject body) throws JSONException {
		String kind = SERVICE_KINDS.get(op.substring(0, Math.max(0, op.indexOf('/'))));
		if (kind != null && op.endsWith("/save")) {
			return save(kind, accountId, body);
		} else if (kind != null && op.endsWith("/delete")) {
			return delete(kind, accountId, body.optString(kind.equals("members") ? "memberId" : "id"));
		}
		JSONObject account = kind("accounts").get(accountId).body();
		switch (op) {
		case "goal_record_service/set": // MemberGoal bodies always carry "type"; SleepTime ones never do
			return save(body.has("type") ? "memberGoals" : "sleepTimes", accountId, body);
		case "device_service/add_device":
			return save("devices", accountId, body);
		case "device_service/bind_device": {
			JSONArray bindings = body.getJSONArray("deviceBindings");
			for (int i = 0; i < bindings.length(); i++) {
				put("deviceBindings", accountId, bindings.getJSONObject(i));
			}
			return ok("bound").put("count", bindings.length());
		}
		case "device_service/unbind_device": {
			boolean removed = kind("deviceBindings").values().removeIf(item -> item.owner().equals(accountId)
					&& item.body().optString("deviceId").equals(body.optString("deviceId"))
					&& item.body().optInt("userNo") == body.optInt("userNo")
					&& item.body().optString("memberId").equals(body.optString("memberId")));
			return removed ? ok("unbound") : result(404, "no such binding");
		}
		case "account_service/change_account_profile":
			for (String unit : new String[] { "bpUnit", "heightUnit", "weightUnit", "distanceUnit" }) {
				if (body.has(unit)) {
					account.put(unit, body.get(unit));
				}
			}
			put("accounts", accountId, account);
			return ok("profile changed");
		case "account_service/change_password":
			if (!account.optString("password").equals(body.optString("oldPassword"))
					|| body.optString("newPassword").isEmpty()) {
				return result(403, "old password does not match, or new password empty");
			}
			account.put("password", body.getString("newPassword"));
			put("accounts", accountId, account);
			return ok("password changed");
		case "sync_record_service/upload": {
			JSONArray failure = new JSONArray();
			for (String k : UPLOAD_KINDS) {
				JSONArray records = body.optJSONArray(k);
				for (int i = 0; records != null && i < records.length(); i++) {
					JSONObject record = records.optJSONObject(i);
					if (record == null || !put(k, accountId, record)) {
						failure.put(records.get(i));
					}
				}
			}
			return ok("uploaded").put("failure", failure);
		}
		case "sync_record_service/download": {
			long since = body.optLong("ts");
			long now = now();
			JSONObject file = new JSONObject(account.toString());
			file.remove("password");
			file = new JSONObject().put("account", file);
			for (String section : SECTIONS) {
				JSONArray items = new JSONArray();
				for (Item item : kind(section).values()) {
					if (item.owner().equals(accountId) && item.ts() >= since) {
						items.put(item.body());
					}
				}
				file.put(section, items);
			}
			String name = "sync-" + newId() + ".json";
			files.put(name, file.toString().getBytes(UTF_8));
			return ok("download ready").put("fileUrl", baseUrl() + "/files/" + name).put("nextTs", now);
		}
		default:
			return result(404, "no such endpoint: " + op);
		}
	}

	private JSONObject createAccount(JSONObject account, JSONArray members) throws JSONException {
		String loginName = account.optString("loginName");
		if (loginName.isEmpty() || account.optString("password").isEmpty()) {
			return result(400, "loginName and password are required");
		} else if (byLoginName(loginName) != null) {
			return result(409, "login name taken");
		}
		String id = account.optString("id");
		if (id.isEmpty() || kind("accounts").containsKey(id)) {
			id = newId();
		}
		Object devices = account.remove("devices");
		put("accounts", id, account.put("id", id));
		for (int i = 0; devices instanceof JSONArray && i < ((JSONArray) devices).length(); i++) {
			put("devices", id, ((JSONArray) devices).getJSONObject(i));
		}
		for (int i = 0; members != null && i < members.length(); i++) {
			JSONObject member = members.getJSONObject(i);
			if (member.optString("accountId").isEmpty()) {
				member.put("accountId", id);
			}
			put("members", id, member);
		}
		return ok("account created").put("accountId", id);
	}

	private JSONObject save(String kind, String accountId, JSONObject body) throws JSONException {
		return put(kind, accountId, body) ? ok("saved").put("id", body.getString("id"))
				: result(403, "id belongs to another account");
	}

	/** Stores body under its id (a new one if it has none), unless another account owns that id. */
	private boolean put(String kind, String owner, JSONObject body) throws JSONException {
		if (body.optString("id").isEmpty()) {
			body.put("id", newId());
		}
		Item old = kind(kind).get(body.getString("id"));
		if (old != null && !old.owner().equals(owner)) {
			return false;
		}
		kind(kind).put(body.getString("id"), new Item(owner, now(), body));
		return true;
	}

	private JSONObject delete(String kind, String accountId, String id) throws JSONException {
		Item item = kind(kind).get(id);
		if (item == null || !item.owner().equals(accountId)) {
			return result(404, "no such item: " + id);
		}
		kind(kind).remove(id);
		return ok("deleted").put("id", id);
	}

	// ---- helpers ----

	private Map<String, Item> kind(String kind) {
		return store.computeIfAbsent(kind, k -> new LinkedHashMap<>());
	}

	private JSONObject byLoginName(String loginName) {
		for (Item item : kind("accounts").values()) {
			if (!loginName.isEmpty() && loginName.equals(item.body().optString("loginName"))) {
				return item.body();
			}
		}
		return null;
	}

	/** True if the query's signature is SHA-1 of the sorted [secret, timestamp, nonce]. */
	private static boolean signed(String secret, Map<String, String> q) {
		String[] parts = { secret, q.get("timestamp"), q.get("nonce") };
		if (q.get("signature") == null || Arrays.asList(parts).contains(null)) {
			return false;
		}
		Arrays.sort(parts);
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(String.join("", parts).getBytes(UTF_8));
			return HexFormat.of().formatHex(digest).equals(q.get("signature"));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Random 32-char hex, used for account ids, tokens, session ids and file names. */
	private String newId() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		return HexFormat.of().formatHex(b);
	}

	/** Real wall clock; java.time is not redirected to Robolectric's fake clock. */
	private static long now() {
		return Clock.systemUTC().millis();
	}

	/** A one-row greyscale PGM image whose pixels are the UTF-8 bytes of text. */
	private static byte[] image(String text) {
		int width = text.getBytes(UTF_8).length;
		return ("P5\n" + width + " 1\n255\n" + text).getBytes(UTF_8);
	}

	private static JSONObject ok(String message) {
		return result(200, message);
	}

	private static JSONObject result(int code, String message) {
		return new JSONObject(Map.of("responseCode", code, "responseMessage", message));
	}
}
