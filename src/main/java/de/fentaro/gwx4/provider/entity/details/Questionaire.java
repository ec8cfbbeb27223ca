/*
 * Describes questionnaire records in the local "gwquestionaire" table, with a unique key of
 * account plus GGUID. A four-column subset is also passed to the base class. The constructor uses
 * the base overload that takes a trailing string, here "surveyclient". The overrides link this
 * entity to its last-five, search and category entities.
 */
package de.fentaro.gwx4.provider.entity.details;

import de.fentaro.gwx4.provider.entity.Field;
import de.fentaro.gwx4.provider.entity.category.BaseCategoryEntity;
import de.fentaro.gwx4.provider.entity.lastfive.BaseLastFiveEntity;
import de.fentaro.gwx4.provider.entity.search.BaseSearchEntity;
import de.fentaro.gwx4.util.FileLogger;

import java.util.Set;

public class Questionaire extends BaseDetailsEntity {
    private static FileLogger.Logger logger = FileLogger.getLogger(Questionaire.class.getSimpleName());
    
    public static final Field GGUID = new Field("GGUID", "TEXT");
    /**
     * The template is stored in the KEYWORDMASTERCOPY column. SCORE is the only integer column;
     * the insert and update timestamps are kept as TEXT.
     */
    public static final Field TEMPLATE = new Field("KEYWORDMASTERCOPY", "TEXT");
    public static final Field STATUS = new Field("GWQSTATUS", "TEXT");
    public static final Field SCORE = new Field("QUESTIONAIRESCORE", "INTEGER");
    public static final Field ONLINE_LINK = new Field("GWONLINELINK", "TEXT");
    public static final Field INSERTTIMESTAMP = new Field("INSERTTIMESTAMP", "TEXT");
    public static final Field INSERTUSER = new Field("INSERTUSER", "TEXT");
    public static final Field UPDATETIMESTAMP = new Field("UPDATETIMESTAMP", "TEXT");
    public static final Field UPDATEUSER = new Field("UPDATEUSER", "TEXT");
   
    public Questionaire() {
        // The column list places ETAG last, and the subset contains only GGUID, TEMPLATE, STATUS
        // and SCORE.
        super("gwquestionaire", false, new Field[] {DELETE_MARK, ACCOUNT_ID, GGUID, TEMPLATE, INSERTTIMESTAMP, INSERTUSER, UPDATETIMESTAMP, UPDATEUSER, STATUS, SCORE, ONLINE_LINK, ETAG}, new Set[] { newSet(new Field[] {ACCOUNT_ID, GGUID}) }, new Field[] {GGUID, TEMPLATE, STATUS, SCORE }, "surveyclient");
    }

    @Override
    public BaseLastFiveEntity getLastFiveForDetails() {
        return getEntities().questionaireLastFive;
    }

    @Override
    public BaseSearchEntity getSearchForDetails() {
        return getEntities().questionaireSearch;
    }

    @Override
    public BaseCategoryEntity getCategoryForDetails() {
        return getEntities().questionaireCategory;
    }
}
