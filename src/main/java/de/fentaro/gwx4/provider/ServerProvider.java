/*
 * Routes content URIs for this authority to per-session settings and to entity objects, sending
 * each call to either the server or the local cache. A few fixed paths, registered on the same
 * UriMatcher that Entities supplies, clear the cache, read the server version or store a setting
 * on the calling process's ServerCalls session. Every other URI is matched against each entity's
 * four ids (item, list, cached item, cached list): the first two use the entity's *Net methods,
 * the last two its *Cache methods. The requested_at map is shared state: inserts, updates and
 * deletes mark a URI as changed. The next network read of that URI copies fresh dossier keyword
 * and plusinfo into related cached dossiers and notifies observers.
 */
package de.fentaro.gwx4.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;

import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.provider.entity.Account;
import de.fentaro.gwx4.provider.entity.Dossier;
import de.fentaro.gwx4.provider.entity.Participant;
import de.fentaro.gwx4.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx4.util.CursorUtility;
import de.fentaro.gwx4.util.FileLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This content provider handles requests from the interfaces that perform certain actions on the server and saves certain information.
 */
public class ServerProvider extends ContentProvider {
    private static FileLogger.Logger logger = FileLogger.getLogger(ServerProvider.class.getSimpleName());
    public static final String AUTHORITY = "de.fentaro.gwx4.provider.serverprovider";
    /**
     * Milliseconds, since query compares it with a difference of System.currentTimeMillis()
     * values; query only logs when a URI was requested within this window.
     */
    public static final int CACHE_EXPIRE_TIMEOUT = 3000;
    public static final boolean ONLY_READ_FROM_CACHE_AFTER_MODIFICATION = true;
    /**
     * ContentValues keys that insert reads for the matching set_* paths below; each setting path
     * reads exactly one key.
     */
    public static final String KEY_ROWS_PER_PAGE = "rows_per_page";
    public static final String KEY_TASKS_IN_COCKPIT = "tasks_in_cockpit";
    public static final String KEY_ONLY_UNFINISHED_TASKS_IN_COCKPIT = "only_unfinished_tasks_in_cockpit";
    public static final String KEY_FINISHED_BUT_OPEN_TASKS_IN_COCKPIT = "finished_but_open_tasks_in_cockpit";
    public static final String KEY_JOBS_IN_COCKPIT = "jobs_in_cockpit";
    public static final String KEY_OPPORTUNITIES_IN_COCKPIT = "opportunities_in_cockpit";
    public static final String KEY_PHONECALLS_IN_COCKPIT = "phonecalls_in_cockpit";
    public static final String KEY_CONNECTION_TIMEOUT = "connection_timeout";
    public static final String KEY_SEMESTER_GGUID = "semester_gguid";
    public static final String CLEAR_CACHE_PATH = "clear_cache";
    public static final String GET_SERVER_VERSION_PATH = "get_server_version";
    public static final String SET_ROWS_PER_PAGE_PATH = "set_rows_per_page";
    public static final String SET_TASKS_IN_COCKPIT_PATH = "set_tasks_in_cockpit";
    public static final String SET_ONLY_UNFINISHED_TASKS_IN_COCKPIT_PATH = "set_only_unfinished_tasks_in_cockpit";
    public static final String SET_FINISHED_BUT_OPEN_TASKS_IN_COCKPIT_PATH = "set_finished_but_open_tasks_in_cockpit";
    public static final String SET_JOBS_IN_COCKPIT_PATH = "set_jobs_in_cockpit";
    public static final String SET_OPPORTUNITIES_IN_COCKPIT_PATH = "set_opportunities_in_cockpit";
    public static final String SET_PHONECALLS_IN_COCKPIT_PATH = "set_phonecalls_in_cockpit";
    public static final String SET_CONNECTION_TIMEOUT_PATH = "set_connection_timeout";
    public static final String SET_SEMESTER_GGUID_PATH = "set_semester_gguid";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    public static final Uri CLEAR_CACHE_URI = Uri.withAppendedPath(CONTENT_URI, CLEAR_CACHE_PATH);
    public static final Uri GET_SERVER_VERSION_URI = Uri.withAppendedPath(CONTENT_URI, GET_SERVER_VERSION_PATH);
    public static final Uri SET_ROWS_PER_PAGE_URI = Uri.withAppendedPath(CONTENT_URI, SET_ROWS_PER_PAGE_PATH);
    public static final Uri SET_TASKS_IN_COCKPIT_URI = Uri.withAppendedPath(CONTENT_URI, SET_TASKS_IN_COCKPIT_PATH);
    public static final Uri SET_ONLY_UNFINISHED_TASKS_IN_COCKPIT_URI = Uri.withAppendedPath(CONTENT_URI, SET_ONLY_UNFINISHED_TASKS_IN_COCKPIT_PATH);
    public static final Uri SET_FINISHED_BUT_OPEN_TASKS_IN_COCKPIT_URI = Uri.withAppendedPath(CONTENT_URI, SET_FINISHED_BUT_OPEN_TASKS_IN_COCKPIT_PATH);
    public static final Uri SET_JOBS_IN_COCKPIT_URI = Uri.withAppendedPath(CONTENT_URI, SET_JOBS_IN_COCKPIT_PATH);
    public static final Uri SET_OPPORTUNITIES_IN_COCKPIT_URI = Uri.withAppendedPath(CONTENT_URI, SET_OPPORTUNITIES_IN_COCKPIT_PATH);
    public static final Uri SET_PHONECALLS_IN_COCKPIT_URI = Uri.withAppendedPath(CONTENT_URI, SET_PHONECALLS_IN_COCKPIT_PATH);
    public static final Uri SET_CONNECTION_TIMEOUT_URI = Uri.withAppendedPath(CONTENT_URI, SET_CONNECTION_TIMEOUT_PATH);
    public static final Uri SET_SEMESTER_GGUID_URI = Uri.withAppendedPath(CONTENT_URI, SET_SEMESTER_GGUID_PATH);
    /**
     * Taken from Entities in onCreate, so it already holds the entity URIs; the fixed paths are
     * then added to this same matcher.
     */
    private UriMatcher uriMatcher;
    /**
     * Ids of the fixed paths, assigned in onCreate in declaration order, so matchIdClearCache is 1
     * and matchIdSetSemesterGguid is 11.
     */
    private int matchIdClearCache;
    private int matchIdGetServerVersion;
    private int matchIdSetRowsPerPage;
    private int matchIdSetTasksInCockpit;
    private int matchIdSetOnlyUnfinishedTasksInCockpit;
    private int matchIdSetFinishedButOpenTasksInCockpit;
    private int matchIdSetJobsInCockpit;
    private int matchIdSetOpportunitiesInCockpit;
    private int matchIdSetPhonecallsInCockpit;
    private int matchIdSetConnectionTimeout;
    private int matchIdSetSemesterGguid;
    /**
     * Next id that getFreeMatchId hands out; reset to 1 in onCreate and standing at 12 once the
     * eleven fixed ids are drawn.
     */
    private int freeMatchId;
    /**
     * Session settings are kept per calling process: insert and query look up the session by
     * Binder.getCallingPid().
     */
    private ServerCalls serverCalls = ServerCalls.getInstance();
    private DatabaseHelper mDBHelper;
    /**
     * Values are either real timestamps written by notifyDataRefreshed or one of the two sentinels
     * below; keys are full URIs, including date-range sub-URIs.
     */
    private ConcurrentHashMap<Uri, Long> requested_at; //saves when the last request was made for a given URI as timestamp
    /**
     * Written by notifyDataChanged after an insert, update or delete; notifyDataRefreshed checks
     * for it to decide whether to propagate changes.
     */
    private static final Long CHANGED_RECORD = -1L; //internal value to distinguish between record changed and data requested. Must be <CACHE_EXPIRE_TIMEOUT
    private static final Long CACHED_RECORD = 0L; //internal value to distinguish between data requested and data cached. Must be <CACHE_EXPIRE_TIMEOUT

