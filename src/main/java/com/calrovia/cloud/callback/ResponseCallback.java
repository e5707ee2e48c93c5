/*
 * JSON request callback; each hook is empty, so a subclass overrides only the outcomes it handles,
 * as SyncExample does.
 */
package com.calrovia.cloud.callback;

import org.json.JSONObject;

public class ResponseCallback implements ErrorCallback {

    public void onJson(int status, JSONObject json){

    }

    public void onString(int responseCode, String message){

    }

    @Override
    public void onError(Throwable e, String s){

    }
}
