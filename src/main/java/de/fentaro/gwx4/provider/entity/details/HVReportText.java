/*
 * Declares the "reporttext" details entity, whose rows are grouped by ACCOUNT_ID and GGUID, and
 * stores -1 for INSERTTIMESTAMP when an incoming record leaves it out.
 */
package de.fentaro.gwx4.provider.entity.details;

import android.content.ContentValues;

import de.fentaro.gwx4.provider.entity.Field;
import de.fentaro.gwx4.util.FileLogger;

import java.util.Set;

import org.json.JSONObject;

public class HVReportText  extends BaseDetailsEntity {

    private static FileLogger.Logger logger = FileLogger.getLogger(HVReportText.class.getSimpleName());

    public static final Field GGUID = new Field("GGUID", "TEXT");
    public static final Field RECIPIENT = new Field("RECIPIENT", "TEXT");
    /**
     * The constant is named RPTEXT but maps to the column "TEXT", which is also the third entry of
     * the short field list.
     */
    public static final Field RPTEXT = new Field("TEXT", "TEXT");
    public static final Field CONTACTDATE = new Field("CONTACTDATE", "DATEINT");
    public static final Field FINISHED= new Field("FINISHED", "TEXT");
    public static final Field REPORTED = new Field("REPORTED", "TEXT");
    public static final Field REPORTED_DATE = new Field("REPORTED_DATE", "DATEINT");
    public static final Field INSERTTIMESTAMP = new Field("INSERTTIMESTAMP", "DATEINT");

    /**
     * Plain String names rather than Field objects, so they are not among the columns handed to
     * the base constructor.
     */
    public static final String KEYWORD = "KEYWORD";
    public static final String REPORTTXT_SRCOB = "REPORTTXT_SRCOB";
    public static final String REPORTTXT_RECP = "REPORTTXT_RECP";


    public HVReportText() {
        super("reporttext", false, new Field[]{WRITABLE, DELETE_MARK, ACCOUNT_ID, GGUID, RECIPIENT, RPTEXT, CONTACTDATE, FINISHED, REPORTED, REPORTED_DATE, INSERTTIMESTAMP, ETAG}, new Set[]{
                newSet(ACCOUNT_ID, GGUID)}, new Field[]{GGUID, RECIPIENT, RPTEXT});

        // doesn't have edit permissions
        // doesn't have notes
    }

    /**
     * Tests only INSERTTIMESTAMP; CONTACTDATE and REPORTED_DATE, also DATEINT, get no -1 here when
     * missing.
     */
    @Override
    protected void markNullDate(JSONObject newFields, ContentValues val) {
        if (!newFields.has(INSERTTIMESTAMP.name)) {
            val.put(INSERTTIMESTAMP.name, -1);
        }
    }
}