    private Entities entities; //object that contains all entities of this provider

    /**
     * checks if the match ID is a match ID of a _details list
     * @param matchId the Id to check
     * @return true if it is a _details ID
     */
    public boolean isDetailsMatchId(int matchId) {
        // Appointment and holiday item ids count without a type check; any other id counts only if
        // Entities maps it to a BaseDetailsEntity, so unknown ids give false.
        return matchId == entities.appointment.getMatchId() || matchId == entities.holiday.getMatchId() || (entities.getEntityFromMatchId(matchId) != null && entities.getEntityFromMatchId(matchId) instanceof BaseDetailsEntity);
    }

    /**
     * checks if the match ID is a match ID of a data set related to cockpit items
     * @param matchId the Id to check
     * @return true if it is a cockpit ID
     */
    public boolean isCockpitMatchId(int matchId) {
        // Like isDetailsMatchId, but a details entity only counts when its cockpit type is not -1;
        // appointment and holiday item ids always count.
        return (matchId == entities.appointment.getMatchId() || matchId == entities.holiday.getMatchId() ||
                (entities.getEntityFromMatchId(matchId) != null && entities.getEntityFromMatchId(matchId) instanceof BaseDetailsEntity &&
                        ((BaseDetailsEntity) entities.getEntityFromMatchId(matchId)).getCockpitType() != -1));
    }

