/*
 * Fetches from the server the records linked to a given object, mirrors them in a local table, and
 * then answers queries from that table. With a parent details entity, the table is the parent's
 * table plus "_linkedto" and the REST path comes from the parent. Without a parent, a shared
 * "base_linkedto" table is used and the path comes from the fourth selection argument. queryNet
 * builds the request, downloads the list, replaces the cached rows in one transaction, rewrites
 * the sort order and reads the rows back.
 */
package de.fentaro.gwx4.provider.entity.linkedto;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import de.fentaro.gwx4.provider.ProviderEntity;
import de.fentaro.gwx4.provider.QueryParameter;
import de.fentaro.gwx4.provider.entity.Field;
import de.fentaro.gwx4.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.Utility;

import java.util.ArrayList;
import java.util.Set;

import org.json.JSONArray;

public class BaseLinkedToEntity extends ProviderEntity {
	
	/**
	 * Columns filled from the selection arguments on every row that queryNet stores.
	 */
	public final static Field LINKEDTO = new Field("_linkedto", "TEXT");
	public final static Field LINKEDTOTYPE = new Field("_linkedtotype", "TEXT");
	public final static Field LINKEDTOATTRIBUTE = new Field("_linkedtoattribute", "TEXT");
	
	private static FileLogger.Logger logger = FileLogger.getLogger(BaseLinkedToEntity.class.getSimpleName());

	private BaseDetailsEntity parent = null;
	/**
	 * The short field list without names starting with an underscore; it stays null when there is
	 * no parent, and then queryNet sends no fields parameter.
	 */
	private Field[] query_fields;
	
	private final static Field[] LINKED_FIELDS = new Field[] {
		LINKEDTO,
		LINKEDTOTYPE,
		LINKEDTOATTRIBUTE
	};

	public BaseLinkedToEntity() {
		super("base_linkedto", 
				false, 
				new Field[] {
					DELETE_MARK,
					ACCOUNT_ID,
					GGUID,
					LINKEDTO,
					LINKEDTOTYPE,
					LINKEDTOATTRIBUTE
				},
				new Set[] {		
						newSet(ACCOUNT_ID, GGUID)
				},
				new Field[] {
						GGUID
				}
				);
	}
	
	public BaseLinkedToEntity(BaseDetailsEntity parent) {
		super(parent.getTableName() + "_linkedto", false, getFields(parent), parent.getUniques(), parent.getFieldsShort());
		this.parent = parent;
		
		ArrayList<Field> tmp = new ArrayList<Field>();
		for (Field f : fields_short) {
			if(!f.name.startsWith("_")) {
				tmp.add(f);
			}
		}
		query_fields = new Field[tmp.size()];
		query_fields = tmp.toArray(query_fields);
	}

	/**
	 * Puts the linked columns first and the parent columns after them, so a parent with 8 fields
	 * yields 11 columns.
	 */
	private static Field[] getFields(BaseDetailsEntity parent) {
		Field[] fields = new Field[parent.getFields().length + LINKED_FIELDS.length];
		System.arraycopy(LINKED_FIELDS, 0, fields, 0, LINKED_FIELDS.length);
		System.arraycopy(parent.getFields(), 0, fields, LINKED_FIELDS.length, parent.getFields().length);
		return fields;
	}

	@Override
	public void addUrisToUriMatcher(UriMatcher uriMatcher) {
		// Registers the type with an empty path, a one-segment path and a two-segment path, for
		// both the plain and the "_cache" form; each form shares one match id.
		uriMatcher.addURI("de.fentaro.gwx4.provider.serverprovider", getDataObjectType()+"/", getMatchId());
		uriMatcher.addURI("de.fentaro.gwx4.provider.serverprovider", getDataObjectType()+"/*", getMatchId());
		uriMatcher.addURI("de.fentaro.gwx4.provider.serverprovider", getDataObjectType()+"/*/*", getMatchId());
		uriMatcher.addURI("de.fentaro.gwx4.provider.serverprovider", getDataObjectType()+"_cache/", getCachedMatchId());
		uriMatcher.addURI("de.fentaro.gwx4.provider.serverprovider", getDataObjectType()+"_cache/*", getCachedMatchId());
		uriMatcher.addURI("de.fentaro.gwx4.provider.serverprovider", getDataObjectType()+"_cache/*/*", getCachedMatchId());
	}

