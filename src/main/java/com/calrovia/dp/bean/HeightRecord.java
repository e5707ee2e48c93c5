/*
 * A member's height value at marTime, uploaded by ServerThread's SAVE_HEIGHT command.
 */
package com.calrovia.dp.bean;

public class HeightRecord {
	public String id;
	public String memberId;
	public double height;
	public long marTime;
}