    /**
     * generates the next matchId to use. Each ID only gets assigned once its requested
     * @return the new ID
     */
    public int getFreeMatchId() {
        // Post-increment returns the current value and then advances, so the first call after
        // onCreate resets the counter yields 1 and the next yields 2.
        return freeMatchId++;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        logger.d("delete thread:" + Thread.currentThread().getName() + " URI:" + uri.toString());
        // Starts at 1, the value that triggers change notifications below. The clear_cache path
        // and an unmatched URI keep it, so both return 1.
        int error_code = 1;
        int affectedRows = 0;
        boolean cache_delete = false;
        boolean found = false;
        // The loop takes the first entity with any matching id and checks item, list, cached item
        // and cached list ids in that order.
        int matchId = uriMatcher.match(uri);
        if (matchId == matchIdClearCache) {
            found = true;
            mDBHelper.clearTables(mDBHelper.getWritableDatabase());
            // A fresh map drops every stored timestamp and sentinel, so no URI is considered
            // recently requested or changed afterwards.
            requested_at = new ConcurrentHashMap<>();
        } else {
            for (ProviderEntity e : entities.getEntities()) {
                if (matchId == e.getMatchId()) {
                    found = true;
                    logger.d("deleteMatchId - " + e.getDataObjectType());
                    error_code = e.deleteNet(getContext(), uri, selection, selectionArgs);
                    break;
                }
                if (matchId == e.getListMatchId()) {
                    found = true;
                    logger.d("deleteListMatchId - " + e.getDataObjectType());
                    error_code = e.deleteNet(getContext(), uri, selection, selectionArgs);
                    break;
                }
                if (matchId == e.getCachedMatchId()) {
                    found = true;
                    logger.d("deleteCachedMatchId - " + e.getDataObjectType());
                    affectedRows = e.deleteCache(getContext(), uri, selection, selectionArgs);
                    cache_delete = true;
                    break;
                }
                if (matchId == e.getCachedListMatchId()) {
                    found = true;
                    logger.d("deleteCachedListMatchId - " + e.getDataObjectType());
                    affectedRows = e.deleteCache(getContext(), uri, selection, selectionArgs);
                    cache_delete = true;
                    break;
                }
            }
        }

        if (!found) {
            logger.e("delete match not found: " + uri);
        }
        // Notifies when a network delete reported 1 or a cache delete removed at least one row; a
        // cache delete of zero rows stays silent.
        if ((!cache_delete && 1 == error_code) || 0 < affectedRows) {
            Uri n_uri = Uri.parse(uri.toString().replace("_cache", ""));
            // notifyDataChanged stores CHANGED_RECORD for n_uri, and notifyDataRefreshed reads
            // that value at once, so for deletes the dossier propagation and observer
            // notifications run immediately.
            notifyDataChanged(n_uri);
            notifyDataRefreshed(n_uri, selectionArgs);
        }
        // For network deletes the caller receives the entity's error code, not a row count; only
        // cache deletes return affected rows.
        if (!cache_delete) {
            affectedRows = error_code;
        }
        return affectedRows;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME types are reported for any URI.
        return null;
    }

    @Override
    public boolean onCreate() {
        mDBHelper = DatabaseHelper.getInstance(getContext());
        entities = Entities.getInstance();

        //must get ids and add to provider uris and class structure
        freeMatchId = 1;
        matchIdClearCache = getFreeMatchId();
        matchIdGetServerVersion = getFreeMatchId();
        matchIdSetRowsPerPage = getFreeMatchId();
        matchIdSetTasksInCockpit = getFreeMatchId();
        matchIdSetOnlyUnfinishedTasksInCockpit = getFreeMatchId();
        matchIdSetFinishedButOpenTasksInCockpit = getFreeMatchId();
        matchIdSetJobsInCockpit = getFreeMatchId();
        matchIdSetOpportunitiesInCockpit = getFreeMatchId();
        matchIdSetPhonecallsInCockpit = getFreeMatchId();
        matchIdSetConnectionTimeout = getFreeMatchId();
        matchIdSetSemesterGguid = getFreeMatchId();
        //class structure
        entities.initMatchIds(this);

        //remove old report history entries
        entities.reportHistory.removeOldEntries(getContext());

        // The fixed paths must be added after initMatchIds has set up the entity side, because all
        // match() calls in this class resolve against this one matcher.
        uriMatcher = entities.getUriMatcher();
        //uris without contentparameters for entities are added using there related classes
        //add uris for non entity uris
        uriMatcher.addURI(AUTHORITY, CLEAR_CACHE_PATH, matchIdClearCache);
        uriMatcher.addURI(AUTHORITY, GET_SERVER_VERSION_PATH, matchIdGetServerVersion);
        uriMatcher.addURI(AUTHORITY, SET_ROWS_PER_PAGE_PATH, matchIdSetRowsPerPage);
        uriMatcher.addURI(AUTHORITY, SET_TASKS_IN_COCKPIT_PATH, matchIdSetTasksInCockpit);
        uriMatcher.addURI(AUTHORITY, SET_ONLY_UNFINISHED_TASKS_IN_COCKPIT_PATH, matchIdSetOnlyUnfinishedTasksInCockpit);
        uriMatcher.addURI(AUTHORITY, SET_FINISHED_BUT_OPEN_TASKS_IN_COCKPIT_PATH, matchIdSetFinishedButOpenTasksInCockpit);
        uriMatcher.addURI(AUTHORITY, SET_JOBS_IN_COCKPIT_PATH, matchIdSetJobsInCockpit);
        uriMatcher.addURI(AUTHORITY, SET_OPPORTUNITIES_IN_COCKPIT_PATH, matchIdSetOpportunitiesInCockpit);
        uriMatcher.addURI(AUTHORITY, SET_PHONECALLS_IN_COCKPIT_PATH, matchIdSetPhonecallsInCockpit);
        uriMatcher.addURI(AUTHORITY, SET_CONNECTION_TIMEOUT_PATH, matchIdSetConnectionTimeout);
        uriMatcher.addURI(AUTHORITY, SET_SEMESTER_GGUID_PATH, matchIdSetSemesterGguid);

        // Created last; delete replaces it with a new empty map on clear_cache.
        requested_at = new ConcurrentHashMap<>();

        return true;
    }

