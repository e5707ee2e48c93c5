package com.calrovia.cloud.json;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes a bean's public fields as JSON keys of the same names, and reads them back. The builders
 * and the sync download share it, so both sides use one shape.
 */
public class BeanJson {

	public static JSONObject toJson(Object bean) {
		JSONObject json = new JSONObject();
		if (bean == null) {
			return json;
		}
		try {
			for (Field field : bean.getClass().getFields()) {
				if (!Modifier.isStatic(field.getModifiers())) {
					json.put(field.getName(), field.get(bean));
				}
			}
		} catch (IllegalAccessException | JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/** Throws JSONException when item is not an object or has no id. */
	public static <T> T fromJson(Object item, Class<T> type) throws JSONException {
		if (!(item instanceof JSONObject) || ((JSONObject) item).isNull("id")) {
			throw new JSONException(type.getSimpleName() + " without id: " + item);
		}
		JSONObject json = (JSONObject) item;
		try {
			T bean = type.getDeclaredConstructor().newInstance();
			for (Field field : type.getFields()) {
				String name = field.getName();
				if (Modifier.isStatic(field.getModifiers()) || json.isNull(name)) {
					continue;
				}
				Class<?> t = field.getType();
				if (t == int.class) {
					field.setInt(bean, json.getInt(name));
				} else if (t == long.class) {
					field.setLong(bean, json.getLong(name));
				} else if (t == double.class) {
					field.setDouble(bean, json.getDouble(name));
				} else {
					field.set(bean, json.getString(name));
				}
			}
			return bean;
		} catch (ReflectiveOperationException e) {
			throw new JSONException(e.getMessage());
		}
	}
}
