/*
 * Caches access rights on objects, with one row per server id, object gguid, right owner and
 * object type. URIs are registered beneath seven parent entity types. queryListNet fetches the
 * permission list from the URI path and stores it with the parent's type and gguid. It drops rows
 * the server no longer returns, then reads from the cache.
 */
package de.fentaro.gwx4.provider.entity;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import de.fentaro.gwx4.provider.ProviderEntity;
import de.fentaro.gwx4.util.FileLogger;

import java.util.Set;

import org.json.JSONArray;

public class Permission extends ProviderEntity
{
  
  private static FileLogger.Logger logger = FileLogger.getLogger(Permission.class.getSimpleName());

  public static final Field OBJECT_GGUID = new Field("_OBJECT_GGUID", "TEXT");
  public static final Field OBJECT_TYPE = new Field("_OBJECT_TYPE", "TEXT");
  public static final Field RIGHTOWNERGGUID = new Field("RIGHTOWNERGGUID", "TEXT");
  public static final Field ACCESSRIGHT = new Field("ACCESSRIGHT", "INTEGER");

  public Permission()
  {
    // The unique set includes OBJECT_TYPE and OBJECT_GGUID, so one owner can hold separate rights
    // on different objects.
    super("permission", false, new Field[] { DELETE_MARK, SERVER_ID, OBJECT_GGUID, RIGHTOWNERGGUID, OBJECT_TYPE, ACCESSRIGHT }, new Set[] { newSet(new Field[] { SERVER_ID, OBJECT_GGUID,
        RIGHTOWNERGGUID, OBJECT_TYPE }) });
  }

  @Override
  public void addUrisToUriMatcher(UriMatcher uriMatcher)
  {
    // Each listed parent type gets its own parent-scoped URIs; a parent missing here has no
    // permission URIs.
    addUrisWithParentToUriMatcher(uriMatcher, getEntities().appointment.getDataObjectType());
    addUrisWithParentToUriMatcher(uriMatcher, getEntities().job.getDataObjectType());
    addUrisWithParentToUriMatcher(uriMatcher, getEntities().task.getDataObjectType());
    addUrisWithParentToUriMatcher(uriMatcher, getEntities().contact.getDataObjectType());
    addUrisWithParentToUriMatcher(uriMatcher, getEntities().project.getDataObjectType());
    addUrisWithParentToUriMatcher(uriMatcher, getEntities().opportunity.getDataObjectType());
    addUrisWithParentToUriMatcher(uriMatcher, getEntities().phonecall.getDataObjectType());

  }

  @Override
  public Cursor queryNet(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
  {
    logger.w("queryNet() - Not implemented yet!");
    return null;
  }

  @Override
  public Cursor queryListNet(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
  {
    logger.d("queryListNet()");
    JSONArray responseJsonArray = null;

    // restpath aus dem Uri holen
    String restPath = uri.getEncodedPath();

    // netzabfrage
    try
    {
      responseJsonArray = getFullObjectList(restPath, null);
    }
    catch (Exception e)
    {
      logger.e("return error cursor", e);
      // On error, the cache is not consulted.
      return getErrorCursor(e);
    }

    if (responseJsonArray != null)
    {
      // wenn der jsonArray nicht null ist, ist die Abfrage erfolgreich gewesen (ansonsten holen wir uns nur die Daten aus dem Cache) 

      // die Daten aus dem Cache, die nicht mehr auf dem Server stehen, löschen
      ContentValues contentValues = new ContentValues();
      // Requires selectionArgs to hold the object type at index 0 and the object gguid at index 1;
      // both are stamped onto every stored row.
      contentValues.put(OBJECT_TYPE.name, selectionArgs[0]);
      contentValues.put(OBJECT_GGUID.name, selectionArgs[1]);
      SQLiteDatabase database = getDBHelper(context).getWritableDatabase();
      try
      {
        // Mark, update and delete run as one transaction, so an exception leaves the previous rows
        // intact.
        database.beginTransaction();
        markToDeleteRecords(context, selection, selectionArgs);

        updateTable(context, responseJsonArray, null, null, contentValues, 0);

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
