/*
 * Caches appointments fetched from the server and mirrors each stored row into the cockpit cache.
 * queryNet loads one appointment and queryListNet a list; both write through updateTableWithDate
 * and then answer from the cache. Besides storing the row, updateTableWithDate copies the new
 * values onto rows of the same appointment held under other team filters. deleteCache removes the
 * matching cockpit, permission and participant rows, but only when at least one appointment row
 * was actually deleted.
 */
package de.fentaro.gwx4.provider.entity.details;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import de.fentaro.gwx4.provider.entity.Cockpit;
import de.fentaro.gwx4.provider.entity.Field;
import de.fentaro.gwx4.provider.entity.Participant;
import de.fentaro.gwx4.provider.entity.Permission;
import de.fentaro.gwx4.provider.entity.search.BaseSearchEntity;
import de.fentaro.gwx4.util.FileLogger;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class Appointment extends BaseDetailsEntity {
	private static FileLogger.Logger logger = FileLogger.getLogger(Appointment.class.getSimpleName());
	
	public static final Field TEAM_FILTER = new Field("TEAM_FILTER", "TEXT", true);
	public static final Field KEYWORD = new Field("KEYWORD", "TEXT");
	public static final Field CATEGORY = new Field("CATEGORY", "TEXT");
	public static final Field CASAWAY = new Field("CASAWAY", "TEXT");
	public static final Field WHOLEDAY = new Field("WHOLEDAY", "TEXT");
	public static final Field GISDESCRIPTION = new Field("GISDESCRIPTION", "TEXT");
	public static final Field NOTES = new Field("NOTES", "TEXT");
	public static final Field NOTES2 = new Field("NOTES2", "TEXT");
	public static final Field GWNOTESFORMAT = new Field("GWNOTESFORMAT", "INTEGER");
	public static final Field RWTH_ROOM = new Field("RWTH_ROOM", "TEXT");

	/**
	 * ACCOUNT_ID, GGUID and TEAM_FILTER form one field set, matching how updateTableWithDate
	 * treats rows of one appointment under different team filters as separate rows.
	 */
	public Appointment() {
		super("appointment", false, new Field[] { WRITABLE, DELETE_MARK, ACCOUNT_ID, GGUID, TEAM_FILTER, KEYWORD, START_DT,
				END_DT, FOREIGNEDITPERMISSION, ETAG, GISDESCRIPTION, WHOLEDAY, CASAWAY, CATEGORY, NOTES, NOTES2, GWNOTESFORMAT, RWTH_ROOM }, new Set[] { newSet(ACCOUNT_ID, GGUID, TEAM_FILTER) }, new Field[] { GGUID, TEAM_FILTER, KEYWORD,
				START_DT, END_DT, GISDESCRIPTION, FOREIGNEDITPERMISSION, ETAG, WHOLEDAY, CASAWAY });
	}

	@Override
	protected boolean hasItemListTable() {
		return false;
	}

	@Override
	public BaseSearchEntity getSearchForDetails() {
		return null;
	}
	
	/**
	 * Writes the appointment through the base class with its last flag false. When a row comes
	 * back, it mirrors that row into the cockpit cache and copies it onto the appointment's rows
	 * under other team filters. The returned values are the same object that the second step
	 * strips.
	 */
	@Override
	protected ContentValues updateTableWithDate(final Context context, final JSONObject jsonObject, final ContentValues init, final boolean rewrite) {
		final ContentValues cv = super.updateTableWithDate(context, jsonObject, init, rewrite, false);
		
		if (cv != null) {
			final ContentValues cockpit_values = new ContentValues();
			
			// These are fixed values for every cockpit row written from an appointment; the other
			// columns come from the stored values.
			cockpit_values.put(Cockpit.TYPE.name, 0);
			cockpit_values.put(Cockpit.CONTACT_START.name, 0);
			
			// Each cockpit column takes the stored value first and falls back to init, such as the
			// team filter that queryNet or queryListNet puts there.
			for (final Field f: getEntities().cockpit.getFields()) {
				if (cv.containsKey(f.name)) {
					cockpit_values.put(f.name, cv.getAsString(f.name));
				} else if (init != null && init.containsKey(f.name)) {
					cockpit_values.put(f.name, init.getAsString(f.name));
				}
			}
			
			// When neither source holds a team filter, the current session GGUID as text fills it
			// in.
			if (!cockpit_values.containsKey(Cockpit.TEAM_FILTER.name)) {
				cockpit_values.put(Cockpit.TEAM_FILTER.name, getSessionGGUIDAsText());
			}
			
			// Set only when the caller asks for a rewrite; queryNet always passes true.
			if (rewrite) {
				cockpit_values.put(REWRITE.name, 1);
			}
			
			context.getContentResolver().insert(getEntities().cockpit.getContentUriCache(), cockpit_values);
			
			// Example: appointment G of account A is cached under team filters T1 and T2. A
			// refresh under T1 writes the T1 row above, and this block copies the same values onto
			// the T2 row.
			if (cv.containsKey(GGUID.name) && cv.containsKey(ACCOUNT_ID.name)) {
				final String gguid = cv.getAsString(GGUID.name);
				final String account_id = cv.getAsString(ACCOUNT_ID.name);
				final String team_filter = cv.getAsString(TEAM_FILTER.name);
				
				final SQLiteDatabase db = getDBHelper(context).getWritableDatabase();
				
				// TEAM_FILTER is read first and then dropped, so the update leaves each other
				// row's own filter in place. cv is changed in place, so the caller receives it
				// without this key.
				cv.remove(TEAM_FILTER.name);
				
				final ArrayList<String> to_remove = new ArrayList<String>();
				
				
				// Underscore-prefixed keys other than ETAG are kept out of the copy. They are
				// gathered first because removing from cv inside this loop would change the set
				// being iterated.
				for (final Map.Entry<String, Object> e: cv.valueSet()) {
					if (e.getKey().startsWith("_") && !e.getKey().equals(ETAG.name)) {
						to_remove.add(e.getKey());
					}
				}
				
				for (final String key: to_remove) {
					cv.remove(key);
				}
				
				// The update targets only rows with the same GGUID and account whose team filter
				// differs from the one just written.
				db.update(getTableName(), cv, GGUID.name+"=? AND " + ACCOUNT_ID.name + "=? AND " + TEAM_FILTER.name + "!=?", new String[] { gguid, account_id, team_filter });
			}
		}
		
		return cv;
	}

	/**
	 * Hands the selection arguments back unchanged.
	 */
	@Override
	protected String[] prepareSelectionArgs(String[] selectionArgs) {
		return selectionArgs;
	}
	
	@Override
	public int deleteCache(final Context context, final Uri uri, final String selection, final String[] selectionArgs) {
		logger.w("deleteCache()");
		
		int ret = super.deleteCache(context, uri, selection, selectionArgs);
		
		// Related rows are removed only when at least one appointment row was deleted. In that
		// case selectionArgs[0] is used as the appointment GGUID.
		if (ret > 0) {
			// The cockpit cache is cleared with the same selection and arguments, so the column
			// names used there must exist in the cockpit table too.
			context.getContentResolver().delete(getEntities().cockpit.getContentUriCache(), selection, selectionArgs);
			// Permissions are matched by server id and object GGUID; participants are matched by
			// account id and parent GGUID.
			getEntities().permission.deleteCache(context, getEntities().permission.getContentUriCache(), Permission.SERVER_ID.name + "=" + getServerId() + " AND " + Permission.OBJECT_GGUID.name + "=?", new String[] { selectionArgs[0] });
			getEntities().participant.deleteCache(context, getEntities().participant.getContentUriCache(), Participant.ACCOUNT_ID.name + "=" + getAccountId() + " AND " + Participant.PARENTGGUID.name + "=?", new String[] { selectionArgs[0] });
		}
		
		return ret;
	}
	
	@Override
	public Cursor queryNet(final Context context, final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
		logger.d("queryNet()");

		final JSONObject jsonObject;

		try {
			
			// A response without a fields object makes getJSONObject throw, which ends in the
			// error cursor below.
			jsonObject = getDataObject(getQueryNetRestPath(context, uri), null);
			
			final JSONObject jsonFields = jsonObject.getJSONObject("fields");
			final String foreignEditPermissionKey = "foreignEditPermissionRestriction";
			// The top-level restriction is copied into fields under FOREIGNEDITPERMISSION, so it
			// is stored alongside the other columns.
			if (!jsonObject.isNull(foreignEditPermissionKey)) {
				final String foreignEditPermissionRestriction = jsonObject.getString(foreignEditPermissionKey);
				jsonFields.put(FOREIGNEDITPERMISSION.name, foreignEditPermissionRestriction);
			}
		} catch (final Exception e) {
			logger.e("return error cursor", e);

			return getErrorCursor(e);
		}

		if (jsonObject != null) {
			
			// The second selection argument is the team filter the row is stored under.
			final String team_filter = selectionArgs[1];
			
			final ContentValues init = new ContentValues();
			
			init.put(TEAM_FILTER.name, team_filter);
			
			// Rewrite is true here, so the cockpit row gets the REWRITE flag.
			updateTableWithDate(context, jsonObject, init, true);
		}

		return queryCache(context, uri, projection, selection, selectionArgs, sortOrder);
	}

	@Override
	public Cursor queryListNet(final Context context, final Uri uri, final String[] projection,
			final String selection, final String[] selectionArgs, final String sortOrder) {
		logger.d("queryListNet()");

		final JSONArray jsonArray;

		try {
			jsonArray = getEntityObjectList(selectionArgs);
		} catch (final Exception e) {
			logger.e("return error cursor", e);

			return getErrorCursor(e);
		}

		if (jsonArray != null) {
			final ContentValues init = new ContentValues();
			
			// Here the team filter is the third selection argument, so selectionArgs needs at
			// least three entries.
			init.put(TEAM_FILTER.name, selectionArgs[2]);
			
			// Transaction is needed to mark update and delete the new records.
			// In the case of an error downloading or processing the data we don't want to delete all data in the database.
			final SQLiteDatabase db = getDBHelper(context).getWritableDatabase();

			try {
				db.beginTransaction();

				markToDeleteRecords(context, selection, selectionArgs);

				updateTableWithDate(context, jsonArray, init);

				deleteMarkedRecords(context);

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}

		// Answers from the cache in every case except a download failure, including when the
		// download returned null.
		return queryCache(context, uri, projection, selection, selectionArgs, sortOrder);
	}
	
}
