/*
 * Performs one HTTP request for a raw byte body on the calling thread. It hands the result to
 * ApiClient.mainHandler as a BytesResponseTask carrying the status code and the body. An
 * IOException from connecting or reading goes to ApiClient.deliverError instead, with its message
 * prefixed.
 */
package com.calrovia.cloud;

import com.calrovia.cloud.callback.RawResponseCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

import org.json.JSONObject;

class BytesRequestTask implements Runnable {
    private final Map params;
    private final String url;
    private final JSONObject postData;
    private final RawResponseCallback callback;

    BytesRequestTask(Map params, String url, JSONObject postData, RawResponseCallback callback) {
        this.params = params;
        this.url = url;
        this.postData = postData;
        this.callback = callback;
    }

    public void run() {
        try {
            HttpURLConnection conn = ApiClient.openConnection(params, url, postData);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            output.write(ApiClient.readAll(conn.getInputStream()));
            ApiClient.mainHandler.post(new BytesResponseTask(this, callback, conn.getResponseCode(), output));
        } catch (IOException e) {
            ApiClient.deliverError(callback, e, "IOException: " + e.getMessage());
        }
    }
}
