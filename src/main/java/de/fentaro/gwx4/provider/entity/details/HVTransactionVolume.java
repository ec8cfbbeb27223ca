/*
 * Declares the "transaction_volume" details entity, grouped by ACCOUNT_ID and GGUID, with prices
 * held as TEXT and QUANTITY as INTEGER. markNullDate stores -1 for INSERTTIMESTAMP when an
 * incoming record omits that key.
 */
package de.fentaro.gwx4.provider.entity.details;

import android.content.ContentValues;

import de.fentaro.gwx4.provider.entity.Field;
import de.fentaro.gwx4.util.FileLogger;

import java.util.Set;

import org.json.JSONObject;

public class HVTransactionVolume extends BaseDetailsEntity {
    private static FileLogger.Logger logger = FileLogger.getLogger(HVReportText.class.getSimpleName());

    public static final Field GGUID = new Field("GGUID", "TEXT");
    public static final Field ARTICLE= new Field("ARTICLE", "TEXT");
    public static final Field CUSTOMER= new Field("CUSTOMER", "TEXT");
    public static final Field PARTNER = new Field("PARTNER", "TEXT");
    public static final Field SIGNIFICANT = new Field("SIGNIFICANT", "TEXT");
    public static final Field UNIT_PRICE_NET = new Field("UNIT_PRICE_NET", "TEXT");
    public static final Field QUANTITY= new Field("QUANTITY", "INTEGER");
    public static final Field TOTAL_PRICE_NET = new Field("TOTAL_PRICE_NET", "TEXT");
    public static final Field INSERTTIMESTAMP = new Field("INSERTTIMESTAMP", "DATEINT");


    /**
     * String names, not Fields, so they take no part in the column list passed to the constructor;
     * KEYWORD is not a column of this table.
     */
    public static final String KEYWORD = "KEYWORD";
    public static final String TRSVOLCUSTOMER = "TRSVOLCUSTOMER";
    public static final String TRSVOLPARTNER = "TRSVOLPARTNER";


    public HVTransactionVolume() {
        // The short field list holds only GGUID and ARTICLE, fewer entries than any other HV
        // class.
        super("transaction_volume", false, new Field[]{WRITABLE, DELETE_MARK, ACCOUNT_ID, GGUID, ARTICLE, CUSTOMER, PARTNER, SIGNIFICANT, UNIT_PRICE_NET, QUANTITY, TOTAL_PRICE_NET, INSERTTIMESTAMP, ETAG}, new Set[]{
                newSet(ACCOUNT_ID, GGUID)}, new Field[]{GGUID, ARTICLE});

        // doesn't have edit permissions
        // doesn't have notes
    }

    /**
     * Records that carry INSERTTIMESTAMP, even as JSON null, leave val untouched.
     */
    @Override
    protected void markNullDate(JSONObject newFields, ContentValues val) {
        if (!newFields.has(INSERTTIMESTAMP.name)) {
            val.put(INSERTTIMESTAMP.name, -1);
        }
    }
}
