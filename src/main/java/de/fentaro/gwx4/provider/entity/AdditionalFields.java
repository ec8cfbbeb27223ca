/*
 * Fetches the additional-field definitions for one data object type from the server as XML and
 * caches them for each account and data object. queryNet builds the REST path, downloads the XML,
 * writes it into the cache table, and then answers the caller's query from that table, narrowed to
 * the current account. The endpoint name depends on the server version check, and list queries are
 * not supported.
 */
package de.fentaro.gwx4.provider.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import de.fentaro.gwx4.provider.ProviderEntity;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.Utility;

import java.util.Set;

public class AdditionalFields extends ProviderEntity {

    private static FileLogger.Logger logger = FileLogger.getLogger(AdditionalFields.class.getSimpleName());

    public static final Field ADDITIONAL_FIELDS = new Field("ADDITIONAL_FIELDS", "TEXT");

    public AdditionalFields() {
        super(
                "additional_fields",
                false,
                new Field[] {
                        ACCOUNT_ID,
                        DATA_OBJECT,
                        ADDITIONAL_FIELDS
                },
                new Set[] {
                        newSet(new Field[] {ACCOUNT_ID, DATA_OBJECT})
                }
        );
    }

    private boolean hasMobileAppsTypeDefinition(Context context) {
        return Utility.checkServerVersion(context, 14, 1, 0);
    }

    @Override
    public String getRestPath(Context context, Uri uri) {
        StringBuilder sb = new StringBuilder();
        // With "contact" as the last URI segment, this gives
        // "/type/contact/mobileAppsTypeDefinition" when the version check for 14.1.0 passes, and
        // "/type/contact/mobileappsadditionalfields" when it does not.
        sb.append("/type/").append(uri.getLastPathSegment()).append("/");
        sb.append(hasMobileAppsTypeDefinition(context) ? "mobileAppsTypeDefinition" : "mobileappsadditionalfields");
        return sb.toString();
    }

    @Override
    public Cursor queryListNet(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        throw new IllegalStateException("queryListNet is not implemented for AdditionalFields");
    }

    @Override
    public Cursor queryNet(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        logger.d("queryNet()");
        Cursor returnCursor = null;
        String restPath = getRestPath(context, uri);
        logger.d(restPath);
        // The caller's selection is narrowed to rows of the account stored by the last successful
        // login.
        selection = selection + " AND " + ACCOUNT_ID.name + "=" + getAccountId();
        // query the fields from the server
        String xml;
        try {
            xml = getString(restPath, null);
        } catch (Exception e) {
            logger.e("return error cursor", e);
            // On a fetch failure an error cursor is returned and the cache is left unchanged.
            returnCursor = getErrorCursor(e);
            return returnCursor;
        }
        if(xml!=null) {
            // write in cache
            SQLiteDatabase db = getDBHelper(context).getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(ADDITIONAL_FIELDS.name, xml);
            // selectionArgs[0] must be the data object name; the same arguments are later bound to
            // the selection.
            values.put(DATA_OBJECT.name, selectionArgs[0]);
            values.put(ACCOUNT_ID.name, getAccountId());
            // replace inserts the row or, on a constraint conflict, replaces the conflicting row,
            // so a refetch overwrites the cached XML.
            db.replace(getTableName(), null, values);
            // return cursor
            returnCursor = db.query(getTableName(), projection, selection, selectionArgs, null, null, sortOrder);
        }
        // The result stays null when the server returned no XML.
        return returnCursor;
    }

}
