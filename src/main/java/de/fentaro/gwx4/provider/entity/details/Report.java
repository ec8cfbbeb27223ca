/*
 * Describes report views in the local "report" table, keyed by account plus VIEWID rather than
 * GGUID. The constructor passes no display subset, only the trailing "reportclient" string, and
 * only the category link is overridden.
 */
package de.fentaro.gwx4.provider.entity.details;

import de.fentaro.gwx4.provider.entity.Field;
import de.fentaro.gwx4.provider.entity.category.BaseCategoryEntity;
import de.fentaro.gwx4.util.FileLogger;

import java.util.Set;

public class Report extends BaseDetailsEntity {
    private static FileLogger.Logger logger = FileLogger.getLogger(Report.class.getSimpleName());
    
    public static final Field VIEWID = new Field("VIEWID", "TEXT");
    public static final Field VIEWNAME = new Field("VIEWNAME", "TEXT");
    public static final Field VIEWURI = new Field("VIEWURI", "DATEINT");

    public Report() {
        super("report", false, new Field[] {DELETE_MARK, ACCOUNT_ID, VIEWID, VIEWNAME, VIEWURI, ETAG }, new Set[] { newSet(new Field[] {ACCOUNT_ID, VIEWID}) }, "reportclient");
    }

    @Override
    public BaseCategoryEntity getCategoryForDetails() {
        return getEntities().reportCategory;
    }
}
