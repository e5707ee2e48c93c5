/*
 * Entry for one member at marTime; DataProcessor queries these by time range.
 */
package com.calrovia.dp.bean;

public class DBSleepInfoDetail {
	public String id;
	public String memberId;
	public long marTime;
	public int category, value;
}
