/*
 * Writes messages to the Android log under one fixed tag, and print also copies each message to
 * standard output.
 */
package com.calrovia.log;

public class Logger {
    static final String TAG = "Calrovia";

    public static void log(int level, String msg) {
        android.util.Log.println(level, TAG, msg);
    }

    public static void print(int level, String msg) {
        log(level, msg);
        System.out.println(msg);
    }
}
