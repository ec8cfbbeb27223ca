/*
 * Declares the "product" details entity and how a missing insert timestamp is stored. Its column
 * list starts with WRITABLE and ends with ETAG, and rows are grouped by ACCOUNT_ID and GGUID.
 * markNullDate puts -1 for INSERTTIMESTAMP when an incoming record omits that key.
 */
package de.fentaro.gwx4.provider.entity.details;

import android.content.ContentValues;

import de.fentaro.gwx4.provider.entity.Field;
import de.fentaro.gwx4.util.FileLogger;

import java.util.Set;

import org.json.JSONObject;

public class HVProduct extends BaseDetailsEntity {

    private static FileLogger.Logger logger = FileLogger.getLogger(HVProduct.class.getSimpleName());

    public static final Field KEYWORD = new Field("KEYWORD", "TEXT");
    public static final Field INSERTTIMESTAMP = new Field("INSERTTIMESTAMP", "DATEINT");
    public static final Field PRODUCT_ID = new Field("PRODUCT_ID", "TEXT");
    public static final Field PRODUCT_GROUP_SV = new Field("PRODUCT_GROUP_SV", "TEXT");
    public static final Field PRICE_NET = new Field("PRICE_NET", "TEXT");
    public static final Field STATUS = new Field("STATUS", "TEXT");
    public static final Field DESCRIPTION = new Field("DESCRIPTION", "TEXT");


    public HVProduct() {
        super("product", false, new Field[]{WRITABLE, DELETE_MARK, ACCOUNT_ID, GGUID, KEYWORD, INSERTTIMESTAMP, PRODUCT_ID, PRODUCT_GROUP_SV, PRICE_NET, STATUS, DESCRIPTION, ETAG}, new Set[]{
                newSet(ACCOUNT_ID, GGUID)}, new Field[]{GGUID, KEYWORD, INSERTTIMESTAMP});

        // doesn't have edit permissions
        // doesn't have notes
    }

    /**
     * Only the presence of the key is tested: if newFields has INSERTTIMESTAMP, even as JSON null,
     * val is left alone; fields {"KEYWORD":"A"} yield INSERTTIMESTAMP = -1 in val.
     */
    @Override
    protected void markNullDate(JSONObject newFields, ContentValues val) {
        if (!newFields.has(INSERTTIMESTAMP.name)) {
            // -1 -> null date
            val.put(INSERTTIMESTAMP.name, -1);
        }
    }
}