	@Override
	protected String[] prepareSelectionArgs(String[] selectionArgs) {
		// Keeps only the first argument when several are given: {"X","T","A"} becomes {"X"}.
		if(selectionArgs.length > 1) {
			return new String[] { selectionArgs[0] };
		}
		return selectionArgs;
	}
	
	@Override
	public Cursor queryNet(Context context, Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		
		logger.d("queryNet");
		logger.d("queryNetLog1 uri " + uri.toString());
		// Without a parent, selectionArgs must hold at least four entries, because index 3
		// supplies the REST path.
		String restPath = (parent != null ? parent.getRestPathName() : selectionArgs[3]) + "/";
		logger.d("queryNetLog2 restPath " + restPath);
		
		StringBuilder selectColoumns = new StringBuilder();
		if(projection != null) {
			boolean first = true;
			for (String s : projection) {
				if(!first) {
					selectColoumns.append(',');
				} else {
					first = false;
				}
				selectColoumns.append(s);
			}
		}

		// create query parameters
		ArrayList<QueryParameter<String>> qp = new ArrayList<QueryParameter<String>>();
		if(query_fields != null) {
			// A projection of {"name","city"} is sent as "name,city"; a null projection sends the
			// short fields that don't start with an underscore.
			qp.add(new QueryParameter<String>("fields", projection != null ? selectColoumns.toString() : getFieldString(query_fields)));
		}
		// Index 0 is the linked object and index 1 is its type, so at least two selection
		// arguments are required; index 2 is optional.
		qp.add(new QueryParameter<String>("linked-to", selectionArgs[0]));
		qp.add(new QueryParameter<String>("linked-to-type", selectionArgs[1]));
		if(selectionArgs.length > 2) {
			qp.add(new QueryParameter<String>("linked-to-attributes", selectionArgs[2]));
		}
		QueryParameter<String>[] qpa = new QueryParameter[qp.size()];
		qpa = qp.toArray(qpa);
		
		JSONArray jsonArray;
		try {
			jsonArray = getObjectList(restPath, qpa);
		} catch (Exception e) {
			logger.e("return error cursor", e);
			return getErrorCursor(e);
		}
		
		if(jsonArray != null) {
			SQLiteDatabase db = getDBHelper(context).getWritableDatabase();
			try {
				// Marking the old rows, writing the new list and deleting the rows still marked
				// all run in one transaction, so a failure partway through rolls back to the
				// previous rows.
				db.beginTransaction();
				markToDeleteRecords(context, selection, selectionArgs, 0, "_gs");
				// These values go with each row written by updateTable and record the link that
				// the row was fetched for.
				ContentValues cv = new ContentValues();
				cv.put(LINKEDTO.name, selectionArgs[0]);
				cv.put(LINKEDTOTYPE.name, selectionArgs[1]);
				if(selectionArgs.length > 2) {
					cv.put(LINKEDTOATTRIBUTE.name, selectionArgs[2]);
				}
				
				updateTable(context, jsonArray, "_gs", null, cv, 0);
				deleteMarkedRecords(context);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		
		// Adds COLLATE LOCALIZED after each sort column: "name desc, city" becomes "name COLLATE
		// LOCALIZED desc,city COLLATE LOCALIZED".
		if(sortOrder != null){
			boolean first = true;
			String sort = "";
			for (String w : sortOrder.split(",")) {
				if(Utility.isNotEmpty(w)) {
					if(first) {
						first = false;
					} else {
						sort += ",";
					}
					
					String[] ww = w.trim().split(" ");
					sort += ww[0] + " COLLATE LOCALIZED";
					
					if(ww.length > 1) {
						for(int i = 1; i < ww.length; i++) {
							sort += " " + ww[i];
						}
					}
				}
			}
			sortOrder = sort;
		}
		
		// Reads the refreshed rows back from the local table, using the rewritten sort order.
		return queryCache(context, uri, projection, selection, selectionArgs, sortOrder, "_gs", 0);
	}

	@Override
	public Cursor queryListNet(Context context, Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		logger.w("queryListNet() - Not implemented yet!");
		return null;
	}

	@Override
	public Cursor queryCache(Context context, Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		// Cache-only reads pass the second selection argument, when there is one, in the place
		// where queryNet passes "_gs".
		return this.queryCache(context, uri, projection, selection, selectionArgs, sortOrder, selectionArgs.length > 1 ? selectionArgs[1] : null, 0);
	}
}
