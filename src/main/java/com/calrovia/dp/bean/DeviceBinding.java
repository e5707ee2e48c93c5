/*
 * Links a member to a device slot given by deviceId and userNo.
 */
package com.calrovia.dp.bean;

public class DeviceBinding {
	public String id;
	public String deviceId, memberId;
	public int userNo;
}
