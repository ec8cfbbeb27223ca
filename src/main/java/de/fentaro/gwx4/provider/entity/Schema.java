/*
 * Caches data object schemas per account. queryNet derives the REST path from the URI, fetches the
 * schema JSON from the server and stores it, replacing any earlier row for the same account and
 * data object. It then reads the cached rows back, restricted to the current account.
 */
package de.fentaro.gwx4.provider.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import de.fentaro.gwx4.provider.ProviderEntity;
import de.fentaro.gwx4.util.FileLogger;

import java.util.Set;

import org.json.JSONObject;

public class Schema extends ProviderEntity {

	private static FileLogger.Logger logger = FileLogger.getLogger(Schema.class.getSimpleName());
	
	public static final Field SCHEMA = new Field("SCHEMA", "TEXT");
	
	public Schema() {
		super("schema", false, new Field[] { DELETE_MARK, ACCOUNT_ID, DATA_OBJECT, SCHEMA }, new Set[] { newSet(new Field[] { ACCOUNT_ID, DATA_OBJECT }) });
	}

	@Override
	public Cursor queryNet(Context context, Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		logger.d("queryNet()");
		Cursor returnCursor = null;
		
		String path = uri.getEncodedPath();
		// Drops the leading "/", the type and the next "/": for type "schema", "/schema/address"
		// becomes "address" (6 + 2 = 8 characters removed).
		String restPath = path.substring(getDataObjectType().length()+2, path.length());
		logger.d(restPath);
		
		// Expects the caller to pass a selection, which is then narrowed to the current account.
		selection = selection + " AND " + ACCOUNT_ID.name + "=" + getAccountId();
		
		JSONObject schema;
		try {
			schema = getDataObjectSchema(restPath);
		} catch (Exception e) {
			logger.e("return error cursor", e);
			return getErrorCursor(e);
		}
		
		if(schema != null) { 
			SQLiteDatabase writableDatabase = getDBHelper(context).getWritableDatabase();
			
			ContentValues cv = new ContentValues();
			cv.put(SCHEMA.name, schema.toString());
			// The first selection argument is taken as the data object name, so callers must put
			// it there.
			cv.put(DATA_OBJECT.name, selectionArgs[0]);
			cv.put(ACCOUNT_ID.name, getAccountId());
			// replace overwrites an existing row with the same account and data object instead of
			// failing on the unique key.
			writableDatabase.replace(getTableName(), null, cv);
		
			returnCursor = writableDatabase.query(getTableName(), projection, selection, selectionArgs, null, null, sortOrder);
		}
		
		// Stays null when the server sends no schema, and in that case nothing is cached.
		return returnCursor;
	}

	@Override
	public Cursor queryListNet(Context context, Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		logger.w("queryListNet() - Not implemented yet!");
		return null;
	}

}
