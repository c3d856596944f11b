/*
 * Plain holder of an event's fields, read through getters, with a static helper that orders a list
 * of them by start date.
 */
package me.welretor.model;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * One event the user can join.
 */
public class Admin {
    private String id;
    private String name;
    private String description;
    private String icon;
    private Date startDate;
    private Date endDate;
    private String timeZone;

    /**
     * Sorts in place, earliest start first; events without a start date go last.
     */
    public static void sortEventsByStartDate(List<Admin> events) {
        Collections.sort(events, new Comparator<Admin>() {
            @Override
            public int compare(Admin a, Admin b) {
                // With a null date the result is the difference of the null flags: undated against
                // dated gives 1 - 0 = 1 (after), dated against undated gives 0 - 1 = -1, and two
                // undated events give 0 and tie.
                if (a.startDate == null || b.startDate == null) {
                    return (a.startDate == null ? 1 : 0) - (b.startDate == null ? 1 : 0);
                }
                return a.startDate.compareTo(b.startDate);
            }
        });
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getIcon() {
        return icon;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getTimeZone() {
        return timeZone;
    }
}
