/*
 * Record of a member and a device with three int readings at marTime.
 */
package com.calrovia.dp.bean;

public class BPRecord {
	public String id;
	public String memberId, deviceId;
	public int systolic, diastolic, pulse;
	public long marTime;
}
