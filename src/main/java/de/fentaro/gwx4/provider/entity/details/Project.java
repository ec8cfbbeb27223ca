/*
 * Describes project records in the local "project" table, with a unique key of account plus GGUID
 * and a shorter display column list. Project status is a letter code; STATUS_VALUES and
 * STATUS_ICONS turn it into a traffic-light icon. markNullDate replaces a missing start date with
 * a marker value when incoming JSON is turned into ContentValues.
 */
package de.fentaro.gwx4.provider.entity.details;

import android.content.ContentValues;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.provider.entity.Field;
import de.fentaro.gwx4.provider.entity.category.BaseCategoryEntity;
import de.fentaro.gwx4.provider.entity.lastfive.BaseLastFiveEntity;
import de.fentaro.gwx4.provider.entity.search.BaseSearchEntity;
import de.fentaro.gwx4.util.FileLogger;

import java.util.Set;

import org.json.JSONObject;

public class Project extends BaseDetailsEntity {
    private static FileLogger.Logger logger = FileLogger.getLogger(Project.class.getSimpleName());

    /**
     * The two arrays are read in parallel by index, so they must keep the same length and order.
     * "A" maps to green, "B" to yellow and "C" to red.
     */
    public static final String[] STATUS_VALUES = {"A", "B", "C"};
    public static final int[] STATUS_ICONS = { R.drawable.project_status_green, R.drawable.project_status_yellow, R.drawable.project_status_red };

    public static final Field GGUID = new Field("GGUID", "TEXT");
    public static final Field KEYWORD = new Field("KEYWORD", "TEXT");
    /**
     * Several constants use Java names that differ from their column names: NUMBER is stored as
     * PRJNUMBER, DEPUTY as PROJECTDEPUTY, STATUS_PIA as PRJSTATUS and STATUS as GWSTOTALSTATE.
     */
    public static final Field NUMBER = new Field("PRJNUMBER", "TEXT");
    public static final Field PROJECTOWNER = new Field("PROJECTOWNER", "TEXT");
    public static final Field DEPUTY = new Field("PROJECTDEPUTY", "TEXT");
    public static final Field STARTDATE = new Field("STARTDATE", "DATEINT");
    public static final Field ENDDATE = new Field("ENDDATE", "DATEINT");
    public static final Field STATUS_PIA = new Field("PRJSTATUS", "TEXT");
    public static final Field STATUS = new Field("GWSTOTALSTATE", "TEXT");
    public static final Field OWNERNAME = new Field("OWNERNAME", "TEXT");
    public static final Field NOTES2 = new Field("NOTES2", "TEXT");
    public static final Field GWNOTESFORMAT = new Field("GWNOTESFORMAT", "INTEGER");
   
    public Project() {
        super("project", false, new Field[] {WRITABLE, DELETE_MARK, ACCOUNT_ID, GGUID, KEYWORD, NUMBER, PROJECTOWNER, DEPUTY, STARTDATE, ENDDATE, STATUS_PIA, STATUS, OWNERNAME, NOTES2, GWNOTESFORMAT, ETAG}, new Set[] { newSet(new Field[] {ACCOUNT_ID, GGUID}) }, new Field[] {GGUID, KEYWORD, STARTDATE, ENDDATE, STATUS });
    }

    @Override
    protected void markNullDate(JSONObject data, ContentValues values) {
        if (!data.has(STARTDATE.name)) {
            values.put(STARTDATE.name, -1);
        }
    }
   
    /**
     * Linear search with a case-sensitive equals; "a", null or any unlisted code returns -1.
     */
    public static int getStatusIndex(String statusValue) {
        for (int i = 0; i < STATUS_VALUES.length; i++) {
            if (STATUS_VALUES[i].equals(statusValue)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The caller must pass one of STATUS_VALUES. For example, "B" gives index 1 and the yellow
     * icon, but any other value gives index -1, and the array access throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int getStatusIconResId(String statusValue) {
        return STATUS_ICONS[getStatusIndex(statusValue)];
    }

    @Override
    public BaseLastFiveEntity getLastFiveForDetails() {
        return getEntities().projectLastFive;
    }

    @Override
    public BaseSearchEntity getSearchForDetails() {
        return getEntities().projectSearch;
    }

    @Override
    public BaseCategoryEntity getCategoryForDetails() {
        return getEntities().projectCategory;
    }
}
