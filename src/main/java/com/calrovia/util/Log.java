/*
 * d takes its level from the caller and forwards it to Logger.
 */
package com.calrovia.util;

import com.calrovia.log.Logger;

public class Log {

    public static void d(int level, String msg) {
        Logger.log(level, msg);
    }
}
