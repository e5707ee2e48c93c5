/*
 * Gives the first and last millisecond of the calendar day that holds a timestamp, and builds the
 * end from the start.
 */
package com.calrovia.dp.callback;

import java.util.Calendar;

/** Day bounds in the default time zone. */
class TimeUtils {

	static long getDayStart(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	static long getDayEnd(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(getDayStart(time));
		// Adding a calendar day instead of 24 hours still reaches the next midnight on days of 23
		// or 25 hours.
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		return calendar.getTimeInMillis() - 1;
	}
}
