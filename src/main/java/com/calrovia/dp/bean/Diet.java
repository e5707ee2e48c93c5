/*
 * A member's entry at marTime with a name and a calories value.
 */
package com.calrovia.dp.bean;

public class Diet {
	public String id;
	public String memberId;
	public long marTime;
	public String name;
	public double calories;
}
