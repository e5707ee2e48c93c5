/*
 * Work item for ServerThread. type picks a constant below and dataId names the row to send.
 * ServerThread sets status to 1, 2 or 0. timestamp feeds SYNC and bounds UPLOAD_RECORDS.
 */
package com.calrovia.dp.bean;

public class Command {
	public static final int SYNC = 1;
	public static final int SAVE_WEIGHT = 2;
	public static final int DELETE_WEIGHT = 3;
	public static final int SAVE_BP = 4;
	public static final int SAVE_DEVICE = 5;
	public static final int BIND_MEMBER = 6;
	public static final int UNBIND_MEMBER = 7;
	public static final int UPLOAD_RECORDS = 8;
	public static final int SAVE_MEMBER = 9;
	public static final int CHANGE_PROFILE = 10;
	public static final int SAVE_PEDOMETER = 11;
	public static final int SAVE_HEIGHT = 12;

	public String id;
	public int type, status;
	public long timestamp;
	public String dataId;
}
