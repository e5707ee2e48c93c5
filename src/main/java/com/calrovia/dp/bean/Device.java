/*
 * Device identity; BeanJson maps these three fields to JSON keys.
 */
package com.calrovia.dp.bean;

public class Device {
	public String id;
	public String name, model;
}
