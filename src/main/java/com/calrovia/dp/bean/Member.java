/*
 * Member of an account, linked through accountId; sent by SAVE_MEMBER.
 */
package com.calrovia.dp.bean;

public class Member {
	public String id;
	public String accountId, name;
}
