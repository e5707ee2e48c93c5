/*
 * A member's goal value with int type and period codes, at marTime.
 */
package com.calrovia.dp.bean;

public class MemberGoal {
	public String id;
	public String memberId;
	public int type, period;
	public long marTime;
	public double value;
}
