/*
 * A member's steps from a device at marTime, with a dataType code.
 */
package com.calrovia.dp.bean;

public class PedometerRecord {
	public String id;
	public String memberId, deviceId;
	public int dataType, steps;
	public long marTime;
}