    private void notifyDataChanged(Uri uri) {
        // For appointment, holiday and cockpit lists, notifyDataRefreshed also tracks date-range
        // sub-URIs. Any tracked URI whose path starts with this list path, e.g.
        // /appointment/<start>/<end> under /appointment, is dropped so no range looks fresh.
        int match_id = uriMatcher.match(uri);
        if (match_id == entities.appointment.getListMatchId() || match_id == entities.holiday.getListMatchId() || match_id == entities.cockpit.getListMatchId()) {
            String path = uri.getPath();
            ArrayList<Uri> to_remove = new ArrayList<>();
            for (Map.Entry<Uri, Long> e : requested_at.entrySet()) {
                Uri key = e.getKey();
                if (key.getPath().startsWith(path)) {
                    to_remove.add(key);
                }
            }
            for (Uri u : to_remove) {
                requested_at.remove(u);
            }
        }
        // Put after the removal loop, so the changed URI itself always ends up marked even when
        // the prefix sweep removed it.
        requested_at.put(uri, CHANGED_RECORD);
    }

    private Uri convertToCachedUri(Uri uri) {
        // When the last segment is the dossier type, "_cache" is appended to the end of the full
        // path instead of to the first segment.
        if ((uri.getLastPathSegment().equals(entities.dossier.getDataObjectType())) || (uri.getLastPathSegment().equals(entities.dossier.getDataObjectType()))) {
            String path = uri.getPath();
            if (!path.endsWith("_cache")) {
                uri = Uri.parse(CONTENT_URI + "/" + path + "_cache");
            }
        } else {
            String[] t = uri.getPath().split("/", 3);
            if (t.length > 2 && !t[1].endsWith("_cache")) {
                uri = Uri.parse(CONTENT_URI + "/" + t[1] + "_cache/" + t[2]);
            } else if (t.length > 1 && !t[1].endsWith("_cache")) {
                uri = Uri.parse(CONTENT_URI + "/" + t[1] + "_cache");
            }
        }
        logger.d("converted to cache uri: " + uri);
        return uri;
    }

    private void notifyListUris(int matchId) {
        // Only details entities have related list URIs; for any other id, or an unknown one,
        // nothing is notified.
        ProviderEntity e = entities.getEntityFromMatchId(matchId);
        if (e != null && e instanceof BaseDetailsEntity) {

            BaseDetailsEntity obj = (BaseDetailsEntity) e;

            // Notifies the entity's own list URI plus its category and search entities when
            // present, each in online and cached form.
            notifyUriWithCachedUri(obj.getContentUri());

            ProviderEntity category = obj.getCategoryForDetails();
            if (category != null)
                notifyUriWithCachedUri(category.getContentUri());

            ProviderEntity search = obj.getSearchForDetails();
            if (search != null)
                notifyUriWithCachedUri(search.getContentUri());

        }
    }

    private void notifyUriWithCachedUri(Uri uri) {
        //notify the online entries first
        getContext().getContentResolver().notifyChange(uri, null);

        //notify the cached entries
        Uri c_uri = convertToCachedUri(uri);
        getContext().getContentResolver().notifyChange(c_uri, null);
    }

