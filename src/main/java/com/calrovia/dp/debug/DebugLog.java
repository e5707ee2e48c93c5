/*
 * Sends each message to Logger at the Android debug priority.
 */
package com.calrovia.dp.debug;

import android.util.Log;

import com.calrovia.log.Logger;

public class DebugLog {

    public static void log(String msg) {
        Logger.log(Log.DEBUG, msg);
    }
}
