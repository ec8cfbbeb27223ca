/*
 * Declares the "task" details entity with its notes columns and the START_DT and END_DT columns
 * from the base class, with rows grouped by ACCOUNT_ID and GGUID. It substitutes -1 for a missing
 * START_DT, returns the fixed cockpit type 4, and points to the job last-five, search and category
 * entities in the getEntities() registry.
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

public class Job extends BaseDetailsEntity {

    private static FileLogger.Logger logger = FileLogger.getLogger(Job.class.getSimpleName());

    public static final Field KEYWORD = new Field("KEYWORD", "TEXT");
    public static final Field NOTES = new Field("NOTES", "TEXT");
    public static final Field INTNOTES = new Field("INTNOTES", "TEXT");
    public static final Field NOTES2 = new Field("NOTES2", "TEXT");
    public static final Field GWNOTESFORMAT = new Field("GWNOTESFORMAT", "INTEGER");

    public Job() {
        super("task", false, new Field[]{WRITABLE, DELETE_MARK, ACCOUNT_ID, GGUID, KEYWORD, START_DT, END_DT, NOTES, INTNOTES, NOTES2, GWNOTESFORMAT, ETAG}, new Set[]{
                newSet(ACCOUNT_ID, GGUID)}, new Field[]{GGUID, KEYWORD, START_DT, END_DT});
    }

    /**
     * Fixed value overriding the base class's; Opportunity returns 5, so each of these two classes
     * reports its own number.
     */
    @Override
    public int getCockpitType() {
        return 4;
    }

    /**
     * Only START_DT is checked: a record missing both dates gets START_DT = -1 while END_DT stays
     * absent from val.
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
        return getEntities().jobLastFive;
    }

    @Override
    public BaseSearchEntity getSearchForDetails() {
        return getEntities().jobSearch;
    }

    @Override
    public BaseCategoryEntity getCategoryForDetails() {
        return getEntities().jobCategory;
    }
}
