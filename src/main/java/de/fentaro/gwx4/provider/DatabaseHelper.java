/*
 * Builds and maintains the SQLite schema for every entity in Entities, with one cached helper per
 * Context. onCreate creates a main table for each entity, plus its item-list table when it has
 * one. onUpgrade drops those tables and recreates them, so raising DATABASE_VERSION discards all
 * stored data. clearTables wipes either the session tables or the permanent ones inside a single
 * transaction. Column checks and additions let callers extend a table without a version bump.
 */
package de.fentaro.gwx4.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.fentaro.gwx4.provider.entity.Field;
import de.fentaro.gwx4.provider.entity.ReportHistoryEntity;
import de.fentaro.gwx4.provider.entity.lastfive.BaseLastFiveEntity;
import de.fentaro.gwx4.util.FileLogger;

import java.util.HashMap;
import java.util.Set;

public class DatabaseHelper extends SQLiteOpenHelper {

	static final String DATABASE_NAME = "xRM.db";
	static final int DATABASE_VERSION = 222;

	private Context context;

	/**
	 * Maps each Context to its helper; created lazily on the first getInstance call.
	 */
	private static HashMap<Context, DatabaseHelper> instance = null;
	private static FileLogger.Logger logger = FileLogger.getLogger(DatabaseHelper.class
			.getSimpleName());

	public static DatabaseHelper getInstance(Context context) {
		if (instance == null) {
			instance = new HashMap<Context, DatabaseHelper>();
		}

		// A Context with no cached helper gets a new one, and every later call with the same
		// Context returns that same object.
		DatabaseHelper dbHelper = instance.get(context);
		if (dbHelper == null) {
			dbHelper = new DatabaseHelper(context);
			instance.put(context, dbHelper);
		}

		return dbHelper;
	}

	public static void removeInstance(Context context) {
		if (instance != null) {
			// After removal, the next getInstance for this Context builds a fresh helper.
			instance.remove(context);
		}
	}

	private DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}
	

	public Context getContext()
	{
		return context;
	}

	
	@Override
	public void onCreate(SQLiteDatabase db) {
		for (ProviderEntity e : Entities.getInstance().getEntities()) {
			db.execSQL(createQuery(e.getTableName(), e.fields, e.uniques, true));
			// Item-list tables are created without an _id column, so createQuery makes their first
			// unique set the primary key.
			if (e.hasItemListTable()) {
				db.execSQL(createQuery(e.getItemListTableName(),
						e.getItemListTableFields(),
						e.getItemListTableUniques(), false));
			}
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Log the version upgrade.
		logger.d("Upgrading database from version " + oldVersion + " to "
				+ newVersion + ", which will destroy all old data");

		for (ProviderEntity e : Entities.getInstance().getEntities()) {
			db.execSQL("DROP TABLE IF EXISTS " + e.getTableName());
			if (e.hasItemListTable()) {
				db.execSQL("DROP TABLE IF EXISTS " + e.getItemListTableName());
			}
		}

		// Create a new one.
		onCreate(db);
	}

	// Clear all the tables in the database.
	public void clearTables(SQLiteDatabase db) {
		clearTables(db, false, null, null);
	}

	public void clearPermanentTables(SQLiteDatabase db, String selfGguid,
			String hostName) {
		clearTables(db, true, selfGguid, hostName);
	}

	private void clearTables(SQLiteDatabase db, boolean permanent,
			String selfGguid, String hostName) {
		db.beginTransaction();
		try {
			for (ProviderEntity e : Entities.getInstance().getEntities()) {
				// Only entities whose permanentTable flag matches the requested mode are cleared,
				// and report history is never touched.
				if (e.permanentTable == permanent && !(e instanceof ReportHistoryEntity))  {
					logger.v("LoginTask -  db.execSQL()" + e.getTableName());
					if (permanent) {
						// Permanent tables lose only the rows of the given session gguid and host,
						// while their item-list tables are still emptied completely.
						db.execSQL("DELETE FROM " + e.getTableName() + " WHERE "
								+ BaseLastFiveEntity.SESSION_GGUID + "=? "
								+ " AND "
								+ BaseLastFiveEntity.SESSION_HOST + "=?",
								new Object[] { selfGguid, hostName });
					} else {
						db.execSQL("DELETE FROM " + e.getTableName());
					}
					logger.v("LoginTask -  db.execSQL()" + e.getTableName()
							+ " DONE");

					logger.v("LoginTask -  db.execSQL()" + e.getTableName());

					if (e.hasItemListTable()) {
						db.execSQL("DELETE FROM " + e.getItemListTableName());
					}
					logger.v("LoginTask -  db.execSQL()" + e.getTableName()
							+ " DONE");
				}
			}

			// If any DELETE throws, this line is skipped, endTransaction rolls back, and no table
			// is left partly cleared.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void addFieldToTableIfNotExists(String tableName, Field field) {
		// Adding the column only when it is missing means repeated calls with the same field leave
		// the table unchanged.
		if (!isFieldExists(tableName, field)) {
			getWritableDatabase().execSQL(
					"ALTER TABLE " + tableName + " ADD COLUMN " + field.name
							+ " " + field.getSQLiteType());
		}
	}

	public boolean isFieldExists(String tableName, Field field) {
		Cursor cursor = getReadableDatabase().rawQuery(
				"PRAGMA table_info(" + tableName + ")", null);
		try {
		// Rows are scanned from last to first; a table with no rows in table_info (for example a
		// missing table) yields false.
		if (cursor.moveToLast()) {
			do {
				// column 1 of table_info is the column name
				String column = cursor.getString(1);
				// Matching ignores case, so a column named NAME counts as existing for a field
				// named name.
				if (column.equalsIgnoreCase(field.name)) {
					return true;
				}
			} while (cursor.moveToPrevious());
		}
		return false;
		} finally {
			cursor.close();
		}
	}

	public String createQuery(String table_name, Field fields[],
			Set<Field> unique[], boolean has_id) {
		// Example: fields a,b, unique [{a},{b}], has_id true gives "CREATE TABLE t (_id INTEGER
		// PRIMARY KEY, a T, b T, CONSTRAINT c1 UNIQUE (a), CONSTRAINT c2 UNIQUE (b));"
		String sql = "CREATE TABLE " + table_name + " ("
				+ (has_id ? ("_id INTEGER PRIMARY KEY, ") : "");
		boolean first = true;
		for (Field field : fields) {
			if (first) {
				first = false;
			} else {
				sql += ", ";
			}
			sql += field.name + " " + field.getSQLiteType();
		}

		boolean valid = false;
		String uniqueSql = "";
		if (unique != null && unique.length > 0) {
			int i = 1;
			for (Set<Field> u : unique) {
				// first carries over from the column loop, so the first constraint is separated
				// from the columns by a comma.
				if (first) {
					first = false;
				} else {
					uniqueSql += ", ";
				}
				// without an _id column the first constraint becomes the primary key
				uniqueSql += "CONSTRAINT c"
						+ i
						+ (!has_id && i <= 1 ? (" PRIMARY KEY (")
								: (" UNIQUE ("));
				boolean first2 = true;
				for (Field f : u) {
					if (first2) {
						first2 = false;
						valid = true;
					} else {
						uniqueSql += ", ";
					}
					uniqueSql += f.name;
				}
				uniqueSql += ")";
				i++;
			}
		}
		// The constraints are appended only if at least one set contributed a column; when every
		// set is empty, uniqueSql is discarded.
		if (valid) {
			sql += uniqueSql;
		}
		sql += ");";
		return sql;
	}
}
