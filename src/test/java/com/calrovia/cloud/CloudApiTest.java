/*
 * Checks the static CloudApi calls against a local MockWebServer under Robolectric. Each callback
 * stores its arguments in got. run() starts a call and drains the main looper until something
 * lands there, and call() adds a canned answer and the 200/ok check. check() and assertHas()
 * compare the recorded method, path and JSON body with a lenient want string, and assertSigned()
 * recomputes the signature from the query. setUp points ServerConfig at the server and sets app
 * name and carrier, and tearDown clears those and the session and token, because all of them are
 * static and outlive a test.
 */
package com.calrovia.cloud;

import static com.calrovia.cloud.CloudApi.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import com.calrovia.cloud.callback.RawResponseCallback;
import com.calrovia.cloud.callback.ResponseCallback;
import com.calrovia.dp.bean.*;
import java.io.*;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import okhttp3.HttpUrl;
import okhttp3.mockwebserver.*;
import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CloudApiTest {
    /**
     * call() checks that this answer's responseMessage reaches the callback as ok.
     */
    static final String OK = "{\"responseCode\":200,\"responseMessage\":\"ok\"}";
    final MockWebServer server = new MockWebServer();
    /**
     * Holds the arguments of the latest callback: first a kind tag such as json, error, bytes or
     * string, then what the callback received.
     */
    final AtomicReference<Object[]> got = new AtomicReference<>();
    Context ctx;
    /**
     * onError also records the calling thread, so a test can check that errors come back on the
     * main looper.
     */
    final ResponseCallback rc = new ResponseCallback() {
        @Override public void onJson(int s, JSONObject j) { put("json", s, j); }
        @Override public void onError(Throwable e, String s) { put("error", e, s, Thread.currentThread()); }
    };
    /**
     * Bytes are decoded as UTF-8 so the tests can compare the body as text.
     */
    final RawResponseCallback raw = new RawResponseCallback() {
        @Override public void onBytes(int s, byte[] b) { put("bytes", s, new String(b, UTF_8)); }
        @Override public void onError(Throwable e, String s) { put("error", e, s); }
    };
    /**
     * Receives downloadRecordsWithListener results: onJson on success, and onString with a code
     * and a message on failure.
     */
    final ResultCallback res = new ResultCallback() {
        @Override public void onJson(int s, JSONObject j) { put("json", s, j); }
        @Override public void onString(int s, String m) { put("string", s, m); }
    };

    @Before public void setUp() throws Exception {
        // run() only sees callbacks by idling the main looper, and the dead-server case shows they
        // arrive on its thread, so a missing handler fails here first.
        assertNotNull(ApiClient.mainHandler);
        ctx = RuntimeEnvironment.getApplication();
        server.start();
        // Keeps the /hc prefix that check() expects and drops any trailing slash, so /personal/...
        // paths join without a double slash.
        ServerConfig.baseUrl = server.url("/hc").toString().replaceAll("/$", "");
        appName = "App";
        carrier = "Car";
    }

    @After public void tearDown() throws Exception {
        // These statics are shared across tests, so a session set in one test would carry into the
        // next, and sessionCallsSendNothingWithoutSessionId relies on having none.
        ApiClient.sessionId = ApiClient.authToken = "";
        appName = carrier = null;
        server.shutdown();
    }

    void put(Object... o) { got.set(o); }

    void session() { ApiClient.sessionId = "sess1"; ApiClient.authToken = "tok"; }

    /**
     * Clears got first so a stale result cannot pass. It then idles the main looper every 10 ms
     * for up to 5 s until a callback fills got, and fails with no callback otherwise.
     */
    Object[] run(Runnable job) throws Exception {
        got.set(null);
        job.run();
        for (long end = System.currentTimeMillis() + 5000; got.get() == null && System.currentTimeMillis() < end; Thread.sleep(10))
            shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("no callback", got.get());
        return got.get();
    }

    RecordedRequest take() throws Exception { return server.takeRequest(5, TimeUnit.SECONDS); }

    /**
     * Queues one answer, runs the job, expects status 200 with a JSON payload whose
     * responseMessage is ok, and returns the request the server recorded.
     */
    RecordedRequest call(String answer, Runnable job) throws Exception {
        server.enqueue(new MockResponse().setBody(answer));
        Object[] r = run(job);
        assertEquals(200, r[1]);
        assertEquals("ok", ((JSONObject) r[2]).getString("responseMessage"));
        return take();
    }

    /**
     * Asserts a POST to /hc/personal/ plus path with want contained in the body, and returns the
     * URL so callers can read sessionId and signature from the query.
     */
    static HttpUrl check(RecordedRequest q, String path, String want) throws Exception {
        assertEquals("POST", q.getMethod());
        assertEquals("/hc/personal/" + path, q.getRequestUrl().encodedPath());
        // org.json parses want leniently, so {id:w1} means the string w1, and path labels any
        // failing assertion.
        assertHas(new JSONObject(want), new JSONObject(q.getBody().readUtf8()), path);
        return q.getRequestUrl();
    }

    /** A null in want: key absent in have. */
    static void assertHas(Object want, Object have, String at) {
        // Compares want to have as a subset: keys in have that want does not name are ignored,
        // arrays must match in length, and leaves are compared as strings, so a want of 120
        // matches 120 or "120".
        if (want instanceof JSONObject) {
            JSONObject w = (JSONObject) want, h = (JSONObject) have;
            for (Iterator<String> it = w.keys(); it.hasNext(); ) {
                String k = it.next();
                // k comes from want's own keys, so isNull here means an explicit null in want, and
                // then the key must be absent from have rather than present as null.
                if (w.isNull(k)) assertFalse(at + "." + k, h.has(k));
                else assertHas(w.opt(k), h.opt(k), at + "." + k);
            }
        } else if (want instanceof JSONArray) {
            JSONArray w = (JSONArray) want, h = (JSONArray) have;
            assertEquals(at, w.length(), h.length());
            // The index is appended without a dot, so element 2 of heightRecords is labelled
            // .heightRecords2.
            for (int i = 0; i < w.length(); i++) assertHas(w.opt(i), h.opt(i), at + i);
        } else assertEquals(at, String.valueOf(want), String.valueOf(have));
    }

    /**
     * Sorts secret, timestamp and nonce as strings, joins them and takes the SHA-1 in hex. For
     * example, tok, 123 and ab sort to 123abtok. %040x restores the leading zeros that BigInteger
     * drops, giving the 40 digits to match.
     */
    static void assertSigned(HttpUrl u, String secret) throws Exception {
        String[] parts = {secret, u.queryParameter("timestamp"), u.queryParameter("nonce")};
        Arrays.sort(parts);
        byte[] sha = MessageDigest.getInstance("SHA-1").digest(String.join("", parts).getBytes(UTF_8));
        assertEquals(u.toString(), String.format("%040x", new BigInteger(1, sha)), u.queryParameter("signature"));
    }

    /**
     * One case: the endpoint path after /hc/personal/, the expected body subset, and the call to
     * run.
     */
    static Object[] row(String path, String want, Runnable job) { return new Object[]{path, want, job}; }

    /**
     * Calls that need a session, each with rc as callback and false as the last flag. The two
     * goal_record_service/set rows show that member goals and sleep goals share one endpoint, and
     * a plain Map saved as a member is sent as its entries.
     */
    Object[][] sessionCalls() throws JSONException {
        WeightRecord w = new WeightRecord(); w.id = "w1"; w.memberId = "m1"; w.weight = 70.5;
        BPRecord b = new BPRecord(); b.id = "b1"; b.systolic = 120;
        HeightRecord h = new HeightRecord(); h.id = "h1"; h.height = 170.5;
        PedometerRecord p = new PedometerRecord(); p.id = "p1"; p.steps = 900;
        MemberGoal g = new MemberGoal(); g.memberId = "m1"; g.type = 1; g.value = 8.5;
        SleepTime st = new SleepTime(); st.memberId = "m1"; st.sleepTime = "23:00"; st.wakeTime = "07:00";
        Member m = new Member(); m.id = "m1"; m.name = "Ann";
        Map<String, Object> mm = new HashMap<>(); mm.put("name", "Bob"); mm.put("age", 7);
        Device d = new Device(); d.id = "d1"; d.model = "X";
        DeviceBinding db = new DeviceBinding(); db.deviceId = "d1"; db.memberId = "m1"; db.userNo = 2;
        Account a = new Account(); a.id = "a1";
        JSONObject heart = new JSONObject().put("bpm", 60);
        // In the upload row, sections passed as null must be absent from the body, while the heart
        // record JSONObject is sent as given.
        return new Object[][]{
            row("weight_record_service/save", "{id:w1,memberId:m1,weight:70.5}", () -> saveWeightRecord(ctx, w, rc, false)),
            row("weight_record_service/delete", "{id:w1}", () -> deleteWeightRecord(ctx, "w1", rc, false)),
            row("bp_record_service/save", "{id:b1,systolic:120}", () -> saveBPRecord(ctx, b, rc, false)),
            row("bp_record_service/delete", "{id:b1}", () -> deleteBPRecord(ctx, "b1", rc, false)),
            row("height_record_service/save", "{id:h1,height:170.5}", () -> saveHeightRecord(ctx, h, rc, false)),
            row("height_record_service/delete", "{id:h1}", () -> deleteHeightRecord(ctx, "h1", rc, false)),
            row("pedometer_record_service/save", "{id:p1,steps:900}", () -> savePedometerRecord(ctx, p, rc, false)),
            row("goal_record_service/set", "{memberId:m1,type:1,value:8.5}", () -> setMemberGoal(ctx, g, rc, false)),
            row("goal_record_service/set", "{memberId:m1,sleepTime:'23:00',wakeTime:'07:00'}", () -> setSleepGoal(ctx, st, rc, false)),
            row("member_service/save", "{id:m1,name:Ann}", () -> saveMember(ctx, m, rc, false)),
            row("member_service/save", "{name:Bob,age:7}", () -> saveMember(ctx, mm, rc, false)),
            row("member_service/delete", "{memberId:m1}", () -> deleteMember(ctx, "m1", rc, false)),
            row("device_service/add_device", "{id:d1,model:X}", () -> addDevice(ctx, d, rc, false)),
            row("device_service/bind_device", "{deviceBindings:[{deviceId:d1,memberId:m1,userNo:2}]}", () -> bindMember(ctx, List.of(db), rc, false)),
            row("device_service/unbind_device", "{deviceId:d1,userNo:2,memberId:m1}", () -> unbindMember(ctx, "d1", 2, "m1", rc, false)),
            row("account_service/change_password", "{oldPassword:o,newPassword:n}", () -> changePassword(ctx, "o", "n", rc, false)),
            row("account_service/change_account_profile", "{bpUnit:mmHg,heightUnit:cm,weightUnit:kg,distanceUnit:km}",
                () -> changeAccountProfile(ctx, "mmHg", "cm", "kg", "km", rc, false)),
            row("sync_record_service/upload", "{account:{id:a1},heightRecords:[{id:h1}],weightRecords:[{id:w1}],bpRecords:[{id:b1}],"
                + "pedometerRecords:[{id:p1}],heartRecords:[{bpm:60}],schedules:null,sleeps:null,sports:null,wears:null,otherRecords:null}",
                () -> uploadRecords(ctx, a, List.of(h), List.of(w), List.of(b), List.of(p), List.of(heart),
                    null, null, null, null, null, rc, false)),
        };
    }

    /**
     * With sessionId and token set, each session call must carry sessionId in its query and a
     * signature that uses the token as secret.
     */
    @Test public void sessionCallsPostTheirBodySignedWithTokenAndSessionId() throws Exception {
        session();
        for (Object[] r : sessionCalls()) {
            HttpUrl u = check(call(OK, (Runnable) r[2]), (String) r[0], (String) r[1]);
            assertEquals("sess1", u.queryParameter("sessionId"));
            assertSigned(u, "tok");
        }
    }

    /**
     * With only the token set, none of these calls, including the download, may reach the server
     * or call back.
     */
    @Test public void sessionCallsSendNothingWithoutSessionId() throws Exception {
        ApiClient.authToken = "tok";
        for (Object[] r : sessionCalls()) ((Runnable) r[2]).run();
        downloadRecordsWithListener(ctx, 7, res, false);
        // About 300 ms of idling, since no callback ends this wait early.
        for (int i = 0; i < 30; i++, Thread.sleep(10)) shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, server.getRequestCount());
        assertNull(got.get());
    }

    /**
     * These account calls post with no query string at all, so they carry no signature or
     * sessionId. Logout is a GET whose whole query is the sessionId.
     */
    @Test public void accountCallsPostUnsignedAndLogoutGetsWithSessionId() throws Exception {
        Account a = new Account(); a.id = "a1"; a.loginName = "ann";
        Device d = new Device(); d.id = "d1";
        Member m = new Member(); m.id = "m1";
        Object[][] calls = {
            row("account_service/create_new_account", "{account:{id:a1,loginName:ann,devices:[{id:d1}]},member:[{id:m1}]}",
                () -> signUp(ctx, a, List.of(d), List.of(m), rc, false)),
            row("account_service/is_loginname_available", "{app:App,carrier:Car,loginname:ann,loginType:1}",
                () -> checkUsernameExists(ctx, "ann", 1, rc, false)),
            row("sms_service/send_captcha", "{mobile:139}", () -> sendCaptcha(ctx, "139", rc, false)),
            row("account_service/reset_password_by_mobile", "{app:App,carrier:Car,mobile:139,captcha:1234,password:pw}",
                () -> resetPasswordByMobile(ctx, "139", "1234", "pw", rc)),
            row("account_service/forget_password", "{app:App,carrier:Car,loginname:ann,loginType:1}",
                () -> forgetPassword(ctx, "ann", 1, rc, false)),
            row("common_service/get_latest_version", "{type:android,carrier:Car,appname:App}",
                () -> getLastAndroidVersion(ctx, "1.0", rc)),
        };
        // query() is null only when the URL has no query part.
        for (Object[] r : calls) assertNull(check(call(OK, (Runnable) r[2]), (String) r[0], (String) r[1]).query());
        session();
        RecordedRequest q = call(OK, () -> logout(ctx, rc));
        assertEquals("GET", q.getMethod());
        assertEquals("/hc/personal/account_service/logout?sessionId=sess1", q.getPath());
    }

    @Test public void loginSignsWithPasswordAndSendsItAsAccessTokenFromType3() throws Exception {
        session();
        // type < 3 puts null in want, which assertHas reads as accessToken absent.
        for (int type : new int[]{2, 3}) {
            HttpUrl u = check(call(OK, () -> login(ctx, "ann", "pw", type, "c1", rc)), "account_service/login",
                "{loginname:ann,app:App,carrier:Car,clientId:c1,loginType:" + type + ",accessToken:" + (type < 3 ? "null}" : "pw}"));
            // Login carries no sessionId even while a session is set.
            assertNull(u.queryParameter("sessionId"));
            // The password, not the token, is the signing secret here.
            assertSigned(u, "pw");
        }
    }

    /**
     * Download makes two requests: a signed POST with ts, whose answer gives nextTs and fileUrl,
     * then a GET of that file. The listener gets nextTs and the parsed file as downloadFile.
     */
    @Test public void downloadRecordsSavesFileInCacheAndReportsItWithNextTs() throws Exception {
        session();
        String file = "{\"weightRecords\":[{\"id\":\"w1\"}]}";
        // fileUrl points back at the mock server, so the file request is recorded as well.
        server.enqueue(new MockResponse().setBody("{responseCode:200,nextTs:42,fileUrl:'" + server.url("/f/rec.json") + "'}"));
        server.enqueue(new MockResponse().setBody(file));
        Object[] r = run(() -> downloadRecordsWithListener(ctx, 7, res, false));
        assertEquals(200, r[1]);
        assertHas(new JSONObject("{nextTs:42,downloadFile:" + file + "}"), r[2], "");
        assertSigned(check(take(), "sync_record_service/download", "{ts:7}"), "tok");
        assertEquals("/f/rec.json", take().getPath());
        // The file is kept in the cache directory, here as app/rec.json for /f/rec.json.
        assertEquals(file, new String(Files.readAllBytes(new File(ctx.getCacheDir(), "app/rec.json").toPath()), UTF_8));
    }

    /**
     * A 404 on the file, and an exception thrown from the listener's onJson, both end in onString
     * with 500. In the thrown case the message is the exception's toString.
     */
    @Test public void failedFileDownloadOrListenerReachesOnString500() throws Exception {
        session();
        server.enqueue(new MockResponse().setBody("{responseCode:200,nextTs:42,fileUrl:'" + server.url("/f/gone.json") + "'}"));
        server.enqueue(new MockResponse().setResponseCode(404));
        Object[] r = run(() -> downloadRecordsWithListener(ctx, 7, res, false));
        assertEquals("string", r[0]);
        assertEquals(500, r[1]);
        server.enqueue(new MockResponse().setBody("{responseCode:200,nextTs:42,fileUrl:'" + server.url("/f/rec.json") + "'}"));
        server.enqueue(new MockResponse().setBody("{}"));
        assertArrayEquals(new Object[]{"string", 500, "java.lang.IllegalStateException: full"},
            run(() -> downloadRecordsWithListener(ctx, 7, new ResultCallback() {
                @Override public void onJson(int s, JSONObject j) { throw new IllegalStateException("full"); }
                @Override public void onString(int s, String m) { put("string", s, m); }
            }, false)));
    }

    /**
     * A 200 answer without fileUrl gives code 400, and an answer with no responseCode gives 500
     * with the answer's JSON text as the message.
     */
    @Test public void downloadAnswerWithoutFileUrlOrCodeReachesOnString() throws Exception {
        session();
        server.enqueue(new MockResponse().setBody("{responseCode:200,nextTs:42}"));
        assertEquals(400, run(() -> downloadRecordsWithListener(ctx, 7, res, false))[1]);
        server.enqueue(new MockResponse().setBody("{nextTs:42}"));
        assertArrayEquals(new Object[]{"string", 500, "{\"nextTs\":42}"}, run(() -> downloadRecordsWithListener(ctx, 7, res, false)));
    }

    /**
     * With no session set, the picture lookup posts the picture name and carrier, then fetches the
     * pictureUrl from the answer and hands its raw bytes to onBytes with 200.
     */
    @Test public void fetchDevicePictureHandsThePictureBytesOn() throws Exception {
        server.enqueue(new MockResponse().setBody("{responseCode:200,pictureUrl:'" + server.url("/pic.png") + "'}"));
        server.enqueue(new MockResponse().setBody("PNG"));
        assertArrayEquals(new Object[]{"bytes", 200, "PNG"}, run(() -> fetchDevicePicture(ctx, "BP-1", raw)));
        check(take(), "device_service/get_picture", "{picture:BP-1,carrier:Car}");
        assertEquals("/pic.png", take().getPath());
    }

    /**
     * The avatar host lies outside the mock server, so the JVM proxy properties route the
     * plain-HTTP request to it, and the server sees the full URL in the request line. A size
     * argument of 6 still yields width and height 100.
     */
    @Test public void fetchAvatarAsksForNickAtWidth100AndReportsFailure() throws Exception {
        server.enqueue(new MockResponse().setBody("IMG"));
        server.enqueue(new MockResponse().setResponseCode(404));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        BytesCallback avatar = new BytesCallback() {
            @Override public void onBytes(int s, byte[] b) { put("bytes", s, b == null ? null : new String(b, UTF_8)); }
        };
        try {
            assertArrayEquals(new Object[]{"bytes", 200, "IMG"}, run(() -> fetchAvatar(ctx, "ann", 6, avatar)));
            assertEquals("GET http://wwc.taobaocdn.com/avatar/getAvatar.do?userNick=ann&width=100&height=100&type=sns HTTP/1.1",
                take().getRequestLine());
            // A 404 on the avatar is reported as onBytes with 500 and null bytes.
            assertArrayEquals(new Object[]{"bytes", 500, null}, run(() -> fetchAvatar(ctx, "ann", 6, avatar)));
        } finally {
            // Cleared in finally, so later tests are not proxied even when an assertion fails.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    /**
     * JsonCallback turns a 200 answer into onString with responseCode and responseMessage, here
     * 201 and made. Fed a status of 404 directly, it calls onError instead.
     */
    @Test public void jsonCallbackGivesCodeAndMessageOfA200AnswerElseError() throws Exception {
        JsonCallback jc = new JsonCallback() {
            @Override public void onString(int c, String m) { put("string", c, m); }
            @Override public void onError(Throwable e, String s) { put("error", e, s); }
        };
        server.enqueue(new MockResponse().setBody("{responseCode:201,responseMessage:made}"));
        assertArrayEquals(new Object[]{"string", 201, "made"}, run(() -> sendCaptcha(ctx, "139", jc, false)));
        assertEquals("error", run(() -> jc.onJson(404, new JSONObject()))[0]);
    }

    /**
     * A 500 status gives IOException, and a non-JSON body gives JSONException for both the POST
     * and the logout GET. A stopped server gives IOException, delivered on the main looper's
     * thread, and requestRaw behaves the same way.
     */
    @Test public void httpErrorsUnreadableAnswersAndDeadServersReachOnErrorOnMainThread() throws Exception {
        Runnable captcha = () -> sendCaptcha(ctx, "1", rc, false);
        server.enqueue(new MockResponse().setResponseCode(500));
        assertTrue(run(captcha)[1] instanceof IOException);
        server.enqueue(new MockResponse().setBody("<html>"));
        assertTrue(run(captcha)[1] instanceof JSONException);
        server.enqueue(new MockResponse().setBody("<html>"));
        assertTrue(run(() -> logout(ctx, rc))[1] instanceof JSONException);
        server.shutdown();
        Object[] dead = run(captcha);
        assertTrue(dead[1] instanceof IOException);
        // rc stored the calling thread as the fourth element.
        assertSame(Looper.getMainLooper().getThread(), dead[3]);
        assertTrue(run(() -> requestRaw(ctx, ServerConfig.baseUrl, raw))[1] instanceof IOException);
    }
}
