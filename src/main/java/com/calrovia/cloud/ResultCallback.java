/*
 * Result hooks with empty bodies; Uploader reports through them, and subclasses override the ones
 * they need.
 */
package com.calrovia.cloud;

import org.json.JSONObject;

public class ResultCallback {

    public void onJson(int status, JSONObject json){

    }

    public void onString(int status, String message){

    }
}
