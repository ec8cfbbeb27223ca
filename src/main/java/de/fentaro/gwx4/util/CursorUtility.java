/*
 * Null-tolerant column readers for Android cursors. Each returns null, or the given default, when
 * the cursor or the column name is null, when the column is absent, or when the value is SQL NULL.
 */
package de.fentaro.gwx4.util;

import android.database.Cursor;

public class CursorUtility
{

    public static String getString( Cursor c, String colName )
    {
        String value = null;
        if (c != null && colName != null)
        {
            int idx = c.getColumnIndex(colName);
            // getColumnIndex returns -1 for an unknown column, which yields null rather than an
            // exception.
            if (idx > -1 && !c.isNull(idx))
            {
                value = c.getString(idx);
            }
        }
        return value;
    }

    public static String getString( Cursor c, String colName, String defValue )
    {
        String ret = getString(c, colName);
        if (ret == null) ret = defValue;
        return ret;
    }

    public static Long getLong( Cursor c, String colName )
    {
        Long value = null;
        if (c != null && colName != null)
        {
            int idx = c.getColumnIndex(colName);
            if (idx > -1 && !c.isNull(idx))
            {
                value = c.getLong(idx);
            }
        }
        return value;
    }

    public static Integer getInt( Cursor c, String colName )
    {
        Integer value = null;
        if (c != null && colName != null)
        {
            int idx = c.getColumnIndex(colName);
            if (idx > -1 && !c.isNull(idx))
            {
                value = c.getInt(idx);
            }
        }
        return value;
    }

    public static int getInt( Cursor c, String colName, int defValue )
    {
        Integer value = getInt(c, colName);
        if (value != null) return value;
        else return defValue;
    }

    public static boolean getBoolean( Cursor c, String colName )
    {
        // A missing or null value counts as "False", so the result is false for "false" in any
        // letter case and true for any other text, such as "TRUE" or "1".
        return !getString(c, colName, "False").equalsIgnoreCase("False");
    }

}
