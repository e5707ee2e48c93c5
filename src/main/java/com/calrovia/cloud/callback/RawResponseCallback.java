/*
 * Byte-body callback whose two hooks do nothing unless overridden.
 */
package com.calrovia.cloud.callback;

public class RawResponseCallback implements ErrorCallback {

    public void onBytes(int status, byte[] bytes){

    }

    @Override
    public void onError(Throwable e, String s){

    }
}
