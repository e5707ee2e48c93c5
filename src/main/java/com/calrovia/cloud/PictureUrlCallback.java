/*
 * Resolves a picture link in two steps. When the server JSON has responseCode 200 and a non-empty
 * pictureUrl, it fetches that URL with CloudApi.requestRaw, passing the same raw callback so the
 * bytes go straight to the caller. Any other outcome calls onError with a null throwable.
 */
package com.calrovia.cloud;

import static android.util.Log.VERBOSE;

import android.content.Context;

import com.calrovia.cloud.callback.RawResponseCallback;
import com.calrovia.cloud.callback.ResponseCallback;
import com.calrovia.util.Log;

import org.json.JSONObject;

class PictureUrlCallback extends ResponseCallback {

    private final Context context;
    private final RawResponseCallback callback;
    PictureUrlCallback(Context context, RawResponseCallback callback){
        super();
        this.context = context;
        this.callback = callback;
    }
  @Override
    public void onJson(int status, JSONObject json) {
    Log.d(VERBOSE, "response is "+ json);

        // optInt returns 0 when responseCode is absent, which leads to the error branch.
        if(json.optInt("responseCode") == 200) {
            if(json.optString("pictureUrl")!=null && !"".equals(json.optString("pictureUrl"))) {
                Log.d(VERBOSE, "pictureUrl is "+ json.optString("pictureUrl"));
                CloudApi.requestRaw(context, json.optString("pictureUrl"), callback);
            }
            else{

                callback.onError(null, "找不到设备url，服务器设备url为空");
            }
        }
        else {
            callback.onError(null, "服务器有误，获取不了设备url");
        }
    }
}
