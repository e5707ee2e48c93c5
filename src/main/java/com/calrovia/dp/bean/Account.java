/*
 * Account data; BeanJson reads and writes these public fields by name.
 */
package com.calrovia.dp.bean;

public class Account {
	public String id;
	public String loginName, password, bpUnit, heightUnit, weightUnit, distanceUnit;
	public long ts;
}
