/*
 * Delivers a buffered text response as JSON: run parses the whole buffer and passes it to onJson
 * with status 200. On a parse failure, such as an empty body, the exception goes through
 * ApiClient.deliverError, so onError runs on the handler thread.
 */
package com.calrovia.cloud;

import com.calrovia.cloud.callback.ResponseCallback;

import org.json.JSONException;
import org.json.JSONObject;

class GetResponseTask implements Runnable {
    final GetRequestTask requestTask;
    private final ResponseCallback callback;
    private final StringBuffer responseBuf;

    GetResponseTask(GetRequestTask requestTask, ResponseCallback callback, StringBuffer buf) {
        this.requestTask = requestTask;
        this.callback = callback;
        responseBuf = buf;
    }

    public void run() {

        try {
            this.callback.onJson( 200, new JSONObject(responseBuf.toString()));
        } catch (JSONException e) {
            e.printStackTrace();
            ApiClient.deliverError(callback, e, "JSONException");
        }
    }
}
