/*
 * Named category with an id, the one field BeanJson requires when reading.
 */
package com.calrovia.dp.bean;

public class DietCategory {
	public String id;
	public String name;
}
