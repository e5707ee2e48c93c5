/*
 * Same request as JsonRequestTask; only responseTask differs, posting a GetResponseTask in place
 * of a JsonResponseTask.
 */
package com.calrovia.cloud;

import com.calrovia.cloud.callback.ResponseCallback;

import java.util.Map;

import org.json.JSONObject;

class GetRequestTask extends JsonRequestTask {

    GetRequestTask(Map params, String url, JSONObject postData, ResponseCallback callback) {
        super(params, url, postData, callback);
    }

    @Override
    Runnable responseTask(StringBuffer buf) {
        return new GetResponseTask(this, callback, buf);
    }
}
