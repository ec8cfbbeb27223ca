/*
 * Declares the "gwopportunity" details entity: account, vendor, phase, probability and amount
 * columns plus START_DT, END_DT and CURRENCYNAT from the base class, with rows grouped by
 * ACCOUNT_ID and GGUID. A missing START_DT is stored as -1, and getCockpitType returns 5. The
 * three getters resolve the opportunity last-five, search and category entities through the shared
 * getEntities() registry, the same pattern Document and Job follow.
 */
package de.fentaro.gwx4.provider.entity.details;

import android.content.ContentValues;

import de.fentaro.gwx4.provider.entity.Field;
import de.fentaro.gwx4.provider.entity.category.BaseCategoryEntity;
import de.fentaro.gwx4.provider.entity.lastfive.BaseLastFiveEntity;
import de.fentaro.gwx4.provider.entity.search.BaseSearchEntity;
import de.fentaro.gwx4.util.FileLogger;

import java.util.Set;

import org.json.JSONObject;

public class Opportunity extends BaseDetailsEntity {

    private static FileLogger.Logger logger = FileLogger.getLogger(Opportunity.class.getSimpleName());

    /**
     * Redeclares GGUID, hiding the inherited constant; the column list and the key set both use
     * this instance.
     */
    public static final Field GGUID = new Field("GGUID", "TEXT");
    public static final Field KEYWORD = new Field("KEYWORD", "TEXT");
    public static final Field OPPORTUNITYNUMBER = new Field("OPPORTUNITYNUMBER", "TEXT");
    public static final Field PERSONINCHARGE = new Field("PERSONINCHARGE", "TEXT");
    public static final Field ATTORNEYINFACT = new Field("ATTORNEYINFACT", "TEXT");
    public static final Field ACCOUNTGUID = new Field("ACCOUNTGUID", "TEXT");
    public static final Field ACCOUNTINFORMATION = new Field("ACCOUNTINFORMATION", "TEXT");
    public static final Field STATUS = new Field("STATUS", "TEXT");
    public static final Field DISTRIBUTIONPHASE = new Field("DISTRIBUTIONPHASE", "TEXT");
    public static final Field SOURCE = new Field("SOURCE", "TEXT");
    public static final Field PROBABILITY = new Field("PROBABILITY", "TEXT");
    /**
     * PROBABILITYTYPE is INTEGER while PROBABILITY itself is TEXT; apart from GGUID, KEYWORD and
     * the two dates, PROBABILITY is the only entry in the short field list.
     */
    public static final Field PROBABILITYTYPE = new Field("PROBABILITYTYPE", "INTEGER");
    public static final Field OPPTOTALAMOUNT = new Field("OPPTOTALAMOUNT", "TEXT");
    public static final Field RELATIVEAMOUNT = new Field("RELATIVEAMOUNT", "TEXT");
    public static final Field PRODUCTPOSITIONDISPLAY = new Field("PRODUCTPOSITIONDISPLAY", "TEXT");
    public static final Field NOTES2 = new Field("NOTES2", "TEXT");
    public static final Field GWNOTESFORMAT = new Field("GWNOTESFORMAT", "INTEGER");
    /**
     * Three vendor slots, each VENDORGUID column paired with the VENDORINFORMATION column of the
     * same suffix.
     */
    public static final Field VENDORGUID = new Field("VENDORGUID", "TEXT");
    public static final Field VENDORGUID2 = new Field("VENDORGUID2", "TEXT");
    public static final Field VENDORGUID3 = new Field("VENDORGUID3", "TEXT");
    public static final Field VENDORINFORMATION = new Field("VENDORINFORMATION", "TEXT");
    public static final Field VENDORINFORMATION2 = new Field("VENDORINFORMATION2", "TEXT");
    public static final Field VENDORINFORMATION3 = new Field("VENDORINFORMATION3", "TEXT");

    public Opportunity() {
        // The column order differs from the other details classes here: WRITABLE comes after
        // DELETE_MARK and ACCOUNT_ID, and ETAG sits early rather than last.
        super("gwopportunity", false, new Field[]{DELETE_MARK, ACCOUNT_ID, WRITABLE, GGUID, KEYWORD, CURRENCYNAT, ETAG, OPPORTUNITYNUMBER, PERSONINCHARGE, ATTORNEYINFACT, ACCOUNTGUID, ACCOUNTINFORMATION, STATUS, DISTRIBUTIONPHASE, SOURCE, START_DT, END_DT, PROBABILITY, PROBABILITYTYPE, OPPTOTALAMOUNT, RELATIVEAMOUNT, PRODUCTPOSITIONDISPLAY, NOTES2, GWNOTESFORMAT, VENDORGUID, VENDORGUID2, VENDORGUID3, VENDORINFORMATION, VENDORINFORMATION2, VENDORINFORMATION3}, new Set[]{
                newSet(ACCOUNT_ID, GGUID)}, new Field[]{GGUID, KEYWORD, START_DT, END_DT, PROBABILITY});
    }

    @Override
    public int getCockpitType() {
        return 5;
    }

    /**
     * As in Job, only START_DT gets -1 when absent; END_DT is left out of val.
     */
    @Override
    protected void markNullDate(JSONObject newFields, ContentValues val) {
        if (!newFields.has(START_DT.name)) {
            // -1 -> null date
            val.put(START_DT.name, -1);
        }
    }

    @Override
    public BaseLastFiveEntity getLastFiveForDetails() {
        return getEntities().opportunityLastFive;
    }

    @Override
    public BaseSearchEntity getSearchForDetails() {
        return getEntities().opportunitySearch;
    }

    @Override
    public BaseCategoryEntity getCategoryForDetails() {
        return getEntities().opportunityCategory;
    }
}
