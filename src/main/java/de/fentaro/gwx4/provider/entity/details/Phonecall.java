/*
 * Describes how phone call records are stored in the local "gwphonecall" table and shown in lists.
 * The constructor passes the base class the full column list, a single unique key of account plus
 * GGUID, and a shorter list of columns. Call states arrive as free text in German or English.
 * getPhonecallStateIcon normalises that text and looks it up in STATE_STRING_ICON_MAP, and
 * getStatusLabelMap supplies the choices for a status picker. The three overrides at the end link
 * this entity to its last-five, search and category entities through getEntities().
 */
package de.fentaro.gwx4.provider.entity.details;

import android.content.Context;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.dialog.ListDialogItem;
import de.fentaro.gwx4.provider.entity.Field;
import de.fentaro.gwx4.provider.entity.category.BaseCategoryEntity;
import de.fentaro.gwx4.provider.entity.lastfive.BaseLastFiveEntity;
import de.fentaro.gwx4.provider.entity.search.BaseSearchEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Phonecall extends BaseDetailsEntity {
    /**
     * Keys are lowercase, trimmed state texts, and each of the five icons has one German and one
     * English key. The map is built once in the static block and wrapped unmodifiable, so any put
     * on it throws UnsupportedOperationException.
     */
    public static final Map<String, Integer> STATE_STRING_ICON_MAP;

    public static final String CONTACT_LINKED_TO_ATTRIBUTE = "phonecall";
    public static final String CONTACT_BLOCK = "ContactBlock";

    public static final Field GGUID = new Field("GGUID", "TEXT");
    public static final Field KEYWORD = new Field("KEYWORD", "TEXT");

    public static final Field DIALLEDTOPIC = new Field("DIALLEDTOPIC", "TEXT");
    public static final Field STATE = new Field("STATE", "TEXT");
    public static final Field CUSTOMERSHORTINFO = new Field("CUSTOMERSHORTINFO", "TEXT");
    public static final Field DIALLEDNUMBER = new Field("DIALLEDNUMBER", "TEXT");
    public static final Field DURATION = new Field("DURATION", "TEXT");
    public static final Field NOTES2 = new Field("NOTES2", "TEXT");
    public static final Field URGENCY = new Field("URGENCY", "INTEGER");
    public static final Field DIRECTION = new Field("DIRECTION", "TEXT");

    /**
     * Builds a new list on every call, so callers may change it. Each item pairs the stored key
     * with a label taken from the context's resources, and the order open, proceeded,
     * not_proceeded is the order the dialog shows.
     */
    public static ArrayList<ListDialogItem> getStatusLabelMap(Context context) {
        ArrayList<ListDialogItem> labels = new ArrayList<ListDialogItem>();

        labels.add(new ListDialogItem("open", context.getString(R.string.phone_status_open)));
        labels.add(new ListDialogItem("proceeded", context.getString(R.string.phone_status_proceeded)));
        labels.add(new ListDialogItem("not_proceeded", context.getString(R.string.phone_status_not_proceeded)));

        return labels;
    }

    public Phonecall() {
        // The arguments are, in order: the table name, a flag, the full column list, one unique
        // key of ACCOUNT_ID and GGUID, and a shorter column subset.
        super("gwphonecall", false, new Field[] { DELETE_MARK, ACCOUNT_ID, GGUID, KEYWORD, DIALLEDTOPIC, STATE,
                CUSTOMERSHORTINFO, DIALLEDNUMBER, START_DT, END_DT, DURATION, NOTES2, ETAG, URGENCY }, new Set[] {
                newSet(new Field[] { ACCOUNT_ID, GGUID }) }, new Field[] { GGUID, KEYWORD, START_DT, END_DT, DURATION,
                DIALLEDNUMBER, STATE });
    }

    @Override
    public int getCockpitType() {
        // A fixed type code for this entity; Task returns 3 from the same method.
        return 6;
    }

    /**
     * Lowercases and trims the state before the lookup. For example, " Missed Call " becomes
     * "missed call" and gets the missed-call icon, while null or an unknown text such as "busy"
     * falls back to the generic objtype_phonecall icon.
     */
    public static int getPhonecallStateIcon(String state) {
        Integer resID = null;

        if (state != null) {
            resID = STATE_STRING_ICON_MAP.get(state.toLowerCase().trim());
        }

        return (resID != null) ? resID : R.drawable.objtype_phonecall;
    }

    static {
        // The same five icons are registered once for the German texts and once for the English
        // ones, so either language resolves. New states must be added here in lowercase, or the
        // lookup in getPhonecallStateIcon will never match them.
        HashMap<String, Integer> m = new HashMap<String, Integer>();

        m.put("entgangener anruf", R.drawable.objtype_phonecall_missed_call);
        m.put("gewählte nummer", R.drawable.objtype_phonecall_called_phone_number);
        m.put("angenommener anruf", R.drawable.objtype_phonecall_answered_call);
        m.put("gespräch geführt", R.drawable.objtype_phonecall_completed_phone_call);
        m.put("offener anruf", R.drawable.objtype_phonecall_pending_call);

        m.put("missed call", R.drawable.objtype_phonecall_missed_call);
        m.put("called phone number", R.drawable.objtype_phonecall_called_phone_number);
        m.put("answered call", R.drawable.objtype_phonecall_answered_call);
        m.put("completed phone call", R.drawable.objtype_phonecall_completed_phone_call);
        m.put("pending call", R.drawable.objtype_phonecall_pending_call);

        STATE_STRING_ICON_MAP = Collections.unmodifiableMap(m);
    }

    @Override
    public BaseLastFiveEntity getLastFiveForDetails() {
        return getEntities().phonecallLastFive;
    }

    @Override
    public BaseSearchEntity getSearchForDetails() {
        return getEntities().phonecallSearch;
    }

    @Override
    public BaseCategoryEntity getCategoryForDetails() {
        return getEntities().phonecallCategory;
    }
}
