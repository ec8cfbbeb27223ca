/*
 * Describes voucher records in the local "bsvoucher" table, with a unique key of account plus
 * GGUID. The full column list includes CURRENCYNAT, which is inherited, not declared here. The
 * display subset has the keyword, currency, net total and update timestamp. The constructor ends
 * with the "erpconnect" string, and the overrides link vouchers to their last-five, search and
 * category entities.
 */
package de.fentaro.gwx4.provider.entity.details;

import de.fentaro.gwx4.provider.entity.Field;
import de.fentaro.gwx4.provider.entity.category.BaseCategoryEntity;
import de.fentaro.gwx4.provider.entity.lastfive.BaseLastFiveEntity;
import de.fentaro.gwx4.provider.entity.search.BaseSearchEntity;

import java.util.Set;

public class Voucher extends BaseDetailsEntity {
    public static final Field GGUID = new Field("GGUID", "TEXT");
    public static final Field KEYWORD = new Field("KEYWORD", "TEXT");
    public static final Field VOUCHERTYPE = new Field("VOUCHERTYPE", "TEXT");
    public static final Field STATUS = new Field("STATUS", "TEXT");
    /**
     * BVRNUMBER and CONSIGNEE are the only INTEGER columns and VOUCHERDATE the only DATEINT one.
     * The three amount columns are declared as TEXT.
     */
    public static final Field BVRNUMBER = new Field("BVRNUMBER", "INTEGER");
    public static final Field VOUCHERDATE = new Field("VOUCHERDATE", "DATEINT");
    public static final Field CONSIGNEE = new Field("CONSIGNEE", "INTEGER");
    public static final Field TOTALNETTOAMOUNT = new Field("TOTALNETTOAMOUNT", "TEXT");
    public static final Field TOTALDISCOUNT = new Field("TOTALDISCOUNT", "TEXT");
    public static final Field TOTALAMOUNT = new Field("TOTALAMOUNT", "TEXT");
    public static final Field NOTES = new Field("NOTES", "TEXT");
    public static final Field NOTES2 = new Field("NOTES2", "TEXT");
    public static final Field UPDATETIMESTAMP = new Field("UPDATETIMESTAMP", "TEXT");

    public Voucher() {
        // The display subset lists TOTALNETTOAMOUNT but not TOTALAMOUNT or TOTALDISCOUNT, so those
        // two columns are only in the full column list.
        super("bsvoucher", false, new Field[] {DELETE_MARK, ACCOUNT_ID, GGUID, CURRENCYNAT, KEYWORD, VOUCHERTYPE, STATUS, BVRNUMBER, VOUCHERDATE, CONSIGNEE, TOTALNETTOAMOUNT, TOTALDISCOUNT, TOTALAMOUNT, NOTES, NOTES2, UPDATETIMESTAMP, ETAG }, new Set[] { newSet(new Field[] {ACCOUNT_ID, GGUID}) }, new Field[] {GGUID, KEYWORD, CURRENCYNAT, TOTALNETTOAMOUNT, UPDATETIMESTAMP }, "erpconnect");
    }

    @Override
    public BaseLastFiveEntity getLastFiveForDetails() {
        return getEntities().voucherLastFive;
    }

    @Override
    public BaseSearchEntity getSearchForDetails() {
        return getEntities().voucherSearch;
    }

    @Override
    public BaseCategoryEntity getCategoryForDetails() {
        return getEntities().voucherCategory;
    }
}
