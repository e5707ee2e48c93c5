/*
 * Typed value for one device; DataProcessor groups these by deviceId.
 */
package com.calrovia.dp.bean;

public class DeviceSetting {
	public String id;
	public String deviceId;
	public int type;
	public String value;
}