    /**
     * Marks the uri as freshly loaded and, if its record was changed before, updates related dossiers and notifies observers.
     * @param uri the uri for which new data was downloaded
     * @param selectionArgs selectionArgs of the query. selArg1 & selArgs2 should be dates for uri's of cockpit/appointment/holiday
     */
    private void notifyDataRefreshed(Uri uri, String[] selectionArgs) {
        // The previous state must be read before the put below overwrites it with CACHED_RECORD;
        // otherwise the CHANGED_RECORD check further down could never succeed.
        Long last_request = requested_at.get(uri);
        int match_id = uriMatcher.match(uri);
        // Taken before any network calls below, so every entry stamped at the end gets the moment
        // the refresh started.
        long tic = System.currentTimeMillis();
        requested_at.put(uri, CACHED_RECORD);
        //For dates as selection arguments, also mark the date range uri of cockpit/appointment/holiday as cached
        if ((match_id == entities.appointment.getListMatchId() || match_id == entities.holiday.getListMatchId() || match_id == entities.cockpit.getListMatchId()) && selectionArgs != null && selectionArgs.length > 1) {
            String start_dt = selectionArgs[0];
            String end_dt = selectionArgs[1];
            Uri n_uri = Uri.withAppendedPath(uri, start_dt + "/" + end_dt);
            requested_at.put(n_uri, CACHED_RECORD);
        }
        //if this is a record that was changed before now
        if (CHANGED_RECORD.equals(last_request)) {
            ArrayList<Uri> to_notify = new ArrayList<>();
            if (isDetailsMatchId(match_id)) {
                // For detail URIs the last path segment is the gguid of the changed record, used
                // to find dossier links that reference it.
                String modifieddetail_gguid = uri.getLastPathSegment();
                //appointments carry a list of participants, reload it
                if (match_id == entities.appointment.getMatchId()) {
                    String participant_path = entities.participant.getDataObjectType();
                    Uri p_uri = Uri.withAppendedPath(uri, participant_path);
                    String[] p_projection = new String[]{"_id", Participant.GGUID.name, Participant.TYPE.name, Participant.DISPLAYNAME.name, Participant.DESCRIPTION.name};
                    entities.participant.queryListNet(getContext(), p_uri, p_projection, Participant.PARENTGGUID.name + " = ?", new String[]{modifieddetail_gguid}, null);
                }
                //search for dossiers for this detail record

                int server_id = entities.dossier.getServerId();
                // Finds local dossier links on this server where either side is the changed
                // record, excluding rows whose parent is the changed record itself.
                Cursor c = entities.dossier.queryCache(getContext(), null, new String[]{Dossier.GGUID1.name, Dossier.GGUID2.name, Dossier.OBJECTTYPE1.name, Dossier.OBJECTTYPE2.name, Dossier.PARENT_GGUID.name}, "(" + Dossier.GGUID1.name + " = ? OR " + Dossier.GGUID2.name + " = ?) AND " + Dossier.PARENT_GGUID.name + " != ? AND " + Dossier.SERVER_ID.name + " = " + server_id, new String[]{modifieddetail_gguid, modifieddetail_gguid, modifieddetail_gguid}, null);

                if (c != null && c.moveToFirst()) { //this should always have a first record

                    //take the other side of the dossier link if the first one is the modified record
                    String gguid1 = CursorUtility.getString(c, Dossier.GGUID1.name);
                    String objecttype = CursorUtility.getString(c, Dossier.OBJECTTYPE1.name);
                    String gguid_field1 = Dossier.GGUID1.name;
                    String gguid_field2 = Dossier.GGUID2.name;
                    String parent_gguid1 = CursorUtility.getString(c, Dossier.PARENT_GGUID.name);
                    String parent_gguid_field = Dossier.PARENT_GGUID.name;
                    // If the first row stores the changed record in GGUID1, the roles swap. gguid1
                    // and objecttype then describe the other record, and gguid_field1 names the
                    // column that holds it.
                    if (gguid1.equals(modifieddetail_gguid)) {
                        gguid1 = CursorUtility.getString(c, Dossier.GGUID2.name);
                        objecttype = CursorUtility.getString(c, Dossier.OBJECTTYPE2.name);
                        gguid_field1 = Dossier.GGUID2.name;
                        gguid_field2 = Dossier.GGUID1.name;
                    }

                    //Get the simple detail record for this dossier from the server
                    Uri d_uri = Uri.withAppendedPath(CONTENT_URI, objecttype.toLowerCase(Locale.ENGLISH));
                    d_uri = Uri.withAppendedPath(d_uri, gguid1);
                    d_uri = Uri.withAppendedPath(d_uri, entities.dossier.getDataObjectType());
                    String[] p = new String[]{Dossier.GGUID1.name, Dossier.GGUID2.name, Dossier.OBJECTTYPE1.name, Dossier.OBJECTTYPE2.name, Dossier.KEYWORD.name, Dossier.PLUSINFO.name};
                    // Asks the server for the link from the other record back to the changed one
                    // under the first row's parent, giving current keyword and plusinfo for that
                    // link.
                    Cursor c2 = entities.dossier.queryListNet(getContext(), d_uri, p, gguid_field1 + " = ? AND " + gguid_field2 + " = '" + modifieddetail_gguid + "' AND " + parent_gguid_field + " = '" + parent_gguid1 + "' AND " + Dossier.SERVER_ID.name + " = " + server_id, new String[]{gguid1, "1"}, null);

                    if (c2 != null && c2.moveToFirst()) {

                        //store keyword and plusinfo
                        String keyword = CursorUtility.getString(c2, Dossier.KEYWORD.name);
                        String plusinfo = CursorUtility.getString(c2, Dossier.PLUSINFO.name);

                        //Get list of related gguids from local database
                        String ggir = null;
                        ArrayList<String> ggids = new ArrayList<>();
                        // Rewinds the first cursor to walk every local link, not only the first
                        // row, picking the side that is not the changed record.
                        if (c.moveToFirst()) {
                            do {
                                String ggid = CursorUtility.getString(c, Dossier.GGUID1.name);
                                String objecty = CursorUtility.getString(c, Dossier.OBJECTTYPE1.name);
                                if (ggid.equals(modifieddetail_gguid)) {
                                    ggid = CursorUtility.getString(c, Dossier.GGUID2.name);
                                    objecty = CursorUtility.getString(c, Dossier.OBJECTTYPE2.name);
                                }
                                // Builds one placeholder per row, so three linked rows give
                                // "?,?,?" for the IN lists below.
                                if (ggir == null) {
                                    ggir = "?";
                                } else {
                                    ggir += ",?";
                                }
                                ggids.add(ggid);
                                // Each linked record's dossier URI uses the dossier prefix before
                                // the lower-cased object type, and is collected for notification
                                // after the update.
                                d_uri = Uri.withAppendedPath(CONTENT_URI, entities.dossier.getDossierPrefix() + objecty.toLowerCase(Locale.ENGLISH));
                                d_uri = Uri.withAppendedPath(d_uri, ggid);
                                d_uri = Uri.withAppendedPath(d_uri, entities.dossier.getDataObjectType());
                                to_notify.add(d_uri);
                            } while (c.moveToNext());
                        }
                        //update all related dossiers with the new data
                        if (ggir != null) {
                            ContentValues values = new ContentValues();
                            values.put(Dossier.KEYWORD.name, keyword);
                            values.put(Dossier.PLUSINFO.name, plusinfo);
                            // Argument order must follow the placeholders: first IN list,
                            // GGUID2=?, second IN list, GGUID1=?, PARENT_GGUID != ?. With ggids
                            // a,b and changed m this gives a,b,m,a,b,m,m.
                            ArrayList<String> updateArgs = new ArrayList<>(ggids);
                            updateArgs.add(modifieddetail_gguid);
                            updateArgs.addAll(ggids);
                            updateArgs.add(modifieddetail_gguid);
                            updateArgs.add(modifieddetail_gguid);
                            // Links are updated in both directions, since the changed record may
                            // sit in either GGUID column.
                            entities.dossier.updateCache(getContext(), null, values, "((" + Dossier.GGUID1.name + " IN (" + ggir + ") AND " + Dossier.GGUID2.name + "=?)OR (" + Dossier.GGUID2.name + " IN (" + ggir + ") AND " + Dossier.GGUID1.name + "=?)) AND " + Dossier.PARENT_GGUID.name + " != ? AND " + Dossier.SERVER_ID.name + "=" + server_id, updateArgs.toArray(new String[updateArgs.size()]));
                        }
                    }
                    if (c2 != null) {
                        c2.close();
                    }
                }
                if (c != null) {
                    c.close();
                }
            }
            // Stamps every tracked URI with the refresh start time, including this one just set to
            // CACHED_RECORD. After a change, all entries count as requested within the timeout
            // window.
            for (Uri u : requested_at.keySet()) {
                requested_at.put(u, tic);
            }
            // Linked dossiers are notified first, then this URI, then the cockpit list for
            // cockpit-related records, and finally the detail entity's list, category and search
            // URIs.
            for (Uri u : to_notify) {
                notifyUriWithCachedUri(u);
            }
            notifyUriWithCachedUri(uri);
            if (isCockpitMatchId(match_id)) {
                notifyUriWithCachedUri(entities.cockpit.getContentUri());
            }
            //notify for all list objects related to this detail object
            notifyListUris(match_id);
        }
    }

