/*
 * Declares the "shorthandtext" details entity: a WRITABLE-led column list grouped by ACCOUNT_ID
 * and GGUID, with no ETAG column and no override, so a missing DATE gets no -1 from this class.
 */
package de.fentaro.gwx4.provider.entity.details;

import de.fentaro.gwx4.provider.entity.Field;

import java.util.Set;

public class HVShorthandText extends BaseDetailsEntity {

    /**
     * Named FIELD_TEXT but stored under the column "TEXT"; STATUS is INTEGER here, unlike the TEXT
     * STATUS of HVProduct.
     */
    public static final Field FIELD_TEXT = new Field("TEXT", "TEXT");
    public static final Field STATUS = new Field("STATUS", "INTEGER");

    public static final Field DATE = new Field("DATE", "DATEINT");
    public static final Field PRIMARYOBJECT = new Field("PRIMARYOBJECT", "TEXT");
    public static final Field PRIMARYOBJECTADDRESS = new Field("PRIMARYOBJECTADDRESS", "TEXT");
    public static final Field PRIMARYOBJECTTYPE = new Field("PRIMARYOBJECTTYPE", "TEXT");
    public static final Field IRRELEVANT = new Field("IRRELEVANT", "TEXT");

    public HVShorthandText() {
        super("shorthandtext", false, new Field[]{WRITABLE, DELETE_MARK, ACCOUNT_ID, GGUID, FIELD_TEXT, STATUS, DATE, PRIMARYOBJECT, PRIMARYOBJECTADDRESS, PRIMARYOBJECTTYPE, IRRELEVANT}, new Set[]{
                newSet(ACCOUNT_ID, GGUID)}, new Field[]{GGUID, FIELD_TEXT, STATUS, DATE});

        // doesn't have edit permissions
        // doesn't have notes
    }
}
