/*
 * Weight value of a member from a device, taken at marTime.
 */
package com.calrovia.dp.bean;

public class WeightRecord {
	public String id;
	public String memberId, deviceId;
	public double weight;
	public long marTime;
}
