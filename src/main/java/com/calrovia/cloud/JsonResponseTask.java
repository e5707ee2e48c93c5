/*
 * Follows the same path as GetResponseTask for JsonRequestTask: the buffer is parsed into one
 * JSONObject and handed to onJson with status 200. Invalid JSON is reported through
 * ApiClient.deliverError, which posts onError to the handler thread.
 */
package com.calrovia.cloud;

import com.calrovia.cloud.callback.ResponseCallback;

import org.json.JSONException;
import org.json.JSONObject;

class JsonResponseTask implements Runnable {
    final JsonRequestTask requestTask;
    private final ResponseCallback callback;
    private final StringBuffer responseBuf;

    JsonResponseTask(JsonRequestTask requestTask, ResponseCallback callback, StringBuffer buf) {
        this.requestTask = requestTask;
        this.callback = callback;
        responseBuf = buf;
    }

    public void run() {

        try {
            this.callback.onJson( 200,  new JSONObject( responseBuf.toString() ));
        } catch (JSONException e) {
            ApiClient.deliverError(callback, e, "JSONException");
            e.printStackTrace();
        }

    }
}
