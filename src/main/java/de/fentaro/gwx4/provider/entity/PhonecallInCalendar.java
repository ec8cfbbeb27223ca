/*
 * Caches phone calls for calendar display in gwphonecallincalendar, while server requests go to
 * the gwphonecall REST path. Rows are unique per account and gguid. queryListNet fetches the list,
 * tags each row with the team filter from the query, and replaces stale rows inside a transaction.
 * It then answers from the cache.
 */
package de.fentaro.gwx4.provider.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import de.fentaro.gwx4.provider.ProviderEntity;
import de.fentaro.gwx4.util.FileLogger;

import java.util.Set;

import org.json.JSONArray;

public class PhonecallInCalendar extends ProviderEntity
{
  
  private static FileLogger.Logger logger = FileLogger.getLogger(PhonecallInCalendar.class.getSimpleName());

  public static final Field GGUID = new Field("GGUID", "TEXT");
  public static final Field KEYWORD = new Field("KEYWORD", "TEXT");
  public static final Field START_DT = new Field("START_DT", "DATEINT");
  public static final Field END_DT = new Field("END_DT", "DATEINT");
  public static final Field TEAM_FILTER = new Field("TEAM_FILTER", "TEXT", true);

  public PhonecallInCalendar()
  {
    // Unlike Holiday, TEAM_FILTER is not in the unique set, so a call is not stored separately for
    // each team filter.
    super("gwphonecallincalendar", false, new Field[] { DELETE_MARK, ACCOUNT_ID, GGUID, KEYWORD, START_DT, END_DT, DURATION, TEAM_FILTER }, new Set[] { newSet(new Field[] { ACCOUNT_ID,
        GGUID }) }, new Field[] { GGUID, KEYWORD, START_DT, END_DT, DURATION });
  }

  @Override
  public String getRestPathName()
  {
    // Overrides the REST path, so server calls use gwphonecall instead of the table name.
    return "gwphonecall";
  }
  
  @Override
  public Cursor queryNet(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
  {
    logger.v(" DSC queryNet");
    return null;
  }

  @Override
  public Cursor queryListNet(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
  {
    logger.v(" DSC queryListNet");
    JSONArray jsonArray = null;

    // netzabfrage
    try
    {
      jsonArray = getEntityObjectList(selectionArgs);
    }
    catch (Exception e)
    {
      // A failed fetch returns the error cursor before the cache is touched.
      return getErrorCursor(e);
    }
    if (jsonArray != null)
      Log.i("XXCF PHONECALL", " queryListNet jsonArray.length()" + jsonArray.length());
    if (jsonArray != null)
    {
      ContentValues contentValues = new ContentValues();
      // Requires at least three selection arguments; index 2 is taken as the team filter.
      contentValues.put(TEAM_FILTER.name, selectionArgs[2]);

      SQLiteDatabase database = getDBHelper(context).getWritableDatabase();
      // Rows the server no longer lists stay marked and are deleted; an exception rolls back the
      // whole replacement.
      try
      {
        // alle vorhandenen Elemente erstmal vormerken
        database.beginTransaction();
        markToDeleteRecords(context, selection, selectionArgs);
        updateTableWithDate(context, jsonArray, contentValues);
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
