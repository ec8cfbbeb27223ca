package de.fentaro.gwx4.provider.entity;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import de.fentaro.gwx4.provider.ProviderEntity;
import de.fentaro.gwx4.provider.entity.details.Appointment;
import de.fentaro.gwx4.util.FileLogger;

import java.util.Set;

import org.json.JSONArray;

/**
 * Participants of appointments. A row is unique per account, parent appointment and participant
 * gguid.
 */
public class Participant extends ProviderEntity
{

  private static FileLogger.Logger logger = FileLogger.getLogger(Participant.class.getSimpleName());

  public static final Field PARENTGGUID = new Field("_PARENTGGUID", "TEXT");
  public static final Field GGUID = new Field("PARTICIPANTGGUID", "TEXT");
  public static final Field ADDRESS_GGUID = new Field("_ADDRESS_GGUID", "TEXT");
  public static final Field TYPE = new Field("TYPE", "TEXT");
  public static final Field DISPLAYNAME = new Field("DISPLAYNAME", "TEXT");
  public static final Field DESCRIPTION = new Field("DESCRIPTION", "TEXT");

  public static String PARTICIPANT_TYPE_USER = "USER";
  public static String PARTICIPANT_TYPE_RESOURCE = "RESOURCE";
  public static String PARTICIPANT_TYPE_USERGROUP = "GROUP";
  public static String PARTICIPANT_TYPE_ADDRESS = "ADDRESS";

  public Participant()
  {
    super("participant", false, new Field[] { DELETE_MARK, ACCOUNT_ID, PARENTGGUID, GGUID, ADDRESS_GGUID, TYPE, DISPLAYNAME, DESCRIPTION },
        new Set[] { newSet(new Field[] { ACCOUNT_ID, PARENTGGUID, GGUID }) });
    // Set after super() returns, since the field cannot be assigned before the superclass
    // constructor runs.
    super.parentIdField = PARENTGGUID;
  }

  @Override
  public void addUrisToUriMatcher(UriMatcher uriMatcher)
  {
    // Participant URIs exist only beneath an appointment parent.
    addUrisWithParentToUriMatcher(uriMatcher, getEntities().appointment.getDataObjectType());
  }

  /**
   * set an address gguid for a gguid 
   * @param context the context
   * @param gguid the gguid which should be used for this
   * @param addressGguid the address gguid of the gguid
   */
  public void updateAddressGguid(Context context, String gguid, String addressGguid)
  {
    SQLiteDatabase database = this.getDBHelper(context).getWritableDatabase();
    ContentValues values = new ContentValues();
    values.put(ADDRESS_GGUID.name, addressGguid);

    // Matches on participant gguid alone, so every row for it in any account or appointment gets
    // the address gguid.
    database.update(getTableName(), values, GGUID.name + " = ?", new String[] { gguid });
  }

  @Override
  public int deleteNet(Context context, Uri uri, String selection, String[] selectionArgs)
  {
    // Stays 1 when the server reports no success. In that case the cache is left untouched.
    int size = 1;

    try
    {
      // netzabfrage
      boolean success = deleteParticipantObject(getEntities().appointment.getDataObjectType(), selectionArgs[0], getDataObjectType(), selectionArgs[1]);

      if (success)
      {
        // localdb löschen
        deleteCache(context, uri, selection, selectionArgs);

        // wenn es das eigene Teamfilter ist, dann Appointment auf jeden fall auch aus dem Cache löschen
        if (getSessionGGUIDAsText().equals(selectionArgs[1]))
        {
          context.getContentResolver().delete(Uri.withAppendedPath(getEntities().appointment.getContentUriCache(), selectionArgs[0]),
              Appointment.GGUID + "=? AND " + Appointment.TEAM_FILTER.name + "=?", new String[] { selectionArgs[0], selectionArgs[1] });

        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      size = getDeleteError(e);
    }

    return size;
  }

  @Override
  public Uri insertNet(Context context, Uri uri, ContentValues values)
  {
    Uri resultUri = null;
    try
    {
      String parentGuid = values.getAsString(PARENTGGUID.name);
      String gguid = values.getAsString(GGUID.name);
      boolean success = insertParticipantObject(getEntities().appointment.getDataObjectType(), parentGuid, getDataObjectType(), gguid);

      // Returns null on failure. On an exception it returns an error-log URI carrying the inserted
      // row id, so callers must tell the two kinds of URI apart.
      if (success)
        resultUri = Uri.withAppendedPath(getContentUri(), gguid);

    }
    catch (Exception e)
    {
      logger.e("", e);
      long id = getEntities().errorLog.insertException(context, e);
      // Uri for error entry
      resultUri = Uri.withAppendedPath(getEntities().errorLog.getContentUri(), Long.valueOf(id)
          .toString());
    }

    return resultUri;
  }

  @Override
  public Cursor queryNet(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
  {
    logger.w("queryNet() - Not implemented yet!");
    return null;
  }

  /**
   * get all participants of that addressGguid
   * @param context the context to get the helper
   * @param addressGguid the addressGguid to query
   * @param columns the columns to be returned
   * @return a cursor of the participants of this addressGguid
   */
  public Cursor getAddressParticipants(Context context, String addressGguid, String[] columns)
  {
    SQLiteDatabase database = this.getDBHelper(context).getReadableDatabase();

    // The account id is turned into a string for binding. The caller owns the returned cursor and
    // must close it.
    Cursor cursor = database.query(getTableName(), columns, ADDRESS_GGUID.name + " = ? AND " + ACCOUNT_ID + " = ?", new String[] { addressGguid, getAccountId() + "" }, null,
        null, null);

    return cursor;
  }

  /**
   * update the name of all participants of that addressGguid
   * @param context the context to get the helper
   * @param addressGguid the gguid of the address which name will updated
   * @param name the name which should be set
   */
  public void updateAddressParticipantsName(Context context, String addressGguid, String name)
  {
    ContentValues values = new ContentValues();
    values.put(DISPLAYNAME.name, name);

    SQLiteDatabase database = this.getDBHelper(context).getWritableDatabase();
    // Renames every participant row of that address in the current account, whatever its
    // appointment.
    database.update(getTableName(), values, ADDRESS_GGUID.name + " = ? AND " + ACCOUNT_ID + " = ?", new String[] { addressGguid, getAccountId() + "" });
  }

  @Override
  public Cursor queryListNet(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
  {
    logger.d("queryListNet()");
    JSONArray jsonArray = null;

    // netzabfrage
    try
    {
      // when querying the parent id is coded in the uri
      jsonArray = getFullObjectList(uri.getEncodedPath(), null);
    }
    catch (Exception e)
    {
      logger.e("return error cursor", e);
      return getErrorCursor(e);
    }

    logger.d("restPath:" + uri.getEncodedPath());
    // herausrechnen der parentGGUID in der restPath wo diese drinsteht
    String[] parts = uri.getEncodedPath().split("/");
    String parentGgguid = parts[parts.length - 2];
    logger.d("parentGGUID:" + parentGgguid);

    if (jsonArray != null)
    {
      SQLiteDatabase database = getDBHelper(context).getWritableDatabase();
      try
      {
        // alle vorhandenen Elemente erstmal vormerken
        database.beginTransaction();
        markToDeleteRecords(context, selection, selectionArgs);
        updateTable(context, jsonArray, parentGgguid, null);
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
