/*
 * Passes the level and message to Logger.log unchanged.
 */
package com.calrovia.log;

public class CalroviaLog {

    public static void log(int level, String msg) {
        Logger.log(level, msg);
    }
}
