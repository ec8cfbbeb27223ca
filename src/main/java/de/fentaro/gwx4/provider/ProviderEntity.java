/*
 * Mirrors server data objects into local SQLite tables and serves them through a content provider,
 * with one subclass per data object type. After initMatchIds hands out four match ids, the entity
 * registers its item, list and cache URI patterns with a UriMatcher. Net requests go through
 * ServerCalls using the session of the pid captured at construction, and the JSON they return is
 * written into the table by the updateTable family. Cached rows are scoped by server and account
 * id whenever the key contains those fields. Before a refresh, old rows are flagged through
 * DELETE_MARK; the updateTable methods clear the flag on rows they write, and deleteMarkedRecords
 * removes the rest. Pages live either in a PAGE column or in a separate item-list table that links
 * item ids to a parent view.
 */
package de.fentaro.gwx4.provider;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.provider.BaseColumns;

import de.fentaro.gwx4.cache.ThumbnailLoader;
import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.field.FieldCategory;
import de.fentaro.gwx4.provider.entity.Cockpit;
import de.fentaro.gwx4.provider.entity.ErrorLog;
import de.fentaro.gwx4.provider.entity.Field;
import de.fentaro.gwx4.provider.entity.Participant;
import de.fentaro.gwx4.provider.entity.details.Appointment;
import de.fentaro.gwx4.provider.entity.details.Contact;
import de.fentaro.gwx4.provider.entity.details.Job;
import de.fentaro.gwx4.provider.entity.details.Opportunity;
import de.fentaro.gwx4.provider.entity.details.Phonecall;
import de.fentaro.gwx4.provider.entity.details.Task;
import de.fentaro.gwx4.provider.exceptions.NoChangeOwnerPermissionException;
import de.fentaro.gwx4.provider.exceptions.NoWritingPermissionException;
import de.fentaro.gwx4.provider.exceptions.ParallelEditingException;
import de.fentaro.gwx4.provider.exceptions.ServerException;
import de.fentaro.gwx4.util.CursorUtility;
import de.fentaro.gwx4.util.DateConverter;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.Utility;
import de.fentaro.gwx4.util.XRMDateFormatter;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ProviderEntity {
	/**
	 * Authority under which every URI pattern registered by the addUris methods is placed.
	 */
	public static final String AUTHORITY = "de.fentaro.gwx4.provider.serverprovider";

	/**
	 * SQL column type names handed to Field; updateTable converts DATEINT fields from server date
	 * strings to long millisecond timestamps before storing them.
	 */
	public static final String TEXT = "TEXT";
	public static final String BOOLEAN ="TEXT";
	public static final String INTEGER ="INTEGER";
	public static final String BIGINT ="BIGINT";
	public static final String DATEINT ="DATEINT";
	
	/**
	 * Values stored in the WRITABLE column. updateTable writes TRUE or FALSE from the JSON
	 * "writable" flag and leaves the column unset when the flag is missing or null, which is why
	 * UNKNOWN is zero.
	 */
	public static final int WRITABLE_UNKNOWN = 0;
	public static final int WRITABLE_TRUE = 1;
	public static final int WRITABLE_FALSE = 2;
	
	/**
	 * Result codes returned by updateNet; SAVE_ERROR_NO_SERVER_RESPONSE below is also one of its
	 * results and is used for socket errors and timeouts.
	 */
	public static final int UPDATE_ERROR_UNKNOWN = 0;
	public static final int UPDATE_SUCCESSFUL = 1;
	public static final int UPDATE_ERROR_PERMISSION_DENIED_CANT_CHANGE_OWNER = 100;
	public static final int UPDATE_ERROR_PARALLEL_EDITING = 101;

	/**
	 * Sole column of the one-row cursor built by getErrorCursor.
	 */
	public static final String ERROR_CODE_COLUMN = "ERROR_CODE_COLUMN";
	
	public static final int SAVE_ERROR_NO_SERVER_RESPONSE = 200;

	public static final String RETURN_ERROR_CURSOR = "return error cursor";
	
	private static FileLogger.Logger logger = FileLogger.getLogger(ProviderEntity.class.getSimpleName());
	
	/**
	 * Result codes returned by deleteNet, with getDeleteError choosing between the two error
	 * values.
	 */
	public static final int DELETE_ERROR_UNKNOWN = 0;
	public static final int DELETE_ERROR_PERMISSION_DENIED_NO_WRITING_PERMISSION_AFTER_SAVING_OBJECT = 100;
	public static final int DELETE_SUCCESSFUL = 1;
	
	private static final int HOLIDAY_STATUS_APPROVED = 2;

    public static final String PERSON_IN_CHARGE = "_person_in_charge";
    public static final String PARTICIPANTS = "_participants";
    public static final String PHC_USER = "_phonecall_user";
    public static final String SEARCH_ESCAPE_PER = "#SE_PER#";

	public static final Field KEYWORD = new Field("KEYWORD", TEXT);
	public static final Field DURATION = new Field("DURATION", INTEGER);

	//is set to true if an entity should overwrite the cached entries if unique key is found in rest-db
	public static final Field REWRITE = new Field("_REWRITE", INTEGER);

	public static final String GW_FOREIGNEDITPERMISSION = "foreignEditPermissionRestriction";
	public static final String PIA_FOREIGNEDITPERMISSION = "foreignEditPermission";
	public static final Field FOREIGNEDITPERMISSION = new Field("FOREIGNEDITPERMISSION", INTEGER);

	//gguid is needed for all synchronized entities:
	public static final Field GGUID = new Field("GGUID", TEXT);
	//identifies the version of an entity, needed for edit operations.
	public static final Field ETAG = new Field("_ETAG", TEXT);

	//server_id and account_id are always needed for indentifying an entity properly (except for accounts)
	public static final Field SERVER_ID = new Field("_SERVER_ID", INTEGER);
	public static final Field ACCOUNT_ID = new Field("_ACCOUNT_ID", INTEGER);
	
	//the flag is used for cached entities to determine if an entity has to be deleted after moving the entries from the
	//incoming net data to the cache.
	public static final Field DELETE_MARK = new Field("_DELETE_MARK", INTEGER);

	public static final Field NOTES2 = new Field("NOTES2", TEXT);
	
	//tracking fields
	public static final Field INSERTTIMESTAMP = new Field("INSERTTIMESTAMP", DATEINT);
	public static final Field UPDATETIMESTAMP = new Field("UPDATETIMESTAMP", DATEINT);

	public static final Field DATA_OBJECT = new Field("DATA_OBJECT", TEXT);

	public static final Field SESSION_HOST = new Field("_SESSION_HOST", TEXT);
	public static final Field SESSION_GGUID = new Field("_SESSION_GGUID", TEXT);
	public static final Field SESSION_ITEMTYPE = new Field("_SESSION_ITEMTYPE", TEXT);
	public static final Field SESSION_TIMESTAMP = new Field("_SESSION_TIMESTAMP", BIGINT);
	
	// ITEM LISTS
	public static final Field ITEM_ID = new Field("ITEM_ID", TEXT);
	public static final Field PARENTVIEWID = new Field("PARENTVIEWID", TEXT);
	public static final Field PAGE = new Field("_PAGE", INTEGER);
	public static final Field SERVER_SORT_ORDER = new Field("_SERVER_SORT", INTEGER);

	public static final Field WRITABLE = new Field("_WRITABLE", INTEGER);
	
	/**
	 * Item-list table layout shared by all entities: each row links an item id to a parent view
	 * and a page. Uniqueness over item id plus parent view lets addToItemList's replace move an
	 * existing link to a new page instead of duplicating it.
	 */
	private static final Field[] ITEM_LIST_FIELDS = {ITEM_ID, PARENTVIEWID, PAGE};
	private static final Set<Field>[] ITEM_LIST_UNIQUES = new Set[]{newSet(new Field[]{ITEM_ID, PARENTVIEWID})};

	/**
	 * When null, the updateTable methods store no parent id even if one is passed.
	 */
	protected Field parentIdField;	//field in the database, with the id semantics for entity-specific query
	
	/**
	 * The JSONArray form of updateTable skips it when null, but the single-object form reads its
	 * name whenever searchExp is non-null, so entities passing a search expression there must set
	 * it.
	 */
	protected Field searchExpField;	//field in the database, with the search expression semantics for entity-specific query, mostly unused.
	
	public final static String CACHE_POSTFIX = "_cache";
	
	public final static String CAMPUS_PARENT_ID = "_campus";
	public final static String GLOBAL_SEARCH_PARENT_ID = "_gs";
	
	/**
	 * Serves as table name, URI path segment and REST path unless getRestPathName is overridden.
	 */
	protected final String dataObjectType;
	protected final boolean permanentTable;
	/**
	 * Match ids stay zero until initMatchIds runs; the four addUris methods read them, so
	 * registering earlier would give colliding ids.
	 */
	private int matchId;
	private int listMatchId;
	/**
	 * Binder calling pid at construction time, or the own process id when not inside a binder
	 * call; every session lookup goes through mServerCalls.getSession(pid), so an instance keeps
	 * using the session of that process.
	 */
	protected int pid;
	
	//CACHE
	private int cachedMatchId;
	private int cachedListMatchId;
	
	protected Field[] fields;//the basic set of fields
	protected Field[] fields_short;//a shorter list of necessary fields for a list/cursor
	/**
	 * uniques[0] is the key returned by getKey; the array must hold at least one set, or getKey
	 * throws.
	 */
	protected final Set<Field> uniques[]; //fields according to uniqueness on a server
	private String appLicenseName = null;
	protected Field eTagField;//the field containing the etag value
	
	protected ServerCalls mServerCalls;
	
	/**
	 * ProviderEntity Class constructor
	 * 
	 * @param dataObjectType, type of the data object, also used as the database table name
	 * @param permanent_table, whether the table of this entity is permanent
	 * @param fields, array of fields for this entity
	 * @param unique, sets of fields for the sql unique keys, the first one is the key
	 * @param fields_short, array of short fields [only for list view], the fields are used if null.
	 */
	
	public ProviderEntity(String dataObjectType, boolean permanent_table, Field[] fields, Set<Field>[] unique, Field[] fields_short){
		// Leaves the license null; a null fields_short falls back to fields in the main
		// constructor.
		this(dataObjectType, permanent_table, fields, unique, fields_short, null);
	}

	public ProviderEntity(String dataObjectType, boolean permanent_table, Field[] fields, Set<Field>[] unique, String app_license){
		// Passes fields twice, so fields_short is the same array object; addFieldToEntity relies
		// on that identity to grow both lists together.
		this(dataObjectType, permanent_table, fields, unique, fields, app_license);
	}

	public ProviderEntity(String dataObjectType, boolean permanent_table, Field[] fields, Set<Field>[] unique, Field[] fields_short, String app_license){
		this.dataObjectType = dataObjectType;
		this.permanentTable = permanent_table;
		mServerCalls = ServerCalls.getInstance();
		pid = Binder.getCallingPid();
		eTagField = ETAG;
		this.fields = fields;
		this.uniques = unique;
		// Shares the full field array when no short list is given, so getFieldsShort is never null
		// as long as fields is set.
		this.fields_short = fields_short != null ? fields_short : fields;
		this.appLicenseName = app_license;
	}
	
	public ProviderEntity(String database_table_name, boolean permanent_table, Field[] fields, Set<Field>[] unique){
		// The cast is needed because a bare null would match both the Field[] and the String
		// overload.
		this(database_table_name, permanent_table, fields, unique, (Field[])null);
	}
	
	/**
	 * Takes four free ids from the provider, one per URI pattern kind; it must run before
	 * addUrisToUriMatcher.
	 */
	public void initMatchIds(ServerProvider sp){
		this.matchId = sp.getFreeMatchId();
		this.listMatchId = sp.getFreeMatchId();
		this.cachedMatchId = sp.getFreeMatchId();
		this.cachedListMatchId = sp.getFreeMatchId();
	}
	
	public DatabaseHelper getDBHelper(Context context){
		return DatabaseHelper.getInstance(context);
	}
	
	public Entities getEntities(){
		return Entities.getInstance();
	}
	
	public int getMatchId(){
		return this.matchId;
	}
	
	public int getListMatchId(){
		return this.listMatchId;
	}
	
	public int getCachedMatchId(){
		return this.cachedMatchId;
	}
	
	public int getCachedListMatchId(){
		return this.cachedListMatchId;
	}

	public Field getParentIdField(){
	    return this.parentIdField;
	  }

	public void addUrisToUriMatcher(UriMatcher uriMatcher){
		uriMatcher.addURI(AUTHORITY, this.getDataObjectType() + "/*", this.getMatchId());
		uriMatcher.addURI(AUTHORITY, this.getDataObjectType(), this.getListMatchId());
		uriMatcher.addURI(AUTHORITY, this.getDataObjectType() + ProviderEntity.CACHE_POSTFIX + "/*", this.getCachedMatchId());
		uriMatcher.addURI(AUTHORITY, this.getDataObjectType() + ProviderEntity.CACHE_POSTFIX, this.getCachedListMatchId());
		this.addDossierUrisToUriMatcher(uriMatcher);
	}

	public void addDossierUrisToUriMatcher(UriMatcher uriMatcher){
		Entities e = this.getEntities();
		String t;
		
		t = e.dossier.getDataObjectType();
		uriMatcher.addURI(AUTHORITY, this.getDossierType() + "/*/" + t + "/*", e.dossier.getMatchId());
		uriMatcher.addURI(AUTHORITY, this.getDossierType() + "/*/" + t, e.dossier.getListMatchId());
		uriMatcher.addURI(AUTHORITY, this.getDossierType() + "/*/" + t + ProviderEntity.CACHE_POSTFIX + "/*", e.dossier.getCachedMatchId());
		uriMatcher.addURI(AUTHORITY, this.getDossierType() + "/*/" + t + ProviderEntity.CACHE_POSTFIX, e.dossier.getCachedListMatchId());
	
		t = e.dossierTemp.getDataObjectType();
		uriMatcher.addURI(AUTHORITY, this.getDossierType() + "/*/" + t + "/*", e.dossierTemp.getMatchId());
		uriMatcher.addURI(AUTHORITY, this.getDossierType() + "/*/" + t, e.dossierTemp.getListMatchId());
		uriMatcher.addURI(AUTHORITY, this.getDossierType() + "/*/" + t + ProviderEntity.CACHE_POSTFIX + "/*", e.dossierTemp.getCachedMatchId());
		uriMatcher.addURI(AUTHORITY, this.getDossierType() + "/*/" + t + ProviderEntity.CACHE_POSTFIX, e.dossierTemp.getCachedListMatchId());
	}
	
	public void addUrisWithParentToUriMatcher(UriMatcher uriMatcher, String parentDataObjectType){
		this.addUrisWithParentToUriMatcher(uriMatcher, parentDataObjectType, this.getDataObjectType());
	}

	public void addUrisWithParentToUriMatcher(UriMatcher uriMatcher, String parentDataObjectType, String thisType){
		uriMatcher.addURI(AUTHORITY, parentDataObjectType + "/*/" + thisType + "/*", this.getMatchId());
		uriMatcher.addURI(AUTHORITY, parentDataObjectType + "/*/" + thisType, this.getListMatchId());
		uriMatcher.addURI(AUTHORITY, parentDataObjectType + "/*/" + thisType + ProviderEntity.CACHE_POSTFIX + "/*", this.getCachedMatchId());
		uriMatcher.addURI(AUTHORITY, parentDataObjectType + "/*/" + thisType + ProviderEntity.CACHE_POSTFIX, this.getCachedListMatchId());
	}
	
	/**
	 * Returns a one-row cursor whose only column holds ErrorLog's code for the exception, for
	 * callers that report errors through a cursor.
	 */
	protected MatrixCursor getErrorCursor(Exception e){
		MatrixCursor mc = new MatrixCursor(new String[]{ERROR_CODE_COLUMN});
		mc.addRow(new String[]{ErrorLog.getExceptionCode(e)});
		return mc;
	}
	
	/**
	 * Joins field names with commas, e.g. {A, B} gives "A,B"; an empty array gives "".
	 */
	protected String getFieldString(Field[] fields){
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for(Field f : fields){
			if(!first){
				sb.append(',');
			} else {
				first = false;
			}
			sb.append(f.name);
		}
		return sb.toString();
	}

	/**
	 * Keeps only keys that are declared fields and copies each as a string, so numbers become text
	 * and control keys such as _participants are dropped.
	 */
	public ContentValues copyValues(ContentValues values){
		ContentValues copy = new ContentValues();
		for(Field field : this.fields){
			if(values.containsKey(field.name)){
				copy.put(field.name, values.getAsString(field.name));
			}
		}
		return copy;
	}	

	/**
	 * Name of the companion table used when hasItemListTable is true, e.g. "T_item_list".
	 */
	public String getItemListTableName(){
		return dataObjectType + "_item_list";
	}
	
	public Field[] getItemListTableFields(){
		return ITEM_LIST_FIELDS;
	}
	
	public Set<Field>[] getItemListTableUniques(){
		return ITEM_LIST_UNIQUES;
	}
	
	/**
	 * Subclasses return true to keep item-to-view links and pages in the item-list table; with
	 * false, pages live in this table's PAGE column.
	 */
	protected boolean hasItemListTable(){
		return false;
	}
	
	/**
	 * Renumbers pages after rows change so that each parent view again counts pages from 1 in
	 * groups of the session's rows-per-page. The first branch works on this table's PAGE column,
	 * the second on the item-list table.
	 */
	public void refreshPages(Context context){
		if(!hasItemListTable()){
			// Without an item-list table, only entities that declare PAGE among their fields are
			// renumbered; the check uses identity with the shared PAGE constant.
			boolean has_page = false;
			for(Field field : this.getFields())
				if(field == PAGE){
					has_page = true;
					break;
				}
			if(has_page){
				logger.d("Refresh pages in " + this.dataObjectType + ".... ");
				int rows_per_page = this.getSessionRowsPerPage();
				int row = 0;
				int page = 0;
				SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
				try{
					db.beginTransaction();
					// Rows come back sorted by the parent id column and then by _ID, so a parent's
					// rows stay together in insertion order; a null parentIdField would throw
					// here.
					Cursor c = db.query(this.dataObjectType,
							null, 
							null, 
							null, 
							null, 
							null, 
							this.parentIdField.name + ", " + BaseColumns._ID);
					if(c.moveToFirst()){
						String prev_parent = "";
						do{
							String parent = CursorUtility.getString(c, PARENTVIEWID.name);
							String itemId = CursorUtility.getString(c, BaseColumns._ID);
							// Rows without a parent view keep their page. continue in a do-while
							// still evaluates moveToNext, so the loop goes on.
							if(parent == null || parent.equals(""))
								continue;
							// Counters restart for each new parent view, so page numbers are per
							// view.
							if(!parent.equals(prev_parent)){
								prev_parent = parent;
								page = 0;
								row = 0;
							}
							// With 20 rows per page, rows 0 to 19 get page 1 and rows 20 to 39 get
							// page 2; the rows-per-page value must be positive or the modulo
							// throws.
							if((row % rows_per_page) == 0)
								page++;
							ContentValues values = new ContentValues();
							values.put(PAGE.name, page);
							db.update(this.dataObjectType, values, BaseColumns._ID + "=?", new String[]{itemId});
							row++;
						}while(c.moveToNext());
					}
					c.close();
					// Commits only after every row is updated; the finally block ends the
					// transaction and rolls it back if anything threw.
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
			return;
		}
		logger.d("Refresh pages in " + this.dataObjectType + ".... ");
		int rows_per_page = this.getSessionRowsPerPage();
		int row = 0;
		int page = 0;
		SQLiteDatabase db = this.getDBHelper(context).getWritableDatabase();
		try{
			db.beginTransaction();
			String table = this.getItemListTableName();
			// Sorting by parent view and then by the old page keeps items in their earlier page
			// order while the numbers are compacted.
			Cursor c = db.query(table,
					null, 
					null, 
					null, 
					null, 
					null, 
					PARENTVIEWID.name + "," + PAGE.name);
			if(c.moveToFirst()){
				String prev_parent = "";
				do{
					String parent = CursorUtility.getString(c, PARENTVIEWID.name);
					String itemId = CursorUtility.getString(c, ITEM_ID.name);
					if(!Utility.isNotEmpty(parent))
						continue;
					if(!parent.equals(prev_parent)){
						prev_parent = parent;
						page = 0;
						row = 0;
					}
					if((row % rows_per_page) == 0)
						page++;
					ContentValues values = new ContentValues();
					values.put(PAGE.name, page);
					// Both item id and parent view are matched because the same item can be linked
					// to several views with different pages.
					db.update(table, values, ITEM_ID.name + "=? AND " + PARENTVIEWID.name + "=?", new String[]{itemId, parent});
					row++;
				}while(c.moveToNext());
			}
			c.close();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	public String getDatabaseTableName(){
	    return this.dataObjectType;
	  }

	public Uri insertCache(Context context, Uri uri, ContentValues values){
		// REWRITE is a control flag, not a column; it is removed before the insert, and its mere
		// presence, whatever its value, turns a key conflict into delete-and-reinsert.
		boolean rewrite = false;
		if(values.containsKey(REWRITE.name)){
			values.remove(REWRITE.name);
			rewrite = true;
		}
		logger.d("insertCache()");
		SQLiteDatabase db = this.getDBHelper(context).getWritableDatabase();
		try{
			// Stamps the row with the current session's server and account id so it matches the
			// unique key of rows cached for that session.
			if(this.getKey().contains(ACCOUNT_ID)){
				values.put(ACCOUNT_ID.name, this.getAccountId());
			}
			if(this.getKey().contains(SERVER_ID)){
				values.put(SERVER_ID.name, this.getServerId());
			}
			// insertOrThrow is used so that a unique-key conflict surfaces as
			// SQLiteConstraintException and can be turned into a rewrite or an update.
			db.insertOrThrow(this.dataObjectType, null, values);
		} catch(SQLiteConstraintException e){
			if(rewrite){
				// Rewrite mode drops the conflicting row and inserts the new values, so columns
				// absent from values fall back to their defaults.
				db.beginTransaction();
				db.delete(this.dataObjectType, parseCondition(this.getKey(), values), null);
				db.insert(this.dataObjectType, null, values);
				db.setTransactionSuccessful();
				db.endTransaction();
			} else {
				// The condition is built before the key fields are removed, since it reads them;
				// removing them keeps the update from touching key columns and changes only the
				// supplied ones.
				String condition = parseCondition(this.getKey(), values);
				this.removeFromValues(this.getKey(), values);
				db.update(this.dataObjectType, values, condition, null);
			}
		}
		// Returns the cache collection URI, not a URI for the inserted row.
		return this.getContentUriCache();
	}

	public Cursor queryListCache(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder){
		return queryCache(context, uri, projection, selection, selectionArgs, sortOrder, null, 0);
	}
	
	public Cursor queryCache(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder){
		return queryCache(context, uri, projection, selection, selectionArgs, sortOrder, null, 0);
	}

	/**
	 * Runs a cache query scoped to the current session, optionally joined to the item-list table
	 * for a parent view and limited to pages up to page.
	 */
	public final Cursor queryCache(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, String parentViewId, int page){
		SQLiteDatabase db = this.getDBHelper(context).getReadableDatabase();
		String[] args = this.prepareSelectionArgs(selectionArgs);
		Set<Field> key = this.getKey();
		
		// Example: selection "GGUID=?", server 3 and account 7 give "GGUID=? AND _SERVER_ID = 3
		// AND _ACCOUNT_ID = 7".
		if(key.contains(SERVER_ID)){
			selection = (selection != null && !selection.equals("")
					? selection + " AND "
						: "")
					+ ProviderEntity.SERVER_ID.name + " = " + getServerId();
		}
		if(key.contains(ACCOUNT_ID)){
			selection = (selection != null && !selection.equals("")
					? selection + " AND "
						: "")
					+ ProviderEntity.ACCOUNT_ID.name + " = " + getAccountId();
		}
		
		String database = this.dataObjectType;
		// The join matches this table's GGUID to the link table's ITEM_ID for the given view. The
		// join condition is appended with a leading AND, so a condition is expected to precede it,
		// which the session filters supply when the key contains them.
		if(parentViewId != null && !parentViewId.equals("") && this.hasItemListTable()){
			database = database + ", " + this.getItemListTableName();
			selection = selection + " AND GGUID=" + ITEM_ID.name + " AND " + PARENTVIEWID.name + "=" + DatabaseUtils.sqlEscapeString(parentViewId);
		}

		// The comparison is cumulative: page 3 returns rows on pages 1, 2 and 3, as a growing list
		// would.
		if(page > 0)
			selection = selection + " AND " + PAGE.name + "<=" + page;
		
		Cursor c = db.query(
				database, 
				projection, 
				selection, 
				args, 
				null,
				null,
				sortOrder);
		return c;
	}

	/**
	 * Writes the cache directly, without the session scoping or key handling that insertCache
	 * applies.
	 */
	public int updateCache(Context context, Uri uri, ContentValues values, String selection, String[] selectionArgs){
		SQLiteDatabase db = this.getDBHelper(context).getWritableDatabase();
		return db.update(this.dataObjectType, values, selection, selectionArgs);
	}

	public int deleteCache(Context context, Uri uri, String selection, String[] selectionArgs){
		SQLiteDatabase db = this.getDBHelper(context).getWritableDatabase();
		return db.delete(this.dataObjectType, selection, selectionArgs);
	}
	

	public String getTableName(){
		return this.dataObjectType;
	}

	public String getDataObjectType(){
		return this.dataObjectType;
	}

	public String getDossierPrefix(){
		return "#dossier_";
	}

	/**
	 * Prefixes the type with "#dossier_", giving the path segment under which
	 * addDossierUrisToUriMatcher nests the dossier entities.
	 */
	public String getDossierType(){
		return this.getDossierPrefix() + this.dataObjectType;
	}
	
	public Uri getContentUri(){
		return Uri.withAppendedPath(ServerProvider.CONTENT_URI, this.getDataObjectType());
	}

	public Uri getContentUriForDossier(){
		return Uri.withAppendedPath(ServerProvider.CONTENT_URI, this.getDossierType());
	}
	
	public Uri getContentUriCache(){
		return Uri.withAppendedPath(ServerProvider.CONTENT_URI, this.getDataObjectType() + CACHE_POSTFIX);
	}
	
	/**
	 * Hook that lets subclasses rewrite selection arguments before queryCache and
	 * markToDeleteRecords use them; the default returns them unchanged.
	 */
	protected String[] prepareSelectionArgs(String[] selectionArgs){
		return selectionArgs;
	}
	
	/**
	 * Builds a key set for the uniques array; duplicate fields collapse into one entry.
	 */
	public static HashSet<Field> newSet(Field... fields){
		HashSet<Field> hs = new HashSet<Field>();
		for(Field f : fields)
			hs.add(f);
		return hs;
	}	
	/**
	 * Adds a localized collation to each sort column while keeping its direction, e.g. "NAME DESC,
	 * TOWN1" becomes "NAME COLLATE LOCALIZED DESC,TOWN1 COLLATE LOCALIZED"; null stays null.
	 */
	protected String parseCollateLocalized(String sortOrder){
		if(sortOrder != null) {
			boolean first = true;
			String sort = "";
			for(String w : sortOrder.split(",")){
				if(first)
					first = false;
				else 
					sort = sort + ",";
				String[] ww = w.trim().split(" ");
				sort = sort + ww[0] + " COLLATE LOCALIZED";
				if(ww.length > 1){
					for(int i = 1; i < ww.length; i++)
						sort = sort + " " + ww[i];
				}
					
			}
			sortOrder = sort;
		}
		return sortOrder;
	}
	
	/**
	 * ANDs escaped equality tests in HashMap order, e.g. {GGUID: "a"} gives "GGUID = 'a'"; an
	 * empty map returns null.
	 */
	protected String parseCondition(HashMap<Field, String> key_values){
		String condition = null;
		for(Map.Entry<Field, String> e : key_values.entrySet()){
			String eq = e.getKey().name + " = " + DatabaseUtils.sqlEscapeString(e.getValue());
			if(condition == null){
				condition = eq;
			} else {
				condition = condition + " AND " + eq;
			}
		}
		return condition;
	}
	
	/**
	 * Uses only key fields present in values, each escaped, and returns an empty string when none
	 * are present.
	 */
	protected String parseCondition(Set<Field> fields, ContentValues values){
		String qt = "";
		boolean first = true;
		for(Field f : fields){
			if(values.containsKey(f.name)){
				if(first){
					first = false;
				} else {
					qt += " AND ";
				}
				qt += f.name + " = " + DatabaseUtils.sqlEscapeString(values.getAsString(f.name));
			}
		}
		return qt;
	}

	protected void removeFromValues(Set<Field> fields, ContentValues values){
		for(Field f : fields){
			values.remove(f.name);
		}
	}
		
	protected void login(String user, String password, boolean self_signed_cert) throws JSONException, IllegalStateException, ClientProtocolException, ServerException, IOException{
		mServerCalls.login(pid, user, password, self_signed_cert);
	}
	
	protected void setAccountId(int account_id){
		mServerCalls.getSession(pid).setAccountId(account_id);
	}
	
	public Field[] getFields(){
		return this.fields;
	}

	public Field[] getFieldsShort(){
		return this.fields_short;
	}

	public String[] getFieldNamesShortWithId(){
		String[] fn = new String[this.fields_short.length+1];
		fn[0] = BaseColumns._ID;
		for(int i = 0; i < this.fields_short.length; ++i){
			fn[i+1] = this.fields_short[i].name;
		}
		return fn;
	}
	
	public Set<Field> getKey(){
		return this.uniques[0];
	}

	public Set<Field>[] getUniques(){
		return this.uniques;
	}
	
	/**
	 * These session accessors all resolve the session through the pid captured at construction, so
	 * they read the settings of the process that created this entity.
	 */
	protected int getServerId(){
		return mServerCalls.getSession(pid).getServerId();
	}
	
	protected int getAccountId(){
		return mServerCalls.getSession(pid).getAccountId();
	}
	
	protected String getSessionHost(){
		return mServerCalls.getSession(pid).getHost();
	}
	
	protected void setSessionHost(String host){
		mServerCalls.getSession(pid).setHost(host);
	}
	
	protected String getSessionBasePath(){
		return mServerCalls.getSession(pid).getBasePath();
	}
	
	protected void setSessionBasePath(String basePath){
		mServerCalls.getSession(pid).setBasePath(basePath);
	}
	
	protected String getSessionHostWithoutProtocol(){
		return mServerCalls.getSession(pid).getHost().replace("https://", "").replace("http://", "");
	}
	
	protected int getSessionRowsPerPage(){
		return mServerCalls.getSession(pid).getRowsPerPage();
	}
	
	protected boolean getSessionTasksInCockpit(){
		return mServerCalls.getSession(pid).getTasksInCockpit();
	}
	
	protected boolean getSessionOnlyUnfinishedTasksInCockpit(){
		return mServerCalls.getSession(pid).getOnlyUnfinishedTasksInCockpit();
	}
	
	protected boolean getSessionFinishedButOpenTasksInCockpit(){
		return mServerCalls.getSession(pid).getFinishedButOpenTasksInCockpit();
	}

	protected boolean getSessionJobsInCockpit(){
		return mServerCalls.getSession(pid).getJobsInCockpit();
	}

	protected boolean getSessionOpportunitiesInCockpit(){
		return mServerCalls.getSession(pid).getOpportunitiesInCockpit();
	}

	protected boolean getSessionPhonecallsInCockpit(){
		return mServerCalls.getSession(pid).getPhonecallsInCockpit();
	}

	protected int getSessionConnectionTimeout(){
		return mServerCalls.getSession(pid).getConnectionTimeout();
	}

	protected Gguid getSessionGGUID(){
		return mServerCalls.getSession(pid).getGGUID();
	}
	
	protected String getSessionGGUIDAsText() {
		return mServerCalls.getSession(pid).getGGUID().idAsText;
	}
	
	protected String getSessionDisplayName(){
		return mServerCalls.getSession(pid).getDisplayName();
	}
	
	protected String getSessionDescription(){
		return mServerCalls.getSession(pid).getDescription();
	}
	
	protected boolean setServer(String server,int port,String session,String language,int connectionId){
		return mServerCalls.setServer(pid, server, port, session, language, connectionId);
	}
	
	/**
	 * Stores a thumbnail, recycles the full-size bitmap and returns only the thumbnail, so the
	 * downloaded bitmap must not be used afterwards.
	 */
	protected Bitmap getContactImageThumbnail(Context context, String id, Handler hdl) throws IOException, URISyntaxException, ServerException{
		Bitmap bmp = mServerCalls.getImageBitmap(id, hdl);
		if(bmp != null) {
		  ThumbnailLoader thl = new ThumbnailLoader(context);
		  Bitmap b = thl.createAndStoreThumbnail(id, bmp);
		  bmp.recycle();
		  return b;
		} else {
		  return null;
		}
	}
	
	/**
	 * Unlike getContactImageThumbnail, the full bitmap is returned without recycling and the
	 * caller owns it; the stored thumbnail is a side effect.
	 */
	protected Bitmap getContactImageBitmap(Context context, String id, Handler hdl) throws IOException, URISyntaxException, ServerException{
		Bitmap bmp = mServerCalls.getImageBitmap(id, hdl);
        if(bmp != null) {
          ThumbnailLoader thl = new ThumbnailLoader(context);
          thl.createAndStoreThumbnail(id, bmp);
        }
        return bmp;
	}

	protected ServerCalls.ContactImageResponse updateContactImage(File f, Gguid gguid, String eTag) throws ClientProtocolException, ServerException, IOException{
		return mServerCalls.updateContactImage(f, gguid, pid, eTag);
	}

	/**
	 * Asks the server for the address id and writes it into the cached participant rows before
	 * returning it.
	 */
	protected String getAddressIdFromParticipantId(Context context, String participantId) throws Exception{
		String addressGguid = mServerCalls.getAddressIdFromParticipantId(participantId);

		this.getEntities().participant.updateAddressGguid(context, participantId, addressGguid);

		return addressGguid;
	}
	
	/**
	 * Records the participant id as its own address id, so a later lookup can use the cached
	 * value.
	 */
	protected void markParticipantIdAsAddresId(Context context, String participantId) throws Exception{
		this.getEntities().participant.updateAddressGguid(context, participantId, participantId);
	}

	/**
	 * The server wrappers below each pass pid, so every request runs with the calling process's
	 * session and credentials.
	 */
	protected boolean updateDataObject(String dataObjectType, String dataObjectGGUID, JSONObject jsonObject, String eTag) throws ServerException, IllegalStateException, ClientProtocolException, IOException, JSONException{
		return mServerCalls.updateDataObject(pid, dataObjectType, dataObjectGGUID, jsonObject, eTag);
	}
	
	protected boolean deleteDataObject(String dataObjectType, String dataObjectGGUID, String eTag) throws ServerException, IllegalStateException, ClientProtocolException, IOException, JSONException{
		return mServerCalls.deleteDataObject(pid, dataObjectType, dataObjectGGUID, eTag);
	}

	protected boolean deleteParticipantObject(String dataParentObjectType, String dataParentObjectGGUID, String dataObjectType, String dataObjectGGUID) throws ServerException, IllegalStateException, ClientProtocolException, IOException, JSONException{
		return mServerCalls.deleteParticipantObject(pid, dataParentObjectType, dataParentObjectGGUID, dataObjectType, dataObjectGGUID);
	}

	protected boolean insertParticipantObject(String dataParentObjectType, String dataParentObjectGGUID, String dataObjectType, String dataObjectGGUID) throws ServerException, IllegalStateException, ClientProtocolException, IOException, JSONException{
		return mServerCalls.insertParticipantObject(pid, dataParentObjectType, dataParentObjectGGUID, dataObjectType, dataObjectGGUID);
	}

	protected Gguid createDataObject(String dataObjectType, JSONObject jsonObject) throws ServerException, IllegalStateException, ClientProtocolException, IOException, JSONException{
		return mServerCalls.createDataObject(pid, dataObjectType, jsonObject);
	}

	protected JSONObject getDataObjectSchema(String path) throws ClientProtocolException, IOException, IllegalStateException, JSONException, ServerException{
		return mServerCalls.getDataObjectSchema(pid, path);
	}

	protected JSONObject getDataObjectDescription(String path) throws ClientProtocolException, IOException, IllegalStateException, JSONException, ServerException{
		return mServerCalls.getDataObjectDescription(pid, path);
	}

	protected JSONArray getFullObjectList(String type, QueryParameter[] qp) throws ClientProtocolException, IOException, IllegalStateException, JSONException, ServerException{
		return mServerCalls.getFullObjectList(pid, type, qp);
	}
	
	protected JSONArray getObjectList(String dataObjectType, QueryParameter... qp) throws ClientProtocolException, IOException, IllegalStateException, JSONException, ServerException{
		return mServerCalls.getObjectList(pid, dataObjectType, qp);
	}
	
	protected JSONObject getDataObject(String path, QueryParameter[] qp) throws ClientProtocolException, IOException, IllegalStateException, JSONException, ServerException{
		return mServerCalls.getDataObject(pid, path, qp);
	}
	
	protected JSONObject getDataObject(String dataObjectType, String dataObjectGGUID, QueryParameter[] qp) throws ClientProtocolException, IOException, IllegalStateException, JSONException, ServerException{
		return mServerCalls.getDataObject(pid, dataObjectType, dataObjectGGUID, qp);
	}
	
	protected JSONObject getObject(String dataObjectType, QueryParameter[] qp) throws IOException, IllegalStateException, JSONException, ServerException{
		return mServerCalls.getObject(pid, dataObjectType, qp);
	}
	
	protected JSONArray getArray(String object, QueryParameter[] qp) throws ClientProtocolException, IOException, IllegalStateException, JSONException, ServerException{
		return mServerCalls.getArray(pid, object, qp);
	}

	protected String getString(String apiCall, QueryParameter[] qp) throws ClientProtocolException, IOException, IllegalStateException, JSONException, ServerException{
		return mServerCalls.getString(pid, apiCall, qp);
	}
	
	public String getRestPathName(){
		return this.getDataObjectType();
	}
	
	public String getQueryNetRestPath(Context context, Uri uri){
		return this.getRestPath(context, uri);
	}

	public String getQueryListNetRestPath(Context context, Uri uri){
		return this.getRestPath(context, uri);
	}

	/**
	 * Drops a leading slash and replaces each occurrence of the data object type with the REST
	 * name; with type "T" and REST name "R", "/T/123" becomes "R/123". String.replace affects
	 * every match, including any inside other segments.
	 */
	public String getRestPath(Context context, Uri uri){
		String uriString = uri.getEncodedPath();
		if(uriString.startsWith("/")){
			uriString = uriString.substring(1);
		}
		return uriString.replace(this.getDataObjectType(), this.getRestPathName());
	}

	public String getAppLicenseName(){
		return this.appLicenseName;
	}

	/**
	 * Builds a display triple of keyword, subtitle and an extra marker from an object's JSON
	 * fields. entityType selects tasks (3), jobs (4), opportunities (5) and phone calls (6), but
	 * the contact or company branch is chosen from the GWISCONTACT field alone and comes first in
	 * the chain, so it wins whenever that field is present.
	 */
	protected String[] getKeywordAndSubtitleFromFields(JSONObject fields, int entityType) throws JSONException{
		// check the object type
		String keyword = "";
		String subtitle = "";

		boolean first = true;
		
		boolean isContact = false;
		boolean isTask = entityType == 3 ? true : false;
		boolean isJob = entityType == 4 ? true : false;
		boolean isOpportunity = entityType == 5 ? true : false;
		boolean isPhonecall = entityType == 6 ? true : false;
		boolean isCompany = false;

		// GWISCONTACT true marks a person and false a company; when the field is missing or null,
		// neither branch applies.
		if(!fields.isNull(Contact.GWISCONTACT.name)){
		  isContact = fields.getBoolean(Contact.GWISCONTACT.name);
		  isCompany = !fields.getBoolean(Contact.GWISCONTACT.name);
		}
		
		if(isCompany){
			if(!fields.isNull(Contact.COMPNAME.name)){
				keyword = fields.getString(Contact.COMPNAME.name);
			}
			if(!fields.isNull(Contact.TOWN1.name)){
				subtitle = fields.getString(Contact.TOWN1.name);
			}
		} else if(isContact){
			// Example: NAME "N" and CHRISTIANNAME "C" give the keyword "N, C"; with only
			// CHRISTIANNAME the keyword is "C", since the comma is added only after a name.
			if(!fields.isNull(Contact.NAME.name)){
				if(first) {
					first = false;
				} else {
					keyword += " ";
				}
				keyword += fields.getString(Contact.NAME.name);
			}
			if(!fields.isNull(Contact.CHRISTIANNAME.name)){
				if(!first) {
					keyword += ", ";
				}
				keyword += fields.getString(Contact.CHRISTIANNAME.name);
			}
			// The subtitle is the company and, if present, the function, e.g. "Co, Sales"; the
			// town is used only when no company is set.
			if(!fields.isNull(Contact.COMPNAME.name)){
				subtitle = fields.getString(Contact.COMPNAME.name);
				if(!fields.isNull(Contact.FUNCTION.name)){
					String function = fields.getString(Contact.FUNCTION.name);
					if(Utility.isNotEmpty(function)){
						subtitle += ", " + function;
					}
				}
			}
			if(subtitle.equals("")){
				if(!fields.isNull(Contact.TOWN1.name)){
					subtitle = fields.getString(Contact.TOWN1.name);
				}
			}
		} else if(isTask){
			if(!fields.isNull(Task.KEYWORD.name)){
				if(!first) {
					keyword += " ";
				}
				keyword += fields.getString(Task.KEYWORD.name);
			}
			// Example: WORKINGPERCENT 50 and status "open" give "50%, open"; the status is ignored
			// unless a percentage exists.
			if(!fields.isNull(Task.WORKINGPERCENT.name)){
				subtitle = fields.getString(Task.WORKINGPERCENT.name) + "%";
				if(!fields.isNull(Task.WORKINGSTATUS.name)){
					String status = fields.getString(Task.WORKINGSTATUS.name);
					if(Utility.isNotEmpty(status)){
						subtitle += ", " + status;
					}
				}
			}
		} else if(isJob){
			if(!fields.isNull(Job.KEYWORD.name)){
				if(!first) {
					keyword += " ";
				}
				keyword += fields.getString(Job.KEYWORD.name);
			}
			if(!fields.isNull(Job.START_DT.name)){
				
					// The server's start date string becomes a millisecond timestamp and is then
					// formatted for display.
					long timestamp = DateConverter.getTimeMillisFromString(fields.getString(Job.START_DT.name));
					subtitle = XRMDateFormatter.getDateTimeWithDash(timestamp);
				
			}
		} else if(isOpportunity){
			if(!fields.isNull(Opportunity.KEYWORD.name)){
				if(!first) {
					keyword += " ";
				}
				keyword += fields.getString(Opportunity.KEYWORD.name);
			}
			if(!fields.isNull(Opportunity.START_DT.name)){
				
				long timestamp = DateConverter.getTimeMillisFromString(fields.getString(Opportunity.START_DT.name));
				subtitle = XRMDateFormatter.getDateTimeWithDash(timestamp);
			
		   }
		} else if(isPhonecall){
			if(!fields.isNull(Phonecall.KEYWORD.name)){
				if(!first) {
					keyword += " ";
				}
				keyword += fields.getString(Phonecall.KEYWORD.name);
			}
			// The subtitle is the dialed number followed by the start date on a second line, or
			// the date alone when there is no number.
			if(!fields.isNull(Phonecall.DIALLEDNUMBER.name)){
				subtitle = fields.getString(Phonecall.DIALLEDNUMBER.name);
			} else {
				subtitle = "";
			}
			if(!fields.isNull(Phonecall.START_DT.name)){
				long timestamp = DateConverter.getTimeMillisFromString(fields.getString(Opportunity.START_DT.name));
				if(Utility.isEmpty(subtitle)){
					subtitle += XRMDateFormatter.getDateTimeWithDash(timestamp);
				} else {
					subtitle += '\n' + XRMDateFormatter.getDateTimeWithDash(timestamp);
				}
			
		   }
		}
		
		// ret[2] stays null unless the object is a task, where it holds the priority or "", or a
		// company, where it holds the IS_COMPANY marker.
		String[] ret = new String[3];
		
		ret[0] = keyword;
		ret[1] = subtitle;
		if(isTask){
			if(!fields.isNull(Task.PRIORITY.name)){
				ret[2] = fields.getString(Task.PRIORITY.name);
			} else {
				ret[2] = "";
			}
		}
		if(isCompany){
			ret[2] = Cockpit.IS_COMPANY.name;
		}
		
		return ret;
	}
	
	/**
	 * Sweep step of the refresh: removes every row still flagged in this table. There is no server
	 * or account filter, so flagged rows of other sessions go too.
	 */
	protected void deleteMarkedRecords(Context context){
		SQLiteDatabase db = this.getDBHelper(context).getWritableDatabase();
		db.delete(this.dataObjectType, DELETE_MARK.name + " = 1", null);
	}

	protected void logMarkedRecords(Context context, String[] columnNames){
		SQLiteDatabase db = this.getDBHelper(context).getReadableDatabase();
		Cursor c = db.query(this.dataObjectType, columnNames, DELETE_MARK.name + " = 1", null, null, null, null);
		if(c != null){
			logger.d(DatabaseUtils.dumpCursorToString(c));
			c.close();
		}
	}
	
	/**
	 * Marks without a page or view, which flags all session-scoped rows matching the selection.
	 */
	protected void markToDeleteRecords(Context context, String selection, String[] selectionArgs){
		this.markToDeleteRecords(context, selection, selectionArgs, 0, null);
	}
	
	protected void markToDeleteRecords(Context context, String selection, String[] selectionArgs, int page){
		this.markToDeleteRecords(context, selection, selectionArgs, page, null);
	}

	/**
	 * Returns the item ids linked to the view, restricted to one page when page > 0, or null when
	 * there are none.
	 */
	private String[] getIdsFromView(SQLiteDatabase db, int page, String parentViewID){
		Cursor c = db.query(
				this.getItemListTableName(), 
				new String[]{ITEM_ID.name}, 
				PARENTVIEWID.name 
					+ "=" + DatabaseUtils.sqlEscapeString(parentViewID) + " "
					+ (page > 0 ? " AND " + PAGE.name + "=" + page : ""),
				null, null, null, null);
		if(c != null && c.moveToFirst()){
			String[] ss = new String[c.getCount()];
			int i = 0;
			do{
				ss[i] = c.getString(0);
				i++;
			} while(c.moveToNext());
			c.close();
			return ss;
		}
		if(c != null)
			c.close();
		return null;
	}
	
	/**
	 * Mark step of the refresh: flags rows that match the selection in the current session so that
	 * the following updateTable calls can unflag the ones the server still returns.
	 */
	protected void markToDeleteRecords(Context context, String selection, String[] selectionArgs, int page, String parentViewID){
		SQLiteDatabase db = this.getDBHelper(context).getWritableDatabase();
		String[] ss = prepareSelectionArgs(selectionArgs);
		Set<Field> key = this.getKey();
		
		if(key.contains(SERVER_ID)){
			selection = (selection != null && !selection.equals("")
					? selection + " AND "
						: "")
					+ ProviderEntity.SERVER_ID.name + " = " + getServerId();
		}
		if(key.contains(ACCOUNT_ID)){
			selection = (selection != null && !selection.equals("")
					? selection + " AND "
						: "")
					+ ProviderEntity.ACCOUNT_ID.name + " = " + getAccountId();
		}
		boolean allowed = true;
		
		// For an item-list entity with a view, only rows linked to that view (and page) are
		// flagged; when the view has no links, nothing is flagged at all.
		if(this.hasItemListTable() && parentViewID != null && !parentViewID.equals("")){
			String[] ids = this.getIdsFromView(db, page, parentViewID);
			allowed = false;
			if(ids != null && ids.length > 0){
				allowed = true;
				boolean first = true;
				String condition = null;
				for(String id : ids){
					if(first){
						condition = DatabaseUtils.sqlEscapeString(id);
						first = false;
					} else {
						condition += "," + DatabaseUtils.sqlEscapeString(id);
					}
				}
				
				// Example: ids a and b append " AND GGUID IN ('a','b') ", with each id escaped.
				selection = selection + " AND GGUID IN (" + condition + ") ";
			}
		} else {
			// Here the page match is exact, unlike queryCache's cumulative comparison, so only
			// that page's rows are flagged.
			if(page > 0)
				selection = selection + " AND " + PAGE.name + "=" + page;
		}
		if(allowed){
			logger.d("Delete mark table: " + this.dataObjectType);
			logger.d("Delete mark condition: " + selection);
			logger.d("Delete mark args: ");
			if(ss != null)
				for(int i = 0; i < ss.length; i++)
					logger.d("arg " + i + ": " + ss[i]);
			
			ContentValues values = new ContentValues();
			values.put(DELETE_MARK.name, 1);
			db.update(this.dataObjectType, values, selection, ss);
			
			// The view's links are dropped after flagging; updateTable re-creates links for the
			// items the server returns, so the view then lists only current items.
			if(this.hasItemListTable() && parentViewID != null && !parentViewID.equals("")){
				if(page > 0){
					db.delete(this.getItemListTableName(),
							PARENTVIEWID.name + "=? AND " + PAGE.name + "=?",
							new String[]{parentViewID, page + ""});
				} else {
					db.delete(this.getItemListTableName(),
							PARENTVIEWID.name + "=?",
							new String[]{parentViewID});
				}
			}
		} else {
			logger.d("Delete mark table: skipped");
		}
	}
	
	/**
	 * Hook called after the JSON fields are copied and before the row is written, so subclasses
	 * can adjust date columns; the default does nothing.
	 */
	protected void markNullDate(JSONObject jsonFields, ContentValues values){
		
	}

	public ContentValues updateTable(Context context, JSONObject json, String parentID, String searchExp, boolean rewrite){
		return this.updateTable(context, json, parentID, searchExp, rewrite, false, false);
	}

	/**
	 * Writes one JSON object into the table and returns the values it built: null when json is
	 * null, and only the values gathered so far if JSON parsing fails.
	 */
	public ContentValues updateTable(Context context, JSONObject json, String parentID, String searchExp, boolean rewrite, boolean updateSessionData, boolean leaveLast5Entries){
		ContentValues values = null;
		if(json != null){
			SQLiteDatabase db = this.getDBHelper(context).getWritableDatabase();
			try{
				values = new ContentValues();
				
				if(this.parentIdField != null && parentID != null){
					values.put(this.parentIdField.name, parentID);
				}
				
				if(searchExp != null){
					values.put(this.searchExpField.name, searchExp);
				}
				
				// Tags the row with the current session host, user GGUID, item type and time;
				// leaveLast5Entries later trims by these columns.
				if(updateSessionData){
					values.put(SESSION_HOST.name, this.getSessionHostWithoutProtocol());
					values.put(SESSION_GGUID.name, getSessionGGUIDAsText());
					values.put(SESSION_TIMESTAMP.name, System.currentTimeMillis());
					values.put(SESSION_ITEMTYPE.name, this.dataObjectType);
				}
				
				if(this.getKey().contains(ACCOUNT_ID)){
					values.put(ACCOUNT_ID.name, this.getAccountId());
				}
				if(this.getKey().contains(SERVER_ID)){
					values.put(SERVER_ID.name, this.getServerId());
				}
				
				
				// Clears the delete flag so a row marked by markToDeleteRecords survives the
				// following deleteMarkedRecords.
				values.put(DELETE_MARK.name, 0);
				
				JSONObject jsonFields = json.getJSONObject("fields");
				logger.d("updateTable -- parentID: " + parentID + "searchExp: " + searchExp);
				logger.d("JSON: " + jsonFields.toString());
				
				boolean w = false;
				// WRITABLE is stored only for entities that declare it among their fields, matched
				// by identity.
				for(Field f : this.fields){
					if(f == WRITABLE){
						w = true;
						break;
					}
				}
				if(w && !json.isNull("writable")){
					boolean writable = json.getBoolean("writable");
					values.put(WRITABLE.name, writable ? WRITABLE_TRUE : WRITABLE_FALSE);
				}
				
				Set<Field> key = this.getKey();
				String value;
				
				HashMap<Field, String> key_values = new HashMap<Field, String>(); 
				for(Field field : this.fields){
					if(jsonFields.has(field.name)){
						value = jsonFields.getString(field.name);
						// DATEINT strings are converted to millisecond timestamps, and values
						// failing the isNotEmpty check are stored as the raw string. Key values
						// are collected unconverted, for the rewrite condition.
						if(field.type.equals(DATEINT) && Utility.isNotEmpty(value)){
							long timestamp = DateConverter.getTimeMillisFromString(value);
							values.put(field.name, timestamp);
						} else {
							values.put(field.name, value);
						}
						if(key.contains(field)){
							key_values.put(field, value);
						}
					}
				}
				this.markNullDate(jsonFields, values);
				// Inserts a copy because the update branch strips key fields from it, while values
				// must keep them for the rewrite insert and for the caller.
				ContentValues cv = new ContentValues(values);
				try{
					db.insertOrThrow(this.dataObjectType, null, cv);
				} catch(SQLiteConstraintException e){
					if(rewrite){
						db.beginTransaction();
						String condition = this.parseCondition(key_values);
						// Underscore columns outside the key hold local data such as _PAGE. Any
						// the new values do not set are read from the existing row, so the
						// delete-and-insert below does not wipe them.
						HashSet<Field> additionals = new HashSet<Field>();
						for(Field f : this.fields){
							if(f.name.startsWith("_") && !key_values.containsKey(f)){
								additionals.add(f);
							}
						}
						if(!additionals.isEmpty()){
							String[] columns = new String[additionals.size()];
							int i = 0;
							Iterator<Field> additionalIterator = additionals.iterator();
							while(additionalIterator.hasNext()){
								Field f = additionalIterator.next();
								columns[i] = f.name;
								i++;
							}
							Cursor c = db.query(this.dataObjectType, columns, condition, null, null, null, null);
							if(c != null && c.moveToFirst()){
								additionalIterator = additionals.iterator();
								while(additionalIterator.hasNext()){
									Field f = additionalIterator.next();
									if(!values.containsKey(f.name)){
										values.put(f.name, CursorUtility.getString(c, f.name));
									}
								}
							}
							if(c != null)
								c.close();
						}
						
						// Delete and reinsert happen in one transaction, so the row is never
						// missing between the two steps.
						db.delete(this.dataObjectType, condition, null);
						db.insert(this.dataObjectType, null, values);
						db.setTransactionSuccessful();
						db.endTransaction();
					} else {
						// Without rewrite, only the non-key columns of the existing row are
						// updated.
						String condition = this.parseCondition(this.getKey(), cv);
						this.removeFromValues(this.getKey(), cv);
						db.update(this.dataObjectType, cv, condition, null);
					}
				}
				// Keeps the newest five rows of the current session: with six rows, the group
				// holding the oldest session timestamp is deleted, leaving five. Only one
				// timestamp group goes per call, so seven rows would leave six.
				if (updateSessionData && leaveLast5Entries) {
					int  COACHING_LIMIT = 5;
					Cursor c = db.rawQuery("SELECT _id FROM " + this.dataObjectType + " WHERE " + SESSION_HOST.name + " = ? AND "
							+ SESSION_GGUID.name + " = ?",
							new String[]{getSessionHostWithoutProtocol(), getSessionGGUIDAsText()});
					logger.d(" Cursor has " + c.getCount() + " rows for the current session: " + getSessionGGUIDAsText() + "@" + getSessionHostWithoutProtocol() );
					if (c.getCount() > COACHING_LIMIT ) {
						int affectedRowsNumber = db.delete(this.dataObjectType, "_SESSION_TIMESTAMP = ( SELECT MIN(_SESSION_TIMESTAMP) FROM "
								+ this.dataObjectType+ " WHERE " + SESSION_HOST.name + " = ? AND "
								+ SESSION_GGUID.name + " = ?)",
								new String[]{getSessionHostWithoutProtocol(), getSessionGGUIDAsText()});
						logger.w(affectedRowsNumber + " rows deleted from " + this.dataObjectType);
					}
					c.close();
				}
			} catch(JSONException e){
				logger.e("", e);
				logger.e("Fallback, cache is used");
			}
		}
		return values;
	}

	/**
	 * Only entities that declare SERVER_SORT_ORDER get a stored server position.
	 */
	protected boolean hasServerSortOrder(){
		for(Field field : this.fields)
			if(field == SERVER_SORT_ORDER)
				return true;
		return false;
	}
	
	protected void updateTable(Context context, JSONArray array, String parentID, String searchExp){
		this.updateTable(context, array, parentID, searchExp, null, 0);
	}
	
	/**
	 * Writes each array element with InsertHelper.replace, without a surrounding transaction; a
	 * bad element is logged and skipped while the others are still written. For item-list entities
	 * with a parent id, each written item is also linked to the view and page.
	 */
	protected void updateTable(Context context, JSONArray array, String parentID, String searchExp, ContentValues additional, int page){
		if(array != null){
			SQLiteDatabase db = this.getDBHelper(context).getWritableDatabase();
			DatabaseUtils.InsertHelper dbUtil = new DatabaseUtils.InsertHelper(db, this.getTableName());
			
			// For entities without an item-list table, the page is stored as a column through
			// additional, which is created or extended in place.
			if(!this.hasItemListTable() && page > 0){
				if(additional == null)
					additional = new ContentValues();
				additional.put(PAGE.name, page);
			}
			
			boolean hasServerSortOrder = hasServerSortOrder();
			int rpp = this.getSessionRowsPerPage();
			
			for(int i = 0; i < array.length(); i++){
				try{
					ContentValues values = null;
						
					if(additional != null){
						values = new ContentValues(additional);
					} else {
						values = new ContentValues();
					}
					
					if(this.parentIdField != null && parentID != null){
						values.put(this.parentIdField.name, parentID);
					}
					
					if(searchExp != null && this.searchExpField != null){
						values.put(this.searchExpField.name, searchExp);
					}
					
					if(this.getKey().contains(ACCOUNT_ID)){
						values.put(ACCOUNT_ID.name, this.getAccountId());
					}
					if(this.getKey().contains(SERVER_ID)){
						values.put(SERVER_ID.name, this.getServerId());
					}
					values.put(DELETE_MARK.name, 0);
					if(hasServerSortOrder){
						// Keeps the server's order across pages, e.g. page 2 with 20 rows per page
						// puts element 5 at 25.
						values.put(SERVER_SORT_ORDER.name, ((page - 1) * rpp) + i);
					}
					JSONObject jsonObject = array.getJSONObject(i);
					JSONObject jsonFields = jsonObject.getJSONObject("fields");
					logger.d("updateTable -- parentID: " + parentID + "searchExp: " + searchExp);
					logger.d("JSON: " + jsonFields.toString());
					for(Field field : this.fields){
						// Values already set, from additional, the parent id, search expression or
						// session ids, take precedence over the same names in the JSON.
						if(jsonFields.has(field.name) && !values.containsKey(field.name)){
							String value = jsonFields.getString(field.name);
							if(field.type.equals(DATEINT) && Utility.isNotEmpty(value)){
								long timestamp = DateConverter.getTimeMillisFromString(value);
								values.put(field.name, timestamp);
							} else {
								if(field.name.equals(ProviderEntity.GGUID.name)){
									// A leading "0x" is dropped from the GGUID, e.g. "0xAB12"
									// becomes "AB12", so the stored id has the same form whether
									// or not the server sent the prefix.
									if(value.startsWith("0x")){
										value = value.substring(2);
									}
								}
								values.put(field.name, value);
							}
							
						}
					}
					
					this.markNullDate(jsonFields, values);
					
					String id = null;
					
					// Links to the item list are made only for item-list entities with a non-empty
					// parent id.
					boolean add_to_item_list = !this.hasItemListTable() || parentID == null || parentID.equals("") ? false : true;
						
					// replace returns the row id or -1 on failure; a failed row gets no link.
					long rowID = dbUtil.replace(values);
					if(add_to_item_list && rowID > -1){
						if(values.containsKey(ProviderEntity.GGUID.name)){
							id = values.getAsString(ProviderEntity.GGUID.name);
						} else {
							// When the JSON carried no GGUID, the id is read back from the row
							// just written.
							id = this.getGGuid(db, rowID);
						}
					}
					if(add_to_item_list && id != null){
						this.addToItemList(db, id, parentID, page);
					}
				} catch(JSONException e){
					logger.e("", e);
				}
			}
		}
	}

	private void addToItemList(SQLiteDatabase db, String item_id, String parentID, int page){
		ContentValues values = new ContentValues();
		values.put(ITEM_ID.name, item_id);
		values.put(PARENTVIEWID.name, parentID);
		values.put(PAGE.name, page);
		// replace over the unique item id and view moves an existing link to the new page.
		db.replace(this.getItemListTableName(), null, values);
	}
	
	private String getGGuid(SQLiteDatabase db, long rowId){
		Cursor c = db.query(this.dataObjectType, new String[]{GGUID.name}, BaseColumns._ID + "=" + rowId, null, null, null, null);
		if(c != null){
			logger.e("CURSOR COUNT: " + c.getCount());
		}
		String gguid = (c != null && c.moveToFirst() ? c.getString(0) : null);
		if(c != null)
			c.close();
		return gguid;
	}
	
	protected ContentValues updateTableWithDate(Context context, JSONObject json, ContentValues additional, boolean rewrite){
		return this.updateTableWithDate(context, json, additional, rewrite, false);
	}

	/**
	 * Converts one JSON object into values, with whole-day handling for START_DT and END_DT, and
	 * inserts it through the ContentResolver at the cache URI instead of writing the database
	 * directly. Returns the values, or null when json is null or parsing fails.
	 */
	protected ContentValues updateTableWithDate(Context context, JSONObject json, ContentValues additional, boolean rewrite, boolean isHoliday){
		if(json != null){
			try{
				ContentValues values = new ContentValues();
					
				if(additional != null){
					values.putAll(additional);
				}
				boolean w = false;
				for(Field f : this.fields){
					if(f == WRITABLE){
						w = true;
						break;
					}
				}
				if(w && !json.isNull("writable")){
					boolean writable = json.getBoolean("writable");
					values.put(WRITABLE.name, writable ? WRITABLE_TRUE : WRITABLE_FALSE);
				}
				
				if(this.getKey().contains(ACCOUNT_ID)){
					values.put(ACCOUNT_ID.name, this.getAccountId());
				}
				if(this.getKey().contains(SERVER_ID)){
					values.put(SERVER_ID.name, this.getServerId());
				}
				
				
				values.put(DELETE_MARK.name, 0);
				
				JSONObject jsonFields = json.getJSONObject("fields");
				boolean wholeDay = false;
				// Whole-day is on only for the literal "true" in any case; a JSON null reads as
				// the string "null" and counts as false.
				if(jsonFields.has(Appointment.WHOLEDAY.name)){
					String  whdj = jsonFields.getString(Appointment.WHOLEDAY.name);
					if(whdj != null){
						wholeDay = whdj.equalsIgnoreCase("true");
					} else {
						wholeDay = false;
					}
				}
				for(Field field : this.fields){
					if(jsonFields.has(field.name)){
						String value = jsonFields.getString(field.name);
						long timestamp;
						if((field.equals(Appointment.START_DT)
						        || field.equals(Appointment.END_DT))){
							// Whole-day or holiday dates go through
							// getWholeDayTimeMillisFromString, which also receives the field name,
							// so start and end can be converted differently.
							if(wholeDay || isHoliday){
								timestamp = DateConverter.getWholeDayTimeMillisFromString(field.name, value);
							} else {
								timestamp = DateConverter.getTimeMillisFromString(value);
							}
							values.put(field.name, timestamp);
						} else {
							if(field.type.equals(DATEINT) && Utility.isNotEmpty(value)){
								timestamp = DateConverter.getTimeMillisFromString(value);
								values.put(field.name, timestamp);
							} else {
								values.put(field.name, value);
							}
						}
					}
				}
				if(rewrite){
					// Asks the cache insert to replace a row whose key already exists instead of
					// updating it in place.
					values.put(REWRITE.name, 1);
				}
				// A copy is passed because the insert side removes the REWRITE flag from what it
				// receives.
				context.getContentResolver().insert(this.getContentUriCache(), new ContentValues(values));
				return values;
			} catch(JSONException e){
				logger.e("", e);
				logger.e("Fallback, cache is used");
			}
		}
		return null;
	}
	
	protected void updateTableWithDate(Context context, JSONArray array){
		this.updateTableWithDate(context, array, null);
	}
	
	protected void updateTableWithDate(Context context, JSONArray array, ContentValues additional){
		this.updateTableWithDate(context, array, additional, false);
	}
	
	/**
	 * Array counterpart of the whole-day conversion above; each element is written with
	 * InsertHelper.replace, and an element that fails to parse is logged and skipped.
	 */
	protected void updateTableWithDate(Context context, JSONArray array, ContentValues additional, boolean isHoliday){
		if(array != null){
			SQLiteDatabase db = this.getDBHelper(context).getWritableDatabase();
			DatabaseUtils.InsertHelper dbUtil = new DatabaseUtils.InsertHelper(db, this.getTableName());
			for(int i = 0; i < array.length(); i++){
				try{
					JSONObject jsonObject = array.getJSONObject(i);
					JSONObject jsonFields = jsonObject.getJSONObject("fields");
					
					ContentValues values = new ContentValues();
					
					if(additional != null){
						values.putAll(additional);
					}
					
					if(this.getKey().contains(ACCOUNT_ID)){
						values.put(ACCOUNT_ID.name, this.getAccountId());
					}
					if(this.getKey().contains(SERVER_ID)){
						values.put(SERVER_ID.name, this.getServerId());
					}
					
					values.put(DELETE_MARK.name, 0);
					Set<Field> key = this.getKey();
					boolean wholeDay = false;
					if(jsonFields.has(Appointment.WHOLEDAY.name)){
						String  whdj = jsonFields.getString(Appointment.WHOLEDAY.name);
						if(whdj != null){
							wholeDay = whdj.equalsIgnoreCase("true");
						} else {
							wholeDay = false;
						}
					}
					for(Field field : this.fields){
						if(jsonFields.has(field.name)){
							String value = jsonFields.getString(field.name);
							long timestamp;
							if(field.equals(Appointment.START_DT)
									|| field.equals(Appointment.END_DT)){
								if(wholeDay){
									timestamp = DateConverter.getWholeDayTimeMillisFromString(field.name, value);
								} else {
									timestamp = DateConverter.getTimeMillisFromString(value);
								}
								values.put(field.name, timestamp);
							} else {
								if(field.type.equals(DATEINT) && Utility.isNotEmpty(value)){
									timestamp = DateConverter.getTimeMillisFromString(value);
									values.put(field.name, timestamp);
								} else {
									values.put(field.name, value);
								}
							}
						}
					}
					dbUtil.replace(values);
				} catch(JSONException e){
					logger.e("", e);
				}
			}
		}
	}
	
	/**
	 * Fetches objects in a time window. selectionArgs must be exactly start time, end time and
	 * team filter, with both times in milliseconds; anything else throws IllegalArgumentException.
	 */
	public JSONArray getEntityObjectList(String[] selectionArgs) throws Exception {
		if(selectionArgs.length != 3){
			throw new IllegalArgumentException("selectionArgs should contain in order: (Long start_date, Long end_date, String team_filter).");
		}
		
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for(Field field : this.fields_short){
			// Requests only server-side short fields, lowercased, e.g. {KEYWORD, _PAGE} gives
			// "keyword"; inner database fields and underscore columns are left out.
			if(!field.inner_db_field && !field.name.startsWith("_")){
				if(first) {
					first = false;
				} else {
					sb.append(',');
				}
				sb.append(field.name.toLowerCase(Locale.ENGLISH));
			}
		}
		
		long start_dt, end_dt;
		
		try{
			start_dt = Long.parseLong(selectionArgs[0]);
		} catch(NumberFormatException e){
			throw new IllegalArgumentException("selectionArgs first argument (Long start_date) is not a number.");
		}
		try{
			end_dt = Long.parseLong(selectionArgs[1]);
		} catch(NumberFormatException e){
			throw new IllegalArgumentException("selectionArgs second argument (Long end_date) is not a number.");
		}
		
		String teamFilter = selectionArgs[2];
		
		// The team filter is sent with a fixed suffix appended; both times are formatted by
		// DateConverter.
		JSONArray array = this.getObjectList(this.getRestPathName(), 
				new QueryParameter[]{
				new QueryParameter<String>("fields", sb.toString()),
				new QueryParameter<String>("interval-start", DateConverter.getTimestampInGenWorldFormat(true, start_dt)),
				new QueryParameter<String>("interval-end", DateConverter.getTimestampInGenWorldFormat(true, end_dt)),
				new QueryParameter<String>("team-filter", teamFilter + ",00000000000000000000000000000000;'PARTICIPANT'")});
		
		return array;
	}
	
	/**
	 * Creates JSON object for REST Api calls.
	 */
	protected JSONObject createJSONObject(ContentValues values, boolean addCurrentUserToParticipants) throws JSONException{
        JSONObject jsonObject = new JSONObject();
        
        JSONObject fields = new JSONObject();
        JSONArray permissions = null;
        
        Object o;
        boolean has_self = false;
        Gguid self_gguid = this.getSessionGGUID();
        for(Map.Entry<String, Object> e : values.valueSet()){
        	if(e.getKey().equals(PARTICIPANTS)){
        		if(permissions == null){
        			permissions = new JSONArray();
        		}
        		if(e.getValue() != null){
        			// The value is a comma-separated list of GGUIDs; each becomes a PARTICIPANT
        			// entry with the same access right value, and has_self notes whether the
        			// current user is among them.
        			String[] p_gguids = ((String) e.getValue()).split(",");
            		for(String p_gguid : p_gguids){
            			if(p_gguid.equals(self_gguid.idAsText)){
            				has_self = true;
            			}
            			JSONObject p = new JSONObject();
                		p.put("RIGHTOWNERGGUID", p_gguid);
                		p.put("ACCESSRIGHT", 32768);
                		p.put("ROLE", "PARTICIPANT");
                		permissions.put(p);
            		}
        		}
        	} else if(e.getKey().equals(PERSON_IN_CHARGE)){
        		if(permissions == null){
        			permissions = new JSONArray();
        		}
        		if(e.getValue() != null){
        			String p_gguid = (String) e.getValue();
        			if(p_gguid.equals(self_gguid.idAsText)){
        				has_self = true;
        			}
        			JSONObject p = new JSONObject();
        			p.put("RIGHTOWNERGGUID", e.getValue());
        			p.put("ACCESSRIGHT", 32768);
        			p.put("ROLE", "PERSON_IN_CHARGE");
        			permissions.put(p);
        		}
        	} else if(e.getKey().equals(PHC_USER)){
        		if(permissions == null){
        			permissions = new JSONArray();
        		}
        		if(e.getValue() != null){
        			String p_gguid = (String) e.getValue();
        			if(p_gguid.equals(self_gguid.idAsText)){
        				has_self = true;
        			}
        			JSONObject p = new JSONObject();
        			p.put("RIGHTOWNERGGUID", e.getValue());
        			p.put("ACCESSRIGHT", 32768);
        			p.put("ROLE", "PHC_USER");
        			permissions.put(p);
        		}
        	} else if(e.getKey().equals(Appointment.FOREIGNEDITPERMISSION.name)){
        		o = e.getValue();
        		// A string value is parsed to an integer; a non-numeric string throws
        		// NumberFormatException to the caller.
        		if(o != null && (o instanceof String || o instanceof Integer)){
        			if(o instanceof String){
        				o = Integer.parseInt((String) o);
        			}
        			jsonObject.put(GW_FOREIGNEDITPERMISSION, o);
        		}
        	} else if(!e.getKey().startsWith("_")){
        		o = e.getValue();
        		// Both null and empty strings become JSON null, so clearing a field in the UI
        		// clears it on the server.
        		if(o == null){
        			o = JSONObject.NULL;
        		} else if(o instanceof String){
        			if(((String) o).equals("")){
        				o = JSONObject.NULL;
        			}
        		}
        		fields.put(e.getKey(), o);
        	}
        }
        
        jsonObject.put("fields", fields);
        // The permissions array is sent only when one of the three permission keys was present. If
        // the current user is not in it, an entry is added for them, with the PARTICIPANT role
        // only when addCurrentUserToParticipants is set (insertNet passes true, updateNet false).
        if(permissions != null){
        	if(!has_self){
        		JSONObject p = new JSONObject();
        		p.put("RIGHTOWNERGGUID", self_gguid.idAsText);
        		p.put("ACCESSRIGHT", 32768);
        		if(addCurrentUserToParticipants){
        			p.put("ROLE", "PARTICIPANT");
        		}
        		permissions.put(p);
        	}
        	jsonObject.put("permissions", permissions);
        }
        
        return jsonObject;
	}
	
	/**
	 * Creates the entity on the server.
	 * 
	 * @param uri for info
	 * @param values the values of the new entity
	 * @return Uri, uri of the created entity, or the uri of the error log entry on failure.
	 */
	public Uri insertNet(Context context, Uri uri, ContentValues values){
		Uri returnUri = null;
		try{
			Gguid newGGUID = this.createDataObject(this.dataObjectType, this.createJSONObject(values, true));
			returnUri = Uri.withAppendedPath(this.getContentUri(), newGGUID.idAsText);
		} catch(Exception e){
			logger.e("", e);
			long error_id = this.getEntities().errorLog.insertException(context, e);
			returnUri = Uri.withAppendedPath(this.getEntities().errorLog.getContentUri(), ((Long) error_id).toString());
		}
		return returnUri;
	}
	
	public int updateNet(Context context, Uri uri, ContentValues values, String selection, String[] selectionArgs){
		int error_code = 0;
		
		// With the default ETAG field its underscore name keeps it out of the JSON fields, while
		// the GGUID is removed explicitly so it is sent only in the request path.
		String eTag = values.getAsString(this.eTagField.name);
		
		String gguid = values.getAsString(ProviderEntity.GGUID.name);
		values.remove(ProviderEntity.GGUID.name);
		
		boolean failsafe = false;
		HashSet<String> participants = null;
		// Runs at most twice. The first pass sends everything; if it fails and participants were
		// included, the second pass saves without them and then syncs participants one by one.
		while(true){
			try{
				if(failsafe){
					//try to save without participants
					logger.e("TRYING TO SAVE THE ENTITY IN FAILSAFE MODE...");
					if(values.containsKey(PARTICIPANTS)){
						participants = new HashSet<String>();
						// Keeps the requested participant GGUIDs so they can be compared with the
						// cached ones after the save succeeds.
						Collections.addAll(participants, ((String) values.getAsString(PARTICIPANTS)).split(","));
						values.remove(PARTICIPANTS);
					}
				}
				this.updateDataObject(this.dataObjectType, gguid, this.createJSONObject(values, false), eTag);
				error_code = UPDATE_SUCCESSFUL;
				if(failsafe && participants != null){
					//entity was saved without participants, add and remove them one by one:
					try{
						// The cached participants of this object are the old state. Example:
						// requested {a, b} and cached {b, c} give an insert of a and a delete of
						// c; each call's failure is only logged.
						Cursor c = this.getEntities().participant.queryCache(context, 
								Uri.withAppendedPath(this.getEntities().participant.getContentUriCache(), gguid), 
								new String[]{Participant.GGUID.name}, 
								Participant.PARENTGGUID.name + "=" + DatabaseUtils.sqlEscapeString(gguid), null, null);
						HashSet<String> oldParticipants = new HashSet<String>(); 
						if(c != null && c.moveToFirst()){
							do{
								oldParticipants.add(c.getString(0));
							} while(c.moveToNext());
						}
						if(c != null)
							c.close();
						for(String p : participants){
							if(!oldParticipants.contains(p)){
								try{
									//insert
									logger.d("add participant " + p + " to " + gguid);
									this.insertParticipantObject(this.dataObjectType, gguid, this.getEntities().participant.getDataObjectType(), p);
								} catch(Exception e){
									logger.e("", e);
								}
							}
						}
						for(String p : oldParticipants){
							if(!participants.contains(p)){
								try{
									//delete
									logger.d("remove participant " + p + " from " + gguid);
									this.deleteParticipantObject(this.dataObjectType, gguid, this.getEntities().participant.getDataObjectType(), p);
								} catch(Exception e){
									logger.e("", e);
								}
							}
						}
					} catch(Exception e){
						logger.e("", e);
					}
				}
			} catch(NoChangeOwnerPermissionException e){
				logger.e("", e);
				error_code = UPDATE_ERROR_PERMISSION_DENIED_CANT_CHANGE_OWNER;
			} catch(ParallelEditingException e){
				logger.e("", e);
				error_code = UPDATE_ERROR_PARALLEL_EDITING;
			} catch(SocketTimeoutException e){
				logger.e("", e);
				error_code = SAVE_ERROR_NO_SERVER_RESPONSE;
			} catch(ConnectTimeoutException e){
				logger.e("", e);
				error_code = SAVE_ERROR_NO_SERVER_RESPONSE;
			} catch(SocketException e){
				logger.e("", e);
				error_code = SAVE_ERROR_NO_SERVER_RESPONSE;
			} catch(Exception e){
				logger.e("", e);
				error_code = UPDATE_ERROR_UNKNOWN;
			}
			// Stops after the failsafe pass, on success, or when there are no participants to
			// leave out; otherwise it loops once more in failsafe mode.
			if(failsafe || error_code == UPDATE_SUCCESSFUL || !values.containsKey(PARTICIPANTS)){
				return error_code;
			}
			failsafe = true;
		}
	}
	
	public int getDeleteError(Exception e){
			if(e instanceof NoWritingPermissionException){
				return DELETE_ERROR_PERMISSION_DENIED_NO_WRITING_PERMISSION_AFTER_SAVING_OBJECT;
			}
			return DELETE_ERROR_UNKNOWN;
	}
	
	/**
	 * Expects selectionArgs to hold the GGUID at index 0 and the eTag at index 1. The local delete
	 * rebinds only the GGUID, so selection must have exactly one placeholder. The result is
	 * DELETE_SUCCESSFUL whenever no exception is thrown, but the cache row is removed only when
	 * the server reports success.
	 */
	public int deleteNet(Context context, Uri uri, String selection, String[] selectionArgs){
		int error_code;
		String eTag = selectionArgs[1];
		String gguid = selectionArgs[0];
		try {
			boolean success = this.deleteDataObject(this.dataObjectType, gguid, eTag);
			if(success){
				this.deleteCache(context, uri, selection, new String[]{gguid});
			}
			error_code = DELETE_SUCCESSFUL;
		} catch (Exception e) {
		    e.printStackTrace();
			error_code = getDeleteError(e);
		}
		return error_code;
	}

	/**
	 * Matches names case-insensitively, so a server field differing only in case counts as
	 * present.
	 */
	public boolean hasFieldWithName(String fieldName){
		boolean result = false;
		for(final Field field : fields){
			if(field.name.equalsIgnoreCase(fieldName)){
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Adds a column for each category field the entity does not yet declare, so fields configured
	 * on the server can be stored and queried.
	 */
	public void addFieldCategoriesToEntity(Context context, List<FieldCategory> fieldCategories){
		for(final FieldCategory fieldCategory : fieldCategories){
			for(final de.fentaro.gwx4.field.Field field : fieldCategory.getFields()){
				if(!this.hasFieldWithName(field.getFieldName())){
					this.addFieldToEntity(context, new Field(field.getFieldName(), field.getDBType()));
				}
			}
		}
	}
	
	/**
	 * Adds the column to the table if it is missing, then replaces fields with a copy one element
	 * longer, since Java arrays cannot grow.
	 */
	private void addFieldToEntity(Context context, Field field){
		this.getDBHelper(context).addFieldToTableIfNotExists(this.getTableName(), field);

		Field[] newFields = new Field[this.fields.length + 1];
		for(int i = 0; i < this.fields.length; i++){
			newFields[i] = this.fields[i];
		}
		newFields[newFields.length - 1] = field;
		// The short list is replaced only when it was the same array as fields; a separate short
		// list keeps its own fields.
		if(this.fields_short == this.fields){
			this.fields_short = newFields;
		}
		this.fields = newFields;
	}
	
	/**
	 * Subclasses load the list for the URI from the server, usually through getObjectList and
	 * updateTable, and return a cursor; getErrorCursor serves for failures.
	 */
	public abstract Cursor queryListNet(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder);

	public abstract Cursor queryNet(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder);
	
}
