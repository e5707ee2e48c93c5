/*
 * Runnable that hands a finished byte response to a RawResponseCallback. run converts the buffered
 * output to an array and passes it with the stored response code, on whatever thread executes the
 * task.
 */
package com.calrovia.cloud;

import com.calrovia.cloud.callback.RawResponseCallback;

import java.io.ByteArrayOutputStream;

class BytesResponseTask implements Runnable {
    final BytesRequestTask requestTask;
    private final RawResponseCallback callback;
    private final int responseCode;
    private final ByteArrayOutputStream byteArrayOutputStream;

    BytesResponseTask(BytesRequestTask requestTask, RawResponseCallback callback, int responseCode, ByteArrayOutputStream byteArrayOutputStream) {
        this.requestTask = requestTask;
        this.callback = callback;
        this.responseCode = responseCode;
        this.byteArrayOutputStream = byteArrayOutputStream;
    }

    public void run() {
        callback.onBytes(responseCode, byteArrayOutputStream.toByteArray());
    }
}
