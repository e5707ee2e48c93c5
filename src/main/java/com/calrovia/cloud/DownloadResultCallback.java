/*
 * Wraps the result of a cache download for the outer ResultCallback. A JSON result is nested under
 * downloadFile next to the nextTs given at construction and is always reported as status 200. Text
 * results pass through unchanged.
 */
package com.calrovia.cloud;

import static android.util.Log.VERBOSE;

import com.calrovia.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

class DownloadResultCallback extends ResultCallback {
    private final long nextTs;
    private final ResultCallback callback;
    final FileUrlCallback cb;
    DownloadResultCallback(final FileUrlCallback cb, final long nextTs, final ResultCallback callback){
        super();
        this.cb = cb;
        this.nextTs = nextTs;
        this.callback = callback;
    }
    @Override
    public void onJson(int status, JSONObject json) {
        JSONObject jsonObject = new JSONObject();
        Log.d(VERBOSE, "下载的文件：" + json.toString());

        try {
            jsonObject.put("nextTs", nextTs);
            jsonObject.put("downloadFile", json);
            callback.onJson(200, jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onString(int status, String message) {
        callback.onString(status, message);
    }
}
