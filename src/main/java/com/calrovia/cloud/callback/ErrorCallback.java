/*
 * Failure hook receiving the throwable and a text describing it.
 */
package com.calrovia.cloud.callback;

public interface ErrorCallback {

    void onError(Throwable e, String s);
}
