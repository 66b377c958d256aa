/*
 * Stand-in for xUtils' DbUtils: stores beans annotated with @Table, @Id and @Column in real SQLite
 * (android.database.sqlite), in the database "xUtils.db" of the app. The table is made from the
 * annotations on first use. An @Id of type int or long is INTEGER PRIMARY KEY AUTOINCREMENT: save()
 * of a bean whose id is 0 lets SQLite pick the id and sets it back on the bean. Values always go
 * to SQLite as bound parameters.
 */
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each call looks up the bean class's cached TableInfo, creates its table once per table name for
 * this instance, then runs one statement, inside a transaction only after
 * configAllowTransaction(true). SQLite runtime errors come back as DbException. Instances are
 * shared per database path, and a new one is opened once the old database is closed.
 */
public class DbUtils {

	private static final String TAG = "DbUtils";
	private static final String DEFAULT_DB_NAME = "xUtils.db";
	private static final Map<String, DbUtils> INSTANCES = new HashMap<String, DbUtils>();

	private final SQLiteDatabase database;
	private final Set<String> createdTables = new HashSet<String>();
	private boolean allowTransaction = false;
	private boolean debug = false;

	private DbUtils(SQLiteDatabase database) {
		this.database = database;
	}

	public static synchronized DbUtils create(Context context) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		String key = app.getDatabasePath(DEFAULT_DB_NAME).getAbsolutePath();
		DbUtils dao = INSTANCES.get(key);
		if (dao == null || !dao.database.isOpen()) {
			dao = new DbUtils(app.openOrCreateDatabase(DEFAULT_DB_NAME, Context.MODE_PRIVATE, null));
			INSTANCES.put(key, dao);
		}
		return dao;
	}

	public DbUtils configAllowTransaction(boolean allowTransaction) {
		this.allowTransaction = allowTransaction;
		return this;
	}

	public DbUtils configDebug(boolean debug) {
		this.debug = debug;
		return this;
	}

	/**
	 * The selector gives only the entity type: any conditions or order it holds are ignored, so
	 * this returns whichever row SQLite yields first, unlike xUtils, which applies the selector's
	 * where and order clauses.
	 */
	@SuppressWarnings("unchecked")
	public synchronized <T> T findFirst(Selector selector) throws DbException {
		TableInfo info = TableInfo.of(selector.getEntityType());
		createTableIfNotExist(info);
		String sql = "SELECT * FROM \"" + info.tableName + "\" LIMIT 1";
		debugSql(sql);
		try {
			Cursor cursor = database.rawQuery(sql, null);
			try {
				if (cursor.moveToFirst()) {
					return (T) info.read(cursor);
				}
				return null;
			} finally {
				cursor.close();
			}
		} catch (RuntimeException e) {
			throw new DbException(e);
		}
	}

	public synchronized void save(Object entity) throws DbException {
		TableInfo info = TableInfo.of(entity.getClass());
		createTableIfNotExist(info);
		beginTransaction();
		try {
			boolean autoId = info.isAutoIncrement() && info.idIsZero(entity);
			ContentValues values = info.values(entity, !autoId, null);
			debugSql("INSERT INTO " + info.tableName + " " + values);
			long rowId = database.insertOrThrow(info.tableName, null, values);
			if (autoId) {
				info.setId(entity, rowId);
			}
			setTransactionSuccessful();
		} catch (RuntimeException e) {
			throw new DbException(e);
		} finally {
			endTransaction();
		}
	}

	public synchronized void saveOrUpdate(Object entity) throws DbException {
		TableInfo info = TableInfo.of(entity.getClass());
		if (info.isAutoIncrement() && info.idIsZero(entity)) {
			save(entity);
			return;
		}
		createTableIfNotExist(info);
		beginTransaction();
		try {
			ContentValues values = info.values(entity, true, null);
			debugSql("REPLACE INTO " + info.tableName + " " + values);
			database.replaceOrThrow(info.tableName, null, values);
			setTransactionSuccessful();
		} catch (RuntimeException e) {
			throw new DbException(e);
		} finally {
			endTransaction();
		}
	}

	public synchronized void update(Object entity, String... updateColumnNames) throws DbException {
		TableInfo info = TableInfo.of(entity.getClass());
		createTableIfNotExist(info);
		beginTransaction();
		try {
			ContentValues values = info.values(entity, false,
					updateColumnNames.length > 0 ? Arrays.asList(updateColumnNames) : null);
			debugSql("UPDATE " + info.tableName + " SET " + values + " WHERE " + info.idColumn + "=" + info.idValue(entity));
			database.update(info.tableName, values, "\"" + info.idColumn + "\"=?",
					new String[] { String.valueOf(info.idValue(entity)) });
			setTransactionSuccessful();
		} catch (RuntimeException e) {
			throw new DbException(e);
		} finally {
			endTransaction();
		}
	}

	public synchronized void delete(Object entity) throws DbException {
		TableInfo info = TableInfo.of(entity.getClass());
		deleteById(entity.getClass(), info.idValue(entity));
	}

	public synchronized void deleteById(Class<?> entityType, Object idValue) throws DbException {
		TableInfo info = TableInfo.of(entityType);
		createTableIfNotExist(info);
		beginTransaction();
		try {
			debugSql("DELETE FROM " + info.tableName + " WHERE " + info.idColumn + "=" + idValue);
			database.delete(info.tableName, "\"" + info.idColumn + "\"=?", new String[] { String.valueOf(idValue) });
			setTransactionSuccessful();
		} catch (RuntimeException e) {
			throw new DbException(e);
		} finally {
			endTransaction();
		}
	}

	private void createTableIfNotExist(TableInfo info) throws DbException {
		if (createdTables.contains(info.tableName)) {
			return;
		}
		String sql = info.createTableSql();
		debugSql(sql);
		try {
			database.execSQL(sql);
		} catch (RuntimeException e) {
			throw new DbException(e);
		}
		createdTables.add(info.tableName);
	}

	private void debugSql(String sql) {
		if (debug) {
			Log.d(TAG, sql);
		}
	}

	private void beginTransaction() {
		if (allowTransaction) {
			database.beginTransaction();
		}
	}

	private void setTransactionSuccessful() {
		if (allowTransaction) {
			database.setTransactionSuccessful();
		}
	}

	private void endTransaction() {
		if (allowTransaction) {
			database.endTransaction();
		}
	}

	/** The table made from one bean class: its name, its id field and its column fields. */
	private static class TableInfo {

		private static final Map<Class<?>, TableInfo> CACHE = new HashMap<Class<?>, TableInfo>();

		final Class<?> type;
		final String tableName;
		final Field idField;
		final String idColumn;
		final List<Field> fields = new ArrayList<Field>();
		final List<String> columns = new ArrayList<String>();

		private TableInfo(Class<?> type) throws DbException {
			this.type = type;
			Table table = type.getAnnotation(Table.class);
			tableName = table != null && table.name().length() > 0 ? table.name() : type.getName().replace('.', '_');
			Field id = null;
			String idCol = null;
			for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					if (Modifier.isStatic(f.getModifiers())) {
						continue;
					}
					Id idAnn = f.getAnnotation(Id.class);
					Column colAnn = f.getAnnotation(Column.class);
					if (idAnn != null && id == null) {
						f.setAccessible(true);
						id = f;
						idCol = idAnn.column().length() > 0 ? idAnn.column() : f.getName();
					} else if (colAnn != null) {
						f.setAccessible(true);
						fields.add(f);
						columns.add(colAnn.column().length() > 0 ? colAnn.column() : f.getName());
					}
				}
			}
			// A class without an @Id field is refused here, while xUtils falls back to a field
			// named id or _id.
			if (id == null) {
				throw new DbException("no @Id field in " + type.getName());
			}
			idField = id;
			idColumn = idCol;
		}

		static synchronized TableInfo of(Class<?> type) throws DbException {
			TableInfo info = CACHE.get(type);
			if (info == null) {
				info = new TableInfo(type);
				CACHE.put(type, info);
			}
			return info;
		}

		boolean isAutoIncrement() {
			Class<?> t = idField.getType();
			return t == int.class || t == Integer.class || t == long.class || t == Long.class;
		}

		String createTableSql() {
			StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(tableName).append("\" (\"")
					.append(idColumn).append('"');
			sb.append(isAutoIncrement() ? " INTEGER PRIMARY KEY AUTOINCREMENT" : " " + sqlType(idField.getType()) + " PRIMARY KEY");
			for (int i = 0; i < fields.size(); i++) {
				sb.append(", \"").append(columns.get(i)).append("\" ").append(sqlType(fields.get(i).getType()));
			}
			return sb.append(')').toString();
		}

		private static String sqlType(Class<?> t) {
			if (t == int.class || t == Integer.class || t == long.class || t == Long.class || t == short.class
					|| t == Short.class || t == byte.class || t == Byte.class || t == boolean.class || t == Boolean.class) {
				return "INTEGER";
			}
			if (t == float.class || t == Float.class || t == double.class || t == Double.class) {
				return "REAL";
			}
			return "TEXT";
		}

		Object idValue(Object entity) throws DbException {
			try {
				return idField.get(entity);
			} catch (IllegalAccessException e) {
				throw new DbException(e);
			}
		}

		boolean idIsZero(Object entity) throws DbException {
			Object v = idValue(entity);
			return v == null || ((Number) v).longValue() == 0;
		}

		void setId(Object entity, long rowId) throws DbException {
			try {
				Class<?> t = idField.getType();
				if (t == int.class || t == Integer.class) {
					idField.set(entity, (int) rowId);
				} else {
					idField.set(entity, rowId);
				}
			} catch (IllegalAccessException e) {
				throw new DbException(e);
			}
		}

		ContentValues values(Object entity, boolean withId, List<String> only) throws DbException {
			ContentValues values = new ContentValues();
			try {
				if (withId) {
					put(values, idColumn, idField.get(entity));
				}
				for (int i = 0; i < fields.size(); i++) {
					if (only == null || only.contains(columns.get(i))) {
						put(values, columns.get(i), fields.get(i).get(entity));
					}
				}
			} catch (IllegalAccessException e) {
				throw new DbException(e);
			}
			return values;
		}

		private static void put(ContentValues values, String column, Object v) {
			if (v == null) {
				values.putNull(column);
			} else if (v instanceof Boolean) {
				values.put(column, ((Boolean) v) ? 1 : 0);
			} else if (v instanceof Float || v instanceof Double) {
				values.put(column, ((Number) v).doubleValue());
			} else if (v instanceof Number) {
				values.put(column, ((Number) v).longValue());
			} else {
				values.put(column, v.toString());
			}
		}

		Object read(Cursor cursor) throws DbException {
			try {
				Constructor<?> ctor = type.getDeclaredConstructor();
				ctor.setAccessible(true);
				Object entity = ctor.newInstance();
				set(entity, idField, cursor, cursor.getColumnIndex(idColumn));
				for (int i = 0; i < fields.size(); i++) {
					set(entity, fields.get(i), cursor, cursor.getColumnIndex(columns.get(i)));
				}
				return entity;
			} catch (ReflectiveOperationException e) {
				throw new DbException(e);
			}
		}

		private static void set(Object entity, Field f, Cursor c, int index) throws IllegalAccessException {
			if (index < 0 || c.isNull(index)) {
				if (!f.getType().isPrimitive()) {
					f.set(entity, null);
				}
				return;
			}
			// Fields of other types, such as Date or byte[], are left unset on read even though
			// put stores them as their toString text, whereas xUtils converts such types both
			// ways.
			Class<?> t = f.getType();
			if (t == int.class || t == Integer.class) {
				f.set(entity, c.getInt(index));
			} else if (t == long.class || t == Long.class) {
				f.set(entity, c.getLong(index));
			} else if (t == short.class || t == Short.class) {
				f.set(entity, c.getShort(index));
			} else if (t == byte.class || t == Byte.class) {
				f.set(entity, (byte) c.getInt(index));
			} else if (t == boolean.class || t == Boolean.class) {
				f.set(entity, c.getInt(index) != 0);
			} else if (t == float.class || t == Float.class) {
				f.set(entity, c.getFloat(index));
			} else if (t == double.class || t == Double.class) {
				f.set(entity, c.getDouble(index));
			} else if (t == String.class) {
				f.set(entity, c.getString(index));
			}
		}
	}
}