    private int convertToCacheId(int matchId) {
        return entities.convertToCacheId(matchId);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri returnUri = null;

        // Builds a readable key=value list for the log, with the password value replaced by
        // asterisks.
        String values_str = "";
        for (Map.Entry<String, Object> e : values.valueSet()) {
            if (!values_str.equals("")) {
                values_str += ", ";
            }
            values_str += e.getKey() + "=";
            values_str += e.getKey().equals(Account.PASSWORD.name) ? "********" : e.getValue();
        }
        logger.d("INSERT:" + uri + " values:" + values_str);
        boolean found = false;
        int matchId = uriMatcher.match(uri);

        // Each setting path writes to the calling process's session and leaves returnUri null, so
        // settings never trigger change notifications.
        if (matchId == matchIdSetRowsPerPage) {
            found = true;
            // The key must be present and numeric: getAsInteger otherwise returns null, and
            // unboxing it into an int throws NullPointerException. The boolean settings below
            // behave the same way.
            int rows_per_page = values.getAsInteger(KEY_ROWS_PER_PAGE);
            logger.d("SET_ROWS_PER_PAGE: " + rows_per_page);
            serverCalls.getSession(Binder.getCallingPid()).setRowsPerPage(rows_per_page);
            // A new page size applies to every entity, so each one is asked to refresh its pages.
            refreshPages();
        } else if (matchId == matchIdSetTasksInCockpit) {
            found = true;
            boolean tasks_in_cockpit = values.getAsBoolean(KEY_TASKS_IN_COCKPIT);
            logger.d("SET_TASKS_IN_COCKPIT: " + tasks_in_cockpit);
            serverCalls.getSession(Binder.getCallingPid()).setTasksInCockpit(tasks_in_cockpit);
        } else if (matchId == matchIdSetOnlyUnfinishedTasksInCockpit) {
            found = true;
            boolean tasks_in_cockpit = values.getAsBoolean(KEY_ONLY_UNFINISHED_TASKS_IN_COCKPIT);
            logger.d("KEY_ONLY_UNFINISHED_TASKS_IN_COCKPIT: " + tasks_in_cockpit);
            serverCalls.getSession(Binder.getCallingPid()).setOnlyUnfinishedTasksInCockpit(tasks_in_cockpit);
        } else if (matchId == matchIdSetFinishedButOpenTasksInCockpit) {
            found = true;
            boolean tasks_in_cockpit = values.getAsBoolean(KEY_FINISHED_BUT_OPEN_TASKS_IN_COCKPIT);
            logger.d("KEY_FINISHED_BUT_OPEN_TASKS_IN_COCKPIT: " + tasks_in_cockpit);
            serverCalls.getSession(Binder.getCallingPid()).setFinishedButOpenTasksInCockpit(tasks_in_cockpit);
        } else if (matchId == matchIdSetJobsInCockpit) {
            found = true;
            boolean jobs_in_cockpit = values.getAsBoolean(KEY_JOBS_IN_COCKPIT);
            logger.d("SET_JOBS_IN_COCKPIT: " + jobs_in_cockpit);
            serverCalls.getSession(Binder.getCallingPid()).setJobsInCockpit(jobs_in_cockpit);
        } else if (matchId == matchIdSetOpportunitiesInCockpit) {
            found = true;
            boolean opportunities_in_cockpit = values.getAsBoolean(KEY_OPPORTUNITIES_IN_COCKPIT);
            logger.d("SET_OPPORTUNITIES_IN_COCKPIT: " + opportunities_in_cockpit);
            serverCalls.getSession(Binder.getCallingPid()).setOpportunitiesInCockpit(opportunities_in_cockpit);
        } else if (matchId == matchIdSetPhonecallsInCockpit) {
            found = true;
            boolean phonecalls_in_cockpit = values.getAsBoolean(KEY_PHONECALLS_IN_COCKPIT);
            logger.d("SET_PHONECALLS_IN_COCKPIT: " + phonecalls_in_cockpit);
            serverCalls.getSession(Binder.getCallingPid()).setPhonecallsInCockpit(phonecalls_in_cockpit);
        } else if (matchId == matchIdSetConnectionTimeout) {
            found = true;
            int connection_timeout = values.getAsInteger(KEY_CONNECTION_TIMEOUT);
            logger.d("SET_CONNECTION_TIMEOUT: " + connection_timeout);
            // Unlike the other settings, this one goes through createSession instead of getSession
            // for the calling process.
            serverCalls.createSession(Binder.getCallingPid()).setConnectionTimeout(connection_timeout);
        } else if (matchId == matchIdSetSemesterGguid) {
            found = true;
            String semesterGgguid = values.getAsString(KEY_SEMESTER_GGUID);
            logger.d("SET_SEMESTER_GGUID: " + semesterGgguid);
            serverCalls.getSession(Binder.getCallingPid()).setSemesterGguid(new Gguid(semesterGgguid));
        } else {
            // Item and list ids insert on the server, cached ids insert into the local cache; the
            // first entity with a matching id handles the call.
            for (ProviderEntity e : entities.getEntities()) {
                if (matchId == e.getMatchId()) {
                    found = true;
                    logger.d("insertMatchId - " + e.getDataObjectType());
                    returnUri = e.insertNet(getContext(), uri, values);
                    break;
                }
                if (matchId == e.getListMatchId()) {
                    found = true;
                    logger.d("insertListMatchId - " + e.getDataObjectType());
                    returnUri = e.insertNet(getContext(), uri, values);
                    break;
                }
                if (matchId == e.getCachedMatchId()) {
                    found = true;
                    logger.d("insertCachedMatchId - " + e.getDataObjectType());
                    returnUri = e.insertCache(getContext(), uri, values);
                    break;
                }
                if (matchId == e.getCachedListMatchId()) {
                    found = true;
                    logger.d("insertCachedListMatchId - " + e.getDataObjectType());
                    returnUri = e.insertCache(getContext(), uri, values);
                    break;
                }
            }
        }
        if (!found) {
            logger.e("query match not found: " + uri);
        }
        // Only a non-null result URI is marked changed, so a failed insert leaves requested_at
        // untouched, and the next network query of the new URI triggers propagation.
        if (returnUri != null) {
            notifyDataChanged(returnUri);
        }
        return returnUri;
    }

