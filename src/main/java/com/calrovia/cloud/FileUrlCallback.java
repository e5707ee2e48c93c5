/*
 * First step of a two-stage fetch. When the server JSON has responseCode 200 and a non-empty
 * fileUrl, it starts CloudApi.downloadToCache, and DownloadResultCallback forwards that result
 * with nextTs. Every failure reaches the outer callback through onString with 400 or 500.
 */
package com.calrovia.cloud;

import static android.util.Log.VERBOSE;

import android.content.Context;

import com.calrovia.cloud.callback.ResponseCallback;
import com.calrovia.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

class FileUrlCallback extends ResponseCallback {

    private final Context context;
    private final ResultCallback callback;

    FileUrlCallback(Context context, ResultCallback callback) {

        this.context = context;
        this.callback = callback;
    }

    @Override
    public void onJson(int status, JSONObject json) {
        try {
            if (json.getInt("responseCode") == 200) {
                String fileUrl = json.optString("fileUrl");
                // optLong gives 0 when nextTs is absent. Example: {responseCode:200, fileUrl:u,
                // nextTs:5} later yields {nextTs:5, downloadFile:...}.
                long nextTs = json.optLong("nextTs");
                if (fileUrl != null && !fileUrl.isEmpty()) {
                    Log.d(VERBOSE, "下载的文件URL：" + fileUrl);
                    CloudApi.downloadToCache(context, fileUrl, new DownloadResultCallback(this,nextTs, callback));
                } else {
                    callback.onString(400, "下載文件地址為空");
                }
            } else{
                callback.onString(500, json.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onString(500, json.toString());
        }
    }


    @Override
    public void onError(Throwable e, String s) {

        callback.onString(500, s);
    }
}
