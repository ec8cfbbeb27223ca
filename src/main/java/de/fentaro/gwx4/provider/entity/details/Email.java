/*
 * Declares the "emailstore" details entity: its own message columns plus DELETE_MARK, ACCOUNT_ID
 * and GGUID taken from the base class, with rows grouped by the set of ACCOUNT_ID and GGUID.
 */
package de.fentaro.gwx4.provider.entity.details;

import de.fentaro.gwx4.provider.entity.Field;

import java.util.Set;

public class Email extends BaseDetailsEntity {

    public static final Field SUBJECT = new Field("SUBJECT", "TEXT");
    public static final Field XFROM = new Field("XFROM", "TEXT");
    public static final Field XTO = new Field("XTO", "TEXT");
    /**
     * SENDDATE uses the DATEINT type that the HV classes give their date columns, unlike the TEXT
     * timestamps in Document.
     */
    public static final Field SENDDATE = new Field("SENDDATE", "DATEINT");
    public static final Field BODY = new Field("BODY", "TEXT");
    public static final Field ATTACHCOUNT = new Field("ATTACHCOUNT", "INTEGER");
    public static final Field HASATTACHMENTS = new Field("HASATTACHMENTS", "TEXT");
    public static final Field ISFORMEMAIL = new Field("ISFORMEMAIL", "TEXT");

    public Email() {
        super("emailstore", false, new Field[]{DELETE_MARK, ACCOUNT_ID, GGUID, SUBJECT, XFROM, XTO, SENDDATE, BODY, ATTACHCOUNT, HASATTACHMENTS, ISFORMEMAIL}, new Set[]{
                newSet(ACCOUNT_ID, GGUID)}, new Field[]{GGUID, SUBJECT, XFROM, XTO, SENDDATE});
    }
}
