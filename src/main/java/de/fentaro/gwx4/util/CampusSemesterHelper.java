package de.fentaro.gwx4.util;

import android.os.Binder;

import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.provider.ServerCalls;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class queries all semesters from the server and keeps them in memory. So the next time
 * {@link #getSemesters()} is called, it does not contact the server but returns the stored list. To update the semester list, call
 * {@link #refreshSemesters()}.
 * 
 * Contacting the server can be done beyond the mainthread only.
 */
public class CampusSemesterHelper
{

    public enum Order
    {
        ASC, DESC
    }

    private static final FileLogger.Logger logger = FileLogger.getLogger(CampusSemesterHelper.class.getSimpleName());

    private static final String CURRENT_SEMESTER_URL_PATH = "/externalservice/campus/getcurrentterm";

    private static final String ALL_SEMESTERS_URL_PATH = "/externalservice/campus/getallreleasedterm";

    /**
     * Shared static cache. Null means not yet queried; an empty list means a query ran but
     * returned nothing usable.
     */
    private static ArrayList<CampusSemester> semesters = null;

    private static CampusSemester defaultSemester = null;

    /**
     * Call that method to get the semesters. If there are no semesters stored in {@link #semesters}, they are queried from the server.
     * Otherwise, the local data is returned
     * 
     * @return A List of campus semester
     */
    public static ArrayList<CampusSemester> getSemesters()
    {
        // Only a null list triggers a server call. An empty list from a failed query stays cached
        // until refreshSemesters is called.
        if (semesters == null)
        {
            queryAllSemesters();
        }
        return semesters;
    }

    /**
     * Get the current semester from the server, or the one with the latest end date if that fails
     * 
     * @return The current semester
     */
    public static CampusSemester getDefaultSemester()
    {
        if (defaultSemester == null)
        {
            queryDefaultSemester();
        }
        return defaultSemester;
    }

    /**
     * Populates the {@link #semesters} from the server.
     */
    public static void refreshSemesters()
    {
        queryAllSemesters();
    }

    /**
     * Queries all released semesters from the server and writes them in {@link #semesters}
     */
    private static void queryAllSemesters()
    {
        JSONArray semesterArray = getSemesterArrayFromServer(ALL_SEMESTERS_URL_PATH);
        // The list is replaced before the null check, so a failed request leaves an empty list in
        // place of the previous one.
        semesters = new ArrayList<CampusSemester>();
        if (semesterArray == null) return;
        for (int i = 0; i < semesterArray.length(); i++)
        {
            JSONObject semesterObject = semesterArray.optJSONObject(i);
            CampusSemester newSemester = semesterFromJsonObject(semesterObject);
            // Entries that are not objects, lack a field or have an unparsable date are skipped
            // instead of failing the whole list.
            if (newSemester != null) semesters.add(newSemester);
        }
    }

    private static JSONArray getSemesterArrayFromServer(String query)
    {
        JSONArray semesterArray = null;
        try
        {
            // Any exception from the call is logged and turned into a null array for the caller.
            semesterArray = ServerCalls.getInstance().getArray(Binder.getCallingPid(), query, null);
        }
        catch (Exception e)
        {
            logger.w("Handled Server Exception", e);
        }
        return semesterArray;
    }

    private static CampusSemester semesterFromJsonObject(JSONObject json)
    {
        CampusSemester cs = null;
        try
        {
            // The values are expected inside a "fields" object. Any missing key or parse failure
            // is logged and yields null.
            JSONObject fields = json.getJSONObject("fields");
            cs =
                    new CampusSemester(fields.getString("RWTE_NAME"), new Gguid(fields.getString("GGUID")), DateConverter.getTimeMillisFromString(fields
                            .getString("RWTE_START")), DateConverter.getTimeMillisFromString(fields.getString("RWTE_END")));
        }
        catch (Exception e)
        {
            logger.w("Cant create CampusSemester from JSONObject: " + json, e);
        }
        return cs;
    }

    /**
     * Reads the current campus semester from the server, falling back to the latest of all semesters.
     */
    private static void queryDefaultSemester()
    {
        JSONArray semesterArray = getSemesterArrayFromServer(CURRENT_SEMESTER_URL_PATH);
        try
        {
            // Only a thrown exception (null or empty array) leads to the fallback. A first entry
            // that fails to parse leaves defaultSemester null, so the next call queries again.
            defaultSemester = semesterFromJsonObject(semesterArray.getJSONObject(0));
        }
        catch (Exception e)
        {
            logger.e("", e);
            defaultSemester = getDefaultSemesterFromAll();
        }
    }

    /**
     * Takes {@link #semesters}, querying them if needed. Then sorts the list descending by end date. Returns the first item of this list
     * 
     * @return First item of the descending sorted {@link #semesters}
     */
    private static CampusSemester getDefaultSemesterFromAll()
    {
        if (semesters == null)
        {
            queryAllSemesters();
        }
        // Sorts the shared cached list in place, so getSemesters callers see the new order
        // afterwards.
        sortSemesters(Order.DESC);
        // Returns null when no semesters exist, so defaultSemester stays null and the next call
        // queries again.
        if (semesters.isEmpty()) return null;
        return semesters.get(0);
    }

    /**
     * Uses {@link Collections#sort(java.util.List)} to sort.
     * 
     * @param order
     *            {@link Order} of the soring: {@link Order#ASC} for ascending or {@link Order#DESC} for descending
     */
    public static void sortSemesters(Order order)
    {
        // The semesters must already be loaded; with a null list this throws NullPointerException.
        Collections.sort(semesters);
        if (order == Order.DESC) Collections.reverse(semesters);
    }

    /**
     * Checks each {@link CampusSemester#gguid} if it equals the param.
     * 
     * @param gguid
     *            Gguid which should exactly be the gguid if theester which the method should return.
     * @return The {@link CampusSemester} which does contain the equal gguid.
     */
    public static CampusSemester getSemesterByGguid(Gguid gguid)
    {
        // Searches only the cached list and never queries, so semesters must be loaded first.
        // Returns null when nothing matches.
        for (CampusSemester semester : semesters)
            if (semester.gguid.equals(gguid)) return semester;
        return null;
    }

    /**
     * Checks each {@link CampusSemester#name} if it equals the param.
     * 
     * @param name
     *            Name which should exactly be the name if the semester which the method should return.
     * @return The {@link CampusSemester} which does contain the equal name.
     */
    public static CampusSemester getSemesterByName(String name)
    {
        // Searches only the cached list and never queries, so semesters must be loaded first.
        // Returns null when nothing matches.
        for (CampusSemester semester : semesters)
            if (semester.name.equals(name)) return semester;
        return null;
    }

}
