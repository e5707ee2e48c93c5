/*
 * Typed value for one member; DataProcessor groups these by memberId.
 */
package com.calrovia.dp.bean;

public class DietSetting {
	public String id;
	public String memberId;
	public int type;
	public String value;
}
