/*
 * Declares the columns of the "document" details entity and wires it to its related entities. Each
 * Field pairs a column name with a storage type. The constructor hands the base class the table
 * name, the full ordered column list, one set of SERVER_ID and GGUID, and a shorter field list.
 * The three overrides return the document-specific last-five, search and category entities from
 * the registry that getEntities() supplies, so code holding a Document can reach those companions
 * directly.
 */
package de.fentaro.gwx4.provider.entity.details;

import de.fentaro.gwx4.provider.entity.Field;
import de.fentaro.gwx4.provider.entity.category.BaseCategoryEntity;
import de.fentaro.gwx4.provider.entity.lastfive.BaseLastFiveEntity;
import de.fentaro.gwx4.provider.entity.search.BaseSearchEntity;
import de.fentaro.gwx4.util.FileLogger;

import java.util.Set;

public class Document extends BaseDetailsEntity {

    private static FileLogger.Logger logger = FileLogger.getLogger(Document.class.getSimpleName());

    /**
     * Redeclares GGUID, hiding the same-named constant that Email uses without declaring it;
     * inside this class GGUID means this Field object, in the column list and the key set alike.
     */
    public static final Field GGUID = new Field("GGUID", "TEXT");
    public static final Field KEYWORD = new Field("KEYWORD", "TEXT");
    public static final Field GWDOCUMENTSIZE = new Field("GWDOCUMENTSIZE", "INTEGER");
    public static final Field GWFILETYPE = new Field("GWFILETYPE", "TEXT");
    public static final Field EXTERNALLINK = new Field("EXTERNALLINK", "TEXT");
    public static final Field TYPE = new Field("TYPE", "TEXT");
    public static final Field INSERTTIMESTAMP = new Field("INSERTTIMESTAMP", "TEXT");
    public static final Field INSERTUSER = new Field("INSERTUSER", "TEXT");
    public static final Field UPDATETIMESTAMP = new Field("UPDATETIMESTAMP", "TEXT");
    public static final Field UPDATEUSER = new Field("UPDATEUSER", "TEXT");
    public static final Field NOTES = new Field("NOTES", "TEXT");
    public static final Field NOTES2 = new Field("NOTES2", "TEXT");
    public static final Field GWNOTESFORMAT = new Field("GWNOTESFORMAT", "INTEGER");

    public Document() {
        super("document", false, new Field[]{DELETE_MARK, SERVER_ID, ACCOUNT_ID, GGUID, KEYWORD, GWDOCUMENTSIZE, GWFILETYPE, TYPE, EXTERNALLINK, INSERTTIMESTAMP, INSERTUSER, UPDATETIMESTAMP, UPDATEUSER, NOTES, NOTES2, GWNOTESFORMAT, FOREIGNEDITPERMISSION, ETAG}, new Set[]{
                newSet(SERVER_ID, GGUID)}, new Field[]{GGUID, KEYWORD, TYPE, GWFILETYPE, UPDATETIMESTAMP});
    }

    @Override
    public BaseLastFiveEntity getLastFiveForDetails() {
        return getEntities().documentLastFive;
    }

    @Override
    public BaseSearchEntity getSearchForDetails() {
        return getEntities().documentSearch;
    }

    @Override
    public BaseCategoryEntity getCategoryForDetails() {
        return getEntities().documentCategory;
    }
}
