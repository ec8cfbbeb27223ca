package de.fentaro.gwx4.provider.entity.details;

import android.content.ContentValues;

import de.fentaro.gwx4.provider.entity.Field;
import de.fentaro.gwx4.provider.entity.category.BaseCategoryEntity;
import de.fentaro.gwx4.provider.entity.lastfive.BaseLastFiveEntity;
import de.fentaro.gwx4.provider.entity.search.BaseSearchEntity;
import de.fentaro.gwx4.util.FileLogger;

import java.util.Set;

import org.json.JSONObject;

public class Task extends BaseDetailsEntity {
    private static FileLogger.Logger logger = FileLogger.getLogger(Task.class.getSimpleName());
    
    public static final Field WORKINGSTATUS = new Field("WORKINGSTATUS", "TEXT");
    /**
     * The working percent and priority are declared as TEXT, not as numbers.
     */
    public static final Field WORKINGPERCENT = new Field("WORKINGPERCENT", "TEXT");
    public static final Field WORKINGCOMMENT = new Field("WORKINGCOMMENT", "TEXT");
    public static final Field PRIORITY = new Field("PRIORITY", "TEXT");
    public static final Field NOTES = new Field("NOTES", "TEXT");
    
    public static final Field NOTES2 = new Field("NOTES2", "TEXT");
    public static final Field GWNOTESFORMAT = new Field("GWNOTESFORMAT", "INTEGER");
    public static final Field PERSONINCHARGE = new Field("PERSONINCHARGE", "TEXT");
    public static final Field OWNERNAME = new Field("OWNERNAME", "TEXT");
    public static final Field ATTORNEYINFACT = new Field("ATTORNEYINFACT", "TEXT");
   
   
    public Task() {
        // Unlike the other entities here, the full column list includes WRITABLE and
        // FOREIGNEDITPERMISSION.
        super("todo", false, new Field[] {WRITABLE, DELETE_MARK, ACCOUNT_ID, GGUID, KEYWORD, WORKINGSTATUS, WORKINGPERCENT, WORKINGCOMMENT, PRIORITY, START_DT, END_DT, NOTES, NOTES2, GWNOTESFORMAT, FOREIGNEDITPERMISSION, ETAG }, new Set[] { newSet(new Field[] {ACCOUNT_ID, GGUID}) }, new Field[] {GGUID, KEYWORD, WORKINGSTATUS, WORKINGPERCENT, PRIORITY, START_DT, END_DT });
    }

    @Override
    public int getCockpitType() {
        // A fixed type code for this entity; Phonecall returns 6 from the same method.
        return 3;
    }
    
    @Override
    protected void markNullDate(JSONObject data, ContentValues values) {
        if (!data.has(START_DT.name)) {
            values.put(START_DT.name, -1);
        }
    }

    @Override
    public BaseLastFiveEntity getLastFiveForDetails() {
        return getEntities().taskLastFive;
    }

    @Override
    public BaseSearchEntity getSearchForDetails() {
        return getEntities().taskSearch;
    }

    @Override
    public BaseCategoryEntity getCategoryForDetails() {
        return getEntities().taskCategory;
    }
}
