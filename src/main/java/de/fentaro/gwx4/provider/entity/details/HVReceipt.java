/*
 * Declares the "receipt" details entity, fills a missing receipt date with -1, and strips net
 * amounts from one receipt type before the record is written. updateTable edits the incoming JSON
 * in place and then hands it to the base class's seven-argument updateTable, so for that type the
 * base call never sees AMOUNTNET or DISCOUNTED_NET.
 */
package de.fentaro.gwx4.provider.entity.details;

import android.content.ContentValues;
import android.content.Context;

import de.fentaro.gwx4.provider.entity.Field;
import de.fentaro.gwx4.util.FileLogger;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class HVReceipt extends BaseDetailsEntity {

    private static FileLogger.Logger logger = FileLogger.getLogger(HVReceipt.class.getSimpleName());

    public static final Field GGUID = new Field("GGUID", "TEXT");
    public static final Field TYPE = new Field("TYPE", "TEXT");
    public static final Field RECEIPTDATE = new Field("RECEIPTDATE", "DATEINT");
    public static final Field RECEIPTNUMBER = new Field("RECEIPTNUMBER", "TEXT");
    public static final Field COMPANYNAME = new Field("COMPANYNAME", "TEXT");
    public static final Field COMPANYGUID= new Field("COMPANYGUID", "TEXT");
    public static final Field CUSTOMER = new Field("CUSTOMER", "TEXT");
    public static final Field CUSTOMERNUMBER = new Field("CUSTOMERNUMBER", "TEXT");
    public static final Field STATE = new Field("STATE", "TEXT");
    public static final Field AMOUNTNET = new Field("AMOUNTNET", "TEXT");
    public static final Field DISCOUNTED_NET = new Field("DISCOUNTED_NET", "TEXT");

    public HVReceipt() {
        super("receipt", false, new Field[]{WRITABLE, DELETE_MARK, ACCOUNT_ID, GGUID, TYPE, RECEIPTDATE, RECEIPTNUMBER, COMPANYNAME, COMPANYGUID, CUSTOMER, CUSTOMERNUMBER, STATE, AMOUNTNET, DISCOUNTED_NET, ETAG}, new Set[]{
                newSet(ACCOUNT_ID, GGUID)}, new Field[]{GGUID, TYPE, RECEIPTDATE});

        // doesn't have edit permissions
        // doesn't have notes
    }

    /**
     * Same pattern as HVProduct but keyed on RECEIPTDATE: a record without that key gets -1 in
     * val, and one that has it is left unchanged here.
     */
    @Override
    protected void markNullDate(JSONObject newFields, ContentValues val) {
        if (!newFields.has(RECEIPTDATE.name)) {
            // -1 -> null date
            val.put(RECEIPTDATE.name, -1);
        }
    }

    /**
     * Removal works on the caller's JSONObject itself, so the two keys are gone from entry after
     * the call returns. If "fields" or its TYPE string is missing, the JSONException is printed
     * and the record is still passed on without any removal.
     */
    @Override
    public ContentValues updateTable(Context ctx, JSONObject entry, String parentID, String searchExp, boolean rewrite) {
        try {
            if (entry.getJSONObject("fields").getString(TYPE.name).equalsIgnoreCase("01A3A4F490664A588ACB2A8CD7B76630")) {
                // net amounts are not stored for this receipt type
                entry.getJSONObject("fields").remove(AMOUNTNET.name);
                entry.getJSONObject("fields").remove(DISCOUNTED_NET.name);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return updateTable(ctx, entry, parentID, searchExp, rewrite, false, false);
    }
}
