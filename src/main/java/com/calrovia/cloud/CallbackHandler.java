/*
 * Receives the Object array built by ApiClient.deliverError and calls onError with its exception
 * and text. A null callback is skipped, and any other message object would fail the casts.
 */
package com.calrovia.cloud;

import android.os.Handler;
import android.os.Message;

import com.calrovia.cloud.callback.ErrorCallback;

class CallbackHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
        Object[] objects = (Object[]) msg.obj;
        ErrorCallback callback = (ErrorCallback) objects[0];
        Exception e = (Exception) objects[1];
        String s = (String) objects[2];
        if (callback != null)
            callback.onError(e, s);
    }
}
