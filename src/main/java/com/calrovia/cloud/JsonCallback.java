/*
 * Unwraps the server envelope. With HTTP status 200, responseCode and responseMessage go to
 * onString, defaulting to 0 and empty text; any other status goes to onError.
 */
package com.calrovia.cloud;

import com.calrovia.cloud.callback.ResponseCallback;

import org.json.JSONObject;

public class JsonCallback extends ResponseCallback {

	@Override
	public void onJson(int status, JSONObject json) {
		if( status == 200 ){
			onString(json.optInt("responseCode"), json.optString("responseMessage"));
		}
		else {
			onError( new Throwable(), "HTTP STATUS ERROR");
		}
	}

    @Override
    public void onString(int responseCode, String message){
    	
    }
}
