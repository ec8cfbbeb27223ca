package de.fentaro.gwx4.util;

import de.fentaro.gwx4.core.entity.Gguid;

/**
 * Datacontainer for one campus semester
 */
public class CampusSemester implements Comparable<CampusSemester>
{

    /**
     * Enddate of the semester in milliseconds since January 1, 1970, 00:00:00 GMT.
     */
    public final long endDate;

    /**
     * Startdate of the semester in milliseconds since January 1, 1970, 00:00:00 GMT.
     */
    public final long startDate;

    /**
     * Name of the semester
     */
    public final String name;

    /**
     * Gguid representing the semester
     */
    public final Gguid gguid;

    /**
     * Creates a new instance of CampusSemester
     * 
     * @param name
     * @param gguid
     * @param startDate
     * @param endDate
     */
    public CampusSemester(String name, Gguid gguid, long startDate, long endDate)
    {
        this.name = name;
        this.gguid = gguid;
        this.endDate = endDate;
        this.startDate = startDate;
    }

    @Override
    public int compareTo(CampusSemester another)
    {
        // Compares explicitly rather than subtracting, because casting the difference of two longs
        // to int could overflow. Only the end date counts, so semesters ending at the same time
        // compare equal.
        if (this.endDate == another.endDate) return 0;
        return this.endDate < another.endDate ? -1 : 1;
    }

    @Override
    public String toString()
    {
        // Dereferences gguid, so a semester built with a null gguid throws here.
        return "CampusSemester{" + 
                "name='" + name + '\'' + 
                ", gguid=" + gguid.idAsText + 
                ", endDate=" + endDate + 
                ", startDate=" + startDate + 
                '}';
    }
}
