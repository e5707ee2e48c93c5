/*
 * Static entry point for HTTP calls. requestJson, requestBytes and getJson wrap their arguments in
 * a task and hand it to a shared thread pool, while downloadBytes starts its own thread. Tasks use
 * openConnection to build the URL and optional JSON body, and readAll to drain the response.
 * deliverError posts failures to mainHandler, so onError runs on that handler's looper thread
 * instead of the worker.
 */
package com.calrovia.cloud;

import android.os.Handler;
import android.os.Message;

import com.calrovia.cloud.callback.ErrorCallback;
import com.calrovia.cloud.callback.RawResponseCallback;
import com.calrovia.cloud.callback.ResponseCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class ApiClient {
    /**
     * Created with the no-argument Handler constructor during class initialization, so it binds to
     * the looper of whichever thread first loads ApiClient.
     */
    static final Handler mainHandler = new CallbackHandler();
    public static String sessionId = "";
    public static String authToken = "";
    public static String deviceId = "";
    public static String appVersion = "";
    /**
     * A cached pool reuses idle threads and creates new ones on demand, so queued requests run
     * concurrently with no upper limit.
     */
    private final static ExecutorService executor = Executors.newCachedThreadPool();

    protected static void deliverError(ErrorCallback callback, Exception e, String s){
        Message msg = new Message();
        // Packed in the order callback, exception, text; CallbackHandler unpacks by these indexes,
        // so both must change together.
        msg.obj = new Object[]{callback, e, s};
        mainHandler.sendMessage(msg);
    }

    public static void downloadBytes(String url, BytesCallback callback){
        // Runs on a dedicated thread outside the executor, and the callback is invoked on that
        // thread.
        Thread thread = new Thread(new UrlDownloadTask(url, callback));
        thread.start();
    }

    public static void getWithParams(String urlPath, Map params, ResponseCallback callback){
        requestJson(urlPath, params, null, callback);
    }

    public static void requestBytes(String url, Map param, JSONObject postData, RawResponseCallback callback) {
        // A null callback drops the request: no task is created and no connection is opened.
        if(callback == null) return;

        BytesRequestTask task = new BytesRequestTask(param, url, postData, callback);

        executor.execute(task);
    }

    public static void requestJson(String url, Map param, JSONObject postData, ResponseCallback callback) {
        if(callback == null) return;

        JsonRequestTask task = new JsonRequestTask(param, url, postData, callback);

        executor.execute(task);
    }

    public static void postJson(String url, JSONObject data, ResponseCallback callback){
        // The data is passed as postData, so openConnection sends a POST even though the call goes
        // through getJson.
        getJson(url, null, data, callback);
    }

    public static void getJson(String url, Map params, JSONObject postData, ResponseCallback callback){
        if(callback == null) return;

        GetRequestTask task = new GetRequestTask(params, url, postData, callback);

        executor.execute(task);
    }

    /** Opens url with params encoded onto it; with postData it is a POST of its JSON, else a GET. */
    static HttpURLConnection openConnection(Map params, String url, JSONObject postData) throws IOException {
        StringBuilder sb = new StringBuilder(url);
        if (params != null) {
            for (Object key : params.keySet()) {
                sb.append(sb.indexOf("?") == -1 ? "?" : "&");
                sb.append(URLEncoder.encode(String.valueOf(key), "UTF-8")).append("=")
                        .append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8"));
            }
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(sb.toString()).openConnection();
        if (postData != null) {
            byte[] body = postData.toString().getBytes(StandardCharsets.UTF_8);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // The method and headers must be set before this call because opening the output
            // stream starts the request. Without postData the connection keeps the default GET.
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
        }
        return conn;
    }

    static byte[] readAll(InputStream inputStream) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n = 0;
        // Reads in 4096-byte chunks until end of stream. An empty stream yields a zero-length
        // array, and the stream is left open for the caller to close.
        while (-1 != (n = inputStream.read(buffer))) {
            output.write(buffer, 0, n);
        }
        return output.toByteArray();
    }
}
