/*
 * Base callback with an empty onBytes hook; subclasses override it to receive the status and body.
 */
package com.calrovia.cloud;

public class BytesCallback {

    public void onBytes(int status, byte[] bytes){
    	
    }
}
