package com.calrovia.dp.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One SQLite database with a table per bean class, named by its simple name, and a column per
 * public non-static field. A row keeps the rowid of its first save, so rows come back in the order
 * they were first stored. Every method is synchronized, so the ServerThread and the main thread
 * may share the instance.
 */
public class DatabaseManager {
	private static DatabaseManager instance;

	private final Context app;
	private final SQLiteDatabase db;
	private final Set<String> tables = new HashSet<>();

	private DatabaseManager(Context app) {
		this.app = app;
		db = app.openOrCreateDatabase("calrovia.db", Context.MODE_PRIVATE, null);
	}

	/** A new application (as under Robolectric, one per test) gets its own database. */
	public static synchronized DatabaseManager getInstance(Context context) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (instance == null || instance.app != app || !instance.db.isOpen()) {
			instance = new DatabaseManager(app);
		}
		return instance;
	}

	/** Updates the row with the bean's id in place, or inserts it when there is none. */
	public synchronized void save(Object bean) {
		String table = table(bean.getClass());
		ContentValues values = values(bean);
		String id = values.getAsString("id");
		if (id == null || db.update(table, values, "id = ?", new String[] { id }) == 0) {
			db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		}
	}

	public synchronized void saveAll(List<?> beans) {
		// Tables are created before the transaction, so a rollback cannot undo one that is
		// already remembered.
		for (Object bean : beans) {
			table(bean.getClass());
		}
		db.beginTransaction();
		try {
			for (Object bean : beans) {
				save(bean);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public synchronized <T> T findFirst(Class<T> type, String where, String[] args) {
		List<T> found = query(type, where, args, "1");
		return found.isEmpty() ? null : found.get(0);
	}

	public synchronized <T> List<T> findAll(Class<T> type, String where, String[] args) {
		return query(type, where, args, null);
	}

	public synchronized void delete(Class<?> type, String where, String[] args) {
		db.delete(table(type), where, args);
	}

	private <T> List<T> query(Class<T> type, String where, String[] args, String limit) {
		List<T> found = new ArrayList<>();
		try (Cursor cursor = db.query(table(type), null, where, args, null, null, "rowid", limit)) {
			while (cursor.moveToNext()) {
				found.add(read(cursor, type));
			}
		}
		return found;
	}

	private String table(Class<?> type) {
		String name = type.getSimpleName();
		if (!tables.contains(name)) {
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name)
					.append(" (id TEXT PRIMARY KEY");
			for (Field field : columns(type)) {
				if (!field.getName().equals("id")) {
					sql.append(", ").append(field.getName()).append(' ').append(sqlType(field.getType()));
				}
			}
			db.execSQL(sql.append(')').toString());
			tables.add(name);
		}
		return name;
	}

	private static String sqlType(Class<?> type) {
		if (type == int.class || type == long.class) {
			return "INTEGER";
		}
		return type == double.class ? "REAL" : "TEXT";
	}

	private static List<Field> columns(Class<?> type) {
		List<Field> fields = new ArrayList<>();
		for (Field field : type.getFields()) {
			if (!Modifier.isStatic(field.getModifiers())) {
				fields.add(field);
			}
		}
		return fields;
	}

	private static ContentValues values(Object bean) {
		ContentValues values = new ContentValues();
		try {
			for (Field field : columns(bean.getClass())) {
				String name = field.getName();
				Class<?> type = field.getType();
				if (type == int.class) {
					values.put(name, field.getInt(bean));
				} else if (type == long.class) {
					values.put(name, field.getLong(bean));
				} else if (type == double.class) {
					values.put(name, field.getDouble(bean));
				} else {
					Object value = field.get(bean);
					values.put(name, value == null ? null : value.toString());
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return values;
	}

	private static <T> T read(Cursor cursor, Class<T> type) {
		try {
			T bean = type.getDeclaredConstructor().newInstance();
			for (Field field : columns(type)) {
				int i = cursor.getColumnIndex(field.getName());
				if (i < 0 || cursor.isNull(i)) {
					continue;
				}
				Class<?> t = field.getType();
				if (t == int.class) {
					field.setInt(bean, cursor.getInt(i));
				} else if (t == long.class) {
					field.setLong(bean, cursor.getLong(i));
				} else if (t == double.class) {
					field.setDouble(bean, cursor.getDouble(i));
				} else {
					field.set(bean, cursor.getString(i));
				}
			}
			return bean;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
