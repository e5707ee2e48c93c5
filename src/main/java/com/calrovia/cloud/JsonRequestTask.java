/*
 * Performs one HTTP request on the calling thread, decodes the whole body as UTF-8 and posts the
 * text, through responseTask, to ApiClient.mainHandler. Subclasses change only which response task
 * is built. Connection and read failures go to ApiClient.deliverError with an "IOException: "
 * prefix.
 */
package com.calrovia.cloud;

import com.calrovia.cloud.callback.ResponseCallback;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

class JsonRequestTask implements Runnable {
    final Map params;
    final String url;
    final JSONObject postData;
    final ResponseCallback callback;

    JsonRequestTask(Map params, String url, JSONObject postData, ResponseCallback callback) {
        this.params = params;
        this.url = url;
        this.postData = postData;
        this.callback = callback;
    }

    /**
     * Hook for subclasses; the default wraps the body in a JsonResponseTask.
     */
    Runnable responseTask(StringBuffer buf) {
        return new JsonResponseTask(this, callback, buf);
    }

    public void run() {
        try {
            HttpURLConnection conn = ApiClient.openConnection(params, url, postData);
            byte[] body = ApiClient.readAll(conn.getInputStream());
            ApiClient.mainHandler.post(responseTask(new StringBuffer(new String(body, StandardCharsets.UTF_8))));
        } catch (IOException e) {
            ApiClient.deliverError(callback, e, "IOException: " + e.getMessage());
        }
    }
}
