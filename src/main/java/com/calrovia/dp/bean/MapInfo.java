/*
 * A member's latitude and longitude at marTime, read from the download.
 */
package com.calrovia.dp.bean;

public class MapInfo {
	public String id;
	public String memberId;
	public long marTime;
	public double latitude, longitude;
}
