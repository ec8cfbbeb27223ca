/*
 * Keeps holidays fetched from the server in a local table, with one row per account, gguid and
 * team filter. Every row written by updateTableWithDate is also inserted into the cockpit table.
 * Its shared columns are copied onto the rows for the same gguid under other team filters.
 * queryNet loads one object and queryListNet loads a list, replacing stale rows inside a
 * transaction. Both then answer from the cache, or return an error cursor when the server call
 * throws.
 */
package de.fentaro.gwx4.provider.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import de.fentaro.gwx4.provider.ProviderEntity;
import de.fentaro.gwx4.provider.entity.details.Appointment;
import de.fentaro.gwx4.util.FileLogger;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class Holiday extends ProviderEntity
{

  private static FileLogger.Logger logger = FileLogger.getLogger(Holiday.class.getSimpleName());

  public static final Field GGUID = Appointment.GGUID;
  public static final Field TEAM_FILTER = Appointment.TEAM_FILTER;

  public static final Field KEYWORD = Appointment.KEYWORD;
  public static final Field START_DT = Appointment.START_DT;
  public static final Field END_DT = Appointment.END_DT;

  public static final Field CASTWPERMISSIONSTATUS = new Field("CASTWPERMISSIONSTATUS", "INTEGER");

  public Holiday()
  {
    // TEAM_FILTER belongs to the unique set, so one holiday can be stored once per team filter;
    // updateTableWithDate keeps those copies in step.
    super("holiday", false, new Field[] {DELETE_MARK, ACCOUNT_ID, GGUID, TEAM_FILTER, KEYWORD, START_DT, END_DT, CASTWPERMISSIONSTATUS }, new Set[]{
        newSet(new Field[]{ACCOUNT_ID, GGUID, TEAM_FILTER } ), });
  }

  /**
   * falls eine neue Holiday gefunden wurde, soll diese auch im Cockpit sichtbar sein
   */
  @Override
  protected ContentValues updateTableWithDate(Context context, JSONObject rootObject, ContentValues contentValues, boolean rewriteAll)
  {
    ContentValues values = super.updateTableWithDate(context, rootObject, contentValues, rewriteAll, true);

    // A null result from the superclass skips both the cockpit insert and the cross-filter update.
    if (values != null)
    {
      // werte für Cockpit einfüllen
      ContentValues cockpit_values = new ContentValues();
      // Fixed TYPE and CONTACT_START values that every holiday cockpit row gets.
      cockpit_values.put(Cockpit.TYPE.name, Integer.valueOf(1));
      cockpit_values.put(Cockpit.CONTACT_START.name, Integer.valueOf(0));

      // Felder des Cockpit aus den Werten der Holiday übernehmen
      for (Field f : getEntities().cockpit.getFields())
      {
        if (values.containsKey(f.name))
        {
          cockpit_values.put(f.name, values.getAsString(f.name));
        }
        else if (contentValues != null && contentValues.containsKey(f.name))
        {
          cockpit_values.put(f.name, contentValues.getAsString(f.name));
        }
      }
      // Falls back to the session gguid when neither source supplied a team filter.
      if (!cockpit_values.containsKey(Cockpit.TEAM_FILTER.name))
      {
        cockpit_values.put(Cockpit.TEAM_FILTER.name, getSessionGGUIDAsText());
      }

      // The rewrite flag travels with the cockpit row only when the caller asked to rewrite.
      if (rewriteAll)
        cockpit_values.put(REWRITE.name, Integer.valueOf(1));
      context.getContentResolver().insert(getEntities().cockpit.getContentUriCache(), cockpit_values);

      // update the entries with the same gguid in the other team filters
      if (values.containsKey(GGUID.name) && values.containsKey(ACCOUNT_ID.name))
      {
        String gguid = values.getAsString(GGUID.name);
        String accountId = values.getAsString(ACCOUNT_ID.name);
        String teamFilter = values.getAsString(TEAM_FILTER.name);
        SQLiteDatabase database = getDBHelper(context).getWritableDatabase();

        // let the team field aside
        values.remove(TEAM_FILTER.name);
        // remove all attributes which starts with _ (except the etag) as they should not be overwriten
        // by any following entry
        ArrayList<String> removeKeys = new ArrayList<String>();
        // Keys are collected first and removed afterwards, so valueSet is not changed while it is
        // iterated. Example: {GGUID:a, ACCOUNT_ID:1, TEAM_FILTER:t1, _X:v, KEYWORD:k} updates the
        // rows with gguid a, account 1 and a filter other than t1, setting KEYWORD to k.
        for (Map.Entry<String, Object> e : values.valueSet())
        {
          if (e.getKey().startsWith("_") && !e.getKey().equals(ETAG.name))
            removeKeys.add(e.getKey());
        }
        for (String s : removeKeys)
        {
          values.remove(s);
        }
        
        // update every entry with the same gguid and account in another team filter
        database.update(getTableName(), values, GGUID.name + "=? AND " + Appointment.ACCOUNT_ID.name + "=? AND " + TEAM_FILTER.name + "!=?", new String[] { gguid, accountId, teamFilter });
      }
    }
    // Callers receive the trimmed map, without TEAM_FILTER and underscore keys, whenever the
    // sibling update ran.
    return values;
  }

  @Override
  public Uri insertNet(Context context, Uri uri, ContentValues values)
  {
    logger.w("insertNet() - Not implemented yet!");
    return null;
  }

  @Override
  public Cursor queryNet(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
  {
    logger.d("queryNet()");
    JSONObject rootObject = null;

    // netzabfrage
    try
    {
      rootObject = getDataObject(getQueryNetRestPath(context, uri), null);
    }
    catch (Exception e)
    {
      logger.e("return error cursor", e);
      // On a failed fetch, the caller gets the error cursor and the cache is not read.
      return getErrorCursor(e);
    }

    // Requires selectionArgs to have at least two entries, since index 1 is taken as the team
    // filter.
    if (rootObject != null)
    {
      // das teamfilter steht im zweiten Parameter
      String teamFilter = selectionArgs[1];

      ContentValues contentValues = new ContentValues();
      contentValues.put(Appointment.TEAM_FILTER.name, teamFilter);

      updateTableWithDate(context, rootObject, contentValues, true);
    }

    // get only from cache
    return queryCache(context, uri, projection, selection, selectionArgs, sortOrder);
  }

  @Override
  public int updateNet(Context context, Uri uri, ContentValues values, String selection, String[] selectionArgs)
  {
    logger.w("updateNet() - Not implemented yet!");
    return 0;
  }

  @Override
  public int deleteNet(Context context, Uri uri, String selection, String[] selectionArgs)
  {
    logger.w("deleteNet() - Not implemented yet!");
    return 0;
  }

  @Override
  public Cursor queryListNet(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
  {
    logger.d("queryListNet()");
    JSONArray jsonArray = null;

    // netzabfrage
    try
    {
      // Failures return the error cursor before any cache row is marked or changed.
      jsonArray = getEntityObjectList(selectionArgs);
    }
    catch (Exception e)
    {
      logger.e("return error cursor", e);
      return getErrorCursor(e);
    }

    if (jsonArray != null)
    {
      ContentValues contentValues = new ContentValues();
      // Requires at least three selection arguments; index 2 is the team filter written into each
      // stored row.
      contentValues.put(TEAM_FILTER.name, selectionArgs[2]);

      SQLiteDatabase database = getDBHelper(context).getWritableDatabase();
      // Marking, upserting and deleting share one transaction: rows missing from the server list
      // stay marked and are deleted, and an exception rolls all three back.
      try
      {
        // alle vorhandenen Elemente erstmal vormerken
        database.beginTransaction();
        markToDeleteRecords(context, selection, selectionArgs);
        updateTableWithDate(context, jsonArray, contentValues, true);
        deleteMarkedRecords(context);
        database.setTransactionSuccessful();
      }
      finally
      {
        database.endTransaction();
      }
    }
    // localdb abfrage
    return queryCache(context, uri, projection, selection, selectionArgs, sortOrder);
  }
}