    private void refreshPages() {
        // Asks every entity, not just the ones with paging, to refresh its pages.
        for (ProviderEntity entity : entities.getEntities()) {
            entity.refreshPages(getContext());
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        logger.d("query thread:" + Thread.currentThread().getName() + " URI:" + uri.toString());

        Cursor returnCursor = null;
        boolean found = false;
        boolean dataRefreshed = false;
        try {


            int matchId = uriMatcher.match(uri);

            // Answered from the caller's session and returned from inside the try, so no
            // notification URI is set and no refresh bookkeeping runs.
            if (matchId == matchIdGetServerVersion) {
                found = true;
                returnCursor = serverCalls.getSession(Binder.getCallingPid()).getServerVersion();
                return returnCursor;
            } else {
                Long last_requested = requested_at.get(uri);
                // For these three lists the state is looked up under the date-range sub-URI.
                // selectionArgs must then hold at least two entries, otherwise the exception is
                // caught below and null is returned.
                if (matchId == entities.appointment.getListMatchId() || matchId == entities.holiday.getListMatchId() || matchId == entities.cockpit.getListMatchId()) {
                    String start_dt = selectionArgs[0];
                    String end_dt = selectionArgs[1];
                    Uri n_uri = Uri.withAppendedPath(uri, start_dt + "/" + end_dt);
                    last_requested = requested_at.get(n_uri);
                }
                // A sentinel of -1 or 0 makes the elapsed time roughly the full epoch
                // milliseconds, far above 3000, so only real timestamps can count as recent.
                if (last_requested != null) {
                    logger.w("Last requested at: " + new Date(last_requested));
                    if (System.currentTimeMillis() - last_requested < CACHE_EXPIRE_TIMEOUT && matchId != entities.contactLinkedTo.getMatchId()) {
                        logger.d("Should use cache instead of normal: " + uri);//TODO: implement
                    }
                }
                // Network matches set dataRefreshed so the URI's state is updated below; cache
                // reads leave requested_at unchanged.
                for (ProviderEntity e : entities.getEntities()) {
                    if (matchId == e.getMatchId()) {
                        found = true;
                        logger.d("getMatchId - " + e.getDataObjectType());
                        returnCursor = e.queryNet(getContext(), uri, projection, selection, selectionArgs, sortOrder);
                        dataRefreshed = true;
                        break;
                    }
                    if (matchId == e.getListMatchId()) {
                        found = true;
                        logger.d("getListMatchId - " + e.getDataObjectType());
                        returnCursor = e.queryListNet(getContext(), uri, projection, selection, selectionArgs, sortOrder);
                        dataRefreshed = true;
                        break;
                    }
                    if (matchId == e.getCachedMatchId()) {
                        found = true;
                        logger.d("getCachedMatchId - " + e.getDataObjectType());
                        returnCursor = e.queryCache(getContext(), uri, projection, selection, selectionArgs, sortOrder);
                        break;
                    }
                    if (matchId == e.getCachedListMatchId()) {
                        found = true;
                        logger.d("getCachedListMatchId - " + e.getDataObjectType());
                        returnCursor = e.queryListCache(getContext(), uri, projection, selection, selectionArgs, sortOrder);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            logger.e("", e);
        }
        if (!found) {
            logger.e("query match not found: " + uri);
        }
        if (returnCursor != null) {
            // A cursor carrying ERROR_CODE_COLUMN is returned right away: it gets no notification
            // URI, and the URI is not marked as refreshed.
            int error_code_col = returnCursor.getColumnIndex("ERROR_CODE_COLUMN");
            if (error_code_col > -1) {
                return returnCursor;
            } else {
                // Registers the cursor for changes on the requested URI, which
                // notifyUriWithCachedUri and notifyListUris later notify.
                returnCursor.setNotificationUri(getContext().getContentResolver(), uri);
            }
        }
        // Runs after the cursor is obtained, so a changed URI's dossier propagation happens on the
        // first successful network read after the change.
        if (dataRefreshed) {
            notifyDataRefreshed(uri, selectionArgs);
        }
        return returnCursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        //mask the password before logging
        ContentValues logValues = values == null ? null : new ContentValues(values);
        if (logValues != null && logValues.containsKey(Account.PASSWORD.name)) {
            logValues.put(Account.PASSWORD.name, "********");
        }
        logger.d("UPDATE: " + uri + " values:" + logValues);
        // Starts at 1 like in delete, so an unmatched URI returns 1 and is also marked as changed.
        int error_code = 1;
        int affectedRows = 0;
        boolean cache_update = false;
        try {
            boolean found = false;
            int matchId = uriMatcher.match(uri);
            for (ProviderEntity e : entities.getEntities()) {
                if (matchId == e.getMatchId()) {
                    found = true;
                    logger.d("updateMatchId - " + e.getDataObjectType());
                    error_code = e.updateNet(getContext(), uri, values, selection, selectionArgs);
                    break;
                }
                if (matchId == e.getListMatchId()) {
                    found = true;
                    logger.d("updateListMatchId - " + e.getDataObjectType());
                    error_code = e.updateNet(getContext(), uri, values, selection, selectionArgs);
                    break;
                }
                if (matchId == e.getCachedMatchId()) {
                    found = true;
                    logger.d("updateCachedMatchId - " + e.getDataObjectType());
                    affectedRows = e.updateCache(getContext(), uri, values, selection, selectionArgs);
                    cache_update = true;
                    break;
                }
                if (matchId == e.getCachedListMatchId()) {
                    found = true;
                    logger.d("updateCachedListMatchId - " + e.getDataObjectType());
                    affectedRows = e.updateCache(getContext(), uri, values, selection, selectionArgs);
                    cache_update = true;
                    break;
                }
            }
            if (!found) {
                logger.e("update match not found: " + uri);
            }
            // Unlike delete, only marks the URI as changed, as given and without stripping
            // "_cache"; propagation waits for the next network query of it.
            if ((!cache_update && 1 == error_code) || 0 < affectedRows) {
                notifyDataChanged(uri);
            }
        } catch (Exception e) {
            logger.e("", e);
        }
        // Network updates return the entity's error code; cache updates return the number of
        // affected rows.
        if (!cache_update) {
            affectedRows = error_code;
        }
        return affectedRows;
    }
}
